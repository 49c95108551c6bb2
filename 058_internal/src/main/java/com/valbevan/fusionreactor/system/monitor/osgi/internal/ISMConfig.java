package com.valbevan.fusionreactor.system.monitor.osgi.internal;

/**
 * The settings of the System Monitor plug-in: "log_devices", "noti_devices", "fork_console",
 * "hdd_notify", "hdd_threshold", "hdd_time" and "per_core_sampler". Values are held as text.
 */
public interface ISMConfig {

    /**
     * @param parameterName the name of the setting
     * @return its value as text, or null when it is not set
     */
    String get(String parameterName);

    /**
     * @param parameterName the name of the setting
     * @return true when the value is "true" (any case)
     */
    boolean getBoolean(String parameterName);

    /**
     * Changes a setting in memory; {@link #save()} keeps it.
     */
    void put(String key, Object value);

    /**
     * Stores the settings and tells the listeners of the "sysmon-settingschangeevent" topic.
     */
    void save() throws Exception;
}
