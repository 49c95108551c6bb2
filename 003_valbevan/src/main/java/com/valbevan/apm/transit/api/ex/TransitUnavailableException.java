package com.valbevan.apm.transit.api.ex;

/** Exception thrown when the transit system is accessed, but is not
 * currently running, e.g. the OSGi implementation has not been started.
 *
 */
public class TransitUnavailableException extends TransitException {

	public static final String DEFAULT_MESSAGE = "The Transit system is unavailable.  Ensure the Transit implementation bundle has been started by OSGi.";
	/**
	 * getMessage returns this field rather than the superclass message, so any text passed to a
	 * constructor is ignored and callers always see DEFAULT_MESSAGE.
	 */
	private String message = DEFAULT_MESSAGE;

	/**
	 * Creates a new instance of TransitUnavailableException
	 */
	public TransitUnavailableException( String message ) {
		super( message );
	}

	public TransitUnavailableException( String message, Throwable cause ) {
		super( message, cause );
	}

	public TransitUnavailableException( Throwable cause ) {
		super( cause );
	}

	public TransitUnavailableException() {
		super( DEFAULT_MESSAGE );
	}

	@Override
	public String getMessage() {
		return message;
	}

}
