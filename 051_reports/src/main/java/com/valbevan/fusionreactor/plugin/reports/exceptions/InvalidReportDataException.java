package com.valbevan.fusionreactor.plugin.reports.exceptions;

/**
 * Exception thrown when a report cannot be created due to missing or invalid properties
 */
public class InvalidReportDataException extends Exception {

    /**
     * Used when a required property is absent or fails validation directly.
     */
    public InvalidReportDataException(String msg) {
        super(msg);
    }

    /**
     * Wraps a lower-level exception that made the report data unusable.
     */
    public InvalidReportDataException(String msg, Exception e) {
        super(msg, e);
    }
}
