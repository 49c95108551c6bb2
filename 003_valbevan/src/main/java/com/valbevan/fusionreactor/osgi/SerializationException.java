package com.valbevan.fusionreactor.osgi;

/**
 * Thrown by {@link IJsonSerializer} when an object cannot be serialized, or data cannot be
 * deserialized, compressed or decompressed.
 */
public class SerializationException extends Exception {

    private static final long serialVersionUID = 1L;

    public SerializationException(String message) {
        super(message);
    }

    public SerializationException(Throwable cause) {
        super(cause);
    }

    public SerializationException(String message, Throwable cause) {
        super(message, cause);
    }
}
