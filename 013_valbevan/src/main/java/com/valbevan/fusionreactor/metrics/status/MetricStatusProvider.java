package com.valbevan.fusionreactor.metrics.status;

/**
 * Decides the status of a metric from configured bounds. A provider checks its bounds
 * configuration before it is used.
 */
public abstract class MetricStatusProvider {

	/**
	 * @param bounds the bounds configuration
	 * @param statusKey the key of the status the bounds are for
	 * @throws MetricStatusConfigurationInvalidException if the provider cannot use the bounds
	 */
	public abstract void assertValidity(String bounds, String statusKey) throws MetricStatusConfigurationInvalidException;
}
