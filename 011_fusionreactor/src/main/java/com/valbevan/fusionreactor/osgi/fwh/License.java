package com.valbevan.fusionreactor.osgi.fwh;

import com.valbevan.fusionreactor.capi.license.LicenseState;

/**
 * A snapshot of the licence at one moment, handed to {@link IFrameworkLicenseCallback#licenseChanged(License, License)}
 * as the licence before and after a change.
 */
public class License {

    private final String licenseKey;
    private final LicenseState state;
    private final boolean cloud;

    /**
     * @param licenseKey the licence key, or null when there is none
     * @param state the state of the licence
     * @param cloud true for a cloud licence
     */
    public License(String licenseKey, LicenseState state, boolean cloud) {
        this.licenseKey = licenseKey;
        this.state = state;
        this.cloud = cloud;
    }

    /**
     * @return the licence key, or null when there is none
     */
    public String getLicenseKey() {
        return licenseKey;
    }

    /**
     * @return the state of the licence
     */
    public LicenseState getState() {
        return state;
    }

    /**
     * @return true for a cloud licence
     */
    public boolean isCloud() {
        return cloud;
    }
}
