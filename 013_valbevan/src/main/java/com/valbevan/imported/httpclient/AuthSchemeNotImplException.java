package com.valbevan.imported.httpclient;

/**
 * This exception is thrown when a client demands an authorization scheme that
 * this module doesn't implement.
 */

public class AuthSchemeNotImplException extends ModuleException {
    /**
     * Extends ModuleException, so code that catches ModuleException also catches this.
     */
    public AuthSchemeNotImplException() {
    }


    public AuthSchemeNotImplException(String msg) {
	super(msg);
    }
}
