/*
 * Reports ColdFusion request hit counts as one Prometheus counter family, fr_cf_hitcounts, with
 * one sample per request type distinguished by the type label. Nothing is cached between scrapes.
 * Each call to collect reads the five current counts from the injected server stats and builds a
 * fresh family. Any failure while reading the stats is logged, and that scrape gets an empty list
 * from this collector instead of an exception.
 */
package com.valbevan.fusionreactor.plugin.observability.metric.internal.prometheus.collectors.datapack;

import com.valbevan.fusionreactor.osgi.IColdFusionServerStats;
import com.valbevan.fusionreactor.plugin.observability.metric.internal.prometheus.PrometheusCollectorComponent;

import io.prometheus.client.Collector;
import io.prometheus.client.CounterMetricFamily;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.osgi.service.log.LogService;

public class ColdFusionHitCountCollector extends Collector {

  private final IColdFusionServerStats coldFusionStats;
  /**
   * The single label name shared by all samples; each addMetric call supplies the one matching
   * value, such as rcfc or template.
   */
  private static final List<String> LABEL_NAMES = Collections.singletonList("type");

  public ColdFusionHitCountCollector( final IColdFusionServerStats coldFusionStats) {
    this.coldFusionStats = coldFusionStats;
  }

  @Override
  public List<MetricFamilySamples> collect() {
  try {
    final List<MetricFamilySamples> sampleFamilies = new ArrayList<>();

    final CounterMetricFamily family =
            new CounterMetricFamily(
                    "fr_cf_hitcounts", "ColdFusion Hit Counts.", LABEL_NAMES);

    // Each value comes from its own getHitCountStats call rather than from one fetched stats
    // object.
    family.addMetric(
            Collections.singletonList("rcfc"), coldFusionStats.getHitCountStats().getRCFCHitCount());
    family.addMetric(
            Collections.singletonList("webservice"),
            coldFusionStats.getHitCountStats().getWSHitCount());
    family.addMetric(
            Collections.singletonList("flash"), coldFusionStats.getHitCountStats().getFlashHitCount());
    family.addMetric(
            Collections.singletonList("gateway"),
            coldFusionStats.getHitCountStats().getGatewayHitCount());
    family.addMetric(
            Collections.singletonList("template"),
            coldFusionStats.getHitCountStats().getTemplateHitCount());

    sampleFamilies.add(family);

    return sampleFamilies;
  } catch (final Throwable t) {
        // Throwable is caught, so Errors are logged as well, and this collector contributes no
        // samples to the scrape.
        PrometheusCollectorComponent.collectorLogService.log(LogService.LOG_ERROR, "Error collecting CF HitCounts.", t);
        return Collections.emptyList();
  }

  }
}
