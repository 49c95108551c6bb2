package com.valbevan.apm.transit.api.ex;

/**
 * <p>
 * Base class for all exceptions declared by the
 * <code>com.valbevan.apm.transit.api</code> package.</p>
 *
 */
@SuppressWarnings({"ThrowableInstanceNeverThrown", "ThrowablePrintedToSystemOut"})
public abstract class TransitException extends Exception {

	// The no-argument form leaves the message and cause null; subclasses supply text through the
	// other constructors.
	public TransitException() {
	}

	public TransitException( String message, Throwable cause ) {
		super( message, cause );
	}

	public TransitException( String message ) {
		super( message );
	}

	public TransitException( Throwable cause ) {
		super( cause );
	}

}
