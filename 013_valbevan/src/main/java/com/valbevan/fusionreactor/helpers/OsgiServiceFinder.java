package com.valbevan.fusionreactor.helpers;

import com.valbevan.fusionreactor.core.FusionReactor;

import java.util.HashMap;
import java.util.Map;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceReference;

/**
 * Looks up OSGi services for code of the core that is not a component itself and so has no service
 * references injected.
 */
public abstract class OsgiServiceFinder {

    /**
     * The reference used last per service type, with the service got through it; a reference whose
     * service has been unregistered is dropped on the next lookup.
     */
    private static final Map<Class<?>, ServiceReference<?>> references = new HashMap<Class<?>, ServiceReference<?>>();
    private static final Map<Class<?>, Object> services = new HashMap<Class<?>, Object>();

    /**
     * Finds a service by its interface.
     *
     * @param classToFind the interface the service is registered under
     * @return the service of highest ranking, or null when none is registered or the core is not
     *         running in a framework
     */
    @SuppressWarnings("unchecked")
    public static synchronized <T> T find(Class<T> classToFind) {
        ServiceReference<?> reference = references.get(classToFind);
        if (reference != null && reference.getBundle() != null) {
            return (T) services.get(classToFind);
        }
        references.remove(classToFind);
        services.remove(classToFind);

        BundleContext context = getContext();
        if (context == null) {
            return null;
        }
        reference = context.getServiceReference(classToFind.getName());
        if (reference == null) {
            return null;
        }
        Object service = context.getService(reference);
        if (service != null) {
            references.put(classToFind, reference);
            services.put(classToFind, service);
        }
        return (T) service;
    }

    /**
     * The core's bundle context: the one the core was started with, else that of the bundle which
     * loaded this class.
     */
    private static BundleContext getContext() {
        if (FusionReactor.bundleContext != null) {
            return FusionReactor.bundleContext;
        }
        Bundle bundle = FrameworkUtil.getBundle(OsgiServiceFinder.class);
        return bundle == null ? null : bundle.getBundleContext();
    }
}
