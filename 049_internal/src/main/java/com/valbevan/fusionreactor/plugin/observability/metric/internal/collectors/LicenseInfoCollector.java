/*
 * Registers an observable license gauge that reports the value 1, with type, state and cloud
 * attributes, under the fr name, the otel name, or both, depending on MetricPlugin's flags. A
 * single batch callback feeds every enabled gauge, and the returned AutoCloseable unregisters it.
 * When no gauge is enabled, it logs a warning and returns a closeable that does nothing.
 */
package com.valbevan.fusionreactor.plugin.observability.metric.internal.collectors;

import com.valbevan.fusionreactor.capi.license.ILicense;
import com.valbevan.fusionreactor.plugin.observability.metric.internal.MetricPlugin;
import com.valbevan.fusionreactor.sdk.attributes.AttributeConstants;

import io.opentelemetry.api.common.Attributes;
import io.opentelemetry.api.metrics.Meter;
import io.opentelemetry.api.metrics.ObservableLongMeasurement;
import io.opentelemetry.api.metrics.ObservableMeasurement;

import org.osgi.service.log.LogService;

public class LicenseInfoCollector {
    public static AutoCloseable registerOtlp(LogService logger, ILicense licensing, Meter otelMeter){

        // null when fr names are off. The observer has no callback of its own and gets values only
        // through the batch callback below.
        final ObservableLongMeasurement fr = !MetricPlugin.USE_FR_NAMES ? null
                : otelMeter.gaugeBuilder("fusionreactor_license_info")
                          .setDescription("FusionReactor license info")
                          .ofLongs()
                          .buildObserver();

        final ObservableLongMeasurement otel = !MetricPlugin.USE_OTEL_NAMES ? null
                : otelMeter.gaugeBuilder("fr.license.info")
                            .setDescription("FusionReactor license info")
                            .ofLongs()
                            .buildObserver();

        // batchCallback takes one measurement plus varargs for the rest, so the enabled gauges are
        // split into a first one and the others.
        final ObservableMeasurement[] others;
        final ObservableMeasurement first;

        if (fr != null) {
            first = fr;
            others = otel != null ? new ObservableMeasurement[]{otel} : new ObservableMeasurement[]{};
        } else if (otel != null) {
            first = otel;
            others =  new ObservableMeasurement[]{};
        } else {
            if (logger != null) {
                logger.log(LogService.LOG_WARNING, "No LicenseInfo metric configured");
            }
            // A no-op closeable lets callers close the result the same way in every case.
            return () -> {
            };
        }

        return otelMeter.batchCallback(
                () -> {
                    try {
                        // String.valueOf turns a null type or state into "null" instead of
                        // throwing, and the state is lowercased.
                        final Attributes attrs = CollectorUtils.withAttribute(
                                AttributeConstants.TYPE_KEY, String.valueOf(licensing.getType()),
                                AttributeConstants.STATE_KEY, String.valueOf(licensing.getState()).toLowerCase(),
                                AttributeConstants.CLOUD_KEY, String.valueOf(licensing.isCloud())
                        );

                        if (fr != null) {
                            // The value is always 1, so the information is carried by the
                            // attributes alone.
                            fr.record(1, attrs);
                        }
                        if (otel != null) {
                            otel.record(1, attrs);
                        }
                    } catch (Throwable t) {
                        // Any Throwable from the license calls is caught and logged, so it never
                        // escapes the callback. The logger may be null, in which case the failure
                        // is silent.
                        if (logger != null) {
                            logger.log(LogService.LOG_ERROR, "failed to collect LicenseInfo", t);
                        }
                    }
        },
                first, others
        );
    }
}
