/*
 * Keeps one static BaseConfiguration subscribed to the platform's configuration topic and hands
 * callers the snapshot it last built. getConfiguration returns that snapshot if one exists.
 * Otherwise, once FRAPI is initialized, it registers the handler and asks for the configuration.
 * If there is still no snapshot, it returns the built-in defaults. setup retries registration at
 * startup, and __INIT_TESTS feeds settings straight into the handler.
 */
package com.valbevan.fusionreactor.jdbc.config;

import com.valbevan.fusionreactor.api.FRAPI;
import com.valbevan.fusionreactor.capi.event.IEvent;

import java.util.HashMap;
import java.util.Map;

public abstract class Configuration
{

    /**
     * Its getConfiguration() stays null until the first configuration event reaches handleEvent.
     */
    private static BaseConfiguration configuration;
    /**
     * Set only after the request event has been sent, so until then each call that reaches
     * registerListener sends the request again.
     */
    private static boolean active = false;

    /**
     * @return exposes a reliable snapshot of the current configuration, dynamic changes to JDBC configuration will
     * create a new configuration object snapshot not modifying this one.
     */
    public static BaseConfiguration getConfiguration()
    {
        if (configuration != null && configuration.getConfiguration() != null)
        {
            return configuration.getConfiguration();
        }
        else if (FRAPI.getInstance() != null && FRAPI.getInstance().isInitialized())
        {
            // The check is repeated under the class lock because the synchronous request may have
            // delivered a configuration during registerListener.
            synchronized (Configuration.class)
            {
                registerListener();
                if (configuration != null && configuration.getConfiguration() != null)
                {
                    return configuration.getConfiguration();
                }
            }
        }
        // Reached when FRAPI is unavailable or no configuration event has arrived yet.
        return BaseConfiguration.getDefaultConfiguration();
    }

    /**
     * Connects with the FR Event API to get JDBC back-end configurations
     */
    public static void registerListener()
    {
        if (!active && FRAPI.getInstance() != null && FRAPI.getInstance().isInitialized())
        {
            // The handler is created and subscribed once; later attempts reuse it and only resend
            // the request.
            if (configuration == null)
            {
                configuration = new BaseConfiguration();
                FRAPI.getInstance().subscribeOsgiEvent(BaseConfiguration.getRequiredTopic(), configuration);
            }
            // The payload names the topic the reply should be published on, and 1000 is passed as
            // the wait for the synchronous send.
            FRAPI.getInstance().sendOsgiEventSync(new IEvent()
            {
                public String getTopic()
                {
                    return "FusionReactorGetConfigurationEvent";
                }

                public Map getPayload()
                {
                    Map props = new HashMap();
                    props.put("requiredTopic", BaseConfiguration.getRequiredTopic());
                    return props;
                }
            }, BaseConfiguration.getRequiredTopic(), 1000);

            active = true;

        }
    }

    /**
     * Repeatedly tries to register the listener, waiting between attempts
     */
    public static void setup() throws InterruptedException
    {
        try
        {
            // Attempts and sleep come from system properties, by default 10 attempts with 200 ms
            // sleeps; once active is set, the remaining iterations do nothing.
            for (int i = 0; i < Integer.parseInt(System.getProperty("fr.jdbcinitwaitattempts", "10")); i++)
            {
                if (!active)
                {
                    registerListener();
                    Thread.sleep(Long.parseLong(System.getProperty("fr.jdbcinitwait", "200")));
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
	/**
	 * Allows test to run without cross influence
	 */
    public static void __INIT_TESTS(final Map<String, String> settings){
    	// Only keys in the handler's key list are copied, and this changes the shared default
    	// configuration.
    	configuration = BaseConfiguration.getDefaultConfiguration();
        configuration.handleEvent(new IEvent()
        {
            public String getTopic()
            {
                return "TEST_EVENT";
            }

            public Map getPayload()
            {
                return settings;
            }
        });
    }

}
