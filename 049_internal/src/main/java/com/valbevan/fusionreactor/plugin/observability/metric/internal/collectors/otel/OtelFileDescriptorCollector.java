/*
 * Publishes the number of open file descriptors as an OpenTelemetry up-down counter. This happens
 * only when the Unix-specific management bean type can be loaded and the given operating system
 * bean is an instance of it. Otherwise a no-op closeable is returned and nothing is logged.
 */
package com.valbevan.fusionreactor.plugin.observability.metric.internal.collectors.otel;

import com.valbevan.fusionreactor.plugin.observability.metric.internal.MetricPlugin;
import com.valbevan.fusionreactor.plugin.observability.metric.internal.collectors.CollectorUtils;
import com.sun.management.UnixOperatingSystemMXBean;

import io.opentelemetry.api.metrics.Meter;
import io.opentelemetry.api.metrics.ObservableLongMeasurement;

import java.lang.management.OperatingSystemMXBean;

import org.osgi.service.log.LogService;

public class OtelFileDescriptorCollector {

    /**
     * Resolved once, at class initialisation. It stays null when the metrics flag is false or the
     * class cannot be loaded.
     */
    private static final Class<?> unixOperatingSystemMxBeanClass = MetricPlugin.OTEL_JVM_METRICS_ENABLED ? loadClass("com.sun.management.UnixOperatingSystemMXBean") : null;

    private static Class<?> loadClass(String className) {
        try {
            // Passing false loads the class without running its static initialisers. LinkageError
            // is caught too, so a class that fails to link also yields null.
            return Class.forName(className, false, OtelFileDescriptorCollector.class.getClassLoader());
        } catch (ClassNotFoundException | LinkageError e) {
            return null;
        }
    }


    public static AutoCloseable registerOtlp(OperatingSystemMXBean bean, LogService logger, Meter otelMeter) {
        if (unixOperatingSystemMxBeanClass == null || !unixOperatingSystemMxBeanClass.isInstance(bean)) {
            return () -> {

            };
        }

        // The isInstance check above ensures this cast succeeds.
        UnixOperatingSystemMXBean unixOsBean = (UnixOperatingSystemMXBean) bean;
        ObservableLongMeasurement fdCount = otelMeter.upDownCounterBuilder("jvm.file_descriptor.count")
                .setDescription("Number of open file descriptors as reported by the JVM.")
                .setUnit("{file_descriptor}")
                .buildObserver();

        return otelMeter.batchCallback(() -> {
            try {
                long count = unixOsBean.getOpenFileDescriptorCount();
                // A negative count is treated as unavailable and not recorded.
                if (count >= 0) {
                    fdCount.record(count, CollectorUtils.requiredAttributes());
                }
            } catch (Throwable t) {
                if (logger != null)
                    logger.log(LogService.LOG_ERROR, "failed to collect OtelFileDescriptorCollector", t);
            }
        }, fdCount);
    }
}
