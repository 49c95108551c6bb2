/*
 * Reports total disk size per device as gauges under an underscore-style name, a dotted name, or
 * both, as chosen by MetricPlugin flags. matches accepts any id under the disk size prefix.
 * collectOtlp turns the remainder of the id into a device attribute, then records the aggregate
 * mean into the underscore gauge and the last value into the dotted gauge. A gauge whose flag is
 * off is never built and is never touched afterwards.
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

/**
 * Collect the _disk space size_ metrics.
 * <pre>
 *     /com/valbevan/fusionreactor/disk/io/size/sda
 *     /com/valbevan/fusionreactor/disk/io/size/sdb
 *     /com/valbevan/fusionreactor/disk/io/size/C
 * </pre>
 */
public class DiskSizeSeriesCollector implements ITrackedSeriesCollector {

    private static final String SERIES_PREFIX = "/com/valbevan/fusionreactor/disk/io/size/";

    // fr_filesystem_size_bytes
    private ObservableDoubleMeasurement size;
    // fr.filesystem.size
    private ObservableDoubleMeasurement sizeOtel;

    @Override
    public void registerMetricsWithMeter(final Meter otelMeter) {
        if (MetricPlugin.USE_FR_NAMES) {
            size = otelMeter.gaugeBuilder("fr_filesystem_size_bytes")
                .setDescription("Total disk size (B), per-disk-device.")
                .buildObserver();
        }        
        // Only the dotted-name gauge declares bytes as its unit; the underscore name carries the
        // unit in its suffix instead.
        if (MetricPlugin.USE_OTEL_NAMES) {
            sizeOtel = otelMeter.gaugeBuilder("fr.filesystem.size")
                .setDescription("Total disk size, per-disk-device.")
                .setUnit("By")
                .buildObserver();
        }
    }

    @Override
    public boolean matches(final String seriesId) {
        return seriesId.startsWith(SERIES_PREFIX);
    }

    /**
     * The device is everything after the prefix, with no further parsing: ".../disk/io/size/sda"
     * gives "sda" and ".../disk/io/size/C" gives "C", and any further slashes are kept.
     */
    private static String getDevice(final String seriesId) {
        return seriesId.substring(SERIES_PREFIX.length());
    }

    /**
     * Every id accepted by matches produces a device value, so this always records and returns
     * true.
     */
    @Override
    public boolean collectOtlp(final String seriesId, final AggregatePackage agg,
        final double lastValue) {

        Attributes attributes = CollectorUtils.withAttribute(AttributeConstants.DEVICE_KEY,
            getDevice(seriesId));
        // fr_filesystem_size_bytes
        if (MetricPlugin.USE_FR_NAMES) {
            size.record(agg.getMean(), attributes);
        }
        // fr.filesystem.size
        if (MetricPlugin.USE_OTEL_NAMES) {
            sizeOtel.record(lastValue, attributes);
        }
        return true;
    }

    @Override
    public List<ObservableMeasurement> getOtlpInstruments() {
        // Holds only the gauges whose flag is set, so it is empty when neither naming scheme is
        // enabled.
        ArrayList<ObservableMeasurement> instruments = new ArrayList<>(2);
        if (MetricPlugin.USE_FR_NAMES) {
            instruments.add(size);
        }
        if (MetricPlugin.USE_OTEL_NAMES) {
            instruments.add(sizeOtel);
        }
        return instruments;
    }

}
