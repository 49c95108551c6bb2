/*
 * Reads and writes the minimum level at which log entries are sent.
 */
package com.valbevan.fusionreactor.plugin.observability.log.internal.config;

public interface ILogConfig {

    void setMinimumLogSendLevel(Integer level);

    Integer getMinimumLogSendLevel();
}
