package com.valbevan.fusionreactor.service.sigar;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Deactivate;
import org.hyperic.sigar.Sigar;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.component.ComponentContext;

/**
 * Provides Sigar to the System Monitor: registers a {@link Sigar} as a service, and tells whether
 * Sigar can be used.
 * <p>
 * The service is registered even when Sigar cannot be used (its native library does not load on
 * this platform, the system denies access, or it is turned off with the system property
 * "fr.sigar.disabled"), so the monitor still starts; its users check {@link #sigarAvailable()}
 * before calling it and show what they can without it.
 */
@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
public class SigarServiceManager {

    /**
     * Set to true to keep Sigar from being used.
     */
    public static final String DISABLED_PROPERTY = "fr.sigar.disabled";

    /**
     * Whether Sigar works here; null until first asked.
     */
    private static volatile Boolean available = null;

    private Sigar sigar;
    private ServiceRegistration serviceRegistration;

    /**
     * @return true when Sigar is turned off by the "fr.sigar.disabled" system property
     */
    public static boolean sigarManuallyDisabled() {
        return Boolean.getBoolean(DISABLED_PROPERTY);
    }

    /**
     * @return true when Sigar is not turned off, its native library is loaded and it can read the
     * system's memory. Worked out once, on the first call.
     */
    public static boolean sigarAvailable() {
        if (sigarManuallyDisabled()) {
            return false;
        }
        Boolean result = available;
        if (result == null) {
            result = probe();
            available = result;
        }
        return result;
    }

    private static boolean probe() {
        try {
            Sigar.load();
            Sigar probe = new Sigar();
            try {
                probe.getPid();
                probe.getMem();
            } finally {
                probe.close();
            }
            return true;
        } catch (Throwable t) {
            // SigarException when the library is missing or access is denied, UnsatisfiedLinkError
            // when a native call is not there
            return false;
        }
    }

    @Activate
    protected void activate(ComponentContext context) {
        sigar = new Sigar();
        serviceRegistration = context.getBundleContext().registerService(Sigar.class.getName(), sigar, null);
    }

    @Deactivate
    protected void deactivate(ComponentContext context) {
        try {
            if (serviceRegistration != null) {
                serviceRegistration.unregister();
            }
        } catch (IllegalStateException e) {
            // already gone with the bundle
        }
        serviceRegistration = null;
        if (sigar != null) {
            sigar.close();
            sigar = null;
        }
    }
}
