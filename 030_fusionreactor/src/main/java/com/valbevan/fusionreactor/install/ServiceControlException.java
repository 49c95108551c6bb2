/*
 * Checked exception that ServiceControl throws when a query fails, carrying either the response
 * text or the underlying IOException.
 */
package com.valbevan.fusionreactor.install;

public class ServiceControlException extends Exception {
    public ServiceControlException() {
        super();
    }

    public ServiceControlException(String message, Throwable cause) {
        super(message, cause);
    }

    public ServiceControlException(String message) {
        super(message);
    }

    public ServiceControlException(Throwable cause) {
        super(cause);
    }
}
