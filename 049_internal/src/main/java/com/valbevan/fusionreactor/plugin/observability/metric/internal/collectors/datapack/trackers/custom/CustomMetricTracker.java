/*
 * Wraps one series in three gauges named from the series id: the mean under the base name, a long
 * count with "_cnt" appended, and the sum with "_sum" appended. CustomMetricTrackerRegistry calls
 * registerMetricWithMeter on every callback rebuild and gathers getOtlpInstruments from each
 * tracker for its batch callback. That callback then calls collect, so collect needs a prior
 * registration.
 */
package com.valbevan.fusionreactor.plugin.observability.metric.internal.collectors.datapack.trackers.custom;

import com.valbevan.apm.metro.api.AggregatePackage;
import com.valbevan.fusionreactor.plugin.observability.metric.internal.prometheus.shipper.PromUtils;

import io.opentelemetry.api.metrics.Meter;
import io.opentelemetry.api.metrics.ObservableDoubleMeasurement;
import io.opentelemetry.api.metrics.ObservableLongMeasurement;
import io.opentelemetry.api.metrics.ObservableMeasurement;

import java.util.Arrays;
import java.util.List;

/**
 * Observes FR Metro agg packages for a given series, and collects all agg values (mean, count, sum).
 */
public class CustomMetricTracker {
    /**
     * Also the registry's map key for this tracker.
     */
    private final String seriesId;
    private ObservableDoubleMeasurement avg;
    private ObservableLongMeasurement cnt;
    private ObservableDoubleMeasurement sum;

    public CustomMetricTracker(final String seriesId) {
        this.seriesId = seriesId;
    }

    public void registerMetricWithMeter(final Meter otelMeter) {
        final String metricName = PromUtils.makeSeriesName("/custom" + seriesId);
        // Replaces any earlier instruments, since the registry re-registers on each rebuild.
        avg = otelMeter.gaugeBuilder(metricName).buildObserver();
        cnt = otelMeter.gaugeBuilder(metricName + "_cnt").ofLongs().buildObserver();
        sum = otelMeter.gaugeBuilder(metricName + "_sum").buildObserver();
    }

    public void collect(final AggregatePackage agg) {
        // Recorded without attributes; the series is identified by the metric name alone.
        avg.record(agg.getMean());
        cnt.record(agg.getCount());
        sum.record(agg.getSum());
    }

    public List<ObservableMeasurement> getOtlpInstruments() {
        // Fixed order and size of three; the registry sizes its list at three per tracker.
        return Arrays.asList(avg, cnt, sum);
    }

}
