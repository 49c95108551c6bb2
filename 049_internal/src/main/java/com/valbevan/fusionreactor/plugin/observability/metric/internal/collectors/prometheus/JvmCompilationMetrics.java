/*
 * Reports the JVM's accumulated JIT compilation time as an OpenTelemetry double counter in
 * seconds. registerOtlp builds the observer and registers one batch callback. On each collection,
 * that callback records the bean's total compilation time converted through
 * CollectorUtils.millisToSeconds. Closing the returned AutoCloseable unregisters it.
 */
package com.valbevan.fusionreactor.plugin.observability.metric.internal.collectors.prometheus;

import com.valbevan.fusionreactor.plugin.observability.metric.internal.collectors.CollectorUtils;

import io.opentelemetry.api.metrics.Meter;
import io.opentelemetry.api.metrics.ObservableDoubleMeasurement;

import java.lang.management.CompilationMXBean;

import org.osgi.service.log.LogService;

public class JvmCompilationMetrics {
    public static AutoCloseable registerOtlp(CompilationMXBean bean, LogService logger, Meter otelMeter) {
        // A missing CompilationMXBean is logged only at debug level, unlike the other collectors
        // here, and yields a no-op closeable.
        if (bean == null) {
            if (logger != null) {
                logger.log(LogService.LOG_DEBUG, "JvmCompilationMetrics - CompilationMXBean unavailable");
            }
            return () -> {
            };
        }

        // ofDoubles turns the long counter builder into a double one, so that fractional seconds
        // can be recorded.
        final ObservableDoubleMeasurement compilationTimeMetric = otelMeter.counterBuilder(
                        "jvm_compilation_time_seconds_total")
                .setDescription("The total time in seconds taken for HotSpot class compilation")
                .setUnit("seconds")
                .ofDoubles()
                .buildObserver();

        return otelMeter.batchCallback(() -> {
            try {
                // When the JVM does not support compilation-time monitoring, nothing is recorded,
                // so the series is absent rather than reported as zero.
                if (bean.isCompilationTimeMonitoringSupported()) {
                    compilationTimeMetric.record(CollectorUtils.millisToSeconds(bean.getTotalCompilationTime()),
                            CollectorUtils.requiredAttributesPrometheus());
                }
            } catch (Throwable t) {
                if (logger != null)
                    logger.log(LogService.LOG_ERROR, "failed to collect JvmCompilationMetrics", t);
            }
        }, compilationTimeMetric);
    }
}
