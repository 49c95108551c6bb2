package com.valbevan.fusionreactor.plugin.observability.metric.internal.collectors.prometheus;

import com.valbevan.fusionreactor.plugin.observability.metric.internal.collectors.CollectorUtils;

import io.opentelemetry.api.common.AttributeKey;
import io.opentelemetry.api.common.Attributes;
import io.opentelemetry.api.metrics.Meter;

import org.osgi.service.log.LogService;

/**
 * Exposes the Java runtime as the Prometheus {@code jvm_info} gauge: value 1 with the runtime's
 * version, vendor and name as attributes.
 */
public class JvmRuntimeInfoCollector {

    private static final AttributeKey<String> VERSION_KEY = AttributeKey.stringKey("version");
    private static final AttributeKey<String> VENDOR_KEY = AttributeKey.stringKey("vendor");
    private static final AttributeKey<String> RUNTIME_KEY = AttributeKey.stringKey("runtime");

    /**
     * The runtime never changes, so the gauge is set once here and nothing is returned to close.
     */
    public static void registerOtlp(LogService logger, Meter otelMeter) {
        try {
            Attributes attributes = CollectorUtils.withAttributesPrometheus(Attributes.of(
                    VERSION_KEY, System.getProperty("java.runtime.version", "unknown"),
                    VENDOR_KEY, System.getProperty("java.vm.vendor", "unknown"),
                    RUNTIME_KEY, System.getProperty("java.runtime.name", "unknown")));

            otelMeter.gaugeBuilder("jvm_info")
                    .setDescription("VM version info")
                    .ofLongs()
                    .build()
                    .set(1, attributes);
        } catch (Throwable t) {
            if (logger != null)
                logger.log(LogService.LOG_ERROR, "error registering JvmRuntimeInfoCollector", t);
        }
    }
}
