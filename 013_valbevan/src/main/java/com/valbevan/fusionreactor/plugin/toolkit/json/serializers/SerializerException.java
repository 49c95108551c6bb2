package com.valbevan.fusionreactor.plugin.toolkit.json.serializers;

/**
 * Thrown when a transaction cannot be serialized.
 */
public class SerializerException extends Exception {

    private static final long serialVersionUID = 1L;

    public SerializerException(String message) {
        super(message);
    }

    public SerializerException(String message, Throwable cause) {
        super(message, cause);
    }
}
