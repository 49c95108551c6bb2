/*
 * Reports per-collector garbage collection time and collection count, plus the total memory freed
 * by GC, as OpenTelemetry instruments. registerOtlp creates the observers and builds one attribute
 * set per collector name. It then registers a single batch callback that walks every
 * GarbageCollectorMXBean and afterwards asks the supplied IGarbageCollectionMemory for the freed
 * total. Closing the returned AutoCloseable unregisters the callback. A null or empty bean list
 * gives a no-op closeable, and the supplier is never consulted.
 */
package com.valbevan.fusionreactor.plugin.observability.metric.internal.collectors.prometheus;

import com.valbevan.fusionreactor.plugin.observability.metric.internal.collectors.CollectorUtils;
import com.valbevan.fusionreactor.plugin.probi.IGarbageCollectionMemory;
import com.valbevan.fusionreactor.sdk.attributes.AttributeConstants;

import io.opentelemetry.api.common.Attributes;
import io.opentelemetry.api.metrics.Meter;
import io.opentelemetry.api.metrics.ObservableDoubleMeasurement;
import io.opentelemetry.api.metrics.ObservableLongMeasurement;

import java.lang.management.GarbageCollectorMXBean;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.osgi.service.log.LogService;

public class JvmGarbageCollectorMetrics {
    public static AutoCloseable registerOtlp(List<GarbageCollectorMXBean> beans, Supplier<IGarbageCollectionMemory> gcMemory, LogService logger, Meter otelMeter) {
        if (beans == null || beans.isEmpty()) {
            if (logger != null) logger.log(LogService.LOG_ERROR, "no JvmGarbageCollectorMetrics beans");
            return () -> {
            };
        }

        final ObservableDoubleMeasurement gcTimeSum = otelMeter.gaugeBuilder("jvm_gc_collection_seconds_sum")
                .setDescription("Time spent in a given JVM garbage collector in seconds.")
                .setUnit("seconds")
                .buildObserver();

        // gc count
        final ObservableDoubleMeasurement gcTimeCount = otelMeter.gaugeBuilder("jvm_gc_collection_seconds_count")
                .setDescription("Time spent in a given JVM garbage collector in seconds.")
                .setUnit("seconds")
                .buildObserver();

        // Freed memory is a long counter, so the value from getGCFreeMemory is recorded as a
        // cumulative total on each cycle.
        final ObservableLongMeasurement gcFreed = otelMeter.counterBuilder("jvm_gc_freed_total")
                .setDescription("Total memory freed by Garbage Collection.")
                .setUnit("bytes")
                .buildObserver();

        // cache attributes since there should only be a few names
        final Map<String, Attributes> attrCache = new HashMap<>(beans.size(), 1F);

        // If two beans share a name, the later put wins and both beans then record under that one
        // attribute set.
        for (GarbageCollectorMXBean bean : beans) {
            attrCache.put(bean.getName(),
                    CollectorUtils.withAttributePrometheus(AttributeConstants.GC_KEY, bean.getName()));
        }

        return otelMeter.batchCallback(() -> {
            try {
                for (final GarbageCollectorMXBean gcBean : beans) {
                    Attributes attributes = attrCache.get(gcBean.getName());

                    // Collection time is a cumulative total from the bean, converted via
                    // CollectorUtils.millisToSeconds before recording.
                    gcTimeSum.record(CollectorUtils.millisToSeconds(gcBean.getCollectionTime()), attributes);
                    // The collection count goes into the second gauge. Both gauges use this
                    // collector's attributes, so sum and count pair up per collector name.
                    gcTimeCount.record(gcBean.getCollectionCount(), attributes);
                }

                // The supplier is queried on every collection, so it may return a different
                // instance each time; a null result skips only the freed-memory value.
                final IGarbageCollectionMemory gcMem = gcMemory.get();
                if (gcMem != null)
                    gcFreed.record(gcMem.getGCFreeMemory(), CollectorUtils.requiredAttributesPrometheus());
            } catch (Throwable t) {
                // One try block covers both the bean loop and the freed-memory read, so a failure
                // from any bean also skips gcFreed for that cycle.
                if (logger != null)
                    logger.log(LogService.LOG_ERROR, "failed to collect JvmGarbageCollectorMetrics", t);
            }
        }, gcTimeSum, gcTimeCount, gcFreed);
    }
}
