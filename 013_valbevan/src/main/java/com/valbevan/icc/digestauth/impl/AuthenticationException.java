package com.valbevan.icc.digestauth.impl;

/**
 * The Authorization header is missing or not of the digest scheme.
 */
public class AuthenticationException extends Exception {

	private static final long serialVersionUID = 1L;

	public AuthenticationException(String message) {
		super(message);
	}
}
