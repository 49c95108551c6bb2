package com.valbevan.fusionreactor.plugin.reports.exceptions;

/**
 * Exception thrown when a stored data point, or the data behind it, cannot be found or read.
 */
public class DataNotFoundException extends Exception {

    /**
     * Thrown with only a message naming the point that was looked for.
     */
    public DataNotFoundException(String msg) {
        super(msg);
    }
}
