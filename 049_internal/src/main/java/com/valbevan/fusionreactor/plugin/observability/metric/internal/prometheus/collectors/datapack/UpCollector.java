/*
 * Reports a constant up gauge of 1.0, labelled start_ts with the server start time from
 * configuration. The gauge is built once in the constructor, so every scrape returns the same
 * list.
 */
package com.valbevan.fusionreactor.plugin.observability.metric.internal.prometheus.collectors.datapack;

import com.valbevan.fusionreactor.osgi.configuration.IConfiguration;
import com.valbevan.fusionreactor.plugin.observability.metric.internal.prometheus.PrometheusCollectorComponent;

import io.prometheus.client.Collector;
import io.prometheus.client.GaugeMetricFamily;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.osgi.service.log.LogService;

public class UpCollector extends Collector {
    private final List<MetricFamilySamples> upMetric;

    public UpCollector(IConfiguration config) {
        List<MetricFamilySamples> sampleFamilies = new ArrayList<>();

        try {
            GaugeMetricFamily family = new GaugeMetricFamily("up", "Instance is up.",
                    Collections.singletonList("start_ts"));
            // When the configuration key is missing, the default -1 applies, so the label value is
            // "-1".
            family.addMetric(Collections.singletonList(String.valueOf(config.getLongValueOrDefault("server.start.time", -1L))), 1.0);
            sampleFamilies.add(family);
        } catch (Throwable t) {
            // If building the gauge fails, the list stays empty for the collector's lifetime and
            // collect() yields no samples.
            PrometheusCollectorComponent.collectorLogService.log(LogService.LOG_ERROR, "Error collecting up metric.", t);
        }

        upMetric = sampleFamilies;
    }

    @Override
    public List<MetricFamilySamples> collect() {
        return upMetric;
    }


}
