/*
 * Reports cumulative CPU time as an observable double counter with one series per CPU mode, under
 * an underscore-style name, a dotted name, or both, as chosen by MetricPlugin flags. matches
 * selects ids bounded by a fixed prefix and suffix. collectOtlp cuts the mode out from between
 * them and records the aggregate mean into the underscore counter and the last value into the
 * dotted one. A counter whose scheme is disabled stays null and is skipped by the same flag
 * checks.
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

/**
 * Collect the cumulative CPU time metrics, per CPU mode.
 * <pre>
 *     /com/valbevan/fusionreactor/apm/cpu/{mode}/seconds/total
 * </pre>
 */
public class CpuTimeSeriesCollector implements ITrackedSeriesCollector {

    private static final String SERIES_PREFIX = "/com/valbevan/fusionreactor/apm/cpu/";
    private static final String SERIES_SUFFIX = "/seconds/total";

    // fr_system_cpu_seconds_total,counter,1-min avg,s,Cumulative CPU time since boot, per-CPU-category
    private ObservableDoubleMeasurement cpu;
    // fr.system.cpu.time
    private ObservableDoubleMeasurement cpuOtel;

    @Override
    public void registerMetricsWithMeter(final Meter otelMeter) {
        if (MetricPlugin.USE_FR_NAMES) {
            // Built as a counter rather than a gauge; ofDoubles switches the builder to double
            // values so both schemes can use ObservableDoubleMeasurement fields.
            cpu = otelMeter.counterBuilder("fr_system_cpu_seconds_total")
                .setDescription("Cumulative CPU time since boot (s), per-CPU-category, 1-min avg.")
                .ofDoubles()
                .buildObserver();
        }
        if (MetricPlugin.USE_OTEL_NAMES) {
            cpuOtel = otelMeter.counterBuilder("fr.system.cpu.time")
                .setDescription("Cumulative CPU time since boot, per-CPU-category.")
                .setUnit("s")
                .ofDoubles()
                .buildObserver();
        }
    }

    @Override
    public boolean matches(final String seriesId) {
        return seriesId.startsWith(SERIES_PREFIX) && seriesId.endsWith(SERIES_SUFFIX);
    }

    /**
     * The mode is whatever lies between the prefix and the suffix:
     * ".../apm/cpu/user/seconds/total" gives "user", and ".../apm/cpu/wait/seconds/total" gives
     * "iowait".
     */
    private static String getMode(final String seriesId) {
        String mode = seriesId.substring(SERIES_PREFIX.length(),
            seriesId.length() - SERIES_SUFFIX.length());
        // 'wait' is reported as 'iowait'
        return "wait".equals(mode) ? "iowait" : mode;
    }

    /**
     * Every id accepted by matches yields a mode, so this always records and returns true.
     */
    @Override
    public boolean collectOtlp(final String seriesId, final AggregatePackage agg,
        final double lastValue) {
        // fr_system_cpu_seconds_total,counter,1-min avg,s,Cumulative CPU time since boot, per-CPU-category
        Attributes attributes = CollectorUtils.withAttribute(AttributeConstants.MODE_KEY,
            getMode(seriesId));
        if (MetricPlugin.USE_FR_NAMES) {
            cpu.record(agg.getMean(), attributes);
        }
        if (MetricPlugin.USE_OTEL_NAMES) {
            // fr.system.cpu.time
            cpuOtel.record(lastValue, attributes);
        }
        return true;
    }

    @Override
    public List<ObservableMeasurement> getOtlpInstruments() {
        // Capacity two covers both schemes; only counters whose flag is set are added, so the list
        // is empty when neither flag is on.
        ArrayList<ObservableMeasurement> instruments = new ArrayList<>(2);
        if (MetricPlugin.USE_FR_NAMES) {
            instruments.add(cpu);
        }
        if (MetricPlugin.USE_OTEL_NAMES) {
            instruments.add(cpuOtel);
        }
        return instruments;
    }

}
