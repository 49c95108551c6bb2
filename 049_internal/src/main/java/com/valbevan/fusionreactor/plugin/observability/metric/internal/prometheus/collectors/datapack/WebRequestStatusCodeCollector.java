/*
 * Turns finished web request transactions into per-application Prometheus metrics for HTTP status
 * codes. The listener callback sorts each finished WebRequest by application name and status code
 * into shared concurrent maps of aggregates, tracking 4xx and 5xx responses as separate client and
 * server error aggregates. Each Prometheus scrape takes a snapshot of that map and clears it, so a
 * scrape reports only the transactions since the previous scrape. Each application's aggregates
 * are emitted with an app_name label, and their merge into one global App is emitted with no
 * labels.
 */
package com.valbevan.fusionreactor.plugin.observability.metric.internal.prometheus.collectors.datapack;

import com.valbevan.apm.metro.api.AggregatePackage;
import com.valbevan.apm.transit.api.ETransactionStatus;
import com.valbevan.apm.transit.api.ITransactionLifecycleListener;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.plugin.observability.metric.internal.prometheus.PrometheusCollectorComponent;
import com.valbevan.fusionreactor.plugin.observability.metric.internal.prometheus.collectors.CollectorUtils;
import com.valbevan.fusionreactor.toolkit.LongUtils;

import io.prometheus.client.Collector;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Deactivate;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.log.LogService;

@Component(immediate = true, policy = ConfigurationPolicy.IGNORE) public class WebRequestStatusCodeCollector extends Collector
  implements ITransactionLifecycleListener {

  /**
   * Upper bound on how many distinct status codes each App reports per scrape, read once from a
   * system property with a default of 20.
   */
  private final static int CODE_LIMIT = Integer.getInteger("fr.gcs.status.code.limit", 20);

  /**
   * Keyed by application name and shared between the listener thread(s) and the scrape thread,
   * hence the concurrent map.
   */
  private final ConcurrentMap<String, App> apps = new ConcurrentHashMap<String, App>();

  private ServiceRegistration<ITransactionLifecycleListener> iTransactionLifecycleListenerServiceRegistration;

  @Activate protected void activate(ComponentContext context) {
    // Setting the system property fr.gcs.wrrce.inhibit to true skips both the listener
    // registration and the collector registration, so no data is gathered or exposed.
    if (!Boolean.getBoolean("fr.gcs.wrrce.inhibit")) {
      BundleContext bundleContext = context.getBundleContext();
      iTransactionLifecycleListenerServiceRegistration =
        bundleContext.registerService(ITransactionLifecycleListener.class, this, new Hashtable());
      register(PrometheusCollectorComponent.singleCollectorRegistry);
    }
  }

  @Deactivate protected void deactivate(ComponentContext context) {
    if (iTransactionLifecycleListenerServiceRegistration != null) {
      // Any exception from unregistering is swallowed so deactivation always completes.
      try { iTransactionLifecycleListenerServiceRegistration.unregister(); } catch (Exception e) {}
    }
  }

  /**
   * Returns an empty list rather than propagating if gathering fails, logging the error, so one
   * failing scrape does not break the registry.
   */
  @Override public List<MetricFamilySamples> collect() {
    try {
      List<MetricFamilySamples> samples = new ArrayList<MetricFamilySamples>();
      collectStatusCodes(samples);
      return samples;
    } catch (Throwable t) {
      PrometheusCollectorComponent.collectorLogService.log(LogService.LOG_ERROR, "Error collecting WebRequest Status Codes.", t);
      return Collections.emptyList();
    }
  }

  /**
   * Returns false on every path; only finished transactions with flavor WebRequest and an Integer
   * StatusCode property are counted.
   */
  @Override public boolean lifecycleStateWillChange(BaseTransaction baseTransaction, ETransactionStatus oldState,
    ETransactionStatus newState) {
    if (!newState.isFinished()) {
      return false;
    }
    if (!baseTransaction.getFlavor().equals("WebRequest")) {
      return false;
    }
    int resultCode;
    try {
      Object statusCode = baseTransaction.getProperty("StatusCode");
      // A missing or non-Integer status code is silently ignored.
      if (!(statusCode instanceof Integer)) {
        return false;
      }
      resultCode = ((Integer) statusCode).intValue();
    } catch (BaseTransaction.PathException e) {
      PrometheusCollectorComponent.collectorLogService.log(LogService.LOG_WARNING, "Couldn't get status code for a WebRequest", e);
      return false;
    }
    String appname = baseTransaction.getApplicationName().getName();
    App currentApp = apps.get(appname);
    long duration = baseTransaction.getDuration();
    // If another thread inserted an App for this name first, putIfAbsent returns it, the new App
    // is discarded and the sample is applied to the winner instead, so the sample is counted once.
    if (currentApp == null) {
      App value = new App();
      value.update(resultCode, duration);
      App app = apps.putIfAbsent(appname, value);
      if (app != null) {
        app.update(resultCode, duration);
      }
    } else {
      currentApp.update(resultCode, duration);
    }
    return false;
  }

  private void collectStatusCodes(List<MetricFamilySamples> samples) {
    // The copy is taken before the clear, so this scrape reports what had accumulated and later
    // updates start fresh maps.
    HashMap<String, App> appsSnapshot = new HashMap<String, App>(apps);
    apps.clear();
    App global = new App();
    for (Map.Entry<String, App> entry : appsSnapshot.entrySet()) {
      String appName = entry.getKey();
      Map<String, String> labels = new HashMap<String, String>();
      labels.put("app_name", appName);
      // Every application's aggregates are also merged into the unlabelled global totals.
      global.update(entry.getValue());
      List<Map<String, AggregatePackage>> maps = entry.getValue().toMap();
      for (Map<String, AggregatePackage> metricMap : maps) {
        for (Map.Entry<String, AggregatePackage> metricEntry : metricMap.entrySet()) {
          CollectorUtils.collectAggregatedMetric(samples, metricEntry.getKey(), "", metricEntry.getValue(), labels);
        }
      }
    }
    Map<String, String> labels = new HashMap<String, String>();
    List<Map<String, AggregatePackage>> maps = global.toMap();
    for (Map<String, AggregatePackage> metricMap : maps) {
      for (Map.Entry<String, AggregatePackage> metricEntry : metricMap.entrySet()) {
        CollectorUtils.collectAggregatedMetric(samples, metricEntry.getKey(), "", metricEntry.getValue(), labels);
      }
    }
  }

  /**
   * Holds the aggregates for one application: client and server error totals plus one aggregate
   * per distinct status code.
   */
  private static class App {
    private final AggregatePackage clientErrors = new AggregatePackage();
    private final AggregatePackage serverErrors = new AggregatePackage();
    private final ConcurrentMap<Integer, AppCode> statusCodes = new ConcurrentHashMap<Integer, AppCode>();

    void update(int code, long duration) {
      // Codes outside 100 to 999 are still recorded per code but not classed. For 404, code /
      // 100.0 is 4.04, truncated to 4, so it counts as a client error; 503 gives 5, a server
      // error; 200 gives 2 and neither.
      if (code >= 100 && code < 1000) {
        int codeType = (int) (code / 100.0);
        switch (codeType) {
          case 4:
            clientErrors.update(duration);
            break;
          case 5:
            serverErrors.update(duration);
        }
      }
      AggregatePackage currentValue = statusCodes.get(code);
      if (currentValue == null) {
        // Same putIfAbsent race handling as for apps: a losing insert folds its duration into the
        // existing entry.
        AggregatePackage aggregatePackage = statusCodes.putIfAbsent(code, new AppCode(code, duration));
        if (aggregatePackage != null) {
          aggregatePackage.update(duration);
        }
      } else {
        currentValue.update(duration);
      }
    }

    /**
     * Builds one single-entry map per metric: client errors, server errors, then per-code
     * aggregates ordered by count, highest first.
     */
    List<Map<String, AggregatePackage>> toMap() {
      ArrayList<Map<String, AggregatePackage>> maps = new ArrayList<Map<String, AggregatePackage>>();
      maps.add(toMap("client_errors", clientErrors));
      maps.add(toMap("server_errors", serverErrors));
      List<AppCode> values = new ArrayList<AppCode>(statusCodes.values());
      Collections.sort(values, new Comparator<AppCode>() {
        @Override public int compare(AppCode o1, AppCode o2) {
          return LongUtils.compare(o2.getCount(), o1.getCount());
        }
      });
      // With 25 distinct codes and the default limit of 20, the 5 least frequent are left out of
      // this scrape's output.
      List<AppCode> appCodes = values.subList(0, Math.min(CODE_LIMIT, values.size()));
      for (AppCode appCode : appCodes) {
        maps.add(toMap(appCode));
      }
      return maps;
    }

    private Map<String, AggregatePackage> toMap(AppCode appCode) {
      return toMap("/app/WebRequest/status/" + appCode.code, appCode);
    }

    private Map<String, AggregatePackage> toMap(String id, AggregatePackage aggregatePackage) {
      HashMap<String, AggregatePackage> map = new HashMap<String, AggregatePackage>();
      map.put(id, aggregatePackage);
      return map;
    }

    /**
     * Merges another App into this one. A code not yet present gets a new AppCode built from the
     * source's aggregate; a present one integrates it.
     */
    public void update(App value) {
      clientErrors.integrate(value.clientErrors);
      serverErrors.integrate(value.serverErrors);
      ConcurrentMap<Integer, AppCode> statusCodes = value.statusCodes;
      for (Map.Entry<Integer, AppCode> codeEntry : statusCodes.entrySet()) {
        Integer code = codeEntry.getKey();
        AppCode aggregate = codeEntry.getValue();
        AppCode currentValue = this.statusCodes.get(code);
        if (currentValue == null) {
          AggregatePackage aggregatePackage = this.statusCodes.putIfAbsent(code, new AppCode(code, aggregate));
          if (aggregatePackage != null) {
            aggregatePackage.integrate(aggregate);
          }
        } else {
          currentValue.integrate(aggregate);
        }
      }
    }
  }

  private static class AppCode extends AggregatePackage {
    private final int code;

    AppCode(int code, long duration) {
      // Starts the aggregate from a single sample, passing the duration, its square and a count
      // argument of 1.
      super(duration, duration, 1, duration, duration * duration);
      this.code = code;
    }

    AppCode(int code, AppCode aggregate) {
      super(aggregate);
      this.code = code;
    }
  }
}
