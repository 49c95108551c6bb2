package com.valbevan.fusionreactor.config.upgrader;

/**
 * Thrown when a configuration written by an older version cannot be converted to the current
 * configuration version.
 */
public class ConfigurationVersionConversionException extends Exception {

    private static final long serialVersionUID = 1L;

    public ConfigurationVersionConversionException(String message) {
        super(message);
    }

    public ConfigurationVersionConversionException(String message, Throwable cause) {
        super(message, cause);
    }
}
