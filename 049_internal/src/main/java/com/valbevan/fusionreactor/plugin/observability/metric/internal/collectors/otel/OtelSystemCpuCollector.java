/*
 * Publishes whole-system CPU figures through one OpenTelemetry batch callback. The one-minute load
 * average from the operating system bean is always registered. System CPU utilization is added
 * only when the helper methods return a supplier for it. Negative or null readings are skipped at
 * collection time. A null bean leads to a logged error and a no-op closeable.
 */
package com.valbevan.fusionreactor.plugin.observability.metric.internal.collectors.otel;

import com.valbevan.fusionreactor.plugin.observability.metric.internal.collectors.CollectorUtils;

import io.opentelemetry.api.common.Attributes;
import io.opentelemetry.api.metrics.Meter;
import io.opentelemetry.api.metrics.ObservableDoubleMeasurement;
import io.opentelemetry.api.metrics.ObservableMeasurement;

import java.lang.management.OperatingSystemMXBean;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import org.osgi.service.log.LogService;

public class OtelSystemCpuCollector {

    public static AutoCloseable registerOtlp(OperatingSystemMXBean bean, LogService logger, Meter otelMeter) {
        if (bean == null) {
            if (logger != null)
                logger.log(LogService.LOG_ERROR, "no OtelSystemCpuCollector bean");
            return () -> {

            };
        }

        ObservableDoubleMeasurement systemLoadAvgMetric = otelMeter.gaugeBuilder("jvm.system.cpu.load_1m")
                .setDescription("Average CPU load of the whole system for the last minute as reported by the JVM.")
                .setUnit("{run_queue_item}")
                .buildObserver();

        // Holds only the optional utilization instrument, so a capacity of 1 is enough.
        List<ObservableMeasurement> additionalMeasurements = new ArrayList<>(1);

        Supplier<Double> cpuUtilizationSupplier = CpuHelperMethods.systemCpuUtilization();
        ObservableDoubleMeasurement systemCpuUtilization = null;
        if (cpuUtilizationSupplier != null) {
            systemCpuUtilization = otelMeter.gaugeBuilder("jvm.system.cpu.utilization")
                    .setDescription("Recent CPU utilization for the whole system as reported by the JVM.")
                    .setUnit("1")
                    .buildObserver();
            additionalMeasurements.add(systemCpuUtilization);
        }

        // A final copy that the lambda can capture, because the variable above is assigned twice.
        final ObservableDoubleMeasurement systemCpuUtilizationF = systemCpuUtilization;

        // The load average observer comes first, and the optional utilization observer follows as
        // an array that may be empty.
        return otelMeter.batchCallback(() -> {
                    try {
                        Attributes attributes = CollectorUtils.requiredAttributes();
                        double systemLoadAverage = bean.getSystemLoadAverage();
                        // getSystemLoadAverage returns a negative value when the load average is
                        // unavailable, so such a value is not recorded.
                        if (systemLoadAverage >= 0)
                            systemLoadAvgMetric.record(systemLoadAverage, attributes);

                        // Non-null only when the supplier was present at registration.
                        if (systemCpuUtilizationF != null) {
                            Double cpuUsage = cpuUtilizationSupplier.get();
                            if (cpuUsage != null && cpuUsage >= 0)
                                systemCpuUtilizationF.record(cpuUsage, attributes);
                        }
                    } catch (Throwable t) {
                        // Failures are logged and swallowed so the meter's collection carries on.
                        if (logger != null)
                            logger.log(LogService.LOG_ERROR, "failed to collect OtelSystemCpuCollector", t);
                    }
                },
                systemLoadAvgMetric, additionalMeasurements.toArray(new ObservableMeasurement[0])
        );
    }
}
