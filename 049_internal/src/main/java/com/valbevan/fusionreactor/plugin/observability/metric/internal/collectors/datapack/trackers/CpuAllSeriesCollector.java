/*
 * Reports this process's CPU usage and whole-system CPU usage as two gauges, registered whatever
 * the naming flags are. matches accepts any id under the cpu/all/ path, and collectOtlp picks the
 * gauge from the id's ending and records the aggregate mean with the base attributes.
 */
package com.valbevan.fusionreactor.plugin.observability.metric.internal.collectors.datapack.trackers;

import com.valbevan.apm.metro.api.AggregatePackage;
import com.valbevan.fusionreactor.plugin.observability.metric.internal.collectors.CollectorUtils;

import io.opentelemetry.api.common.Attributes;
import io.opentelemetry.api.metrics.Meter;
import io.opentelemetry.api.metrics.ObservableDoubleMeasurement;
import io.opentelemetry.api.metrics.ObservableMeasurement;

import java.util.Arrays;
import java.util.List;

/**
 * Collect the CPU usage metrics across all the cores.
 * <pre>
 *     /com/valbevan/fusionreactor/apm/cpu/all/instance
 *     /com/valbevan/fusionreactor/apm/cpu/all/total
 * </pre>
 */
public class CpuAllSeriesCollector implements ITrackedSeriesCollector {

    // process_cpu_usage
    private ObservableDoubleMeasurement process;
    // system_cpu_usage
    private ObservableDoubleMeasurement system;

    @Override
    public void registerMetricsWithMeter(final Meter otelMeter) {
        process = otelMeter.gaugeBuilder("process_cpu_usage")
            .setDescription("CPU utilization (%) of this instance across all cores, 1-min avg.")
            .buildObserver();
        system = otelMeter.gaugeBuilder("system_cpu_usage")
            .setDescription("Total CPU utilization (%) across all cores and all processes, 1-min avg.")
            .buildObserver();
    }

    @Override
    public boolean matches(final String seriesId) {
        return seriesId.startsWith("/com/valbevan/fusionreactor/apm/cpu/all/");
    }

    /**
     * Only ids ending in all/instance or all/total are recorded; any other id under cpu/all/
     * returns false so the caller knows it was not handled. lastValue is ignored.
     */
    @Override
    public boolean collectOtlp(final String seriesId, final AggregatePackage agg,
        final double lastValue) {

        Attributes attributes = CollectorUtils.requiredAttributes();
        // process_cpu_usage
        if (seriesId.endsWith("all/instance")) {
            process.record(agg.getMean(), attributes);
            return true;
        }
        // system_cpu_usage
        if (seriesId.endsWith("all/total")) {
            system.record(agg.getMean(), attributes);
            return true;
        }
        return false;
    }

    @Override
    public List<ObservableMeasurement> getOtlpInstruments() {
        // Returns a fixed-size list of both gauges, which hold null until registerMetricsWithMeter
        // has run.
        return Arrays.asList(process, system);
    }
}
