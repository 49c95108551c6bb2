/*
 * Reports process CPU metrics through one OpenTelemetry batch callback. The processor count is
 * always registered, while CPU time and recent utilization are registered only when the helper
 * methods return a non-null supplier for them. Each optional instrument is added to a list of
 * extra measurements. Inside the callback it is checked for null, so the callback records only
 * what was registered. Closing the returned handle removes the callback.
 */
package com.valbevan.fusionreactor.plugin.observability.metric.internal.collectors.otel;

import com.valbevan.fusionreactor.plugin.observability.metric.internal.collectors.CollectorUtils;

import io.opentelemetry.api.common.Attributes;
import io.opentelemetry.api.metrics.Meter;
import io.opentelemetry.api.metrics.ObservableDoubleMeasurement;
import io.opentelemetry.api.metrics.ObservableLongMeasurement;
import io.opentelemetry.api.metrics.ObservableMeasurement;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import org.osgi.service.log.LogService;

public class OtelCpuCollector {

    public static AutoCloseable registerOtlp(LogService logger, Meter otelMeter) {
        ObservableLongMeasurement processCpuCount = otelMeter.upDownCounterBuilder("jvm.cpu.count")
                .setDescription("Number of processors available to the Java virtual machine.")
                .setUnit("{cpu}")
                .buildObserver();

        // Holds only the optional instruments; a capacity of 2 covers both.
        List<ObservableMeasurement> additionalMeasurements = new ArrayList<>(2);

        Supplier<Long> cpuTimeSupplier = CpuHelperMethods.processCpuTime();
        ObservableDoubleMeasurement processCpuTime = null;
        if (cpuTimeSupplier != null) {
            processCpuTime = otelMeter.counterBuilder("jvm.cpu.time")
                    .ofDoubles()
                    .setDescription("CPU time used by the process as reported by the JVM.")
                    .setUnit("s")
                    .buildObserver();
            // It must be in this list, because the list is passed to the batch callback and a
            // measurement not passed there would not accept records.
            additionalMeasurements.add(processCpuTime);
        }

        Supplier<Double> cpuUtilizationSupplier = CpuHelperMethods.processCpuUtilization();
        ObservableDoubleMeasurement processCpuUtilization = null;
        if (cpuUtilizationSupplier != null) {
            processCpuUtilization = otelMeter.gaugeBuilder("jvm.cpu.recent_utilization")
                    .setDescription("Recent CPU utilization for the process as reported by the JVM.")
                    .setUnit("1")
                    .buildObserver();
            additionalMeasurements.add(processCpuUtilization);
        }

        // The instrument variables are assigned twice above, so they are not effectively final;
        // these copies let the lambda capture them.
        final ObservableDoubleMeasurement processCpuTimeF = processCpuTime;
        final ObservableDoubleMeasurement processCpuUtilizationF = processCpuUtilization;

        // The processor count is the required first measurement, and the optional ones follow as a
        // varargs array that may be empty.
        return otelMeter.batchCallback(() -> {
                    try {
                        // Attributes are fetched again on every collection rather than cached.
                        Attributes attributes = CollectorUtils.requiredAttributes();
                        processCpuCount.record(Runtime.getRuntime().availableProcessors(), attributes);

                        // This is null exactly when the supplier was null at registration, so an
                        // absent supplier is never called.
                        if (processCpuTimeF != null) {
                            Long time = cpuTimeSupplier.get();
                            // a negative time is treated as unsupported and not recorded
                            if (time != null && time >= 0) {
                                processCpuTimeF.record(CollectorUtils.nanosToSeconds(time), attributes);
                            }
                        }

                        if (processCpuUtilizationF != null) {
                            Double cpuUsage = cpuUtilizationSupplier.get();
                            // As with CPU time, a null or negative reading such as -1.0 is dropped
                            // rather than recorded.
                            if (cpuUsage != null && cpuUsage >= 0)
                                processCpuUtilizationF.record(cpuUsage, attributes);
                        }
                    } catch (Throwable t) {
                        // Failures are logged and swallowed so that one bad reading does not break
                        // the meter's collection.
                        if (logger != null)
                            logger.log(LogService.LOG_ERROR, "Failed to collect OtelCpuCollector", t);
                    }
                },
                processCpuCount, additionalMeasurements.toArray(new ObservableMeasurement[0])
        );
    }
}
