/*
 * Fallback configuration that answers each lookup with the caller's default, or null for encoded
 * values, plus a static slot where another IConfiguration can be installed.
 */
package com.valbevan.fusionreactor.osgi.configuration;

public class ConfigurationHook implements IConfiguration {

    private static IConfiguration HOOK;

    public static IConfiguration getInstance() {

        // Until setConfiguration installs one, each call returns a fresh default-answering
        // instance; passing null restores that.
        if (HOOK == null) {
            return new ConfigurationHook();
        }
        return HOOK;

    }

    public static void setConfiguration(IConfiguration configuration) {
        HOOK = configuration;
    }

    public boolean getBooleanValueOrDefault(String key, boolean def) {
        return def;
    }

    public String getStringValueOrDefault(String key, String def) {
        return def;
    }

    public long getLongValueOrDefault(String key, long def) {
        return def;
    }

    public int getIntValueOrDefault(String key, int def) {
        return def;
    }

    public float getFloatValueOrDefault(String key, float def) {
        return def;
    }

    public String getEncodedValue(String key) {
        return null;
    }
}
