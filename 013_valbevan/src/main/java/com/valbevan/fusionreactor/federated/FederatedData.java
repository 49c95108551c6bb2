package com.valbevan.fusionreactor.federated;

import com.valbevan.fusionreactor.metrics.MetricHistoricalValues;
import com.valbevan.fusionreactor.metrics.Metrics;

/**
 * One heartbeat of a monitored instance: its metrics and their recent history, as fetched at one
 * time.
 */
public class FederatedData {

	private final Metrics metrics;
	private final MetricHistoricalValues metricHistoricalValues;
	private final long time;

	public FederatedData(Metrics metrics, MetricHistoricalValues metricHistoricalValues) {
		this.metrics = metrics;
		this.metricHistoricalValues = metricHistoricalValues;
		this.time = System.currentTimeMillis();
	}

	public Metrics getMetrics() {
		return metrics;
	}

	public MetricHistoricalValues getMetricHistoricalValues() {
		return metricHistoricalValues;
	}

	/**
	 * @return when the heartbeat was fetched, in milliseconds since 1970
	 */
	public long getTime() {
		return time;
	}
}
