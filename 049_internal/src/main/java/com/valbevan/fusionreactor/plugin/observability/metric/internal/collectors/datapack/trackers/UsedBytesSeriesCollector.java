/*
 * Maps disk-usage series, picked out by the "used" prefix, onto gauges tagged with a device
 * attribute taken from the rest of the id. The two naming flags decide which gauges exist.
 * registerMetricsWithMeter builds them, collectOtlp records one value per enabled gauge for each
 * matching series, and getOtlpInstruments returns the same set. So registration has to come first,
 * and the flags must not change between the calls.
 */
package com.valbevan.fusionreactor.plugin.observability.metric.internal.collectors.datapack.trackers;

import com.valbevan.apm.metro.api.AggregatePackage;
import com.valbevan.fusionreactor.plugin.observability.metric.internal.MetricPlugin;
import com.valbevan.fusionreactor.plugin.observability.metric.internal.collectors.CollectorUtils;
import com.valbevan.fusionreactor.sdk.attributes.AttributeConstants;

import io.opentelemetry.api.common.Attributes;
import io.opentelemetry.api.metrics.Meter;
import io.opentelemetry.api.metrics.ObservableDoubleMeasurement;
import io.opentelemetry.api.metrics.ObservableMeasurement;

import java.util.ArrayList;
import java.util.List;

public class UsedBytesSeriesCollector implements ITrackedSeriesCollector {
    private ObservableDoubleMeasurement used;
    private ObservableDoubleMeasurement usedOtel;

    @Override
    public void registerMetricsWithMeter(final Meter otelMeter) {
        if (MetricPlugin.USE_FR_NAMES) {
            // FR-named gauge, fed the aggregate's mean in collectOtlp.
            used = otelMeter.gaugeBuilder("fr_filesystem_used_bytes").setDescription("Amount of disk space used (B), per-disk-device, 1-min avg.").buildObserver();
        }
        if (MetricPlugin.USE_OTEL_NAMES) {
            // Unit "By" is the UCUM code for bytes; this gauge receives the series' last value.
            usedOtel = otelMeter.gaugeBuilder("fr.filesystem.used").setDescription("Amount of disk space used, per-disk-device.").setUnit("By").buildObserver();
        }
    }

    @Override
    public boolean matches(final String seriesId) {
        // Only the prefix is checked, so the device part may be empty or contain slashes.
        return seriesId.startsWith("/com/valbevan/fusionreactor/disk/io/used/");
    }

    private static String getDevice(final String seriesId) {
        // Example: ".../disk/io/used/sda1" gives device "sda1".
        return seriesId.substring("/com/valbevan/fusionreactor/disk/io/used/".length());
    }

    @Override
    public boolean collectOtlp(final String seriesId, final AggregatePackage agg, final double lastValue) {
        final Attributes attributes = CollectorUtils.withAttribute(AttributeConstants.DEVICE_KEY, getDevice(seriesId));
        if (MetricPlugin.USE_FR_NAMES) {
            used.record(agg.getMean(), attributes);
        }
        if (MetricPlugin.USE_OTEL_NAMES) {
            usedOtel.record(lastValue, attributes);
        }
        // Reports success unconditionally.
        return true;
    }

    @Override
    public List<ObservableMeasurement> getOtlpInstruments() {
        // Capacity two fits both naming variants; the list is empty if both flags are off.
        final ArrayList<ObservableMeasurement> instruments = new ArrayList<>(2);
        if (MetricPlugin.USE_FR_NAMES) { instruments.add(used); }
        if (MetricPlugin.USE_OTEL_NAMES) { instruments.add(usedOtel); }
        return instruments;
    }

}
