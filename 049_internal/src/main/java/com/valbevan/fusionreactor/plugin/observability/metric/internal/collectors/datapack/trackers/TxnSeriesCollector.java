/*
 * Maps the transaction tracker series of one kind (history, error or active, picked by a static
 * factory) to gauges per flavour. Each instance holds a regex of the allowed flavours plus the
 * metric names and help texts to use; registerMetricsWithMeter builds a mean, count and sum gauge
 * for both activity and time under FR names, OTel names or both, depending on the flags.
 * collectOtlp reads the flavour from the path, picks the activity or time branch from the ending,
 * and records the aggregate's mean, count and sum. Registration must come before collection or
 * listing, since the instrument fields start null.
 */
package com.valbevan.fusionreactor.plugin.observability.metric.internal.collectors.datapack.trackers;

import com.valbevan.apm.metro.api.AggregatePackage;
import com.valbevan.fusionreactor.plugin.observability.metric.internal.MetricPlugin;
import com.valbevan.fusionreactor.plugin.observability.metric.internal.collectors.CollectorUtils;
import com.valbevan.fusionreactor.sdk.attributes.AttributeConstants;

import io.opentelemetry.api.common.Attributes;
import io.opentelemetry.api.metrics.Meter;
import io.opentelemetry.api.metrics.ObservableDoubleMeasurement;
import io.opentelemetry.api.metrics.ObservableLongMeasurement;
import io.opentelemetry.api.metrics.ObservableMeasurement;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Tracks the transaction datapack series:
 *
 * <ul>
 * <li><code>/transit/txntracker/{flavour}/active/activity</code></li>
 * <li><code>/transit/txntracker/{flavour}/active/time</code></li>
 * <li><code>/transit/txntracker/{flavour}/error/activity</code></li>
 * <li><code>/transit/txntracker/{flavour}/error/time</code></li>
 * <li><code>/transit/txntracker/{flavour}/history/activity</code></li>
 * <li><code>/transit/txntracker/{flavour}/history/time</code></li>
 * </ul>
 */
public class TxnSeriesCollector implements ITrackedSeriesCollector {

  /**
   * Full-match pattern from a factory; only the listed flavours followed by an activity or time
   * ending are accepted.
   */
  private final Pattern pattern;

  /**
   * Base FR names; the count and sum gauges append COUNT_SUFFIX and SUM_SUFFIX to these.
   */
  private final String activityMetricName;
  private final String timeMetricName;

  /**
   * Base OTel names, extended with OTEL_COUNT_SUFFIX and OTEL_SUM_SUFFIX for the companion gauges.
   */
  private final String activityOtelMetricName;
  private final String timeOtelMetricName;

  /**
   * Help texts for the two base gauges only; count and sum gauges use the fixed TXN_CNT_HELP and
   * TXN_SUM_HELP instead.
   */
  private final String activityHelp;
  private final String timeHelp;

  /**
   * FR-named instruments, set only when USE_FR_NAMES held at registration; count gauges are
   * long-valued, mean and sum gauges are doubles.
   */
  private ObservableDoubleMeasurement activity;
  private ObservableDoubleMeasurement activitySum;
  private ObservableDoubleMeasurement time;
  private ObservableDoubleMeasurement timeSum;
  private ObservableLongMeasurement activityCnt;
  private ObservableLongMeasurement timeCnt;

  /**
   * OTel-named counterparts with the same types, set only under USE_OTEL_NAMES.
   */
  private ObservableDoubleMeasurement activityOtel;
  private ObservableDoubleMeasurement activitySumOtel;
  private ObservableDoubleMeasurement timeOtel;
  private ObservableDoubleMeasurement timeSumOtel;
  private ObservableLongMeasurement activityCntOtel;
  private ObservableLongMeasurement timeCntOtel;

  /**
   * Shared by the count gauges of both naming schemes.
   */
  protected static final String TXN_CNT_HELP = "Number of samples taken for the base metric over the past minute. 60 by default.";

  protected static final String TXN_SUM_HELP = "Total sum of values from all samples taken for the base metric over the past minute.";

  /**
   * Appended with underscores for FR names, e.g. txn_history_activity_cnt.
   */
  protected static final String COUNT_SUFFIX = "_cnt";

  protected static final String SUM_SUFFIX = "_sum";

  /**
   * Dotted form for OTel names, e.g. fr.transaction.history.activity.count.
   */
  protected static final String OTEL_COUNT_SUFFIX = ".count";

  protected static final String OTEL_SUM_SUFFIX = ".sum";

  /**
   * Private: instances come from history, error or active, which supply a matching pattern, names
   * and help texts.
   */
  private TxnSeriesCollector(Pattern pattern,
                             String activityMetricName,
                             String timeMetricName,
                             String activityOtelMetricName,
                             String timeOtelMetricName,
                             String activityHelp,
                             String timeHelp) {
    this.pattern = pattern;
    this.activityMetricName = activityMetricName;
    this.timeMetricName = timeMetricName;
    this.activityOtelMetricName = activityOtelMetricName;
    this.timeOtelMetricName = timeOtelMetricName;
    this.activityHelp = activityHelp;
    this.timeHelp = timeHelp;
  }

  @Override
  public void registerMetricsWithMeter(Meter otelMeter) {
    // Six FR gauges: mean, count and sum for activity, then the same three for time.
    if (MetricPlugin.USE_FR_NAMES) {
      activity = otelMeter.gaugeBuilder(activityMetricName)
          .setDescription(activityHelp)
          .buildObserver();
      // ofLongs makes the count gauge long-valued; the mean and sum gauges stay doubles.
      activityCnt = otelMeter.gaugeBuilder(activityMetricName + COUNT_SUFFIX)
          .setDescription(TXN_CNT_HELP)
          .ofLongs()
          .buildObserver();
      activitySum = otelMeter.gaugeBuilder(activityMetricName + SUM_SUFFIX)
              .setDescription(TXN_SUM_HELP)
              .buildObserver();
      time = otelMeter.gaugeBuilder(timeMetricName)
          .setDescription(timeHelp)
          .buildObserver();
      timeCnt = otelMeter.gaugeBuilder(timeMetricName + COUNT_SUFFIX)
          .setDescription(TXN_CNT_HELP)
          .ofLongs()
          .buildObserver();
      timeSum = otelMeter.gaugeBuilder(timeMetricName + SUM_SUFFIX)
              .setDescription(TXN_SUM_HELP)
              .buildObserver();
    }
    // Six more under OTel names; with both flags on, twelve gauges exist per instance.
    if (MetricPlugin.USE_OTEL_NAMES) {
      activityOtel = otelMeter.gaugeBuilder(activityOtelMetricName)
          .setDescription(activityHelp)
          .buildObserver();
      activityCntOtel = otelMeter.gaugeBuilder(activityOtelMetricName + OTEL_COUNT_SUFFIX)
          .setDescription(TXN_CNT_HELP)
          .ofLongs()
          .buildObserver();
      activitySumOtel = otelMeter.gaugeBuilder(activityOtelMetricName + OTEL_SUM_SUFFIX)
          .setDescription(TXN_SUM_HELP)
          .buildObserver();
      timeOtel = otelMeter.gaugeBuilder(timeOtelMetricName)
          .setDescription(timeHelp)
          .buildObserver();
      timeCntOtel = otelMeter.gaugeBuilder(timeOtelMetricName + OTEL_COUNT_SUFFIX)
          .setDescription(TXN_CNT_HELP)
          .ofLongs()
          .buildObserver();
      timeSumOtel = otelMeter.gaugeBuilder(timeOtelMetricName + OTEL_SUM_SUFFIX)
          .setDescription(TXN_SUM_HELP)
          .buildObserver();
    }
  }

  /**
   * Collector for completed transactions; its pattern requires the history segment, so ids it
   * accepts are not accepted by the error or active collectors.
   */
  public static TxnSeriesCollector history() {
    return new TxnSeriesCollector(Pattern.compile("/transit/txntracker/(WebRequest|JDBCRequest|CFHTTP|HttpClient|MongoDB|All Transactions|Root Transactions|Spring)/history/(activity|time)"),
        "txn_history_activity",
        "txn_history_time",
        "fr.transaction.history.activity",
        "fr.transaction.history.duration",
        "Number of completed transactions each second, per-flavor, 1-min avg.",
        "Average duration of completed transactions each second (ms), per-flavor, 1-min avg.");
  }

  /**
   * Same shape as history, for transactions with errors.
   */
  public static TxnSeriesCollector error() {
    return new TxnSeriesCollector(Pattern.compile("/transit/txntracker/(WebRequest|JDBCRequest|CFHTTP|HttpClient|MongoDB|All Transactions|Root Transactions|Spring)/error/(activity|time)"),
        "txn_error_activity",
        "txn_error_time",
        "fr.transaction.error.activity",
        "fr.transaction.error.duration",
        "Number of transactions with errors each second, per-flavor, 1-min avg.",
        "Average duration of transactions with errors each second (ms), per-flavor, 1-min avg.");
  }

  /**
   * Same shape as history, for active transactions; its time series are named duration on the OTel
   * side.
   */
  public static TxnSeriesCollector active() {
    return new TxnSeriesCollector(Pattern.compile("/transit/txntracker/(WebRequest|JDBCRequest|CFHTTP|HttpClient|MongoDB|All Transactions|Root Transactions|Spring)/active/(activity|time)"),
        "txn_active_activity",
        "txn_active_time",
        "fr.transaction.active.activity",
        "fr.transaction.active.duration",
        "Number of active transactions each second, per-flavor, 1-min avg.",
        "Average duration of active transactions each second (ms), per-flavor, 1-min avg.");
  }

  @Override
  public boolean matches(String seriesId) {
    // The whole id must fit the pattern, so extra trailing segments or an unlisted flavour are
    // rejected.
    return pattern.matcher(seriesId).matches();
  }

  @Override
  public boolean collectOtlp(String seriesId, AggregatePackage agg, double lastValue) {
    // Flavour attribute shared by every instrument recorded below.
    Attributes attributes = CollectorUtils.withAttribute(AttributeConstants.METRICS_FLAVOUR_KEY,
        getTxnFlavor(seriesId));
    // Activity is tested first; for ids accepted by the pattern exactly one of the two endings
    // holds.
    if (seriesId.endsWith("activity")) {
      if (MetricPlugin.USE_FR_NAMES) {
        // Mean, sample count and sum all come from the same aggregate and the same attributes.
        activity.record(agg.getMean(), attributes);
        activityCnt.record(agg.getCount(), attributes);
        activitySum.record(agg.getSum(), attributes);
      }
      if (MetricPlugin.USE_OTEL_NAMES) {
        activityOtel.record(agg.getMean(), attributes);
        activityCntOtel.record(agg.getCount(), attributes);
        activitySumOtel.record(agg.getSum(), attributes);
      }
      return true;
    }
    // Time branch records the same three statistics into the time instruments.
    if (seriesId.endsWith("time")) {
      if (MetricPlugin.USE_FR_NAMES) {
        time.record(agg.getMean(), attributes);
        timeCnt.record(agg.getCount(), attributes);
        timeSum.record(agg.getSum(), attributes);
      }
      if (MetricPlugin.USE_OTEL_NAMES) {
        timeOtel.record(agg.getMean(), attributes);
        timeCntOtel.record(agg.getCount(), attributes);
        timeSumOtel.record(agg.getSum(), attributes);
      }
      return true;
    }
    // Reached only for an id ending in neither word, which the pattern rejects; false reports that
    // nothing was recorded.
    return false;
  }

  @Override
  public List<ObservableMeasurement> getOtlpInstruments() {
    // Twelve is the most that can be added, six per naming flag.
    List<ObservableMeasurement> list = new ArrayList<>(12);
    if (MetricPlugin.USE_FR_NAMES) {
      list.add(activity);
      list.add(activityCnt);
      list.add(activitySum);
      list.add(time);
      list.add(timeCnt);
      list.add(timeSum);
    }
    if (MetricPlugin.USE_OTEL_NAMES) {
      list.add(activityOtel);
      list.add(activityCntOtel);
      list.add(activitySumOtel);
      list.add(timeOtel);
      list.add(timeCntOtel);
      list.add(timeSumOtel);
    }
    return list;
  }

  // The flavour segment starts right after "/transit/txntracker/" (20 chars).
  static String getTxnFlavor(String seriesId) {
    // Searching from index 20 finds the slash that ends the flavour: for
    // /transit/txntracker/WebRequest/history/time it is at index 30, giving WebRequest, and
    // flavours with spaces such as All Transactions work the same way. With no slash after that
    // point indexOf returns -1 and substring throws, but every id accepted by matches has one.
    int idx = seriesId.indexOf('/', 20);
    return seriesId.substring(20, idx);
  }
}
