package com.valbevan.fusionreactor.plugin.reports.exceptions;

/**
 * Exception thrown when version data is invalid.
 */
public class InvalidVersionDataException extends Exception {

    /**
     * Thrown with only a message when the version data itself is malformed.
     */
    public InvalidVersionDataException(String msg) {
        super(msg);
    }

    /**
     * Chains the underlying failure, such as a parse error, as the cause.
     */
    public InvalidVersionDataException(String msg, Throwable e) {
        super(msg, e);
    }
}
