/*
 * Registers a log service factory and then creates and starts a plugin manager bound to the bundle
 * context when the bundle starts; stop discards the factory and stops that manager, so stop relies
 * on start having run first.
 */
package com.valbevan.fusionreactor.osgi.pm.impl;

import com.valbevan.fusionreactor.osgi.pm.impl.log.LogServiceFactory;
import com.valbevan.fusionreactor.osgi.pm.plugin.impl.OsgiPluginManager;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.log.LogService;

/**
 * The activator class controls the plug-in life cycle
 */
public class Activator implements BundleActivator {

    private LogServiceFactory logServiceFactory;

    OsgiPluginManager pluginManager;

    ServiceRegistration srLogService;

    /**
     * Not used.
     */
    ServiceRegistration srPluginManagementService;

    public void start(final BundleContext context) throws Exception {

        logServiceFactory = new LogServiceFactory();
        // Registered under the LogService interface name with no properties; the OSGi framework
        // unregisters it automatically when this bundle stops.
        srLogService = context.registerService(LogService.class.getName(), logServiceFactory, null);

        pluginManager = new OsgiPluginManager(context);
        pluginManager.start();
    }

    public void stop(final BundleContext context) throws Exception {
        logServiceFactory = null;

        pluginManager.stop();
        pluginManager = null;
    }


}
