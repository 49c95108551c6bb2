/*
 * Publishes a fixed Prometheus info metric that describes the running build. The constructor reads
 * the version, build number, revision and branch from the given IVersion once, sets them as label
 * values on an info metric and caches the resulting sample families. collect then returns that
 * same cached list on every scrape. If building the metric throws, the error is logged and an
 * empty list is cached in its place.
 */
package com.valbevan.fusionreactor.plugin.observability.metric.internal.prometheus.collectors.datapack;

import com.valbevan.fusionreactor.api.IVersion;
import com.valbevan.fusionreactor.plugin.observability.metric.internal.prometheus.PrometheusCollectorComponent;

import io.prometheus.client.Collector;
import io.prometheus.client.Info;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.osgi.service.log.LogService;

public class BuildInfoCollector extends Collector {

  /**
   * Built once in the constructor and never rebuilt, so later changes to the IVersion are not
   * reflected.
   */
  private final List<MetricFamilySamples> frBuildMetric;

  public BuildInfoCollector( final IVersion version) {
    List<MetricFamilySamples> sampleFamilies = null;
    try {
    final Info identityInfo =
            Info.build()
                    .name("fusionreactor_build")
                    .help("FusionReactor build info.")
                    .create();

    // LinkedHashMap keeps the labels in insertion order: version, build_no, revision, branch.
    final Map<String, String> identityInfoMap = new LinkedHashMap<>();
    identityInfoMap.put("version", version.getVersion());
    identityInfoMap.put("build_no", version.getBuildNumber());
    identityInfoMap.put("revision", version.getSubversionRevision());
    identityInfoMap.put("branch", version.getSubversionBranch());

    identityInfo.info(identityInfoMap);

    sampleFamilies = identityInfo.collect();
  } catch (final Throwable t) {
    PrometheusCollectorComponent.collectorLogService.log(LogService.LOG_ERROR, "Error collecting fusionreactor_build_info.", t);
  }

    // Falls back to an empty list after a caught failure, so collect does not hand out null.
    frBuildMetric = sampleFamilies == null ? Collections.emptyList() : sampleFamilies;

  }

  @Override
  public List<MetricFamilySamples> collect() {
        return frBuildMetric;
  }
}
