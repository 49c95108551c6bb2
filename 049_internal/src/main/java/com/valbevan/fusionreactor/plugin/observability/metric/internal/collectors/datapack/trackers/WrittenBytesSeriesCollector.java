/*
 * Publishes per-device cumulative write amounts as observable double counters with a device
 * attribute, taken from series shaped as prefix + device + "/total". Registration builds one
 * counter for each enabled naming flag, collectOtlp writes into those counters, and
 * getOtlpInstruments returns them. The flag values must therefore match across the calls, and
 * registration must come before collection. Series without the "/total" suffix are rejected by
 * matches.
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

public class WrittenBytesSeriesCollector implements ITrackedSeriesCollector {
    private static final String PREFIX = "/com/valbevan/fusionreactor/disk/io/write/";
    private static final String SUFFIX = "/total";

    private ObservableDoubleMeasurement written;
    private ObservableDoubleMeasurement writtenOtel;

    @Override
    public void registerMetricsWithMeter(final Meter otelMeter) {
        if (MetricPlugin.USE_FR_NAMES) {
            // Observable counter rather than gauge, so the recorded value is treated as a running
            // total; this FR-named one gets the aggregate mean.
            written = otelMeter.counterBuilder("fr_filesystem_written_bytes_total")
                    .setDescription("Cumulative amount of data written since boot (B), per-disk-device, 1-min avg.")
                    .ofDoubles().buildObserver();
        }
        if (MetricPlugin.USE_OTEL_NAMES) {
            // OTel-named counter in bytes, given the series' last value.
            writtenOtel = otelMeter.counterBuilder("fr.filesystem.written")
                    .setDescription("Cumulative amount of data written since boot, per-disk-device.").setUnit("By")
                    .ofDoubles().buildObserver();
        }
    }

    @Override
    public boolean matches(final String seriesId) {
        // The strict length check leaves at least one character between prefix and suffix, so the
        // device is never empty. Without it, an id ending ".../write/total" would pass both string
        // checks by sharing its slash, and getDevice's substring bounds would cross.
        return seriesId.length() > PREFIX.length() + SUFFIX.length() &&
                seriesId.startsWith(PREFIX) &&
                seriesId.endsWith(SUFFIX);
    }

    private static String getDevice(final String seriesId) {
        // Strips both ends: ".../disk/io/write/sda/total" yields "sda".
        return seriesId.substring(PREFIX.length(), seriesId.length() - SUFFIX.length());
    }

    @Override
    public boolean collectOtlp(final String seriesId, final AggregatePackage agg, final double lastValue) {
        final Attributes attributes = CollectorUtils.withAttribute(AttributeConstants.DEVICE_KEY, getDevice(seriesId));
        if (MetricPlugin.USE_FR_NAMES) {
            written.record(agg.getMean(), attributes);
        }
        if (MetricPlugin.USE_OTEL_NAMES) {
            writtenOtel.record(lastValue, attributes);
        }
        // Returns true for every call.
        return true;
    }

    @Override
    public List<ObservableMeasurement> getOtlpInstruments() {
        // One slot per naming flag.
        final ArrayList<ObservableMeasurement> instruments = new ArrayList<>(2);
        if (MetricPlugin.USE_FR_NAMES) { instruments.add(written); }
        if (MetricPlugin.USE_OTEL_NAMES) { instruments.add(writtenOtel); }
        return instruments;
    }

}
