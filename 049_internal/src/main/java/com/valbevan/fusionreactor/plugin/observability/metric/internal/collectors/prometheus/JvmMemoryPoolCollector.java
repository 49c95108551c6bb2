/*
 * Reports the usage of every JVM memory pool as eight OpenTelemetry gauges. Four cover the current
 * used, committed, max and initial bytes, and four give the same figures as measured after the
 * last collection. registerOtlp precomputes one attribute set per pool name, builds the gauges,
 * and registers a single batch callback. That callback reads each MemoryPoolMXBean's current usage
 * and collection usage and records whichever are available under that pool's attributes. Closing
 * the returned AutoCloseable unregisters the callback, and a null or empty bean list logs an error
 * and yields a no-op closeable.
 */
package com.valbevan.fusionreactor.plugin.observability.metric.internal.collectors.prometheus;

import com.valbevan.fusionreactor.plugin.observability.metric.internal.collectors.CollectorUtils;
import com.valbevan.fusionreactor.sdk.attributes.AttributeConstants;

import io.opentelemetry.api.common.Attributes;
import io.opentelemetry.api.metrics.Meter;
import io.opentelemetry.api.metrics.ObservableDoubleMeasurement;

import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryUsage;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.osgi.service.log.LogService;

public class JvmMemoryPoolCollector {
    public static AutoCloseable registerOtlp(List<MemoryPoolMXBean> beans, LogService logger, Meter otelMeter) {
        if (beans == null || beans.isEmpty()) {
            if (logger != null) logger.log(LogService.LOG_ERROR, "no JvmMemoryPoolCollector beans");
            return () -> {};
        }

        // cache attributes since there should only be a few names
        final Map<String, Attributes> attrCache = new HashMap<>(beans.size(), 1F);

        // Attribute sets are built once from the pool names at registration, and duplicate names
        // collapse into one entry shared by those beans.
        for (MemoryPoolMXBean bean : beans) {
            attrCache.put(bean.getName(), CollectorUtils.withAttributePrometheus(AttributeConstants.POOL_KEY, bean.getName()));
        }

        // The four current-usage gauges share one attribute set per pool, so a pool's used,
        // committed, max and init values appear as series with the same labels.
        final ObservableDoubleMeasurement usedMetric = otelMeter.gaugeBuilder("jvm_memory_pool_used_bytes")
                .setUnit("bytes")
                .setDescription("Used bytes of a given JVM memory pool.")
                .buildObserver();

        final ObservableDoubleMeasurement committedMetric = otelMeter.gaugeBuilder("jvm_memory_pool_committed_bytes")
                .setUnit("bytes")
                .setDescription("Committed bytes of a given JVM memory pool.")
                .buildObserver();

        final ObservableDoubleMeasurement maxMetric = otelMeter.gaugeBuilder("jvm_memory_pool_max_bytes")
                .setUnit("bytes")
                .setDescription("Max bytes of a given JVM memory pool.")
                .buildObserver();

        final ObservableDoubleMeasurement initMetric = otelMeter.gaugeBuilder("jvm_memory_pool_init_bytes")
                .setUnit("bytes")
                .setDescription("Initial bytes of a given JVM memory pool.")
                .buildObserver();

        // The collection gauges are fed from getCollectionUsage, which returns null for pools that
        // do not support it. Such pools record nothing here rather than zero.
        final ObservableDoubleMeasurement collectionUsedMetric = otelMeter.gaugeBuilder("jvm_memory_pool_collection_used_bytes")
                .setUnit("bytes")
                .setDescription("Used bytes after last collection of a given JVM memory pool.")
                .buildObserver();

        final ObservableDoubleMeasurement collectionCommittedMetric = otelMeter.gaugeBuilder("jvm_memory_pool_collection_committed_bytes")
                .setUnit("bytes")
                .setDescription("Committed after last collection bytes of a given JVM memory pool.")
                .buildObserver();

        final ObservableDoubleMeasurement collectionMaxMetric = otelMeter.gaugeBuilder("jvm_memory_pool_collection_max_bytes")
                .setUnit("bytes")
                .setDescription("Max bytes after last collection of a given JVM memory pool.")
                .buildObserver();

        final ObservableDoubleMeasurement collectionInitMetric = otelMeter.gaugeBuilder("jvm_memory_pool_collection_init_bytes")
                .setUnit("bytes")
                .setDescription("Initial after last collection bytes of a given JVM memory pool.")
                .buildObserver();

        // All eight gauges are passed to batchCallback, and they are the only instruments the
        // callback may record into.
        return otelMeter.batchCallback(() -> {
            try {
                for (final MemoryPoolMXBean poolBean : beans) {
                    // The name is read again on every cycle and looked up in the map built at
                    // registration.
                    Attributes attrs = attrCache.get(poolBean.getName());

                    // getUsage can return null for an invalid pool. Then that pool's current-usage
                    // values are skipped for this cycle, while the collection block below still
                    // runs.
                    MemoryUsage usage = poolBean.getUsage();
                    if (usage != null) {
                        usedMetric.record(usage.getUsed(), attrs);
                        committedMetric.record(usage.getCommitted(), attrs);
                        // max and init are -1 when undefined and are recorded as -1.
                        maxMetric.record(usage.getMax(), attrs);
                        initMetric.record(usage.getInit(), attrs);
                    }

                    MemoryUsage collectionUsage = poolBean.getCollectionUsage();
                    // This block is checked independently of the current-usage block, so a pool
                    // can report one set of four values without the other.
                    if (collectionUsage != null) {
                        collectionUsedMetric.record(collectionUsage.getUsed(), attrs);
                        collectionCommittedMetric.record(collectionUsage.getCommitted(), attrs);
                        collectionMaxMetric.record(collectionUsage.getMax(), attrs);
                        collectionInitMetric.record(collectionUsage.getInit(), attrs);
                    }
                }
            } catch (Throwable t) {
                // An exception from any pool stops the loop, so later pools miss this cycle, and
                // the error does not propagate into the meter.
                if (logger != null)
                    logger.log(LogService.LOG_ERROR, "error collecting JvmMemoryPoolCollector", t);
            }
        }, usedMetric, committedMetric, maxMetric, initMetric,
                collectionUsedMetric, collectionCommittedMetric, collectionMaxMetric, collectionInitMetric);
    }
}
