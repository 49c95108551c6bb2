package com.valbevan.fusionreactor.licensing;

import com.valbevan.fusionreactor.capi.license.ILicense;
import com.valbevan.fusionreactor.capi.license.LicenseState;
import com.valbevan.fusionreactor.core.FusionReactor;
import com.valbevan.fusionreactor.filter.FusionReactorCoreFilter;
import com.valbevan.fusionreactor.plugin.api.IODLicenseService;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Properties;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/**
 * The core's licence manager. The licence itself is held by the licence bundle, which publishes
 * its state as the IODLicenseService (and ILicense) OSGi services; this class reads that state
 * every time it is asked, so a change of licence is seen at once. When no licence service is
 * registered the instance is unlicensed.
 * <p>
 * Licence files and activation keys are handled by the licence service alone: this class neither
 * makes nor accepts a key, and installing a licence file or activating through it always fails.
 */
public class FusionReactorLicenseManager implements FusionLicenseManager {

    /** The licence store, relative to the installation folder. */
    static final String LICENSE_STORE = "etc/conf/frlm.store";

    /** Licence property with the expiry time (milliseconds) of the activation lease. */
    static final String PROP_LEASE_EXPIRY = "lease.expiry.date";

    /** Licence property with the expiry date of a beta licence. */
    static final String PROP_BETA_EXPIRY = "BetaExpiry";

    /** Licence property with the address of the manual activation page. */
    static final String PROP_ACTIVATION_URL = "ActivationURL";

    /** Licence property with the text to enter on the manual activation page. */
    static final String PROP_ACTIVATION_INPUT = "ActivationInputString";

    private static final FusionReactorLicenseManager INSTANCE = new FusionReactorLicenseManager();

    private FusionReactorLicenseManager() {
    }

    /**
     * Returns the licence manager of the core: the one of the registered ILicenseFactoryService if
     * there is one, else the manager that reads the licence service.
     *
     * @return the licence manager
     * @throws LicenseException if the licence factory service cannot provide a manager
     */
    public static FusionLicenseManager getInstance() throws LicenseException {
        ILicenseFactoryService factory = FusionReactorCoreFilter.licenseFactoryService;
        if (factory != null) {
            return factory.getLicenseManager();
        }
        return INSTANCE;
    }

    // ------------------------------------------------------------------ licence state

    public boolean isLicensed() {
        IODLicenseService service = licenseService();
        return service != null && service.isLicensed();
    }

    public boolean isActivated() {
        IODLicenseService service = licenseService();
        return service != null && service.isLicensed() && service.isActivated();
    }

    public boolean isBeta() {
        return getBetaExpiry() != null;
    }

    public String getBetaExpiry() {
        if (!isLicensed()) {
            return null;
        }
        return getLicenseProperties().getProperty(PROP_BETA_EXPIRY);
    }

    public LicenseStatus getLicenseStatus() {
        File store = new File(getLicenseStorePath());
        if (store.exists() && (!store.canRead() || !store.canWrite())) {
            return LicenseStatus.INSUFFICIENT_PERMISSIONS;
        }
        if (isLicensed()) {
            if (!isActivated() && getLicenseProperties().getProperty(PROP_LEASE_EXPIRY) != null
                    && getActivationTimeRemaining() <= 0) {
                return LicenseStatus.ACTIVATION_PERIOD_EXIPRED;
            }
            return LicenseStatus.LICENSED;
        }
        ILicense license = (ILicense) service(ILicense.class);
        if (license != null && license.getState() == LicenseState.EXPIRED) {
            return LicenseStatus.EXPIRED;
        }
        return LicenseStatus.UNLICENSED;
    }

    public Properties getLicenseProperties() {
        Properties properties = new Properties();
        IODLicenseService service = licenseService();
        if (service != null && service.getProperties() != null) {
            properties.putAll(service.getProperties());
        }
        return properties;
    }

    public long getActivationTimeRemaining() {
        if (!isLicensed() || isActivated()) {
            return 0;
        }
        String expiry = getLicenseProperties().getProperty(PROP_LEASE_EXPIRY);
        if (expiry == null) {
            return 0;
        }
        try {
            return Long.parseLong(expiry.trim()) - System.currentTimeMillis();
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public boolean remindActivation() {
        return isLicensed() && !isActivated();
    }

    // ------------------------------------------------------------------ activation

    public URL getActivationURL() throws LicenseException {
        String url = licensedProperty(PROP_ACTIVATION_URL);
        try {
            return new URL(url);
        } catch (MalformedURLException e) {
            throw new LicenseException("The licence gives an invalid activation page address: " + url, e);
        }
    }

    public String getActivationInputString() throws LicenseException {
        return licensedProperty(PROP_ACTIVATION_INPUT);
    }

    /**
     * The licence service offers no automatic activation, so the key can never be fetched: this
     * always throws AutomaticActivationUnavailableException, which sends the user to the manual
     * activation page.
     */
    public String getActivationKey() throws LicenseException {
        throw new AutomaticActivationUnavailableException(
                "The activation key cannot be fetched automatically; the licence has to be activated by hand.");
    }

    /**
     * Activation keys are verified by the licence service only, which takes none through the core:
     * every key given here is refused.
     */
    public void activateLicense(String activationKey) throws LicenseActivationException {
        if (!isLicensed()) {
            throw new InvalidActivationKeyException("No licence is installed, so the activation key cannot be used.");
        }
        throw new InvalidActivationKeyException("The activation key was not accepted by the licence service.");
    }

    // ------------------------------------------------------------------ installation

    /**
     * Licence files are installed by the licence service only: a readable file is refused with
     * LicenseInstallationException just as an unreadable one.
     */
    public void installLicense(String path) throws LicenseException {
        File file = new File(path);
        if (!file.isFile() || !file.canRead()) {
            throw new LicenseInstallationException("The licence file " + path + " could not be read.");
        }
        throw new LicenseInstallationException("The licence file was not accepted by the licence service.");
    }

    /**
     * The licence state is read from the licence service on every call, so there is nothing to
     * restart; this only checks that the licence state can be read.
     */
    public void restartLicensing() throws LicenseException {
        if (FusionReactor.bundleContext == null) {
            throw new LicenseException("Licensing is not available before FusionReactor has started.");
        }
    }

    public String getLicenseStorePath() {
        String home = null;
        if (FusionReactor.configuration != null) {
            home = FusionReactor.configuration.getStringValue("install_location");
        }
        return home == null ? LICENSE_STORE : new File(home, LICENSE_STORE).getPath();
    }

    // ------------------------------------------------------------------ helpers

    /**
     * @return a licence property that only a licensed instance has
     * @throws LicenseException if the instance is not licensed or the licence lacks the property
     */
    private String licensedProperty(String name) throws LicenseException {
        if (!isLicensed()) {
            throw new LicenseException("No licence is installed, so there is nothing to activate.");
        }
        String value = getLicenseProperties().getProperty(name);
        if (value == null) {
            throw new LicenseException("The licence service does not support manual activation.");
        }
        return value;
    }

    private static IODLicenseService licenseService() {
        return (IODLicenseService) service(IODLicenseService.class);
    }

    /**
     * @return the OSGi service registered under the class's name, or null when there is none (or
     *         the core has not started)
     */
    static Object service(Class clazz) {
        BundleContext context = FusionReactor.bundleContext;
        if (context == null) {
            return null;
        }
        try {
            ServiceReference reference = context.getServiceReference(clazz.getName());
            return reference == null ? null : context.getService(reference);
        } catch (IllegalStateException e) {
            // The bundle context is no longer valid (the core is stopping).
            return null;
        }
    }
}
