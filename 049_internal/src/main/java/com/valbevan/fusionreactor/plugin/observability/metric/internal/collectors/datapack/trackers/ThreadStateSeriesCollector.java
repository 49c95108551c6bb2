/*
 * Exports every series under the thread status prefix, turning the trailing path segment into a
 * lower-cased state attribute. Up to three instruments are kept, one for each enabled JVM metrics
 * flag: an FR gauge of the mean, an OTel up-down counter of the truncated last value, and a
 * Prometheus-style gauge of the last value. registerMetricsWithMeter fills the fields that
 * collectOtlp and getOtlpInstruments later read, and all three methods gate on the same flags.
 */
package com.valbevan.fusionreactor.plugin.observability.metric.internal.collectors.datapack.trackers;

import com.valbevan.apm.metro.api.AggregatePackage;
import com.valbevan.fusionreactor.plugin.observability.metric.internal.MetricPlugin;
import com.valbevan.fusionreactor.plugin.observability.metric.internal.collectors.CollectorUtils;
import com.valbevan.fusionreactor.sdk.attributes.AttributeConstants;

import io.opentelemetry.api.metrics.Meter;
import io.opentelemetry.api.metrics.ObservableDoubleMeasurement;
import io.opentelemetry.api.metrics.ObservableLongMeasurement;
import io.opentelemetry.api.metrics.ObservableMeasurement;
import io.opentelemetry.semconv.JvmAttributes;

import java.util.ArrayList;
import java.util.List;

/**
 * Tracks the thread status datapack series:
 *
 * <ul>
 * <li><code>/com/valbevan/fusionreactor/apm/cpu/thread/status/{state}</code></li>
 * </ul>
 */
public class ThreadStateSeriesCollector implements ITrackedSeriesCollector {

  /**
   * Each of these three stays null unless its flag held at registration; the OTel one is
   * long-valued.
   */
  private ObservableDoubleMeasurement state;
  private ObservableLongMeasurement stateOtel;
  private ObservableDoubleMeasurement statePrometheus;

  /**
   * Shared by matches and getState; the state name is whatever follows this prefix.
   */
  private static final String PREFIX = "/com/valbevan/fusionreactor/apm/cpu/thread/status/";

  @Override
  public void registerMetricsWithMeter(Meter otelMeter) {
    if (MetricPlugin.FR_JVM_METRICS_ENABLED) {
      state = otelMeter.gaugeBuilder("jvm_threads_state")
          .setDescription("Number of threads, per thread state, 1-min avg.")
              .buildObserver();
    }
    if (MetricPlugin.OTEL_JVM_METRICS_ENABLED) {
      // Long-valued up-down counter, so collectOtlp casts lastValue to long before recording.
      stateOtel = otelMeter.upDownCounterBuilder("jvm.thread.count")
              .setDescription("Number of executing platform threads.")
              .setUnit("{thread}")
              .buildObserver();
    }
    if (MetricPlugin.PROMETHEUS_JVM_METRICS_ENABLED) {
      statePrometheus = otelMeter.gaugeBuilder("jvm_threads_state")
                      .setDescription("Current count of threads by state")
                      .buildObserver();
    }
  }

  @Override
  public boolean matches(String seriesId) {
    // Prefix test only: the bare prefix, giving an empty state, and ids with further slashes also
    // match and reach getState unchanged.
    return seriesId.startsWith(PREFIX);
  }

  private static String getState(String seriesId) {
    // Example: an id ending in status/RUNNABLE gives RUNNABLE, which collectOtlp lowercases to
    // runnable.
    return seriesId.substring(PREFIX.length());
  }

  @Override
  public boolean collectOtlp(String seriesId, AggregatePackage agg, double lastValue) {
    String state = getState(seriesId).toLowerCase();
    if (MetricPlugin.FR_JVM_METRICS_ENABLED) {
      // FR gauge records the aggregate mean under the FR state attribute key.
      this.state.record(agg.getMean(), CollectorUtils.withAttribute(AttributeConstants.STATE_KEY, state));
    }
    if (MetricPlugin.OTEL_JVM_METRICS_ENABLED) {
      // The cast truncates toward zero, so a last value of 12.7 threads is recorded as 12.
      this.stateOtel.record((long) lastValue, CollectorUtils.withAttribute(JvmAttributes.JVM_THREAD_STATE, state));
    }
    if (MetricPlugin.PROMETHEUS_JVM_METRICS_ENABLED) {
      // Same key as the FR gauge, but built through the Prometheus attribute helper and fed
      // lastValue rather than the mean.
      this.statePrometheus.record(lastValue,
          CollectorUtils.withAttributePrometheus(AttributeConstants.STATE_KEY, state));
    }
    return true;
  }

  @Override
  public List<ObservableMeasurement> getOtlpInstruments() {
    // Capacity three fits the case where all flags are on; each add is guarded by the flag that
    // created the field.
    List<ObservableMeasurement> observableMeasurements = new ArrayList<>(3);
    if (MetricPlugin.FR_JVM_METRICS_ENABLED) {
      observableMeasurements.add(state);
    }
    if (MetricPlugin.OTEL_JVM_METRICS_ENABLED) {
      observableMeasurements.add(stateOtel);
    }
    if (MetricPlugin.PROMETHEUS_JVM_METRICS_ENABLED) {
      observableMeasurements.add(statePrometheus);
    }
    return observableMeasurements;
  }
}
