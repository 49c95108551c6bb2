package com.valbevan.fusionreactor.osgi.pm.plugin.impl;

import com.valbevan.fusionreactor.plugin.IPlugin;
import com.valbevan.fusionreactor.plugin.osgi.IBundleWrapper;
import com.valbevan.fusionreactor.plugin.osgi.IPluginContainer;
import com.valbevan.fusionreactor.plugin.osgi.IPluginManager;

import java.util.LinkedHashMap;
import java.util.Map;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;

/**
 * Brings the plugins that bundles publish as {@link IPlugin} services to the plugin manager (the
 * {@link IPluginManager} service): each plugin is registered with its bundle and started when it
 * appears, and deregistered when it goes. Plugins that appear before the plugin manager wait for
 * it.
 */
public class OsgiPluginManager {

    private final BundleContext context;

    /** The plugins seen, by service reference, in the order they appeared. */
    private final Map<ServiceReference, IPlugin> plugins = new LinkedHashMap<ServiceReference, IPlugin>();

    private IPluginManager manager;

    private ServiceTracker managerTracker;

    private ServiceTracker pluginTracker;

    /**
     * @param context the context of the bundle this manager runs in; valid until the bundle stops
     */
    public OsgiPluginManager(BundleContext context) {
        this.context = context;
    }

    /**
     * Starts following the plugin manager and the plugins.
     */
    public void start() {
        managerTracker = new ServiceTracker(context, IPluginManager.class.getName(), null) {
            public Object addingService(ServiceReference reference) {
                Object service = super.addingService(reference);
                managerArrived((IPluginManager) service);
                return service;
            }

            public void removedService(ServiceReference reference, Object service) {
                managerLeft((IPluginManager) service);
                super.removedService(reference, service);
            }
        };
        managerTracker.open();

        pluginTracker = new ServiceTracker(context, IPlugin.class.getName(), null) {
            public Object addingService(ServiceReference reference) {
                Object service = super.addingService(reference);
                if (service instanceof IPlugin) {
                    pluginArrived(reference, (IPlugin) service);
                }
                return service;
            }

            public void removedService(ServiceReference reference, Object service) {
                pluginLeft(reference);
                super.removedService(reference, service);
            }
        };
        pluginTracker.open();
    }

    /**
     * Deregisters the plugins it registered and stops following services.
     */
    public void stop() {
        if (pluginTracker != null) {
            pluginTracker.close();
            pluginTracker = null;
        }
        if (managerTracker != null) {
            managerTracker.close();
            managerTracker = null;
        }
    }

    private synchronized void managerArrived(IPluginManager arrived) {
        if (manager != null) {
            return;
        }
        manager = arrived;
        for (Map.Entry<ServiceReference, IPlugin> entry : plugins.entrySet()) {
            register(entry.getKey(), entry.getValue());
        }
    }

    private synchronized void managerLeft(IPluginManager left) {
        if (manager == left) {
            manager = null;
        }
    }

    private synchronized void pluginArrived(ServiceReference reference, IPlugin plugin) {
        plugins.put(reference, plugin);
        if (manager != null) {
            register(reference, plugin);
        }
    }

    private synchronized void pluginLeft(ServiceReference reference) {
        IPlugin plugin = plugins.remove(reference);
        if (plugin != null && manager != null) {
            manager.deregister(plugin, null);
        }
    }

    private void register(ServiceReference reference, IPlugin plugin) {
        if (manager.getContainerFor(plugin) != null) {
            return;
        }
        Bundle bundle = reference.getBundle();
        if (bundle == null) {
            // unregistered meanwhile
            return;
        }
        IPluginContainer container = manager.register(plugin, plugin.getClass().getClassLoader(),
                bundle.getLocation(), new PluginBundle(bundle));
        manager.startPlugin(container);
    }

    /**
     * The bundle a plugin came from, as the plugin manager sees it.
     */
    static class PluginBundle implements IBundleWrapper {

        private final Bundle bundle;

        PluginBundle(Bundle bundle) {
            this.bundle = bundle;
        }

        public String getSymbolicName() {
            return bundle.getSymbolicName();
        }

        public String getBundleName() {
            Object name = bundle.getHeaders().get(Constants.BUNDLE_NAME);
            return name != null ? name.toString() : bundle.getSymbolicName();
        }

        public int getState() {
            return bundle.getState();
        }

        public Bundle getBundle() {
            return bundle;
        }
    }
}
