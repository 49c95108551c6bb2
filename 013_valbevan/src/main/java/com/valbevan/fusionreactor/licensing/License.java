package com.valbevan.fusionreactor.licensing;

import java.util.Properties;

/**
 * A snapshot of a licence: its type, its edition, whether it is valid, and its properties.
 * Activation goes through the licence manager; see {@link FusionLicenseManager}.
 */
public class License {

    /**
     * The kind of licence. BASIC is what an instance without a valid licence runs as.
     */
    public enum Type {
        BASIC, STANDARD, ENTERPRISE, ULTIMATE
    }

    /**
     * The product edition the licence is for; EDITION_NONE when there is no licence.
     */
    public enum Edition {
        EDITION_NONE, EDITION_KEY4, EDITION_KEY5
    }

    private final Type type;

    private final Edition edition;

    private final boolean valid;

    private final Properties properties;

    License(Type type, Edition edition, boolean valid, Properties properties) {
        this.type = type;
        this.edition = edition;
        this.valid = valid;
        this.properties = properties == null ? new Properties() : properties;
    }

    /**
     * @return a licence that is not valid: what an instance without licence has
     */
    static License unlicensed() {
        return new License(Type.BASIC, Edition.EDITION_NONE, false, new Properties());
    }

    public Type getType() {
        return type;
    }

    public Edition getEdition() {
        return edition;
    }

    /**
     * @return true if the licence was valid when this snapshot was taken
     */
    public boolean isValid() {
        return valid;
    }

    /**
     * @return the licence properties, for example "SerialNumber"; empty for no licence
     */
    public Properties getProperties() {
        return properties;
    }

    /**
     * Fetches the activation key for automatic activation, through the licence manager.
     *
     * @return the activation key
     * @throws AutomaticActivationUnavailableException if the key cannot be fetched
     * @throws LicenseException if there is no licence to activate
     */
    public String fetchActivationKey() throws LicenseException {
        return FusionReactorLicenseManager.getInstance().getActivationKey();
    }

    /**
     * Activates the licence through the licence manager.
     *
     * @param activationKey the key
     * @throws InvalidActivationKeyException if the key is not accepted
     * @throws LicenseActivationException if the licence cannot be activated
     */
    public void activate(String activationKey) throws LicenseActivationException {
        FusionLicenseManager manager;
        try {
            manager = FusionReactorLicenseManager.getInstance();
        } catch (LicenseException e) {
            throw new LicenseActivationException(e.getMessage(), e);
        }
        manager.activateLicense(activationKey);
    }
}
