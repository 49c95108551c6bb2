package com.valbevan.fusionreactor.plugin.observability.metric.internal.collectors.otel;

import com.valbevan.fusionreactor.plugin.observability.metric.internal.collectors.CollectorUtils;

import io.opentelemetry.api.common.Attributes;
import io.opentelemetry.api.metrics.Meter;
import io.opentelemetry.api.metrics.ObservableLongMeasurement;

import java.lang.management.ClassLoadingMXBean;

import org.osgi.service.log.LogService;

/**
 * Exposes class loading under the OpenTelemetry JVM metric names: the classes loaded and unloaded
 * since the JVM started (counters) and the classes loaded now.
 */
public class OtelClassLoadingCollector {

    public static AutoCloseable registerOtlp(ClassLoadingMXBean bean, LogService logger, Meter otelMeter) {
        if (bean == null) {
            if (logger != null)
                logger.log(LogService.LOG_ERROR, "no OtelClassLoadingCollector bean");
            return () -> {
            };
        }

        ObservableLongMeasurement loaded = otelMeter.counterBuilder("jvm.class.loaded")
                .setDescription("Number of classes loaded since JVM start.")
                .setUnit("{class}")
                .buildObserver();
        ObservableLongMeasurement unloaded = otelMeter.counterBuilder("jvm.class.unloaded")
                .setDescription("Number of classes unloaded since JVM start.")
                .setUnit("{class}")
                .buildObserver();
        ObservableLongMeasurement count = otelMeter.upDownCounterBuilder("jvm.class.count")
                .setDescription("Number of classes currently loaded.")
                .setUnit("{class}")
                .buildObserver();

        return otelMeter.batchCallback(() -> {
            try {
                Attributes attributes = CollectorUtils.requiredAttributes();
                loaded.record(bean.getTotalLoadedClassCount(), attributes);
                unloaded.record(bean.getUnloadedClassCount(), attributes);
                count.record(bean.getLoadedClassCount(), attributes);
            } catch (Throwable t) {
                if (logger != null)
                    logger.log(LogService.LOG_ERROR, "failed to collect OtelClassLoadingCollector", t);
            }
        }, loaded, unloaded, count);
    }
}
