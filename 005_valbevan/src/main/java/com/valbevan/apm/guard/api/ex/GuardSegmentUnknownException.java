package com.valbevan.apm.guard.api.ex;

/**
 * This is thrown if a segment cannot be created from the factory services, indicating
 * that the {@code IGuardRuleSegment} is not supported.
 */
public class GuardSegmentUnknownException extends GuardException {
	
	/**
	 * This is thrown by factory supply when an identifier is outside its suppliedIdentifiers.
	 */
	public GuardSegmentUnknownException() {
	}
	
	public GuardSegmentUnknownException(String message, Throwable cause) {
		super(message, cause);
	}
	
	public GuardSegmentUnknownException(String message) {
		super(message);
	}
	
	public GuardSegmentUnknownException(Throwable cause) {
		super(cause);
	}
}
