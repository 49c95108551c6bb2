package com.valbevan.fusionreactor.plugin.reports.exceptions;

/**
 * Exception thrown when it is not possible to persist email configuration
 */
public class EmailPersistenceException extends Exception {
    /**
     * Thrown with only a message when there is no underlying cause to chain.
     */
    public EmailPersistenceException(String msg) {
        super(msg);
    }

    /**
     * Keeps the original failure as the cause so its stack trace is not lost.
     */
    public EmailPersistenceException(String msg, Throwable t) {
        super(msg, t);
    }
}
