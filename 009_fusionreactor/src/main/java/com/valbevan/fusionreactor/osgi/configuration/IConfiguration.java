/*
 * Typed configuration lookups by string key, each with a caller-supplied default except
 * getEncodedValue, which takes only the key.
 */
package com.valbevan.fusionreactor.osgi.configuration;

public interface IConfiguration {

    public boolean getBooleanValueOrDefault(String key, boolean def);

    public String getStringValueOrDefault(String key, String def);

    public String getEncodedValue(String key);

    public long getLongValueOrDefault(String key, long def);

    public int getIntValueOrDefault(String key, int def);

    public float getFloatValueOrDefault(String key, float def);
}
