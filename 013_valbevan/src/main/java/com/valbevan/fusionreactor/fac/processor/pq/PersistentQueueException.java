/*
 * Checked exception from the PersistentQueue constructor when compacting an existing store file or
 * creating a new one throws an IOException.
 */
package com.valbevan.fusionreactor.fac.processor.pq;

public class PersistentQueueException extends Exception {

	public PersistentQueueException() {
		super();
	}

	public PersistentQueueException(String message) {
		super(message);
	}

	public PersistentQueueException(Throwable cause) {
		super(cause);
	}

	public PersistentQueueException(String message, Throwable cause) {
		super(message, cause);
	}

}
