package com.valbevan.fusionreactor.plugins.beanviewer;

/**
 * The bean viewer configuration.
 */
public interface IBeanViewConfig {
    /**
     * The key for the monitored beans.
     */
    public static final String beanTrackerJson = "trackedBeans";

    /**
     * Default for a boolean flag; no key for it is declared in this interface.
     */
    public static final Boolean cloudWatch_DEFAULT = false;


    /**
     * Add a configuration value
     *
     * @param configurationValue the configuration key
     * @param value              the value to add
     */
    void put(String configurationValue, String value);

    /**
     * Add a configuration value
     *
     * @param configurationValue the configuration key
     * @param value              the value to add
     */
    void put(String configurationValue, int value);

    /**
     * Add a configuration value
     *
     * @param configurationValue the configuration key
     * @param value              the value to add
     */
    void put(String configurationValue, Object value);

    /**
     * Get a configuration value
     *
     * @param configurationValue the configuration key
     * @return the string value of the config
     */
    String getString(String configurationValue);

    /**
     * Get a configuration value
     *
     * @param configurationValue the configuration key
     * @param defaultValue       the default value to use when no configured value exists
     * @return the string value of the config
     */
    String getString(String configurationValue, String defaultValue);

    /**
     * Get a configuration value
     *
     * @param configurationValue the configuration key
     * @return the int value of the config
     */
    int getInt(String configurationValue);

    /**
     * Get a configuration value
     *
     * @param configurationValue the configuration key
     * @param defaultValue       the default value to use when no configured value exists
     * @return the int value of the config
     */
    int getInt(String configurationValue, int defaultValue);

    /**
     * Get a configuration value
     *
     * @param configurationValue the configuration key
     * @return the boolean value of the configuration
     */
    boolean getBool(String configurationValue);

    /**
     * Get a configuration value
     *
     * @param configurationValue the configuration key
     * @param defaultValue       the default value to use when no configured value exists
     * @return the boolean value of the configuration
     */
    boolean getBool(String configurationValue, boolean defaultValue);

    /**
     * Get the configuration as an object.
     *
     * @param configurationValue the configuration key
     * @return the object
     */
    Object getObject(String configurationValue);

    /**
     * Does a configuration exist.
     *
     * @param configurationValue the configuration key to check
     * @return {@code true} if the config exists
     */
    boolean contains(String configurationValue);

}
