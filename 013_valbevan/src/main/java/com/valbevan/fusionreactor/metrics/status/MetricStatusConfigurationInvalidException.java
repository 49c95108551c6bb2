/*
 * Checked exception declared by assertValidity in RangeCheckProvider; its four constructors pass
 * message and cause straight to Exception.
 */
package com.valbevan.fusionreactor.metrics.status;

public class MetricStatusConfigurationInvalidException extends Exception {

	public MetricStatusConfigurationInvalidException() {
	}

	public MetricStatusConfigurationInvalidException(String message) {
		super(message);
	}

	public MetricStatusConfigurationInvalidException(String message, Throwable cause) {
		super(message, cause);
	}

	public MetricStatusConfigurationInvalidException(Throwable cause) {
		super(cause);
	}

}
