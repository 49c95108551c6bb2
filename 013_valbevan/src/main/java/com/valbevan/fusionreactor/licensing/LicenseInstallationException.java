package com.valbevan.fusionreactor.licensing;

/**
 * A licence file could not be installed, because it could not be read or was not accepted.
 */
public class LicenseInstallationException extends LicenseException {

    private static final long serialVersionUID = 1L;

    public LicenseInstallationException(String message) {
        super(message);
    }

    public LicenseInstallationException(String message, Throwable cause) {
        super(message, cause);
    }
}
