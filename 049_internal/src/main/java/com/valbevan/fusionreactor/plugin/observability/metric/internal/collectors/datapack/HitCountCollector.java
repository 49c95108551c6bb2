/*
 * Publishes per-application database and resource figures from the hit count service as
 * OpenTelemetry gauges. registerOtlp creates eight observable gauges and one batch callback. On
 * each collection the callback fetches database and application hit counts over the export
 * interval and caps them with limit. It records duration and error mean, count and sum for each
 * app, data source, table and action, plus CPU and memory totals for each app. Closing the
 * returned handle stops the callback.
 */
package com.valbevan.fusionreactor.plugin.observability.metric.internal.collectors.datapack;

import com.valbevan.fusionreactor.plugin.observability.metric.internal.collectors.CollectorUtils;
import com.valbevan.fusionreactor.plugin.observability.metric.internal.otlp.OtlpMetricComponent;
import com.valbevan.fusionreactor.plugins.metrics.api.Hit;
import com.valbevan.fusionreactor.plugins.metrics.api.HitCount;
import com.valbevan.fusionreactor.plugins.metrics.api.IHitCountService;
import com.valbevan.fusionreactor.plugins.metrics.api.JsonAggregatePackage;
import com.valbevan.fusionreactor.sdk.attributes.AttributeConstants;

import io.opentelemetry.api.common.Attributes;
import io.opentelemetry.api.metrics.Meter;
import io.opentelemetry.api.metrics.ObservableDoubleMeasurement;
import io.opentelemetry.api.metrics.ObservableLongMeasurement;
import io.opentelemetry.api.metrics.ObservableMeasurement;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.osgi.service.log.LogService;

public class HitCountCollector {

    /**
     * These caps are read once from system properties at class load. limit keeps at most
     * MAX_SOURCES keys and MAX_PER_SOURCES entries per key, and stops adding keys once MAX_OVERALL
     * entries are counted.
     */
    private static final int MAX_SOURCES = Integer.getInteger("fr.hit.max.sources", 10);
    private static final int MAX_PER_SOURCES = Integer.getInteger("fr.hit.max.per.sources", 10);
    private static final int MAX_OVERALL = Integer.getInteger("fr.hit.max.overall", 100);

    public static AutoCloseable registerOtlp(final LogService logger, final IHitCountService hitCountService, Meter otelMeter) {
        // Means and sums are double gauges; counts use ofLongs.
        ObservableDoubleMeasurement db = otelMeter
                .gaugeBuilder("app_database_throughput")
                .setDescription("Per-application average duration (ms) of database transactions over the past minute.")
                .buildObserver();
        ObservableLongMeasurement dbCnt = otelMeter
                .gaugeBuilder("app_database_throughput_cnt")
                .setDescription("Per-application count of database transactions over the past minute.")
                .ofLongs()
                .buildObserver();
        ObservableDoubleMeasurement dbSum = otelMeter
                .gaugeBuilder("app_database_throughput_sum")
                .setDescription("Per-application total duration (ms) of database transactions over the past minute.")
                .buildObserver();
        ObservableDoubleMeasurement dbErr = otelMeter
                .gaugeBuilder("app_database_error")
                .setDescription("Per-application average duration (ms) of database error transactions over the past minute.")
                .buildObserver();
        ObservableLongMeasurement dbErrCnt = otelMeter
                .gaugeBuilder("app_database_error_cnt")
                .setDescription("Per-application count of database error transactions over the past minute.")
                .ofLongs()
                .buildObserver();
        ObservableDoubleMeasurement dbErrSum = otelMeter
                .gaugeBuilder("app_database_error_sum")
                .setDescription("Per-application total duration (ms) of database error transactions over the past minute.")
                .buildObserver();

        ObservableDoubleMeasurement appCpu = otelMeter
                .gaugeBuilder("app_cpu")
                .setDescription("Per-application total CPU time (ms) over the past minute.")
                .buildObserver();
        ObservableDoubleMeasurement appMem = otelMeter
                .gaugeBuilder("app_memory")
                .setDescription("Per-application total memory usage (bytes) over the past minute.")
                .buildObserver();

        // OpenTelemetry only accepts recordings from a batch callback for measurements passed at
        // registration. Here that is db as the first, plus the seven in the array.
        return otelMeter.batchCallback(
                () -> {
                    try {
                        // currentCount is a long passed by value, so each limit call starts from
                        // zero and the overall cap applies to each map separately.
                        long currentCount = 0;
                        // Hit counts are requested for the same window as the OTLP export
                        // interval.
                        final Map<String, List<HitCount>> dbHitCounts = limit(hitCountService
                                .getDbHitCounts(OtlpMetricComponent.OTLP_EXPORT_INTERVAL_MS), currentCount);
                        final Collection<List<HitCount>> dbCounts = dbHitCounts.values();

                        if (dbCounts != null) {
                            for (final List<HitCount> dbCountList : dbCounts) {
                                if (dbCountList != null) {
                                    for (final HitCount hitCount : dbCountList) {
                                        final Hit hit = hitCount.getHit();
                                        final JsonAggregatePackage durAgg = hitCount.getDurationAggregate();
                                        final JsonAggregatePackage errAgg = hitCount.getErrorsAggregate();

                                        // The four attributes make each app, data source, table
                                        // and action combination its own time series.
                                        final Attributes attrs = CollectorUtils.withAttribute(
                                                AttributeConstants.APP_NAME_KEY, hit.getApp(),
                                                AttributeConstants.DB_LABEL_KEY, hit.getDataSource(),
                                                AttributeConstants.TABLE_LABEL_KEY, hit.getTarget(),
                                                AttributeConstants.ACTION_LABEL_KEY, hit.getType());

                                        db.record(durAgg.getMean(), attrs);
                                        dbCnt.record(durAgg.getCount(), attrs);
                                        dbSum.record(durAgg.getSum(), attrs);

                                        dbErr.record(errAgg.getMean(), attrs);
                                        dbErrCnt.record(errAgg.getCount(), attrs);
                                        dbErrSum.record(errAgg.getSum(), attrs);
                                    }
                                }
                            }
                        }

                        // Kept unlimited so the per-app totals can read every entry; the keys of
                        // the limited map only decide which apps are reported.
                        final Map<String, List<HitCount>> allAppHitCounts = hitCountService
                                .getAppHitCounts(OtlpMetricComponent.OTLP_EXPORT_INTERVAL_MS);
                        final Map<String, List<HitCount>> appHitCounts = limit(allAppHitCounts, currentCount);
                        if (appHitCounts != null) {
                            for (final Map.Entry<String, List<HitCount>> entry : appHitCounts.entrySet()) {
                                final Attributes attrs = CollectorUtils.withAttribute(
                                        AttributeConstants.APP_NAME_KEY, entry.getKey());

                                // Sums across every hit count of the app; the per-source cap
                                // does not apply to these totals.
                                double totalCpu = 0, totalMem = 0;
                                for (HitCount count : allAppHitCounts.get(entry.getKey())) {
                                    totalCpu += count.getCPU();
                                    totalMem += count.getMem();
                                }
                                appCpu.record(totalCpu, attrs);
                                appMem.record(totalMem, attrs);
                            }
                        }
                    } catch (Throwable t) {
                        // Any exception ends this collection pass after logging; values already
                        // recorded in the pass stay.
                        if (logger != null) {
                            logger.log(LogService.LOG_ERROR, "failed to collect HitCountCollector otlp", t);
                        }
                    }
                },
                db, new ObservableMeasurement[]{dbCnt, dbSum,
                dbErr, dbErrCnt, dbErrSum,
                appCpu, appMem}
        );
    }

    /**
     * Worked example with the defaults 10/10/100: for keys of sizes 4, 25 and 7, the result keeps
     * 4, then the first 10, then 7, for a count of 21. Which keys survive depends on the input
     * map's iteration order. The caps are checked before each key is added, so the total can pass
     * MAX_OVERALL by up to one key's share.
     */
    private static Map<String, List<HitCount>> limit(Map<String, List<HitCount>> hitCounts, long currentCount) {
        final HashMap<String, List<HitCount>> limited = new HashMap<>();

        for (Map.Entry<String, List<HitCount>> entry : hitCounts.entrySet()) {
            List<HitCount> value = entry.getValue();
            if (limited.size() == MAX_SOURCES || currentCount >= MAX_OVERALL) {
                break;
            }
            String key = entry.getKey();
            if (value.size() <= MAX_PER_SOURCES) {
                limited.put(key, value);
                currentCount += value.size();
            } else {
                // subList is a view onto the service's list, not a copy.
                List<HitCount> newValues = value.subList(0, MAX_PER_SOURCES);
                limited.put(key, newValues);
                currentCount += MAX_PER_SOURCES;
            }
        }
        return limited;
    }
}
