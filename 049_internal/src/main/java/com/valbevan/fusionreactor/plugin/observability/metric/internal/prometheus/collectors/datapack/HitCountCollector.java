/*
 * Turns hit counts from IHitCountService into Prometheus samples: a throughput aggregate and an
 * error aggregate for each database target, and a total CPU value and total memory value for each
 * application. Both reads use the remote-write collect rate as their window, and both pass through
 * limit(), which caps the number of sources, the entries per source and the entries overall. The
 * caps come from system properties. Any failure is logged and yields an empty result.
 */
package com.valbevan.fusionreactor.plugin.observability.metric.internal.prometheus.collectors.datapack;

import com.valbevan.fusionreactor.plugin.observability.metric.internal.prometheus.PrometheusCollectorComponent;
import com.valbevan.fusionreactor.plugin.observability.metric.internal.prometheus.collectors.CollectorUtils;
import com.valbevan.fusionreactor.plugin.observability.metric.internal.prometheus.shipper.PrometheusRemoteWriteShipper;
import com.valbevan.fusionreactor.plugins.metrics.api.Hit;
import com.valbevan.fusionreactor.plugins.metrics.api.HitCount;
import com.valbevan.fusionreactor.plugins.metrics.api.IHitCountService;

import io.prometheus.client.Collector;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.osgi.service.log.LogService;

public class HitCountCollector extends Collector {
    // limits on how many hit counts get collected:
    private static final int MAX_SOURCES = Integer.getInteger("fr.hit.max.sources", 10);
    private static final int MAX_PER_SOURCES = Integer.getInteger("fr.hit.max.per.sources", 10);
    /**
     * The overall cap is checked only before each source is added, so a running count of 95 still
     * admits a source of 10, ending at 105.
     */
    private static final int MAX_OVERALL = Integer.getInteger("fr.hit.max.overall", 100);


    private final IHitCountService hitCountService;

    public HitCountCollector(IHitCountService hitCountService) {
        this.hitCountService = hitCountService;
    }

    @Override
    public List<MetricFamilySamples> collect() {
        try {
            long currentCount = 0;
            List<MetricFamilySamples> samples = new ArrayList<>();
            // currentCount is a long passed by value, so the limit() inside each method starts
            // from 0 and the database and app results are capped separately.
            collectDbCounts(samples, currentCount);
            collectAppCounts(samples, currentCount);
            return samples;
        } catch (Throwable t) {
            PrometheusCollectorComponent.collectorLogService.log(LogService.LOG_ERROR, "Error collecting HitCounts.", t);
        }
        return Collections.emptyList();
    }

    public void collectDbCounts(List<MetricFamilySamples> samples, long currentCount) {
        // After limit() this map holds at most MAX_SOURCES sources, each with at most
        // MAX_PER_SOURCES entries.
        Map<String, List<HitCount>> hitCounts = limit(this.hitCountService.getDbHitCounts(PrometheusRemoteWriteShipper.REMOTE_WRITE_COLLECT_RATE), currentCount);
        Collection<List<HitCount>> dbCounts = hitCounts.values();
        if (dbCounts != null) {
            for (List<HitCount> dbCountList : dbCounts) {
                if (dbCountList != null) {
                    for (HitCount hitCount : dbCountList) {
                        // A fresh label map is built for each hit and copied again for each
                        // metric, so the two samples never share a map.
                        Map<String, String> labels = new HashMap<>();
                        Hit hit = hitCount.getHit();
                        labels.put("app_name", hit.getApp());
                        labels.put("database", hit.getDataSource());
                        labels.put("table", hit.getTarget());
                        labels.put("action", hit.getType());
                        // Both metrics carry the same four labels; throughput reads the duration
                        // aggregate, and errors read the errors aggregate.
                        CollectorUtils.collectAggregatedMetric(samples, "/com/valbevan/cloud/database/throughput", "app_database_throughput", "Database throughput.", hitCount.getDurationAggregate(), new HashMap<>(labels));
                        CollectorUtils.collectAggregatedMetric(samples, "/com/valbevan/cloud/database/error", "app_database_error", "Database errors.", hitCount.getErrorsAggregate(), new HashMap<>(labels));
                    }
                }
            }
        }
    }

    public void collectAppCounts(List<MetricFamilySamples> samples, long currentCount) {
        Map<String, List<HitCount>> allHitCounts = this.hitCountService.getAppHitCounts(PrometheusRemoteWriteShipper.REMOTE_WRITE_COLLECT_RATE);
        // limit() decides which apps appear, while the unlimited allHitCounts is kept for the
        // totals.
        Map<String, List<HitCount>> hitCounts = limit(allHitCounts, currentCount);
        if (hitCounts != null) {
            for (Map.Entry<String, List<HitCount>> entry : hitCounts.entrySet()) {
                String appName = entry.getKey();
                Map<String, String> labels = new HashMap<>();
                labels.put("app_name", appName);
                double totalCpu = 0;
                double totalMem = 0;
                for (HitCount count : allHitCounts.get(appName)) {
                    // Per-app CPU and memory are summed over every hit of the app, not only
                    // the hits that survive limit().
                    totalCpu += count.getCPU();
                    totalMem += count.getMem();
                }
                CollectorUtils.collectAggregatedMetric(samples, "/app/cpu", "app_cpu", "The total CPU for the app.",
                        totalCpu, labels);
                CollectorUtils.collectAggregatedMetric(samples, "/app/memory", "app_memory", "The total memory for the app.",
                        totalMem, labels);
            }
        }
    }

    // limit the results so we don't take up too much
    private Map<String, List<HitCount>> limit(Map<String, List<HitCount>> hitCounts, long currentCount) {
        // Which sources survive depends on the iteration order of the incoming map.
        HashMap<String, List<HitCount>> limited = new HashMap<>();
        for (Map.Entry<String, List<HitCount>> entry : hitCounts.entrySet()) {
            List<HitCount> value = entry.getValue();
            // Example: 12 sources of 15 entries each are each cut to 10, and after the tenth
            // source both limited.size() is 10 and currentCount is 100, so the loop stops.
            if (limited.size() == MAX_SOURCES || currentCount >= MAX_OVERALL) { // don't overload someones system...
                break;
            }
            String key = entry.getKey();
            if (value.size() <= MAX_PER_SOURCES) {
                limited.put(key, value);
                currentCount += value.size();
            } else {
                // subList gives a view of the first MAX_PER_SOURCES entries of the original list.
                List<HitCount> newValues = value.subList(0, MAX_PER_SOURCES);
                limited.put(key, newValues);
                currentCount += MAX_PER_SOURCES;
            }
        }
        return limited;
    }
}
