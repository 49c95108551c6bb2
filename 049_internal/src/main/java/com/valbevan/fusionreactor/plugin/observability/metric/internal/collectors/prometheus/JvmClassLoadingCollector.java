/*
 * Exposes class-loading statistics from a ClassLoadingMXBean as OpenTelemetry instruments:
 * cumulative loaded and unloaded counts as long counters, and the currently loaded count as a
 * gauge. registerOtlp creates the three observers and one batch callback that reads the bean and
 * records all three with the same attributes on every collection. Closing the returned
 * AutoCloseable removes the callback, and a null bean logs an error and yields a no-op closeable.
 */
package com.valbevan.fusionreactor.plugin.observability.metric.internal.collectors.prometheus;

import com.valbevan.fusionreactor.plugin.observability.metric.internal.collectors.CollectorUtils;

import io.opentelemetry.api.common.Attributes;
import io.opentelemetry.api.metrics.Meter;
import io.opentelemetry.api.metrics.ObservableDoubleMeasurement;
import io.opentelemetry.api.metrics.ObservableLongMeasurement;

import java.lang.management.ClassLoadingMXBean;

import org.osgi.service.log.LogService;

public class JvmClassLoadingCollector {
    public static AutoCloseable registerOtlp(ClassLoadingMXBean bean, LogService logger, Meter otelMeter) {
        if (bean == null) {
            if (logger != null) logger.log(LogService.LOG_ERROR, "no JvmClassLoadingCollector bean");
            return () -> {
            };
        }

        // These are monotonic counters: the bean's totals since JVM start are recorded as-is on
        // each cycle, not as deltas.
        final ObservableLongMeasurement loadedMetric = otelMeter.counterBuilder("jvm_classes_loaded_total")
                .setDescription("The total number of classes that have been loaded since the JVM has started execution")
                .buildObserver();

        final ObservableLongMeasurement unloadedMetric = otelMeter.counterBuilder("jvm_classes_unloaded_total")
                .setDescription(
                        "The total number of classes that have been unloaded since the JVM has started execution")
                .buildObserver();

        // The live count can fall when classes unload, so it is a gauge rather than a counter.
        final ObservableDoubleMeasurement currentMetric = otelMeter.gaugeBuilder("jvm_classes_currently_loaded")
                .setDescription("The number of classes that are currently loaded in the JVM")
                .buildObserver();

        return otelMeter.batchCallback(() -> {
            try {
                // The attributes are fetched inside the callback on every collection rather than
                // cached at registration.
                Attributes attrs = CollectorUtils.requiredAttributesPrometheus();
                loadedMetric.record(bean.getTotalLoadedClassCount(), attrs);
                unloadedMetric.record(bean.getUnloadedClassCount(), attrs);
                currentMetric.record(bean.getLoadedClassCount(), attrs);
            } catch (Throwable t) {
                // A failure from the bean is logged and swallowed, so no values are recorded for
                // that cycle.
                if (logger != null)
                    logger.log(LogService.LOG_ERROR, "error collecting JvmClassLoadingCollector", t);
            }
        }, loadedMetric, unloadedMetric, currentMetric);
    }
}
