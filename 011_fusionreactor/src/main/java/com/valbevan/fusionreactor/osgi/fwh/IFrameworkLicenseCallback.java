package com.valbevan.fusionreactor.osgi.fwh;

import com.valbevan.fusionreactor.osgi.fwh.common.IBundlePlatformTypes;

/**
 * Callback for the service.
 */
public interface IFrameworkLicenseCallback {

    /**
     * This method is called by the service when a change to the license key parameters occurs.
     *
     * This is an asynchronous call so you should implement this carefully. In most cases a cache
     * or persistence change will be most appropriate.
     *
     * @param platformType an integer from the platform values defined in {@link com.valbevan.fusionreactor.osgi.fwh.common.IBundlePlatformTypes}
     * @param editionType the edition of licence. Values are in {@link com.valbevan.fusionreactor.osgi.fwh.common.IBundlePlatformTypes.EBundleEditions}
     */
    void licenseChanged(int platformType, IBundlePlatformTypes.EBundleEditions editionType);

}
