package com.valbevan.fusionreactor.fac.scheduler;

/**
 * Raised when a log rotation cannot be carried out.
 */
public class SchedulerException extends Exception {

    private static final long serialVersionUID = 1L;

    public SchedulerException(String message) {
        super(message);
    }

    public SchedulerException(String message, Throwable cause) {
        super(message, cause);
    }
}
