/*
 * Exports the JIT compilation-time series as a single OTel gauge named jvm_jit_time. When the
 * registry's batch callback runs, it records the aggregate mean with the common required
 * attributes.
 */
package com.valbevan.fusionreactor.plugin.observability.metric.internal.collectors.datapack.trackers;

import com.valbevan.apm.metro.api.AggregatePackage;
import com.valbevan.fusionreactor.plugin.observability.metric.internal.collectors.CollectorUtils;

import io.opentelemetry.api.metrics.Meter;
import io.opentelemetry.api.metrics.ObservableDoubleMeasurement;
import io.opentelemetry.api.metrics.ObservableMeasurement;

import java.util.Collections;
import java.util.List;

public class JitSeriesCollector implements ITrackedSeriesCollector {

    private ObservableDoubleMeasurement time;

    @Override
    public void registerMetricsWithMeter(Meter otelMeter) {
        time = otelMeter.gaugeBuilder("jvm_jit_time")
                .setDescription("Time spent in JIT compilation per second (ms/s), 1-min avg")
                .buildObserver();
    }

    @Override
    public boolean matches(String seriesId) {
        return seriesId.startsWith("/com/valbevan/fusionreactor/jit/");
    }

    @Override
    public boolean collectOtlp(String seriesId, AggregatePackage aggPackage, double lastValue) {
        // matches accepts every id under the jit prefix, but only ids ending in jit/time are
        // recorded here. Any other tracked jit id returns false, so the registry logs an error for
        // it on each collection.
        if (seriesId.endsWith("jit/time")) {
            time.record(aggPackage.getMean(), CollectorUtils.requiredAttributes());
            return true;
        }
        return false;
    }

    @Override
    public List<ObservableMeasurement> getOtlpInstruments() {
        return Collections.singletonList(time);
    }
}
