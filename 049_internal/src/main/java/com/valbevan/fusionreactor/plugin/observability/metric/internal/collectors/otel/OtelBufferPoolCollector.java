/*
 * Publishes the JVM's buffer pool figures as three OpenTelemetry up-down-counter observers: bytes
 * used, total capacity and buffer count. The observers and each pool's attribute set are built
 * once. A single batch callback then reads every bean and records all three values per pool
 * whenever the meter collects. The returned AutoCloseable is that callback registration, so
 * closing it stops collection. With no beans, a no-op closeable is returned instead, so callers
 * can close either result the same way.
 */
package com.valbevan.fusionreactor.plugin.observability.metric.internal.collectors.otel;

import com.valbevan.fusionreactor.plugin.observability.metric.internal.collectors.CollectorUtils;

import io.opentelemetry.api.common.Attributes;
import io.opentelemetry.api.metrics.Meter;
import io.opentelemetry.api.metrics.ObservableLongMeasurement;
import io.opentelemetry.semconv.incubating.JvmIncubatingAttributes;

import java.lang.management.BufferPoolMXBean;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.osgi.service.log.LogService;

public class OtelBufferPoolCollector {

    public static AutoCloseable registerOtlp(List<BufferPoolMXBean> beans, LogService logger, Meter otelMeter) {
        // Null and empty lists take the same path: an error is logged and nothing is registered.
        if (beans == null || beans.isEmpty()) {
            if (logger != null)
                logger.log(LogService.LOG_ERROR, "no OtelBufferPoolCollector beans");
            return () -> {

            };
        }

        ObservableLongMeasurement usedMetric = otelMeter.upDownCounterBuilder("jvm.buffer.memory.used")
                .setDescription("Measure of memory used by buffers.")
                .setUnit("By")
                .buildObserver();

        ObservableLongMeasurement limitMetric = otelMeter.upDownCounterBuilder("jvm.buffer.memory.limit")
                .setDescription("Measure of total memory capacity of buffers.")
                .setUnit("By")
                .buildObserver();

        ObservableLongMeasurement countMetric = otelMeter.upDownCounterBuilder("jvm.buffer.count")
                .setDescription("Number of buffers in the pool.")
                .setUnit("{buffer}")
                .buildObserver();

        // attributes are resolved once per pool name and reused on every collection
        Map<String, Attributes> attrCache = new HashMap<>(beans.size(), 1f);
        // The map is sized to the bean count with load factor 1, so one put per bean never forces
        // a rehash. Beans that share a name would share one entry.
        for (BufferPoolMXBean bean : beans) {
            attrCache.put(bean.getName(), CollectorUtils.withAttribute(JvmIncubatingAttributes.JVM_BUFFER_POOL_NAME, bean.getName()));
        }

        // The three observers are filled in one pass over the beans. All three must be listed in
        // this call for their records to be accepted.
        return otelMeter.batchCallback(() -> {
            try {
                for (BufferPoolMXBean bean : beans) {
                    // The same list is walked as at registration, so each name finds the
                    // attributes cached for it.
                    Attributes attributes = attrCache.get(bean.getName());
                    usedMetric.record(bean.getMemoryUsed(), attributes);
                    limitMetric.record(bean.getTotalCapacity(), attributes);
                    countMetric.record(bean.getCount(), attributes);
                }
            } catch (Throwable t) {
                // Any failure, Errors included, is logged and swallowed so the meter's collection
                // carries on; the callback runs again on the next collection.
                if (logger != null)
                    logger.log(LogService.LOG_ERROR, "error collecting OtelBufferPoolCollector", t);
            }
        }, usedMetric, limitMetric, countMetric);
    }
}
