/*
 * Copies a throwable's message text and stack trace, and wraps each cause in the chain the same
 * way, recursively.
 */
package com.valbevan.apm.transit.txn;

public class TrappedThrowable extends Throwable{

	public TrappedThrowable(Throwable source) {
		
		super(source.getMessage() == null ? null : new String(source.getMessage()));
		
		this.setStackTrace(source.getStackTrace());
		
		if(source.getCause() != null)
			this.initCause(new TrappedThrowable(source.getCause()));
		
	}

}
