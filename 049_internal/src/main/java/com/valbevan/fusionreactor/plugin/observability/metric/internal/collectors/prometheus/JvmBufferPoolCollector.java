/*
 * Publishes the used bytes, total capacity and buffer count of each JVM buffer pool as three
 * OpenTelemetry gauges, all sampled in one batch callback. registerOtlp builds the instruments and
 * precomputes one attribute set per pool name. It then registers a callback that reads every bean
 * on each collection and tags its values with that pool's attributes. Closing the returned
 * AutoCloseable unregisters the callback. A null or empty bean list yields a no-op closeable
 * instead.
 */
package com.valbevan.fusionreactor.plugin.observability.metric.internal.collectors.prometheus;

import com.valbevan.fusionreactor.plugin.observability.metric.internal.collectors.CollectorUtils;
import com.valbevan.fusionreactor.sdk.attributes.AttributeConstants;

import io.opentelemetry.api.common.Attributes;
import io.opentelemetry.api.metrics.Meter;
import io.opentelemetry.api.metrics.ObservableDoubleMeasurement;

import java.lang.management.BufferPoolMXBean;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.osgi.service.log.LogService;

public class JvmBufferPoolCollector {
    public static AutoCloseable registerOtlp(List<BufferPoolMXBean> beans, LogService logger, Meter otelMeter) {
        // The caller can still close the result, and no instruments are created on the meter in
        // this case; a null logger is tolerated.
        if (beans == null || beans.isEmpty()) {
            if (logger != null) logger.log(LogService.LOG_ERROR, "no JvmBufferPoolCollector beans");
            return () -> {
            };
        }

        final ObservableDoubleMeasurement usedMetric = otelMeter.gaugeBuilder("jvm_buffer_pool_used_bytes")
                .setDescription("Used bytes of a given JVM buffer pool.")
                .setUnit("bytes")
                .buildObserver();

        final ObservableDoubleMeasurement capacityMetric = otelMeter.gaugeBuilder("jvm_buffer_pool_capacity_bytes")
                .setDescription("Bytes capacity of a given JVM buffer pool.")
                .setUnit("bytes")
                .buildObserver();

        final ObservableDoubleMeasurement countMetric = otelMeter.gaugeBuilder("jvm_buffer_pool_used_buffers")
                .setDescription("Used buffers of a given JVM buffer pool.")
                .buildObserver();

        // cache attributes since there should only be a few names
        final Map<String, Attributes> attrCache = new HashMap<>(beans.size(), 1F);

        // If two beans share a name, the later put wins and both beans then record under that one
        // attribute set.
        for (BufferPoolMXBean bean : beans) {
            attrCache.put(bean.getName(),
                    CollectorUtils.withAttributePrometheus(AttributeConstants.POOL_KEY, bean.getName()));
        }

        // The callback runs on each metric collection, and the three observers passed after it are
        // the only instruments it may record into.
        return otelMeter.batchCallback(() -> {
            try {
                for (final BufferPoolMXBean poolBean : beans) {
                    Attributes attributes = attrCache.get(poolBean.getName());

                    usedMetric.record(poolBean.getMemoryUsed(), attributes);
                    capacityMetric.record(poolBean.getTotalCapacity(), attributes);
                    // getCount returns a long buffer count, which is recorded into a double gauge.
                    countMetric.record(poolBean.getCount(), attributes);
                }
            } catch (Throwable t) {
                // Catching Throwable means an error from any bean ends this cycle's loop early,
                // leaving later pools unrecorded for that cycle, but it never escapes into the
                // meter's collection.
                if (logger != null)
                    logger.log(LogService.LOG_ERROR, "error collecting JvmBufferPoolCollector", t);
            }
        }, usedMetric, capacityMetric, countMetric);
    }
}
