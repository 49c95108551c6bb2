/*
 * Contract for reading, changing and persisting the plugin's key-value settings, plus checks for
 * activity and complete AWS setup.
 */
package com.valbevan.fusionreactor.plugin.cloudwatch.internal.config;

import java.io.IOException;

public interface ICloudWatchConfiguration {

    public boolean isActive();

    public void save() throws IOException;

    public String getValue(String key);

    public String getValue(String key, String defaultValue);

    public void updateValue(String key, String value);
    
    public boolean configuredAWS();
}
