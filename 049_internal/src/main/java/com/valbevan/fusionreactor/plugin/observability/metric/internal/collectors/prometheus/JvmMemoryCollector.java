/*
 * Reports heap and non-heap memory usage from the MemoryMXBean as four OpenTelemetry gauges: used,
 * committed, max and initial bytes. registerOtlp builds the gauges and two fixed attribute sets
 * that differ only in the area value. It then registers one batch callback that takes a heap
 * snapshot and a non-heap snapshot and records each of the four figures under the matching area.
 * Closing the returned AutoCloseable unregisters the callback, and a null bean logs an error and
 * yields a no-op closeable.
 */
package com.valbevan.fusionreactor.plugin.observability.metric.internal.collectors.prometheus;

import com.valbevan.fusionreactor.plugin.observability.metric.internal.collectors.CollectorUtils;
import com.valbevan.fusionreactor.sdk.attributes.AttributeConstants;

import io.opentelemetry.api.common.Attributes;
import io.opentelemetry.api.metrics.Meter;
import io.opentelemetry.api.metrics.ObservableDoubleMeasurement;

import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;

import org.osgi.service.log.LogService;

public class JvmMemoryCollector {
    public static AutoCloseable registerOtlp(MemoryMXBean memoryBean, LogService logger, Meter otelMeter) {
        if (memoryBean == null) {
            if (logger != null) logger.log(LogService.LOG_ERROR, "JvmMemoryCollector bean is null");
            return () -> {
            };
        }

        // All four gauges are recorded twice per cycle, once per area, so each produces one heap
        // series and one nonheap series.
        final ObservableDoubleMeasurement usedMetric = otelMeter.gaugeBuilder("jvm_memory_used_bytes")
                .setUnit("bytes")
                .setDescription("Used bytes of a given JVM memory area.")
                .buildObserver();

        final ObservableDoubleMeasurement committedMetric = otelMeter.gaugeBuilder("jvm_memory_committed_bytes")
                .setUnit("bytes")
                .setDescription("Committed (bytes) of a given JVM memory area.")
                .buildObserver();

        final ObservableDoubleMeasurement maxMetric = otelMeter.gaugeBuilder("jvm_memory_max_bytes")
                .setUnit("bytes")
                .setDescription("Max (bytes) of a given JVM memory area.")
                .buildObserver();

        final ObservableDoubleMeasurement initMetric = otelMeter.gaugeBuilder("jvm_memory_init_bytes")
                .setUnit("bytes")
                .setDescription("Initial bytes of a given JVM memory area.")
                .buildObserver();

        // Both attribute sets are built once here because the areas are fixed, and every record
        // call reuses one of them.
        final Attributes heapAttributes = CollectorUtils.withAttributePrometheus(AttributeConstants.AREA_KEY, "heap");
        final Attributes nonheapAttributes = CollectorUtils.withAttributePrometheus(AttributeConstants.AREA_KEY,
                "nonheap");

        // The four gauges passed after the callback are the only instruments it may record into.
        return otelMeter.batchCallback(() -> {
            try {
                // Each MemoryUsage is a single snapshot, so the four heap values recorded below
                // come from the same reading rather than from four separate calls to the bean.
                MemoryUsage heapUsage = memoryBean.getHeapMemoryUsage();
                usedMetric.record(heapUsage.getUsed(), heapAttributes);
                committedMetric.record(heapUsage.getCommitted(), heapAttributes);
                // MemoryUsage reports -1 for max when it is undefined, and that value is recorded
                // unchanged.
                maxMetric.record(heapUsage.getMax(), heapAttributes);
                initMetric.record(heapUsage.getInit(), heapAttributes);

                // If the heap read throws, the non-heap values are not recorded for this cycle,
                // because both share one try block.
                MemoryUsage nonheapUsage = memoryBean.getNonHeapMemoryUsage();
                usedMetric.record(nonheapUsage.getUsed(), nonheapAttributes);
                committedMetric.record(nonheapUsage.getCommitted(), nonheapAttributes);
                maxMetric.record(nonheapUsage.getMax(), nonheapAttributes);
                initMetric.record(nonheapUsage.getInit(), nonheapAttributes);
            } catch (Throwable t) {
                // Any Throwable is logged and swallowed, so a failed read never propagates into
                // the meter's collection.
                if (logger != null)
                    logger.log(LogService.LOG_ERROR, "error collecting JvmMemoryCollector", t);
            }
        }, usedMetric, committedMetric, maxMetric, initMetric);
    }
}
