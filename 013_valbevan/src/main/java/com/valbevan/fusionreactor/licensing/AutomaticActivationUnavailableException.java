package com.valbevan.fusionreactor.licensing;

/**
 * The licence cannot be activated automatically (the activation key cannot be fetched); the user
 * has to activate it by hand, with a key from the activation page.
 */
public class AutomaticActivationUnavailableException extends LicenseActivationException {

    private static final long serialVersionUID = 1L;

    public AutomaticActivationUnavailableException(String message) {
        super(message);
    }

    public AutomaticActivationUnavailableException(String message, Throwable cause) {
        super(message, cause);
    }
}
