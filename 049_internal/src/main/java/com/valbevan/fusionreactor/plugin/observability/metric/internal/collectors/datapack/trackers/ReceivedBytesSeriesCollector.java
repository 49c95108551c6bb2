/*
 * Exports per-interface network receive totals under FR names, OTel names, or both, depending on
 * two MetricPlugin flags. Instruments are created and listed only for the flags that are on. Each
 * value is tagged with a device attribute taken from between the prefix and /total. The FR counter
 * records the aggregate mean, and the OTel counter records the series' latest discrete value.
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

public class ReceivedBytesSeriesCollector implements ITrackedSeriesCollector {

    private static final String PREFIX = "/com/valbevan/fusionreactor/network/received/";
    private static final String SUFFIX = "/total";

    private ObservableDoubleMeasurement received;
    private ObservableDoubleMeasurement receivedOtel;

    @Override
    public void registerMetricsWithMeter(Meter otelMeter) {
        if (MetricPlugin.USE_FR_NAMES) {
            received = otelMeter.counterBuilder("fr_network_received_bytes_total")
                    .setDescription("Cumulative amount of data received since boot (B), per-network-device, 1-min avg.")
                    .ofDoubles()
                    .buildObserver();
        }
        if (MetricPlugin.USE_OTEL_NAMES) {
            receivedOtel = otelMeter.counterBuilder("fr.network.received")
                    .setDescription("Cumulative amount of data received since boot, per-network-device.")
                    .setUnit("By")
                    .ofDoubles()
                    .buildObserver();
        }
    }

    @Override
    public boolean matches(String seriesId) {
        // PREFIX is 45 characters and SUFFIX is 6, so a length above 52 leaves at least two
        // characters for the device name. getNetworkDevice therefore never gets a reversed range.
        return seriesId.length() > 52
                && seriesId.startsWith(PREFIX)
                && seriesId.endsWith(SUFFIX);
    }

    private static String getNetworkDevice(String seriesId) {
        // For "/com/valbevan/fusionreactor/network/received/eth0/total", this returns "eth0".
        return seriesId.substring(PREFIX.length(), seriesId.length() - SUFFIX.length());
    }

    @Override
    public boolean collectOtlp(String seriesId, AggregatePackage aggPackage, double lastValue) {
        Attributes attributes = CollectorUtils.withAttribute(AttributeConstants.DEVICE_KEY, getNetworkDevice(seriesId));
        if (MetricPlugin.USE_FR_NAMES) {
            received.record(aggPackage.getMean(), attributes);
        }
        if (MetricPlugin.USE_OTEL_NAMES) {
            // lastValue comes from the registry and is -1 when the latest value is missing or not
            // numeric. That -1 is passed through unchanged.
            receivedOtel.record(lastValue, attributes);
        }

        // Always reports success, including when both flags are off and nothing was recorded.
        return true;
    }

    @Override
    public List<ObservableMeasurement> getOtlpInstruments() {
        // If neither flag is set, this returns an empty list, so the registry's batch callback
        // must take its first instrument from another collector.
        ArrayList<ObservableMeasurement> instruments = new ArrayList<>(2);
        if (MetricPlugin.USE_FR_NAMES) {
            instruments.add(received);
        }
        if (MetricPlugin.USE_OTEL_NAMES) {
            instruments.add(receivedOtel);
        }
        return instruments;
    }
}
