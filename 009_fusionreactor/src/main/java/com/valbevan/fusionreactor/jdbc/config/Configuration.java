package com.valbevan.fusionreactor.jdbc.config;

import com.valbevan.fusionreactor.api.FRAPI;
import com.valbevan.fusionreactor.capi.event.IEvent;
import com.valbevan.fusionreactor.capi.event.IEventHandler;
import com.valbevan.fusionreactor.osgi.configuration.ConfigurationHook;
import com.valbevan.fusionreactor.osgi.configuration.IConfiguration;

/**
 * This class loads the configuration
 *
 */
public class Configuration implements IEventHandler {
    /**
     * Eagerly created singleton shared by every caller.
     */
    private static final Configuration INSTANCE = new Configuration();

    public static Configuration getInstance() {
        return INSTANCE;
    }

    /**
     * the current config, starts as null
     */
    protected volatile BaseConfiguration config = null;
    /**
     * A flag to check that we register with the osgi only once
     */
    private boolean registeredWithOSGI = false;

    /**
     * The config is cached only when not running under ConfigurationHook and FRAPI is available;
     * otherwise every call reads the settings again into a new object.
     */
    public BaseConfiguration getConfiguration() {
        if (config != null) {
            return config;
        }
        IConfiguration instance = ConfigurationHook.getInstance();
        // check if we are not with osgi
        if (instance instanceof ConfigurationHook) {
            return new BaseConfiguration(instance);
        }

        // check that there is an api we can register with, if there is not,
        // there is no reason to store the instance, just return a value
        FRAPI frapi = FRAPI.getInstance();
        // Without FRAPI there is nothing to subscribe to, so a cached copy would never be
        // refreshed.
        if (frapi == null) {
            return new BaseConfiguration(instance);
        }

        // store the instance
        config = new BaseConfiguration(instance);
        // register with the osgi
        registerWithOsgiEvent(frapi);
        return config;
    }

    /**
     * Register with the osgi so that we can update the config when it changes.
     *
     * @param frapi - The `FRAPI` instance to subscribe for the topic
     */
    protected synchronized void registerWithOsgiEvent(FRAPI frapi) {
        if (registeredWithOSGI) {
            return;
        }
        // The topic must match the one checked in handleEvent, or updates are ignored.
        frapi.subscribeOsgiEvent("FusionReactorJdbcConfiguration", this);
        registeredWithOSGI = true;
    }

    @Override
    public void handleEvent(IEvent event) {
        if (event == null) {
            // stop if no event
            return;
        }

        // getTopic is assumed non-null; a null topic would throw a NullPointerException here.
        if (!event.getTopic().equals("FusionReactorJdbcConfiguration")) {
            // if this is not a config change, skip processing
            return;
        }

        // update with the new instance
        IConfiguration instance = ConfigurationHook.getInstance();
        // A whole new object is swapped in through the volatile field, so readers see either the
        // old or the new settings, never a mix of both.
        config = new BaseConfiguration(instance);
    }
}
