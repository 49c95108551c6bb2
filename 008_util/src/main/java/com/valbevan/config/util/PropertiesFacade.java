package com.valbevan.config.util;

import com.valbevan.config.IConfiguration;

import java.util.Map;
import java.util.Properties;

public class PropertiesFacade
    extends Properties
{

    private Properties defaultValues;

    private IConfiguration configuration;

    /**
     * Constructor to take the defaults.
     *
     * @param properties the defaults properties
     */
    public PropertiesFacade(Properties properties) {
        super(properties);
        this.defaultValues = properties;
    }

    /**
     * sets the properties object
     *
     * @param properties
     */
    public void setProperties(Properties properties) {
        // Calls the superclass putAll so the values land only in this table and are not pushed
        // into the configuration.
        super.putAll(properties);
    }

    /**
     * sets the configuration object
     *
     * @param configuration
     */
    public void setConfiguration(IConfiguration configuration) {
        // Values stored before this call are not copied into the configuration; passing null makes
        // reads fall back to this table.
        this.configuration = configuration;
    }

    /**
     * gets the property - gets from the configuration object if there is one
     *
     * @param key
     * @return the property
     */
    public String getProperty(String key) {
        if (this.configuration != null) {
            // Once a configuration is set, reads come only from it; values held in this table are
            // not consulted, even when the configuration lacks the key.
            return configuration.get(key);
        }
        return super.getProperty(key);
    }

    /**
     * gets the property - gets from the configuration object if there is one
     *
     * @param key
     * @param defaultValue
     * @return the property
     */
    public String getProperty(String key,
                              String defaultValue) {
        if (this.configuration != null) {
            return configuration.get(key, defaultValue);
        }
        return super.getProperty(key, defaultValue);
    }

    /**
     * sets the property - also sets in the configuration object if present
     *
     * @param key
     * @param value
     * @return the previous value
     */
    public synchronized Object setProperty(String key,
                                           String value) {
        if (this.configuration != null) {
            this.configuration.put(key, value);
        }
        // Writes go to both stores, so this table still holds the value if the configuration is
        // later cleared.
        return super.setProperty(key, value);
    }

    /**
     * sets the properties - also sets in the configuration object if present
     *
     * @param map the properties to set
     */
    public synchronized void putAll(Map map) {
        if (this.configuration != null) {
            // The whole map is handed to the configuration in one call.
            this.configuration.put(map);
        }
        super.putAll(map);
    }
}
