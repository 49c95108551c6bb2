/*
 * Exports cumulative transmitted-bytes series, one per network device, whose ids sit between a
 * fixed prefix and the /total suffix. The device segment becomes a device attribute; the FR-named
 * counter records the aggregate mean and the OTel-named counter, in bytes, records the last value.
 * Both are double-valued observable counters created in registerMetricsWithMeter, which must run
 * before collection or listing.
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
 * Tracks the datapack series:
 *
 * <ul>
 * <li><code>/com/valbevan/fusionreactor/network/trans/{networkDevice}/total</code></li>
 * </ul>
 */
public class TransmittedBytesSeriesCollector implements ITrackedSeriesCollector {

  /**
   * Each is null unless its naming flag held at registration.
   */
  private ObservableDoubleMeasurement transmitted;
  private ObservableDoubleMeasurement transmittedOtel;

  /**
   * Together with SUFFIX these bound the device name; matches and getNetworkDevice both depend on
   * them.
   */
  private static final String PREFIX = "/com/valbevan/fusionreactor/network/trans/";
  private static final String SUFFIX = "/total";

  @Override
  public void registerMetricsWithMeter(Meter otelMeter) {
    if (MetricPlugin.USE_FR_NAMES) {
      // ofDoubles makes this a double-valued counter, so the double mean can be recorded directly.
      transmitted = otelMeter.counterBuilder("fr_network_transmitted_bytes_total")
          .setDescription("Cumulative amount of data transmitted since boot (B), per-network-device, 1-min avg.")
          .ofDoubles()
          .buildObserver();
    }
    if (MetricPlugin.USE_OTEL_NAMES) {
      transmittedOtel = otelMeter.counterBuilder("fr.network.transmitted")
          .setDescription("Cumulative amount of data transmitted since boot, per-network-device.")
          .setUnit("By")
          .ofDoubles()
          .buildObserver();
    }
  }

  @Override
  public boolean matches(String seriesId) {
    // The strict length check guarantees at least one character between prefix and suffix, so
    // getNetworkDevice never gets an empty or overlapping range.
    return seriesId.length() > PREFIX.length() + SUFFIX.length()
        && seriesId.startsWith(PREFIX)
        && seriesId.endsWith(SUFFIX);
  }

  private static String getNetworkDevice(String seriesId) {
    // Example: an id ending in network/trans/eth0/total yields eth0; a device segment that itself
    // contains slashes is returned whole, slashes included.
    return seriesId.substring(PREFIX.length(), seriesId.length() - SUFFIX.length());
  }

  @Override
  public boolean collectOtlp(String seriesId, AggregatePackage agg, double lastValue) {
    // Built once and shared by both counters, so each carries the same device attribute.
    Attributes attributes = CollectorUtils.withAttribute(AttributeConstants.DEVICE_KEY, getNetworkDevice(seriesId));
    if (MetricPlugin.USE_FR_NAMES) {
      transmitted.record(agg.getMean(), attributes);
    }
    if (MetricPlugin.USE_OTEL_NAMES) {
      // Last value rather than mean here, so the two counters may differ for the same sample.
      transmittedOtel.record(lastValue, attributes);
    }
    return true;
  }

  @Override
  public List<ObservableMeasurement> getOtlpInstruments() {
    // Empty when both naming flags are off.
    List<ObservableMeasurement> list = new ArrayList<>(2);
    if (MetricPlugin.USE_FR_NAMES) {
      list.add(transmitted);
    }
    if (MetricPlugin.USE_OTEL_NAMES) {
      list.add(transmittedOtel);
    }
    return list;
  }
}
