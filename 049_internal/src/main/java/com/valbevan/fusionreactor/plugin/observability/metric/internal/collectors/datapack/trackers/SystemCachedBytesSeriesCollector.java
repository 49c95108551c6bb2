/*
 * Exports the one series whose id equals the cachedbytes path as up to two gauges, each created
 * only when its naming flag is set. The FR-named gauge records the aggregate mean and the
 * OTel-named gauge records the last value in bytes. registerMetricsWithMeter must run before
 * collectOtlp or getOtlpInstruments, because those two read the fields it fills.
 */
package com.valbevan.fusionreactor.plugin.observability.metric.internal.collectors.datapack.trackers;

import com.valbevan.apm.metro.api.AggregatePackage;
import com.valbevan.fusionreactor.plugin.observability.metric.internal.MetricPlugin;
import com.valbevan.fusionreactor.plugin.observability.metric.internal.collectors.CollectorUtils;

import io.opentelemetry.api.common.Attributes;
import io.opentelemetry.api.metrics.Meter;
import io.opentelemetry.api.metrics.ObservableDoubleMeasurement;
import io.opentelemetry.api.metrics.ObservableMeasurement;

import java.util.ArrayList;
import java.util.List;

/**
 * Tracks the {@code /com/valbevan/fusionreactor/apm/memory/system/cachedbytes} datapack series.
 */
public class SystemCachedBytesSeriesCollector implements ITrackedSeriesCollector {

  /**
   * Stays null unless USE_FR_NAMES held at registration; collectOtlp and getOtlpInstruments read
   * it only under that same flag.
   */
  private ObservableDoubleMeasurement cached;
  /**
   * OTel-named counterpart, set only when USE_OTEL_NAMES held at registration.
   */
  private ObservableDoubleMeasurement cachedOtel;

  @Override
  public void registerMetricsWithMeter(Meter otelMeter) {
    if (MetricPlugin.USE_FR_NAMES) {
      cached = otelMeter.gaugeBuilder("fr_system_memory_cached_bytes")
          .setDescription("Total system memory cached (B), 1-min avg.")
          .buildObserver();
    }
    if (MetricPlugin.USE_OTEL_NAMES) {
      cachedOtel = otelMeter.gaugeBuilder("fr.system.memory.cached")
          .setDescription("Total system memory cached.")
          .setUnit("By")
          .buildObserver();
    }
  }

  @Override
  public boolean matches(String seriesId) {
    // Exact match, so a trailing slash or different case is not tracked; calling equals on the
    // literal makes a null id return false instead of throwing.
    return "/com/valbevan/fusionreactor/apm/memory/system/cachedbytes".equals(seriesId);
  }

  @Override
  public boolean collectOtlp(String seriesId, AggregatePackage agg, double lastValue) {
    // Both gauges share one required attribute set, so they differ only in name, unit and the
    // value recorded.
    Attributes attributes = CollectorUtils.requiredAttributes();
    if (MetricPlugin.USE_FR_NAMES) {
      // The FR gauge takes the aggregate mean, while the OTel gauge below takes lastValue, so the
      // two can report different numbers for the same series.
      cached.record(agg.getMean(), attributes);
    }
    if (MetricPlugin.USE_OTEL_NAMES) {
      cachedOtel.record(lastValue, attributes);
    }
    return true;
  }

  @Override
  public List<ObservableMeasurement> getOtlpInstruments() {
    // Capacity two is the most instruments that can be added; with both flags off the list comes
    // back empty.
    List<ObservableMeasurement> list = new ArrayList<>(2);
    if (MetricPlugin.USE_FR_NAMES) {
      list.add(cached);
    }
    if (MetricPlugin.USE_OTEL_NAMES) {
      list.add(cachedOtel);
    }
    return list;
  }
}
