package com.valbevan.apm.transit.txn;

/**
 * This class can be used to capture a throwable, such that it can be
 * collected and stored until a later date in case it needs to be viewed.
 */
public class TrappedThrowable extends Throwable {

	/**
	 * Constructor, takes a source throwable as a parameter
	 * @param source the source error or exception that was thrown
	 */
	public TrappedThrowable(Throwable source) {
		// Copies only the message, stack trace and cause chain, not the source object, so the copy
		// can be kept after the source is gone.
		super(source.getMessage() == null ? null : new String(source.getMessage()));
		this.setStackTrace(source.getStackTrace());
		if (source.getCause() != null) {
			// Wraps each cause recursively, so the whole chain is made of TrappedThrowable; a
			// cyclic cause chain would never end.
			this.initCause(new TrappedThrowable(source.getCause()));
		}
		
	}

}
