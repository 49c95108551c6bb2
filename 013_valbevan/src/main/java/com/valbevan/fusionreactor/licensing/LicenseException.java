package com.valbevan.fusionreactor.licensing;

/**
 * A licensing failure: no usable licence, a licence that cannot be read, installed or activated,
 * or a licence that does not allow what was asked for.
 */
public class LicenseException extends Exception {

    private static final long serialVersionUID = 1L;

    public LicenseException(String message) {
        super(message);
    }

    public LicenseException(String message, Throwable cause) {
        super(message, cause);
    }
}
