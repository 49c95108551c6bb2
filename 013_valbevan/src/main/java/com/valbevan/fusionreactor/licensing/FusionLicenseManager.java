package com.valbevan.fusionreactor.licensing;

import java.net.URL;
import java.util.Properties;

/**
 * The licence of this instance as the core's pages and filter see it: whether it is licensed and
 * activated, its properties, and the installation and activation of a licence.
 */
public interface FusionLicenseManager {

    /**
     * The state of the licence, as the login, about and licence pages report it.
     */
    public enum LicenseStatus {
        /** A valid licence is in force. */
        LICENSED,
        /** No licence is installed, or the licence service does not know one. */
        UNLICENSED,
        /** The licence has expired. */
        EXPIRED,
        /** The licence was not activated within its activation period. */
        ACTIVATION_PERIOD_EXIPRED,
        /** The licence store cannot be read or written by this instance. */
        INSUFFICIENT_PERMISSIONS
    }

    /**
     * @return true if a valid licence is in force
     */
    public boolean isLicensed();

    /**
     * @return true if the licence has been activated
     */
    public boolean isActivated();

    /**
     * @return true if the licence is a beta licence
     */
    public boolean isBeta();

    /**
     * @return the expiry date of a beta licence, as text; null when the licence is no beta licence
     */
    public String getBetaExpiry();

    /**
     * @return the state of the licence
     */
    public LicenseStatus getLicenseStatus();

    /**
     * @return the licence properties (for example "ProgramId" and "SerialNumber"); empty when there
     *         is no licence
     */
    public Properties getLicenseProperties();

    /**
     * @return the milliseconds left to activate the licence; 0 or less when none are left
     */
    public long getActivationTimeRemaining();

    /**
     * @return true if the user should be reminded to activate the licence
     */
    public boolean remindActivation();

    /**
     * @return the page where a licence is activated by hand
     * @throws LicenseException if there is no licence to activate
     */
    public URL getActivationURL() throws LicenseException;

    /**
     * @return the text to enter on the activation page to obtain an activation key
     * @throws LicenseException if there is no licence to activate
     */
    public String getActivationInputString() throws LicenseException;

    /**
     * Fetches the activation key for automatic activation.
     *
     * @return the activation key
     * @throws AutomaticActivationUnavailableException if the key cannot be fetched, so the licence
     *             has to be activated by hand
     * @throws LicenseException if there is no licence to activate
     */
    public String getActivationKey() throws LicenseException;

    /**
     * Activates the licence with an activation key.
     *
     * @param activationKey the key
     * @throws InvalidActivationKeyException if the key is not accepted
     * @throws LicenseActivationException if the licence cannot be activated
     */
    public void activateLicense(String activationKey) throws LicenseActivationException;

    /**
     * Installs a licence file.
     *
     * @param path the path of the licence file
     * @throws LicenseInstallationException if the file cannot be read or is not accepted
     */
    public void installLicense(String path) throws LicenseException;

    /**
     * Reads the licence state again, after a licence was installed or activated.
     *
     * @throws LicenseException if the licence state cannot be read
     */
    public void restartLicensing() throws LicenseException;

    /**
     * @return the path of the licence store file
     */
    public String getLicenseStorePath();
}
