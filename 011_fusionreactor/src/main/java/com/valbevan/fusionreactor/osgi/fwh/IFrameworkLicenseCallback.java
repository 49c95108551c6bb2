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
     * or persistence change will be most appropriate. The default does nothing.
     *
     * @param platformType an integer from the platform values defined in {@link com.valbevan.fusionreactor.osgi.fwh.common.IBundlePlatformTypes}
     * @param editionType the edition of licence. Values are in {@link com.valbevan.fusionreactor.osgi.fwh.common.IBundlePlatformTypes.EBundleEditions}
     */
    default void licenseChanged(int platformType, IBundlePlatformTypes.EBundleEditions editionType) {
    }

    /**
     * This method is called by the licence service when the licence itself changes, with the licence before and after
     * the change. A callback implements the form it is interested in; the other one does nothing.
     *
     * @param oldLicense the licence before the change
     * @param newLicense the licence after the change
     */
    default void licenseChanged(License oldLicense, License newLicense) {
    }

}
