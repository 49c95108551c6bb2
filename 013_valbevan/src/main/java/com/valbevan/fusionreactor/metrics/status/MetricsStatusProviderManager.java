/*
 * Empty class with no fields or methods.
 */
package com.valbevan.fusionreactor.metrics.status;

public class MetricsStatusProviderManager {
	
}
