/*
 * A checked GuardException subtype, so callers can catch it alone or together with the other Guard
 * exceptions; its constructors only forward message and cause.
 */
package com.valbevan.apm.guard.api.ex;

/**
 * Guard exception for validation failures.
 */
public class GuardValidationException extends GuardException {
	
	public GuardValidationException() {
	}
	
	public GuardValidationException(String message, Throwable cause) {
		super(message, cause);
	}
	
	public GuardValidationException(String message) {
		super(message);
	}
	
	public GuardValidationException(Throwable cause) {
		super(cause);
	}
}
