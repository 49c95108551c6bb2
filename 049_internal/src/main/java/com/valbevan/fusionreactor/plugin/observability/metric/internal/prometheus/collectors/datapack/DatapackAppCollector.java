/*
 * Gathers per-application transaction metrics between Prometheus scrapes. As an OSGi component it
 * registers itself with the shared collector registry and as a transaction-closed listener. Each
 * closed master transaction is routed by application name to a DatapackApp, which accumulates
 * error counts and duration aggregates for the app and for each transaction name. On a scrape,
 * collect turns every mapped app into app_up, error and throughput samples and then clears the
 * map, so each scrape covers only transactions recorded since the previous one.
 */
package com.valbevan.fusionreactor.plugin.observability.metric.internal.prometheus.collectors.datapack;

import com.valbevan.apm.metro.api.AggregatePackage;
import com.valbevan.apm.transit.api.ITransactionClosedListener;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.plugin.observability.metric.internal.prometheus.PrometheusCollectorComponent;
import com.valbevan.fusionreactor.plugin.observability.metric.internal.prometheus.collectors.CollectorUtils;

import io.prometheus.client.Collector;
import io.prometheus.client.GaugeMetricFamily;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Deactivate;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.component.ComponentContext;

@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
public class DatapackAppCollector extends Collector implements ITransactionClosedListener {

  /**
   * Read once when the class loads. When true, Redis-flavoured master transactions are left out of
   * the per-transaction throughput, but they still add to the app error counts and the app
   * throughput.
   */
  private static final boolean REDIS_MASTER_TXN_METRICS_DISABLED =
          Boolean.getBoolean("fr.gcs.txn.metrics.redismaster.disabled");

  /**
   * Caps how many distinct app names can be tracked between two scrapes, taken from
   * fr.gcs.app.limit with a default of 100. It stays 0 until activate sets it, so a transaction
   * that closes before then finds no app.
   */
  protected int appLimit;

  private ServiceRegistration txnListenerReg;
  /**
   * Listener threads add entries and collect clears the whole map; the constructor is given a
   * concurrency level of 1.
   */
  protected final ConcurrentHashMap<String, DatapackApp> appMap =
          new ConcurrentHashMap<>(16, 0.75f, 1);


  @Activate
  protected void activate(final ComponentContext context) {
    // Registration must happen before any scrape can reach collect; the listener is registered
    // next, so transactions start flowing only after that.
    register(PrometheusCollectorComponent.singleCollectorRegistry);
    txnListenerReg =
            context
                    .getBundleContext()
                    .registerService(ITransactionClosedListener.class.getName(), this, null);

    appLimit = Integer.getInteger("fr.gcs.app.limit", 100);
  }

  @Deactivate
  protected void deactivate(final ComponentContext context) {
    // The handle is nulled after unregistering, so a second deactivate call does nothing.
    if (txnListenerReg != null) {
      txnListenerReg.unregister();
      txnListenerReg = null;
    }
  }

  @Override
  public List<MetricFamilySamples> collect() {
    try {
      final List<MetricFamilySamples> samples = new ArrayList<>();

      final GaugeMetricFamily appUp =
              new GaugeMetricFamily(
                      "app_up",
                      "Value is 1 if a transaction from the app completed in the metric collection timeframe.",
                      Collections.singletonList("app_name"));

      for (final Map.Entry<String, DatapackApp> appEntry : appMap.entrySet()) {
        final String appName = appEntry.getKey();

        // This base map is copied for each metric, so the txn_name added for one transaction does
        // not leak into the others.
        final Map<String, String> labels = new HashMap<>();
        labels.put("app_name", appName);

        final DatapackApp app = appEntry.getValue();

        // Every app in the map reports 1. An app only enters the map when a master transaction
        // closes for it, and the map is emptied on each scrape.
        appUp.addMetric(Collections.singletonList(appName), 1D);

        CollectorUtils.collectAggregatedMetric(
                samples,
                "/app/error_count",
                "app_error_count",
                "The number of errors from the app that occurred in the metric collection timeframe.",
                app.getAppErrorCount(),
                new HashMap<>(labels));

        // An app stored just before its first transaction is processed has no aggregate yet.
        final AggregatePackage appAgg = app.getAppAggregates().get(DatapackApp.MIB_SUFFIX_THROUGHPUT);
        if (appAgg != null) {
          CollectorUtils.collectAggregatedMetric(
                  samples,
                  DatapackApp.MIB_SUFFIX_THROUGHPUT,
                  "app_throughput",
                  "The total throughput of transactions from the app completed in the metric collection timeframe.",
                  appAgg,
                  new HashMap<>(labels));
        }

        // The getters return copies taken under the app's lock, so this loop can run while process
        // is still updating the app.
        for (final Map.Entry<String, Long> appTxnErrorEntry :
                app.getAppTxnErrorCounts().entrySet()) {
          final Map<String, String> txnLabels = new HashMap<>(labels);
          String txnName = appTxnErrorEntry.getKey();
          // Only the label value is cut; the map key keeps the full name.
          if (txnName.length() > CollectorUtils.MAX_LABEL_VALUE_LENGTH) { // Trim huge (garbage) names
            txnName = txnName.substring(0, CollectorUtils.MAX_LABEL_VALUE_LENGTH);
          }
          txnLabels.put("txn_name", txnName);

          CollectorUtils.collectAggregatedMetric(
                  samples,
                  "/txn/error_count",
                  "app_txn_error_count",
                  "The number of errors from the transaction that occurred in the metric collection timeframe.",
                  appTxnErrorEntry.getValue().longValue(),
                  txnLabels);
        }

        for (final Map.Entry<String, AggregatePackage> appTxnAggEntry :
                app.getAppTxnAggregates().entrySet()) {

          final Map<String, String> txnLabels = new HashMap<>(labels);
          String txnName = appTxnAggEntry.getKey();
          if (txnName.length() > CollectorUtils.MAX_LABEL_VALUE_LENGTH) { // Trim huge (garbage) names
            txnName = txnName.substring(0, CollectorUtils.MAX_LABEL_VALUE_LENGTH);
          }
          txnLabels.put("txn_name", txnName);

          CollectorUtils.collectAggregatedMetric(
                  samples,
                  "/txn/throughput",
                  "app_txn_throughput",
                  "The total throughput from this transaction that occurred in the metric collection timeframe.",
                  appTxnAggEntry.getValue(),
                  txnLabels);
        }
      }

      // app_up is emitted only when at least one app was seen, and it is placed first in the list.
      if (!appUp.samples.isEmpty()) {
        samples.add(0, appUp);
      }

      // Dropping every DatapackApp resets all counts and aggregates, so each scrape reports only
      // what was recorded since the previous collect.
      appMap.clear();
      return samples;
    } catch (final Throwable t) {
      // Level 1 is LogService.LOG_ERROR.
      PrometheusCollectorComponent.collectorLogService.log(
          1, "Error collecting datapack apps.", t);
      return Collections.emptyList();
    }
  }

  @Override
  public void hasClosed(final BaseTransaction transaction) {
    // Child transactions are ignored; only master transactions are counted.
    if (!(transaction.isMasterTransaction())) return;

    // Null means the limit was reached for a new name. For example, with 100 apps already mapped
    // and appLimit 100, a new app's transactions are dropped until the next collect clears the
    // map.
    final DatapackApp app = getDatapackApp(transaction.getApplicationName().getName());
    if (app != null) {
      app.process(transaction);
    }
  }

  /**
   * Get/create a mapped app.
   *
   * @param name The application name.
   * @return The app, or null if the app limit has been reached and no app exists for name.
   */
  protected DatapackApp getDatapackApp(final String name) {
    DatapackApp app = appMap.get(name);

    if (app == null && appMap.size() < appLimit) {
      app = new DatapackApp();
      // If two threads create the same name at once, putIfAbsent keeps the first instance and the
      // other thread adopts it, so no counts are split.
      DatapackApp existing = appMap.putIfAbsent(name, app);
      if (existing != null) {
        app = existing;
      }
    }

    return app;
  }

  /** Mapped app representation. */
  protected static class DatapackApp {

    private static final String MIB_SUFFIX_THROUGHPUT = "/app/throughput";

    private int appErrorCount = 0;

    /**
     * Only ever holds the single key MIB_SUFFIX_THROUGHPUT.
     */
    private final Map<String, AggregatePackage> appAggregates = new LinkedHashMap<>();
    private final Map<String, AggregatePackage> appTxnAggregates = new LinkedHashMap<>();
    /**
     * Every transaction name seen gets an entry, even when its total is 0, so each one produces an
     * error sample.
     */
    private final Map<String, Long> appTxnErrCounts = new LinkedHashMap<>();

    public DatapackApp() {
    }

    /**
     * Process a master transaction to the app.
     *
     * @param txn The transaction.
     */
    public synchronized void process(final BaseTransaction txn) {
      processAppErrorRate(txn);
      processToAppAggregate(txn);
      processToAppTxnAggregate(txn);
    }

    /**
     * Process the apps error rate.
     *
     * @param txn The transaction.
     */
    private void processAppErrorRate(final BaseTransaction txn) {
      // For example, transactions named A with 2 errors, B with 0 and A with 1 leave appErrorCount
      // at 3 and the map at A=3, B=0.
      appErrorCount += txn.getErrorQuantity();

      final String txnName = txn.getTransactionName().getName();
      final Long current = appTxnErrCounts.get(txnName);
      if (current == null) {
        appTxnErrCounts.put(txnName, (long) txn.getErrorQuantity());
      } else {
        appTxnErrCounts.put(txnName, current + txn.getErrorQuantity());
      }
    }

    /**
     * Process to the app aggregator.
     *
     * @param txn The transaction.
     */
    private void processToAppAggregate(final BaseTransaction txn) {
      AggregatePackage throughput = appAggregates.get(MIB_SUFFIX_THROUGHPUT);
      if (throughput == null) {
        throughput = new AggregatePackage(0, 0, 0L, 0, 0);
        appAggregates.put(MIB_SUFFIX_THROUGHPUT, throughput);
      }

      // Every master transaction feeds its duration into the one app-wide throughput aggregate.
      throughput.update(txn.getDuration());
    }

    /**
     * Process the transaction to the apps txn aggregator.
     *
     * @param txn The transaction.
     */
    private void processToAppTxnAggregate(final BaseTransaction txn) {
      if (REDIS_MASTER_TXN_METRICS_DISABLED
              && txn.isMasterTransaction()
              && txn.getFlavor().equals("Redis")) {
        return;
      }

      final String name = txn.getTransactionName().getName();
      AggregatePackage txnThroughput = appTxnAggregates.get(name);
      if (txnThroughput == null) {
        txnThroughput = new AggregatePackage();
        appTxnAggregates.put(name, txnThroughput);
      }

      final long duration = txn.getDuration();
      txnThroughput.update(duration);
    }

    public synchronized int getAppErrorCount() {
      return appErrorCount;
    }

    /**
     * The copy is shallow: the map is new, but the AggregatePackage objects inside it are the same
     * live instances.
     */
    public synchronized Map<String, AggregatePackage> getAppAggregates() {
      return new LinkedHashMap<>(appAggregates);
    }

    public synchronized Map<String, AggregatePackage> getAppTxnAggregates() {
      return new LinkedHashMap<>(appTxnAggregates);
    }

    public synchronized Map<String, Long> getAppTxnErrorCounts() {
      return new LinkedHashMap<>(appTxnErrCounts);
    }
  }
}
