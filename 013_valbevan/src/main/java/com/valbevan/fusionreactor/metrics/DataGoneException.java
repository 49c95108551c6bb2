/*
 * A checked exception that carries only a caller-supplied message.
 */
package com.valbevan.fusionreactor.metrics;

public class DataGoneException extends Exception {
	public DataGoneException(String cause) {
		super(cause);
	}
}
