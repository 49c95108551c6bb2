/*
 * Reports garbage collection as three gauges registered regardless of naming flags: memory freed
 * overall, plus collection time and collection count per collector. collectOtlp chooses the gauge
 * from the id's ending and, for per-collector series, takes the collector name from the path
 * segment that follows the gc prefix. All three record the aggregate mean; lastValue is not used.
 */
package com.valbevan.fusionreactor.plugin.observability.metric.internal.collectors.datapack.trackers;

import com.valbevan.apm.metro.api.AggregatePackage;
import com.valbevan.fusionreactor.plugin.observability.metric.internal.collectors.CollectorUtils;
import com.valbevan.fusionreactor.sdk.attributes.AttributeConstants;

import io.opentelemetry.api.metrics.Meter;
import io.opentelemetry.api.metrics.ObservableDoubleMeasurement;
import io.opentelemetry.api.metrics.ObservableMeasurement;

import java.util.Arrays;
import java.util.List;

/**
 * Collect the garbage collection metrics.
 * <pre>
 *     /com/valbevan/fusionreactor/apm/memory/gc/freed
 *     /com/valbevan/fusionreactor/apm/memory/gc/G1 Old Generation/time
 *     /com/valbevan/fusionreactor/apm/memory/gc/G1 Old Generation/activity
 *     /com/valbevan/fusionreactor/apm/memory/gc/G1 Young Generation/time
 *     /com/valbevan/fusionreactor/apm/memory/gc/G1 Young Generation/activity
 * </pre>
 */
public class GarbageCollectionSeriesCollector implements ITrackedSeriesCollector {

    private static final String SERIES_PREFIX = "/com/valbevan/fusionreactor/apm/memory/gc/";

    // jvm_gc_freed
    private ObservableDoubleMeasurement freed;
    // jvm_gc_collection_seconds
    private ObservableDoubleMeasurement time;
    // jvm_gc_collection_calls
    private ObservableDoubleMeasurement activity;

    @Override
    public void registerMetricsWithMeter(final Meter otelMeter) {
        freed = otelMeter.gaugeBuilder("jvm_gc_freed")
            .setDescription("Memory freed by garbage collection per second (MiB/s), 1-min avg.")
            .buildObserver();
        time = otelMeter.gaugeBuilder("jvm_gc_collection_seconds")
            .setDescription("Time spent in garbage collection per second (ms/s), per-GC-type, 1-min-avg.")
            .buildObserver();
        activity = otelMeter.gaugeBuilder("jvm_gc_collection_calls")
            .setDescription("Number of garbage collections per second, per-GC-type, 1-min avg.")
            .buildObserver();
    }

    @Override
    public boolean matches(final String seriesId) {
        return seriesId.startsWith(SERIES_PREFIX);
    }

    @Override
    public boolean collectOtlp(final String seriesId, final AggregatePackage agg,
        final double lastValue) {

        // freed is tested first; its id has no collector segment, so it never reaches
        // getNameLabel, which needs a slash after the prefix.
        if (seriesId.endsWith("freed")) {
            // jvm_gc_freed
            freed.record(agg.getMean(), CollectorUtils.requiredAttributes());
            return true;
        }
        if (seriesId.endsWith("time")) {
            // jvm_gc_collection_seconds, per GC type
            time.record(agg.getMean(), CollectorUtils.withAttribute(
                AttributeConstants.GC_KEY, getNameLabel(seriesId)));
            return true;
        }
        if (seriesId.endsWith("activity")) {
            // jvm_gc_collection_calls, per GC type
            activity.record(agg.getMean(), CollectorUtils.withAttribute(
                AttributeConstants.GC_KEY, getNameLabel(seriesId)));
            return true;
        }
        // Any id under the prefix with another ending is reported as unhandled.
        return false;
    }

    @Override
    public List<ObservableMeasurement> getOtlpInstruments() {
        // Returns a fixed-size list of the three gauges, which are null until
        // registerMetricsWithMeter has run.
        return Arrays.asList(freed, time, activity);
    }

    /**
     * Reads from the end of the prefix up to the next slash, keeping spaces: ".../gc/G1 Young
     * Generation/activity" gives "G1 Young Generation".
     */
    private static String getNameLabel(final String seriesId) {
        int idx = seriesId.indexOf('/', SERIES_PREFIX.length());
        return seriesId.substring(SERIES_PREFIX.length(), idx);
    }

}
