/*
 * Declares read and write access to the log tracker level as a string.
 */
package com.valbevan.fusionreactor.plugin.logtracker.config;

public interface ILogTrackerConfig {
    void setLogTrackerLevel(String logLevel);

    String getLogTrackerLevel();
}
