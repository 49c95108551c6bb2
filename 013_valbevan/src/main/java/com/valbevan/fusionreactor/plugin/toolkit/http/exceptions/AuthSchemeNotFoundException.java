package com.valbevan.fusionreactor.plugin.toolkit.http.exceptions;

/**
 * Thrown when a proxy authentication type names no known authentication scheme.
 */
public class AuthSchemeNotFoundException extends Exception {

    private static final long serialVersionUID = 1L;

    public AuthSchemeNotFoundException(String message) {
        super(message);
    }
}
