/*
 * Checked exception for trimming failures, with constructors that pass a message, a cause, both or
 * neither to Exception.
 */
package com.valbevan.fusionreactor.gcs.signal.api.messages.trimmer;

public class TrimException extends Exception {
	public TrimException() {
	}

	public TrimException( String message ) {
		super( message );
	}

	public TrimException( String message, Throwable cause ) {
		super( message, cause );
	}

	public TrimException( Throwable cause ) {

		super( cause );
	}
}
