/*
 * Turns heap and non-heap memory series into five OTel gauges and tags each value with an area
 * attribute of heap or nonheap, taken from the id prefix. The registry calls
 * registerMetricsWithMeter first, which fills the instrument fields. During its batch callback it
 * then sends each matching id to collectOtlp. There the id's final segment picks the gauge, and
 * the aggregate mean is recorded.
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

public class MemorySeriesCollector implements ITrackedSeriesCollector {

    private static final String HEAP_PREFIX = "/com/valbevan/fusionreactor/apm/memory/heap/";
    private static final String NONHEAP_PREFIX = "/com/valbevan/fusionreactor/apm/memory/nonheap/";
    private ObservableDoubleMeasurement usedBytes;
    private ObservableDoubleMeasurement committedBytes;
    private ObservableDoubleMeasurement maxBytes;
    private ObservableDoubleMeasurement usedPercentage;
    private ObservableDoubleMeasurement committedPercentage;

    @Override
    public void registerMetricsWithMeter(Meter otelMeter) {
        usedBytes = otelMeter.gaugeBuilder("jvm_memory_bytes_used").setDescription("Used memory (MiB), per-area, 1-min avg.").buildObserver();
        committedBytes = otelMeter.gaugeBuilder("jvm_memory_bytes_committed").setDescription("Committed memory (MiB), per-area, 1-min avg.").buildObserver();
        maxBytes = otelMeter.gaugeBuilder("jvm_memory_bytes_max").setDescription("Maximum memory (MiB), per-area.").buildObserver();
        usedPercentage = otelMeter.gaugeBuilder("jvm_memory_bytes_used_percentage").setDescription("Percentage of memory used (%), per-area, 1-min avg.").buildObserver();
        committedPercentage = otelMeter.gaugeBuilder("jvm_memory_bytes_committed_percentage").setDescription("Percentage of memory committed (%), per-area, 1-min avg.").buildObserver();
    }

    @Override
    public boolean matches(String seriesId) {
        return seriesId.startsWith(HEAP_PREFIX) || seriesId.startsWith(NONHEAP_PREFIX);
    }

    @Override
    public boolean collectOtlp(String seriesId, AggregatePackage aggPackage, double lastValue) {
        // matches has already limited ids to the two prefixes, so any id not under HEAP_PREFIX is
        // a nonheap id.
        String area = seriesId.startsWith(HEAP_PREFIX) ? "heap" : "nonheap";
        Attributes attributes = CollectorUtils.withAttribute(AttributeConstants.AREA_KEY, area);
        // The suffix tests do not clash: ".../heap/usedpercent" ends in "percent", not "used", so
        // it reaches the usedpercent branch. ".../nonheap/allocated" goes to committedBytes with
        // area nonheap. An id with none of the five suffixes records nothing and returns false.
        if (seriesId.endsWith("used")) {
            usedBytes.record(aggPackage.getMean(), attributes);
            return true;
        } else if (seriesId.endsWith("allocated")) {
            committedBytes.record(aggPackage.getMean(), attributes);
            return true;
        } else if (seriesId.endsWith("max")) {
            maxBytes.record(aggPackage.getMean(), attributes);
            return true;
        } else if (seriesId.endsWith("usedpercent")) {
            usedPercentage.record(aggPackage.getMean(), attributes);
            return true;
        } else if (seriesId.endsWith("allocatedpercent")) {
            committedPercentage.record(aggPackage.getMean(), attributes);
            return true;
        }
        return false;
    }

    @Override
    public List<ObservableMeasurement> getOtlpInstruments() {
        // The registry hands all five to one batch callback, so registerMetricsWithMeter must have
        // run first; before that every field is null.
        return Arrays.asList(usedBytes, committedBytes, maxBytes, usedPercentage, committedPercentage);
    }
}
