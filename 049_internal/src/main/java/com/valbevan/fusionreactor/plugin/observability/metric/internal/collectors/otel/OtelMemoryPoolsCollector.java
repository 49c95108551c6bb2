/*
 * Publishes memory pool usage as four OpenTelemetry up-down counters: used, committed, limit and
 * used after the last collection. Attribute sets keyed by pool name and type are built once at
 * registration. A single batch callback then walks the beans on each collection, reads current and
 * post-collection usage, and records whichever values are present. Closing the returned handle
 * removes the callback. With no beans, an error is logged and a no-op closeable is returned.
 */
package com.valbevan.fusionreactor.plugin.observability.metric.internal.collectors.otel;

import com.valbevan.fusionreactor.plugin.observability.metric.internal.collectors.CollectorUtils;

import io.opentelemetry.api.common.Attributes;
import io.opentelemetry.api.metrics.Meter;
import io.opentelemetry.api.metrics.ObservableLongMeasurement;
import io.opentelemetry.semconv.JvmAttributes;

import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryType;
import java.lang.management.MemoryUsage;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.osgi.service.log.LogService;

public class OtelMemoryPoolsCollector {

    public static AutoCloseable registerOtlp(List<MemoryPoolMXBean> beans, LogService logger, Meter otelMeter) {
        if (beans == null || beans.isEmpty()) {
            if (logger != null)
                logger.log(LogService.LOG_ERROR, "no OtelMemoryPoolsCollector beans");
            return () -> {
            };
        }

        ObservableLongMeasurement usedMetric = otelMeter.upDownCounterBuilder("jvm.memory.used")
                .setDescription("Measure of memory used.")
                .setUnit("By")
                .buildObserver();

        ObservableLongMeasurement committedMetric = otelMeter.upDownCounterBuilder("jvm.memory.committed")
                .setDescription("Measure of memory committed.")
                .setUnit("By")
                .buildObserver();

        ObservableLongMeasurement limitMetric = otelMeter.upDownCounterBuilder("jvm.memory.limit")
                .setDescription("Measure of max obtainable memory.")
                .setUnit("By")
                .buildObserver();

        ObservableLongMeasurement usedAfterLastGcMetric = otelMeter.upDownCounterBuilder("jvm.memory.used_after_last_gc")
                .setDescription("Measure of memory used, as measured after the most recent garbage collection event on this pool.")
                .setUnit("By")
                .buildObserver();

        // Sized to the bean count with load factor 1, so one entry per bean never forces a rehash.
        Map<String, Attributes> attrCache = new HashMap<>(beans.size(), 1f);
        for (MemoryPoolMXBean bean : beans) {
            // The key combines name and type. For example, a heap pool named "X" gets the key
            // "X/HEAP", while its attribute carries the lower-case value "heap".
            attrCache.put(cacheKey(bean), CollectorUtils.withAttribute(
                    JvmAttributes.JVM_MEMORY_POOL_NAME, bean.getName(),
                    JvmAttributes.JVM_MEMORY_TYPE, memoryTypeValue(bean.getType())
            ));
        }

        // All four observers must be passed here for their records to be accepted.
        return otelMeter.batchCallback(() -> {
            try {
                for (MemoryPoolMXBean poolBean : beans) {
                    MemoryUsage usage = poolBean.getUsage();
                    // getCollectionUsage returns null for pools that do not support it, so each of
                    // the two readings is checked on its own.
                    MemoryUsage collectionUsage = poolBean.getCollectionUsage();
                    if (usage == null && collectionUsage == null) {
                        // nothing available for this pool
                        continue;
                    }
                    // Rebuilds the same key as at registration, so the lookup finds the cached
                    // entry.
                    Attributes attrs = attrCache.get(cacheKey(poolBean));
                    if (usage != null) {
                        usedMetric.record(usage.getUsed(), attrs);
                        committedMetric.record(usage.getCommitted(), attrs);

                        long max = usage.getMax();
                        // A max of -1 means the limit is undefined, so no limit is recorded for
                        // that pool.
                        if (max != -1) {
                            limitMetric.record(max, attrs);
                        }
                    }

                    if (collectionUsage != null) {
                        usedAfterLastGcMetric.record(collectionUsage.getUsed(), attrs);
                    }
                }
            } catch (Throwable t) {
                if (logger != null)
                    logger.log(LogService.LOG_ERROR, "failed to collect OtelMemoryPoolsCollector", t);
            }
        }, usedMetric, committedMetric, limitMetric, usedAfterLastGcMetric);
    }

    /**
     * The same key format is used both to fill and to read the attribute cache.
     */
    private static String cacheKey(MemoryPoolMXBean poolBean) {
        return poolBean.getName() + "/" + poolBean.getType();
    }

    private static String memoryTypeValue(MemoryType type) {
        switch (type) {
            case HEAP:
                return "heap";
            case NON_HEAP:
                return "non_heap";
            // MemoryType defines HEAP and NON_HEAP; this branch gives the switch a return on every
            // path.
            default:
                return "unknown";
        }
    }
}
