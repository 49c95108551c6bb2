package com.valbevan.fusionreactor.install;

/**
 * Raised when the service query names a service that is not installed. It is a
 * ServiceControlException, so callers that only handle that still catch it.
 */
public class NoSuchServiceException extends ServiceControlException {

    private static final long serialVersionUID = 1L;

    public NoSuchServiceException(String serviceName) {
        super("No such service: " + serviceName);
    }
}
