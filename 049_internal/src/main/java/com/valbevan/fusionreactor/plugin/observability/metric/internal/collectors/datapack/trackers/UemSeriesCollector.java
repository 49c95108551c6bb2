/*
 * Turns time series whose ids start with the UEM prefix into one or two gauges, each tagged with
 * the rest of the id as a type attribute. registerMetricsWithMeter must run first to create the
 * gauges that the two naming flags enable. collectOtlp then records into those same gauges, and
 * getOtlpInstruments hands them out, so the flags must hold the same values across all three
 * calls.
 */
package com.valbevan.fusionreactor.plugin.observability.metric.internal.collectors.datapack.trackers;

import com.valbevan.apm.metro.api.AggregatePackage;
import com.valbevan.fusionreactor.plugin.observability.metric.internal.MetricPlugin;
import com.valbevan.fusionreactor.plugin.observability.metric.internal.collectors.CollectorUtils;
import com.valbevan.fusionreactor.sdk.attributes.AttributeConstants;

import io.opentelemetry.api.common.Attributes;
import io.opentelemetry.api.metrics.Meter;
import io.opentelemetry.api.metrics.ObservableDoubleMeasurement;
import io.opentelemetry.api.metrics.ObservableMeasurement;

import java.util.ArrayList;
import java.util.List;

public class UemSeriesCollector implements ITrackedSeriesCollector {
    private ObservableDoubleMeasurement uem;
    private ObservableDoubleMeasurement uemOtel;

    @Override
    public void registerMetricsWithMeter(final Meter otelMeter) {
        if (MetricPlugin.USE_FR_NAMES) {
            // FR-named gauge; collectOtlp feeds it the aggregate mean, not the last value.
            uem = otelMeter.gaugeBuilder("uem").setDescription("UEM time (ms), per-UEM-type, 1-min avg.").buildObserver();
        }
        if (MetricPlugin.USE_OTEL_NAMES) {
            // OTel-style name with an explicit ms unit; this gauge gets the last value rather than
            // the mean.
            uemOtel = otelMeter.gaugeBuilder("fr.uem.duration").setDescription("UEM time, per-UEM-type.").setUnit("ms").buildObserver();
        }
    }

    @Override
    public boolean matches(final String seriesId) {
        // Only the prefix is checked, so deeper ids such as ".../uem/all/a/b" also match and yield
        // type "a/b".
        return seriesId.startsWith("/com/valbevan/fusionreactor/uem/all/");
    }

    private static String getType(final String seriesId) {
        // Returns everything after the prefix; an id equal to the prefix gives an empty type.
        return seriesId.substring("/com/valbevan/fusionreactor/uem/all/".length());
    }

    @Override
    public boolean collectOtlp(final String seriesId, final AggregatePackage agg, final double lastValue) {
        final Attributes attributes = CollectorUtils.withAttribute(AttributeConstants.TYPE_KEY, getType(seriesId));
        if (MetricPlugin.USE_FR_NAMES) {
            uem.record(agg.getMean(), attributes);
        }
        if (MetricPlugin.USE_OTEL_NAMES) {
            uemOtel.record(lastValue, attributes);
        }
        // Always true, whichever flags are set.
        return true;
    }

    @Override
    public List<ObservableMeasurement> getOtlpInstruments() {
        // Holds at most two instruments, and is empty when neither flag is set.
        final ArrayList<ObservableMeasurement> instruments = new ArrayList<>(2);
        if (MetricPlugin.USE_FR_NAMES) { instruments.add(uem); }
        if (MetricPlugin.USE_OTEL_NAMES) { instruments.add(uemOtel); }
        return instruments;
    }

}
