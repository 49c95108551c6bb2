/*
 * Exports the thread activity series as a single gauge, registered without any naming flag, that
 * records the aggregate mean with the required attributes. registerMetricsWithMeter must run first
 * because collectOtlp and getOtlpInstruments use the field it sets.
 */
package com.valbevan.fusionreactor.plugin.observability.metric.internal.collectors.datapack.trackers;

import com.valbevan.apm.metro.api.AggregatePackage;
import com.valbevan.fusionreactor.plugin.observability.metric.internal.collectors.CollectorUtils;

import io.opentelemetry.api.metrics.Meter;
import io.opentelemetry.api.metrics.ObservableDoubleMeasurement;
import io.opentelemetry.api.metrics.ObservableMeasurement;

import java.util.Collections;
import java.util.List;

/**
 * Tracks the {@code /com/valbevan/fusionreactor/apm/cpu/thread/activity} datapack series.
 */
public class ThreadActivitySeriesCollector implements ITrackedSeriesCollector {

  private ObservableDoubleMeasurement activity;

  @Override
  public void registerMetricsWithMeter(Meter otelMeter) {
    // Created unconditionally, unlike collectors that check naming flags.
    activity = otelMeter.gaugeBuilder("jvm_threads_current")
        .setDescription("Number of live JVM threads, 1-min avg.")
        .buildObserver();
  }

  @Override
  public boolean matches(String seriesId) {
    return "/com/valbevan/fusionreactor/apm/cpu/thread/activity".equals(seriesId);
  }

  @Override
  public boolean collectOtlp(String seriesId, AggregatePackage agg, double lastValue) {
    // Returns true unconditionally; deciding which id belongs here is left to matches.
    this.activity.record(agg.getMean(), CollectorUtils.requiredAttributes());
    return true;
  }

  @Override
  public List<ObservableMeasurement> getOtlpInstruments() {
    // One-element list; before registration that element is null.
    return Collections.singletonList(this.activity);
  }
}
