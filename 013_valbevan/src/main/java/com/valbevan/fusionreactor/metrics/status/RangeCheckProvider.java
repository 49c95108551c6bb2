package com.valbevan.fusionreactor.metrics.status;

/**
 * Accepts any bounds and status key.
 */
public class RangeCheckProvider extends MetricStatusProvider {

	@Override
	public void assertValidity(String bounds, String statusKey) throws MetricStatusConfigurationInvalidException {
		// no validation is performed; every configuration is accepted
	}
	
}
