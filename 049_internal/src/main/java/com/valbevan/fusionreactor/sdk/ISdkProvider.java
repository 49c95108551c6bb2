package com.valbevan.fusionreactor.sdk;

import com.valbevan.fusionreactor.sdk.metric.IMetricWithCleanUp;

import io.opentelemetry.api.metrics.Meter;

/**
 * The service of the OpenTelemetry SDK set up by the agent: it gives out the meter whose instruments
 * it exports, and keeps the metrics that hold data between two collections so it can clear them.
 */
public interface ISdkProvider {

    /**
     * @return the meter to register the agent's instruments with
     */
    Meter getOtelMeter();

    /**
     * @param metric a metric whose held data is cleared when the provider cleans up
     */
    void registerCleanupMetric(IMetricWithCleanUp metric);

    /**
     * Forgets every metric registered with {@link #registerCleanupMetric(IMetricWithCleanUp)}.
     */
    void clearCleanupMetrics();
}
