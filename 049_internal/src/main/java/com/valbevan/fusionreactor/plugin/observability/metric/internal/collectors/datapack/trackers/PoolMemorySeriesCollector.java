/*
 * Exports per-pool memory series as three OTel gauges (used, committed and max), each tagged with
 * a pool attribute cut from the series id. collectOtlp picks the gauge from the id's suffix and
 * records the aggregate mean. Ids with any other suffix record nothing and return false.
 */
package com.valbevan.fusionreactor.plugin.observability.metric.internal.collectors.datapack.trackers;

import com.valbevan.apm.metro.api.AggregatePackage;
import com.valbevan.fusionreactor.plugin.observability.metric.internal.collectors.CollectorUtils;
import com.valbevan.fusionreactor.sdk.attributes.AttributeConstants;

import io.opentelemetry.api.common.Attributes;
import io.opentelemetry.api.metrics.Meter;
import io.opentelemetry.api.metrics.ObservableDoubleMeasurement;
import io.opentelemetry.api.metrics.ObservableMeasurement;

import java.util.Arrays;
import java.util.List;

public class PoolMemorySeriesCollector implements ITrackedSeriesCollector {

    private ObservableDoubleMeasurement used;
    private ObservableDoubleMeasurement allocated;
    private ObservableDoubleMeasurement max;

    @Override
    public void registerMetricsWithMeter(Meter otelMeter) {
        used = otelMeter.gaugeBuilder("jvm_memory_pool_bytes_used").setDescription("Total used memory (MiB), per-pool, 1-min avg.").buildObserver();
        allocated = otelMeter.gaugeBuilder("jvm_memory_pool_bytes_committed").setDescription("Total committed memory (MiB), per-pool, 1-min avg.").buildObserver();
        max = otelMeter.gaugeBuilder("jvm_memory_pool_bytes_max").setDescription("Maximum memory (MiB), per-pool.").buildObserver();
    }

    @Override
    public boolean matches(String seriesId) {
        return seriesId.startsWith("/com/valbevan/fusionreactor/apm/memory/pool/");
    }

    private static String getPool(String seriesId) {
        // The name runs from the end of the pool prefix to the next slash, e.g.
        // ".../memory/pool/Eden Space/used" gives "Eden Space".
        final int start = "/com/valbevan/fusionreactor/apm/memory/pool/".length();
        // Requires a slash after the pool name. If the id ends right after the name, indexOf
        // returns -1 and substring throws; the registry's collectOtlp catches this and logs it.
        final int idx = seriesId.indexOf('/', start);
        return seriesId.substring(start, idx);
    }

    @Override
    public boolean collectOtlp(String seriesId, AggregatePackage aggPackage, double lastValue) {
        Attributes attributes = CollectorUtils.withAttribute(AttributeConstants.POOL_KEY, getPool(seriesId));
        // For ".../pool/Eden Space/allocated", the pool attribute is "Eden Space" and the mean
        // goes to the allocated gauge, which is exported as jvm_memory_pool_bytes_committed.
        if (seriesId.endsWith("used")) {
            used.record(aggPackage.getMean(), attributes);
            return true;
        } else if (seriesId.endsWith("allocated")) {
            allocated.record(aggPackage.getMean(), attributes);
            return true;
        } else if (seriesId.endsWith("max")) {
            max.record(aggPackage.getMean(), attributes);
            return true;
        }
        return false;
    }

    @Override
    public List<ObservableMeasurement> getOtlpInstruments() {
        // Fields are null until registerMetricsWithMeter runs, so this list is only meaningful
        // after that call.
        return Arrays.asList(used, allocated, max);
    }
}
