/*
 * Holds one shared implementation in a static field. getInstance returns null until a subclass
 * calls setInstance, and each later call replaces it.
 */
package com.valbevan.fusionreactor.osgi;

public abstract class JsonObfuscator {

    private static JsonObfuscator instance;

    public static JsonObfuscator getInstance() {
        return instance;
    }

    protected void setInstance(final JsonObfuscator obfuscator) {
        instance = obfuscator;
    }

    public abstract String obfuscate(final String value);
}
