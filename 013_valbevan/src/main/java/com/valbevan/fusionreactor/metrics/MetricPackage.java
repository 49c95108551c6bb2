/*
 * Pairs one Metrics object with one MetricHistoricalValues object so both travel together; the
 * constructor stores the two references as given, and the getters return them unchanged, with no
 * null checks.
 */
package com.valbevan.fusionreactor.metrics;

/**
 * This class holds the Metrics and MetricHistoricalValues objects
 *
 */
public class MetricPackage {

    // fields
    private final Metrics                 metrics;

    private final MetricHistoricalValues  history;

    public MetricPackage(final Metrics metrics, final MetricHistoricalValues history) {
        this.metrics = metrics;
        this.history = history;
    }

    public Metrics getMetrics() {
        return this.metrics;
    }

    public MetricHistoricalValues getMetricHistoricalValues() {
        return this.history;
    }
}
