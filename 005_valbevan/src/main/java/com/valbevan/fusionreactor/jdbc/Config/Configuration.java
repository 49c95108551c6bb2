package com.valbevan.fusionreactor.jdbc.Config;

import com.valbevan.fusionreactor.api.FRAPI;
import com.valbevan.fusionreactor.capi.event.IEvent;

import java.util.HashMap;
import java.util.Map;

/**
 * The main <code>Configuration</code> class responsible for listening for configuration events on the bus
 * 
 */
public abstract class Configuration {

    /**
     * The listener instance, not a snapshot. Callers receive its getConfiguration() result.
     */
    private static BaseConfiguration configuration;
    private static boolean active = false;

    /**
     * Get the current base configuration, that is the default values merged with config options.<br>
     * If FRAPI is not ready, or no configuration has been received yet, the shared default configuration is returned.
     * 
     * @return the base configuration
     */
    public static BaseConfiguration getConfiguration() {

        // Fast path without locking once a snapshot exists.
        if ((configuration != null) && (configuration.getConfiguration() != null)) {
            return configuration.getConfiguration();
        }
        // Before FRAPI is ready, callers get the shared defaults and no registration is attempted.
        if (FRAPI.getInstance() == null || !FRAPI.getInstance().isInitialized()) {
            return BaseConfiguration.getDefaultConfiguration();
        }
        // Serialises registration, then checks again because the synchronous request may already
        // have delivered a snapshot.
        synchronized (Configuration.class) {
            registerListener();
            if ((configuration != null) && (configuration.getConfiguration() != null)) {
                return configuration.getConfiguration();
            }
        }
        return BaseConfiguration.getDefaultConfiguration();
    }


    /**
     * This sets up to listen for event on the bus
     */
    public static void registerListener() {

        // The listener is subscribed once. The configuration request is repeated on each call
        // until active is set.
        if (!active && FRAPI.getInstance() != null && FRAPI.getInstance().isInitialized()) {
            if (configuration == null) {
                configuration = new BaseConfiguration();
                FRAPI.getInstance().subscribeOsgiEvent(BaseConfiguration.getRequiredTopic(), configuration);
            }

            // Asks for the current configuration to be sent to our topic, waiting up to 1000 ms
            // for the reply.
            FRAPI.getInstance().sendOsgiEventSync(new IEvent() {

                public String getTopic() {
                    return "FusionReactorGetConfigurationEvent";
                }

                public Map getPayload() {
                    Map props = new HashMap();
                    props.put("requiredTopic", BaseConfiguration.getRequiredTopic());

                    return props;
                }
            }, BaseConfiguration.getRequiredTopic(), 1000L);

            active = true;
        }
    }


    /**
     * Repeatedly tries to register the listener, waiting between attempts, until it is active or the attempts run out.
     * 
     * @throws InterruptedException
     */
    public static void setup() throws InterruptedException {
        try {
            int count = 0;
            // Both the attempt count and the wait between attempts (default 10 and 200 ms) come
            // from system properties. A non-numeric value is caught below and ends setup without
            // retrying.
            int limit = Integer.parseInt(System.getProperty("fr.jdbcinitwaitattempts", "10"));

            while (count < limit) {
                // The count still advances once active, so the loop always runs limit times but
                // sleeps only while inactive.
                if (!active) {
                    registerListener();

                    Thread.sleep(Long.parseLong(System.getProperty("fr.jdbcinitwait", "200")));
                }
                count++;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
