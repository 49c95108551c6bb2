/*
 * Turns ColdFusion realtime series into OpenTelemetry observable gauges, under underscore-style
 * names, dotted names, or both, as chosen by MetricPlugin.USE_FR_NAMES and
 * MetricPlugin.USE_OTEL_NAMES. registerMetricsWithMeter builds one gauge per metric for each
 * enabled scheme, and matches decides which series ids under the realtime prefix this class
 * accepts. collectOtlp routes each accepted id to one of nine metrics and adds a status, type or
 * scope attribute parsed from the id when the metric has one. getOtlpInstruments returns whatever
 * was built. Gauges of a disabled scheme stay null, so every later use sits behind the same flag
 * check that guarded its creation.
 */
package com.valbevan.fusionreactor.plugin.observability.metric.internal.collectors.datapack.trackers;

import com.valbevan.apm.metro.api.AggregatePackage;
import com.valbevan.fusionreactor.plugin.observability.metric.internal.MetricPlugin;
import com.valbevan.fusionreactor.plugin.observability.metric.internal.collectors.CollectorUtils;
import com.valbevan.fusionreactor.sdk.attributes.AttributeConstants;

import io.opentelemetry.api.common.Attributes;
import io.opentelemetry.api.metrics.Meter;
import io.opentelemetry.api.metrics.ObservableDoubleMeasurement;
import io.opentelemetry.api.metrics.ObservableMeasurement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Collect the ColdFusion metrics.
 * <pre>
 *     /com/valbevan/fusionreactor/frec/realtime/CACHEDQUERYCOUNT
 *     /com/valbevan/fusionreactor/frec/realtime/TEMPLATECACHECOUNT
 *     /com/valbevan/fusionreactor/frec/realtime/TEMPLATECACHEHITRATIO
 *     /com/valbevan/fusionreactor/frec/realtime/TOTALTHROTTLEMEMORYUSED
 *     /com/valbevan/fusionreactor/frec/realtime/THROTTLEQUEUESIZE
 *     /com/valbevan/fusionreactor/frec/realtime/CONCURRENTUSERCOUNT
 *
 *     /com/valbevan/fusionreactor/frec/realtime/CFTHREAD*
 *
 *     /com/valbevan/fusionreactor/frec/realtime/QUERYCACHESIZE
 *     /com/valbevan/fusionreactor/frec/realtime/TEMPLATECACHESIZE
 *     /com/valbevan/fusionreactor/frec/realtime/SERVERSCOPESIZE
 *     /com/valbevan/fusionreactor/frec/realtime/APPLICATIONSCOPESSIZE
 *     /com/valbevan/fusionreactor/frec/realtime/SESSIONSCOPESSIZE
 *
 *     /com/valbevan/fusionreactor/frec/realtime/CFCREQ*
 *     /com/valbevan/fusionreactor/frec/realtime/FLASHREMOTINGREQ*
 *     /com/valbevan/fusionreactor/frec/realtime/TEMPLATEREQ*
 *     /com/valbevan/fusionreactor/frec/realtime/WEBSERVICEREQ*
 * </pre>
 */
public class ColdFusionMetricsSeriesCollector implements ITrackedSeriesCollector {

    /**
     * Common prefix of every accepted id; matches checks it, but collectOtlp cuts ID_BASE.length()
     * characters off without checking, so collectOtlp expects only ids that matches has already
     * accepted.
     */
    private static final String ID_BASE = "/com/valbevan/fusionreactor/frec/realtime/";
    
    // fr_cf_system_cached_queries
    private ObservableDoubleMeasurement cachedQuery;
    // fr_cf_system_cached_templates
    private ObservableDoubleMeasurement templateCacheCount;
    // fr_cf_system_template_cache_hit_ratio
    private ObservableDoubleMeasurement templateCacheHitRatio;
    // fr_cf_system_throttled_memory
    private ObservableDoubleMeasurement throttledMemory;
    // fr_cf_system_throttled_queue_size
    private ObservableDoubleMeasurement throttledQueue;
    // fr_cf_system_concurrent_users
    private ObservableDoubleMeasurement concurrentUsers;
    // fr_cf_system_cf_thread_throughput
    private ObservableDoubleMeasurement threadThroughput;
    // fr_cf_system_scopes_size_kilobytes
    private ObservableDoubleMeasurement scopeSize;
    // fr_cf_requests_throughput
    private ObservableDoubleMeasurement reqThroughput;

    // fr.cf.system.cached.queries
    private ObservableDoubleMeasurement cachedQueryOtel;
    // fr.cf.system.cached.templates
    private ObservableDoubleMeasurement templateCacheCountOtel;
    // fr.cf.system.template.cache.hit.ratio
    private ObservableDoubleMeasurement templateCacheHitRatioOtel;
    // fr.cf.system.throttled.memory
    private ObservableDoubleMeasurement throttledMemoryOtel;
    // fr.cf.system.throttled.queue.size
    private ObservableDoubleMeasurement throttledQueueOtel;
    // fr.cf.system.concurrent.users
    private ObservableDoubleMeasurement concurrentUsersOtel;
    // fr.cf.system.thread.throughput
    private ObservableDoubleMeasurement threadThroughputOtel;
    // fr.cf.system.scopes.size
    private ObservableDoubleMeasurement scopeSizeOtel;
    // fr.cf.requests.throughput
    private ObservableDoubleMeasurement reqThroughputOtel;


    /**
     * All instrument fields stay null until registerMetricsWithMeter runs, so registration must
     * come before collectOtlp or getOtlpInstruments is called.
     */
    public ColdFusionMetricsSeriesCollector() {
    }

    @Override
    public void registerMetricsWithMeter(final Meter otelMeter) {
        // The underscore-named gauges describe themselves as 1-min averages because collectOtlp
        // records agg.getMean() into them.
        if (MetricPlugin.USE_FR_NAMES) {
            cachedQuery = otelMeter.gaugeBuilder("fr_cf_system_cached_queries")
                .setDescription("ColdFusion cached query count, 1-min avg.")
                .buildObserver();
            templateCacheCount = otelMeter.gaugeBuilder("fr_cf_system_cached_templates")
                .setDescription("ColdFusion template cache count, 1-min avg.")
                .buildObserver();
            templateCacheHitRatio = otelMeter.gaugeBuilder("fr_cf_system_template_cache_hit_ratio")
                .setDescription("ColdFusion template cache hit ratio, 1-min avg.")
                .buildObserver();
            throttledMemory = otelMeter.gaugeBuilder("fr_cf_system_throttled_memory")
                .setDescription("ColdFusion total throttle memory used, 1-min avg.")
                .buildObserver();
            throttledQueue = otelMeter.gaugeBuilder("fr_cf_system_throttled_queue_size")
                .setDescription("ColdFusion throttle queue size, 1-min avg.")
                .buildObserver();
            concurrentUsers = otelMeter.gaugeBuilder("fr_cf_system_concurrent_users")
                .setDescription("ColdFusion concurrent user count, 1-min avg.")
                .buildObserver();
            // One gauge serves every thread status; collectOtlp tells the statuses apart with a
            // status attribute rather than separate gauges.
            threadThroughput = otelMeter.gaugeBuilder("fr_cf_system_cf_thread_throughput")
                .setDescription("ColdFusion thread count per 5 seconds, per-thread-status, 1-min avg.")
                .buildObserver();
            // One gauge covers all five caches and scopes, distinguished by the scope attribute
            // that collectOtlp sets.
            scopeSize = otelMeter.gaugeBuilder("fr_cf_system_scopes_size_kilobytes")
                .setDescription("ColdFusion cache/scope size (KB), per-cache/scope, 1-min avg.")
                .buildObserver();
            // Split by two attributes, status and type, both taken from the request series name by
            // getReqLabelValues.
            reqThroughput = otelMeter.gaugeBuilder("fr_cf_requests_throughput")
                .setDescription("ColdFusion request count per 5 seconds, per-request-type and per-request-status, 1-min avg.")
                .buildObserver();
        }

        // The dotted-name gauges receive lastValue instead of the mean; when both flags are set,
        // each metric is reported twice, once under each name.
        if (MetricPlugin.USE_OTEL_NAMES) {
            cachedQueryOtel = otelMeter.gaugeBuilder("fr.cf.system.cached.queries")
                .setDescription("ColdFusion cached query count.")
                .buildObserver();
            templateCacheCountOtel = otelMeter.gaugeBuilder("fr.cf.system.cached.templates")
                .setDescription("ColdFusion template cache count.")
                .buildObserver();
            templateCacheHitRatioOtel = otelMeter.gaugeBuilder("fr.cf.system.template.cache.hit.ratio")
                .setDescription("ColdFusion template cache hit ratio.")
                .buildObserver();
            throttledMemoryOtel = otelMeter.gaugeBuilder("fr.cf.system.throttled.memory")
                .setDescription("ColdFusion total throttle memory used.")
                .buildObserver();
            throttledQueueOtel = otelMeter.gaugeBuilder("fr.cf.system.throttled.queue.size")
                .setDescription("ColdFusion throttle queue size.")
                .buildObserver();
            concurrentUsersOtel = otelMeter.gaugeBuilder("fr.cf.system.concurrent.users")
                .setDescription("ColdFusion concurrent user count.")
                .buildObserver();
            threadThroughputOtel = otelMeter.gaugeBuilder("fr.cf.system.thread.throughput")
                .setDescription("ColdFusion thread count per 5 seconds, per-thread-status.")
                .buildObserver();
            // Of the nine dotted-name gauges, only this one sets a unit, kilobytes; its underscore
            // counterpart puts the unit in its name instead.
            scopeSizeOtel = otelMeter.gaugeBuilder("fr.cf.system.scopes.size")
                .setDescription("ColdFusion cache/scope size, per-cache/scope.")
                .setUnit("kBy")
                .buildObserver();
            reqThroughputOtel = otelMeter.gaugeBuilder("fr.cf.requests.throughput")
                .setDescription("ColdFusion request count per 5 seconds, per-request-type and per-request-status.")
                .buildObserver();
        }
    }

    /**
     * Accepts an id only if it starts with ID_BASE, has something after it, and that remainder
     * avoids the excluded prefixes; for example ".../realtime/SERVERSCOPESIZE" passes, because it
     * starts with SERVER but not with SERVERCACHEDQUERYCOUNT.
     */
    @Override
    public boolean matches(String seriesId) {
        if (!seriesId.startsWith(ID_BASE)) {
            return false;
        }
        String cfMetric = seriesId.substring(ID_BASE.length());
        // An id equal to ID_BASE leaves an empty remainder, which names no metric.
        if (cfMetric.isEmpty()) {
            return false;
        }
        // these metrics are not collected here
        return !(cfMetric.startsWith("CFTHREADSRUNNING") // only threads running (get all others)
            || cfMetric.startsWith("DELTA")
            || cfMetric.startsWith("REQ")
            || cfMetric.startsWith("SERVERCACHEDQUERYCOUNT") || cfMetric.startsWith(
            "APPCACHEDQUERYCOUNT"));
    }

    /**
     * Builds a two-element list of status then type: the text after the request-type prefix,
     * lower-cased, paired with a fixed type label. Each substring index equals the length of its
     * prefix (13, 11, 16 and 6), so "CFCREQERROR" gives ["error", "cfc"]. WEBSERVICEREQ is tested
     * before TEMPLATEREQ, but no prefix here starts another, so the order does not change any
     * result.
     */
    private static List<String> getReqLabelValues(String cfMetric) {
        // map the frec metric to status and type labels
        if (cfMetric.startsWith("WEBSERVICEREQ")) {
            return Arrays.asList(cfMetric.substring(13).toLowerCase(), "web service");
        }
        if (cfMetric.startsWith("TEMPLATEREQ")) {
            return Arrays.asList(cfMetric.substring(11).toLowerCase(), "template");
        }
        if (cfMetric.startsWith("FLASHREMOTINGREQ")) {
            return Arrays.asList(cfMetric.substring(16).toLowerCase(), "flash");
        }
        if (cfMetric.startsWith("CFCREQ")) {
            return Arrays.asList(cfMetric.substring(6).toLowerCase(), "cfc");
        }
        // we should not get here
        return Arrays.asList("unknown", "unknown");
    }

    /**
     * Known exact names go through the switch cases; everything else falls to the default branch,
     * which tries the CFTHREAD prefix, then the SIZE suffix, then treats the id as a request
     * series. Every path returns true, so an id that passed matches is always reported as handled.
     */
    @Override
    public boolean collectOtlp(final String seriesId, final AggregatePackage agg,
        final double lastValue) {

        Attributes attributes;
        String cfMetric = seriesId.substring(ID_BASE.length());
        // The switch runs before the SIZE suffix test, which is why THROTTLEQUEUESIZE, though it
        // ends in SIZE, reaches the throttle-queue gauge rather than the scope-size gauge; putting
        // the suffix test first would reroute it.
        switch (cfMetric) {
            case "CACHEDQUERYCOUNT":
                // fr_cf_system_cached_queries
                if (MetricPlugin.USE_FR_NAMES) {
                    // The six single-value metrics carry only the base attributes from
                    // CollectorUtils.requiredAttributes(), with no per-series label.
                    cachedQuery.record(agg.getMean(), CollectorUtils.requiredAttributes());
                }
                // fr.cf.system.cached.queries
                if (MetricPlugin.USE_OTEL_NAMES) {
                    cachedQueryOtel.record(lastValue, CollectorUtils.requiredAttributes());
                }
                // Returning true tells the caller this collector consumed the series.
                return true;
            case "TEMPLATECACHECOUNT":
                // fr_cf_system_cached_templates
                if (MetricPlugin.USE_FR_NAMES) {
                    templateCacheCount.record(agg.getMean(), CollectorUtils.requiredAttributes());
                }
                // fr.cf.system.cached.templates
                if (MetricPlugin.USE_OTEL_NAMES) {
                    templateCacheCountOtel.record(lastValue, CollectorUtils.requiredAttributes());
                }
                return true;
            case "TEMPLATECACHEHITRATIO":
                // fr_cf_system_template_cache_hit_ratio
                if (MetricPlugin.USE_FR_NAMES) {
                    templateCacheHitRatio.record(agg.getMean(), CollectorUtils.requiredAttributes());
                }
                // fr.cf.system.template.cache.hit.ratio
                if (MetricPlugin.USE_OTEL_NAMES) {
                    templateCacheHitRatioOtel.record(lastValue, CollectorUtils.requiredAttributes());
                }
                return true;
            case "TOTALTHROTTLEMEMORYUSED":
                // fr_cf_system_throttled_memory
                if (MetricPlugin.USE_FR_NAMES) {
                    throttledMemory.record(agg.getMean(), CollectorUtils.requiredAttributes());
                }
                // fr.cf.system.throttled.memory
                if (MetricPlugin.USE_OTEL_NAMES) {
                    throttledMemoryOtel.record(lastValue, CollectorUtils.requiredAttributes());
                }
                return true;
            case "THROTTLEQUEUESIZE":
                // fr_cf_system_throttled_queue_size
                if (MetricPlugin.USE_FR_NAMES) {
                    throttledQueue.record(agg.getMean(), CollectorUtils.requiredAttributes());
                }
                // fr.cf.system.throttled.queue.size
                if (MetricPlugin.USE_OTEL_NAMES) {
                    throttledQueueOtel.record(lastValue, CollectorUtils.requiredAttributes());
                }
                return true;
            case "CONCURRENTUSERCOUNT":
                // fr_cf_system_concurrent_users
                if (MetricPlugin.USE_FR_NAMES) {
                    concurrentUsers.record(agg.getMean(), CollectorUtils.requiredAttributes());
                }
                // fr.cf.system.concurrent.users
                if (MetricPlugin.USE_OTEL_NAMES) {
                    concurrentUsersOtel.record(lastValue, CollectorUtils.requiredAttributes());
                }
                return true;
            default:
                // "CFTHREAD" is eight characters, so substring(8) is the status: for example
                // "CFTHREADQUEUED" becomes "queued". CFTHREADSRUNNING never reaches here, because
                // matches rejects it.
                if (cfMetric.startsWith("CFTHREAD")) {
                    // fr_cf_system_cf_thread_throughput, per thread status
                    attributes = CollectorUtils.withAttribute(AttributeConstants.METRICS_STATUS_KEY,
                        cfMetric.substring(8).toLowerCase());
                    // The same attributes object goes to both gauges, so the two schemes report
                    // identical labels and differ only in the value, mean or last.
                    if (MetricPlugin.USE_FR_NAMES) {
                        threadThroughput.record(agg.getMean(), attributes);
                    }
                    if (MetricPlugin.USE_OTEL_NAMES) {
                        threadThroughputOtel.record(lastValue, attributes);
                    }
                    return true;
                }
                // Any remaining name ending in SIZE is treated as a cache or scope size; a name
                // outside the five listed gets scope "unknown" and still lands on this gauge
                // rather than falling through to request throughput.
                if (cfMetric.endsWith("SIZE")) {
                    // fr_cf_system_scopes_size_kilobytes, per cache/scope
                    String scope;
                    switch (cfMetric) {
                        case "TEMPLATECACHESIZE":
                            scope = "template_cache";
                            break;
                        case "APPLICATIONSCOPESSIZE":
                            scope = "application_scope";
                            break;
                        case "QUERYCACHESIZE":
                            scope = "query_cache";
                            break;
                        case "SESSIONSCOPESSIZE":
                            scope = "session_scope";
                            break;
                        case "SERVERSCOPESIZE":
                            scope = "server_scope";
                            break;
                        default:
                            scope = "unknown";
                            break;
                    }
                    // Note the plural in the application and session names (SCOPESSIZE) against
                    // the singular SERVERSCOPESIZE; a name must match exactly to get its scope
                    // value.
                    attributes = CollectorUtils.withAttribute(AttributeConstants.SCOPE_KEY, scope);
                    if (MetricPlugin.USE_FR_NAMES) {
                        scopeSize.record(agg.getMean(), attributes);
                    }
                    if (MetricPlugin.USE_OTEL_NAMES) {
                        scopeSizeOtel.record(lastValue, attributes);
                    }
                    return true;
                }
                // fr_cf_requests_throughput, per request status and type
                List<String> reqLabels = getReqLabelValues(cfMetric);
                // Whatever is left is treated as a request series; a remainder matching none of
                // the four request prefixes is still recorded, with status and type both
                // "unknown".
                attributes = CollectorUtils.withAttribute(AttributeConstants.METRICS_STATUS_KEY, reqLabels.get(0),
                    AttributeConstants.TYPE_KEY, reqLabels.get(1));
                if (MetricPlugin.USE_FR_NAMES) {
                    reqThroughput.record(agg.getMean(), attributes);
                }
                if (MetricPlugin.USE_OTEL_NAMES) {
                    reqThroughputOtel.record(lastValue, attributes);
                }
                return true;
        }
    }

    @Override
    public List<ObservableMeasurement> getOtlpInstruments() {
        // Capacity 18 is nine underscore-named plus nine dotted-name gauges, the count when both
        // flags are set; with neither flag set the list comes back empty.
        ArrayList<ObservableMeasurement> instruments = new ArrayList<>(18);
        // Each scheme's gauges are added only under the flag that created them, so the list holds
        // no null field as long as the flags have not changed since registration.
        if (MetricPlugin.USE_FR_NAMES) {
            instruments.add(cachedQuery);
            instruments.add(templateCacheCount);
            instruments.add(templateCacheHitRatio);
            instruments.add(throttledMemory);
            instruments.add(throttledQueue);
            instruments.add(concurrentUsers);
            instruments.add(threadThroughput);
            instruments.add(scopeSize);
            instruments.add(reqThroughput);
        }
        if (MetricPlugin.USE_OTEL_NAMES) {
            instruments.add(cachedQueryOtel);
            instruments.add(templateCacheCountOtel);
            instruments.add(templateCacheHitRatioOtel);
            instruments.add(throttledMemoryOtel);
            instruments.add(throttledQueueOtel);
            instruments.add(concurrentUsersOtel);
            instruments.add(threadThroughputOtel);
            instruments.add(scopeSizeOtel);
            instruments.add(reqThroughputOtel);
        }
        return instruments;
    }

}
