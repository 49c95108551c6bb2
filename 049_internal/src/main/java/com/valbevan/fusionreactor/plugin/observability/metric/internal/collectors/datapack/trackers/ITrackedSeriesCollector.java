/*
 * Contract shared by the series collectors: each builds its instruments on a Meter, claims the
 * series ids it recognises, records a claimed series' aggregate or last value, and returns its
 * instruments.
 */
package com.valbevan.fusionreactor.plugin.observability.metric.internal.collectors.datapack.trackers;

import com.valbevan.apm.metro.api.AggregatePackage;

import io.opentelemetry.api.metrics.Meter;
import io.opentelemetry.api.metrics.ObservableMeasurement;

import java.util.List;

public interface ITrackedSeriesCollector {

    boolean matches(String seriesId);

    boolean collectOtlp(final String seriesId, final AggregatePackage agg, final double lastValue);

    List<ObservableMeasurement> getOtlpInstruments();

    void registerMetricsWithMeter(final Meter otelMeter);
}
