package com.valbevan.fusionreactor.licensing;

/**
 * The licence could not be activated, for example because no activations are left for it.
 */
public class LicenseActivationException extends LicenseException {

    private static final long serialVersionUID = 1L;

    public LicenseActivationException(String message) {
        super(message);
    }

    public LicenseActivationException(String message, Throwable cause) {
        super(message, cause);
    }
}
