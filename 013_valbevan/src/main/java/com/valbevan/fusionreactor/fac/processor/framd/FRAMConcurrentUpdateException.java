/*
 * Checked exception named in the throws clauses of both IFRAMDescriptor.setFRAMTarget methods;
 * each constructor passes its message and cause straight to Exception.
 */
package com.valbevan.fusionreactor.fac.processor.framd;

public class FRAMConcurrentUpdateException extends Exception {

	public FRAMConcurrentUpdateException() {
		super();
	}

	public FRAMConcurrentUpdateException(String message) {
		super(message);
	}

	public FRAMConcurrentUpdateException(Throwable cause) {
		super(cause);
	}

	public FRAMConcurrentUpdateException(String message, Throwable cause) {
		super(message, cause);
	}

}
