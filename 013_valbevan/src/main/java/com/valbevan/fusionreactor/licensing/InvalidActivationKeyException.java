package com.valbevan.fusionreactor.licensing;

/**
 * The activation key given was not accepted for the installed licence.
 */
public class InvalidActivationKeyException extends LicenseActivationException {

    private static final long serialVersionUID = 1L;

    public InvalidActivationKeyException(String message) {
        super(message);
    }
}
