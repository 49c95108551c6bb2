package com.valbevan.fusionreactor.sdk.metric;

import io.opentelemetry.api.metrics.Meter;

import org.osgi.service.log.LogService;

/**
 * A metric that gathers data between two collections (for example from closed transactions) and
 * reports it through instruments of a meter.
 */
public interface IMetricWithCleanUp {

    /**
     * Registers the metric's instruments.
     *
     * @param logger    the log for collection errors, may be null
     * @param otelMeter the meter to register with
     * @return closing it removes the instruments' callback
     */
    AutoCloseable registerOtlp(LogService logger, Meter otelMeter);

    /**
     * Drops the data gathered since the last collection.
     */
    void cleanup();
}
