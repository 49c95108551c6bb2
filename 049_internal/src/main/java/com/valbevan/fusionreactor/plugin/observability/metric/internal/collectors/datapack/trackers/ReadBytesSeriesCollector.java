/*
 * Exports per-device disk read totals under FR names, OTel names, or both, as chosen by two
 * MetricPlugin flags. Each instrument is built and listed only when its flag is on. collectOtlp
 * tags each value with the device name cut from between the prefix and /total. The FR counter gets
 * the aggregate mean, while the OTel counter gets the latest discrete value.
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

public class ReadBytesSeriesCollector implements ITrackedSeriesCollector {

    private static final String PREFIX = "/com/valbevan/fusionreactor/disk/io/read/";
    private static final String SUFFIX = "/total";

    private ObservableDoubleMeasurement read;
    private ObservableDoubleMeasurement readOtel;

    @Override
    public void registerMetricsWithMeter(Meter otelMeter) {
        if (MetricPlugin.USE_FR_NAMES) {
            read = otelMeter.counterBuilder("fr_filesystem_read_bytes_total")
                    .setDescription("Cumulative amount of data read since boot (B), per-disk-device, 1-min avg.")
                    .ofDoubles()
                    .buildObserver();
        }
        if (MetricPlugin.USE_OTEL_NAMES) {
            readOtel = otelMeter.counterBuilder("fr.filesystem.read")
                    .setDescription("Cumulative amount of data read since boot, per-disk-device.")
                    .setUnit("By")
                    .ofDoubles()
                    .buildObserver();
        }
    }

    @Override
    public boolean matches(String seriesId) {
        // PREFIX is 41 characters and SUFFIX is 6, so a length above 48 leaves at least two
        // characters for the device. This also keeps the substring range in getDevice valid.
        return seriesId.length() > 48
                && seriesId.startsWith(PREFIX)
                && seriesId.endsWith(SUFFIX);
    }

    private static String getDevice(String seriesId) {
        // For "/com/valbevan/fusionreactor/disk/io/read/sda/total", this returns "sda".
        return seriesId.substring(PREFIX.length(), seriesId.length() - SUFFIX.length());
    }

    @Override
    public boolean collectOtlp(String seriesId, AggregatePackage aggPackage, double lastValue) {
        Attributes attributes = CollectorUtils.withAttribute(AttributeConstants.DEVICE_KEY, getDevice(seriesId));
        if (MetricPlugin.USE_FR_NAMES) {
            read.record(aggPackage.getMean(), attributes);
        }
        if (MetricPlugin.USE_OTEL_NAMES) {
            // lastValue is -1 when the series has no numeric latest value, and that -1 is recorded
            // as it is.
            readOtel.record(lastValue, attributes);
        }
        // Returns true even when both flags are off and nothing was recorded, so the registry logs
        // no error for this id.
        return true;
    }

    @Override
    public List<ObservableMeasurement> getOtlpInstruments() {
        // If both flags are off, this list is empty, and another collector must then supply the
        // registry's first instrument.
        ArrayList<ObservableMeasurement> instruments = new ArrayList<>(2);
        if (MetricPlugin.USE_FR_NAMES) {
            instruments.add(read);
        }
        if (MetricPlugin.USE_OTEL_NAMES) {
            instruments.add(readOtel);
        }
        return instruments;
    }
}
