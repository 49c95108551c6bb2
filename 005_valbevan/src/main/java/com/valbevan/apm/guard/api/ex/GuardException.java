/*
 * Root checked exception for Guard errors; each constructor passes its message and cause straight
 * to Exception.
 */
package com.valbevan.apm.guard.api.ex;

public class GuardException extends Exception {
	public GuardException() {
	}

	public GuardException(String message) {
		super(message);
	}

	public GuardException(Throwable cause) {
		super(cause);
	}

	public GuardException(String message, Throwable cause) {
		super(message, cause);
	}
}
