package com.valbevan.fusionreactor.config;

/**
 * The configuration validation failure as the configuration classes of this package throw it. It
 * is the same failure as {@link Validation.ConfigurationInvalidException}, so code that catches
 * that type also catches this one.
 */
public class ConfigurationInvalidException extends Validation.ConfigurationInvalidException {

    private static final long serialVersionUID = 1L;

    public ConfigurationInvalidException() {
        super();
    }

    public ConfigurationInvalidException(String message) {
        super(message);
    }

    public ConfigurationInvalidException(String message, Throwable cause) {
        super(message, cause);
    }

    public ConfigurationInvalidException(Throwable cause) {
        super(cause);
    }
}
