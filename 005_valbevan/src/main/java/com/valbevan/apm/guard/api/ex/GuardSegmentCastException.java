package com.valbevan.apm.guard.api.ex;

/**
 * This is thrown if a requested segment is returned, but does not match its expected type.
 */
public class GuardSegmentCastException extends GuardException {
	
	/**
	 * This carries no message or cause, so getMessage returns null.
	 */
	public GuardSegmentCastException() {
	}
	
	public GuardSegmentCastException(String message, Throwable cause) {
		super(message, cause);
	}
	
	public GuardSegmentCastException(String message) {
		super(message);
	}
	
	public GuardSegmentCastException(Throwable cause) {
		super(cause);
	}
}
