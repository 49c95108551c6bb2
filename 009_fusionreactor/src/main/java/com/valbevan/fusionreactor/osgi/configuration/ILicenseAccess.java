/*
 * Supplies a license key string and whether activation is manual.
 */
package com.valbevan.fusionreactor.osgi.configuration;

public interface ILicenseAccess {

    public String getLicenseKey();

    public boolean isManualActivation();

}
