package com.valbevan.apm.transit.api.ex;

/**
 * <p>
 * Thrown when an invalid filter expression is presented to
 * ITransit#query.</p>
 *
 */
public class TransitFilterSyntaxException extends TransitException {

	/**
	 * Leaves the message null, so callers get no description of the faulty expression.
	 */
	public TransitFilterSyntaxException() {
	}

	public TransitFilterSyntaxException( String message, Throwable cause ) {
		super( message, cause );
	}

	public TransitFilterSyntaxException( String message ) {
		super( message );
	}

	public TransitFilterSyntaxException( Throwable cause ) {
		super( cause );
	}

}
