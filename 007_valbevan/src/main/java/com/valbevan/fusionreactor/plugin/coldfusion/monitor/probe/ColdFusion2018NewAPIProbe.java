/*
 * Polls a ColdFusion server's in-memory monitoring service through reflection and turns its
 * statistics into a flat map of named metrics on each capture call. capture finds the service
 * through ServiceFactory on the supplied class loader and turns monitoring on if it is off. It
 * then merges the map built by gatherRealTimeStats with Flash remoting queue counts from
 * getFlashReqStats and hands the result to the inherited postMetrics. When the plugin setting is
 * "true", it also writes space-separated realtimestats, dbpoolstats and hitcountstats lines
 * through FRAPI. Hit counters are cumulative, so the previous capture's hit count map and time are
 * kept between calls to give per-interval deltas. All of this runs under the shared
 * probeSynchronzierObject lock.
 */
package com.valbevan.fusionreactor.plugin.coldfusion.monitor.probe;

import com.valbevan.fusionreactor.api.FRAPI;
import com.valbevan.fusionreactor.plugin.coldfusion.commons.FusionReactorColdFusionPluginHelper;

import java.mixins.fusionreactor.api.coldfusion.InMemoryMonitoringServiceImplMixin;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Probe for the monitoring API reached through the InMemoryMonitoringServiceImplMixin interface;
 * base-class fields such as captureTime, previousHitcountStats and previousCaptureTime carry state
 * from one capture to the next.
 */
public class ColdFusion2018NewAPIProbe extends ColdFusionServerMonitorProbe {
    /**
     * Flash request control filter found by reflection and reused on later captures; it stays null
     * until a lookup succeeds and is set back to null when a lookup fails, so the next capture
     * retries it.
     */
    private Object flashControlFilter;

    /**
     * Takes one sample, optionally logs it, posts it, and returns this probe whether or not the
     * monitoring service was found.
     */
    @Override
    public ColdFusionServerMonitorProbe capture(ClassLoader classLoader, FusionReactorColdFusionPluginHelper pluginHelper) {

        // The lock covers the read and update of the previous hit counts, the capture times and
        // the cached Flash filter, so two overlapping captures cannot interleave their delta
        // bookkeeping.
        synchronized (probeSynchronzierObject) {
            // Taken once at the start so that all three log lines and the interval on the hit
            // count line share the same timestamp.
            captureTime = System.currentTimeMillis();
            Object monitoringService = null;
            // Any failure, such as a missing class, a missing method or an exception from the
            // call, leaves monitoringService null, which then fails the instanceof test below.
            try {
                monitoringService =
                        Class.forName("coldfusion.server.ServiceFactory", true, classLoader).getMethod("getInMemoryMonitoringService", new Class[]{}).invoke(null);
            } catch (Exception e) {
                debug(e);
                monitoringService = null;
            }
            // Only a service that implements the mixin interface is read; otherwise nothing is
            // logged or posted and the previous hit counts and time are left as they were.
            if (monitoringService instanceof InMemoryMonitoringServiceImplMixin.$fr$IInMemoryMonitoringServiceImplMixin) {
                InMemoryMonitoringServiceImplMixin.$fr$IInMemoryMonitoringServiceImplMixin inMemoryMonitoringService =
                        ((InMemoryMonitoringServiceImplMixin.$fr$IInMemoryMonitoringServiceImplMixin) monitoringService);

                // Monitoring is switched on before any statistic is read in this same capture.
                if (!inMemoryMonitoringService.isMonitoringEnabled()) {
                    inMemoryMonitoringService.startMonitoring();
                }
                List dbPoolStats = inMemoryMonitoringService.getDbPoolStats();

                Map hitCountStats = inMemoryMonitoringService.getHitCountStats();

                // On the first successful capture the previous values are seeded with the current
                // ones, so the first deltas compare the map with itself and previousCaptureTime
                // equals captureTime.
                if (previousHitcountStats == null) {
                    previousHitcountStats = hitCountStats;
                    previousCaptureTime = captureTime;
                }

                Map<Object, Object> realtimeStats = gatherRealTimeStats(inMemoryMonitoringService);
                // If the Flash filter lookup failed, this merges an empty map, the FLASHREMOTING
                // keys stay absent, and StringBuilder writes them to the log as the text null.
                realtimeStats.putAll(getFlashReqStats(classLoader));

                // If the heartbeat did not yield a value for REQTIMEDOUT, -1L is stored in its
                // place.
                if (realtimeStats.get("REQTIMEDOUT") == null) {
                    realtimeStats.put("REQTIMEDOUT", -1L);
                }
                // The setting must be a String equal to true in any case; any other value or an
                // absent setting skips all three log lines and also the DELTA keys, so postMetrics
                // receives the DELTA keys only when logging is enabled.
                if (pluginHelper.getPluginConfigurationValue("log.coldfusionservermontior") != null
                        && ((String)pluginHelper.getPluginConfigurationValue("log.coldfusionservermontior")).equalsIgnoreCase("true")) {
                    FRAPI frapiInstance = FRAPI.getInstance();
                    StringBuilder realTimeStatsLog = new StringBuilder();

                    // The line has 39 positional fields with no names: capture time, log file
                    // version, FRAPI start time, then 36 metrics, so adding, removing or
                    // reordering one shifts the meaning of every later column.
                    realTimeStatsLog.append(captureTime).append(' ')
                            .append(FusionReactorColdFusionPluginHelper.getLogFileVersion()).append(' ')
                            .append(frapiInstance.getStartedAt()).append(' ')
                            .append(realtimeStats.get("ACTIVESESSIONCOUNT")).append(' ')
                            .append(realtimeStats.get("APPLICATIONSCOPESSIZE")).append(' ')
                            .append(realtimeStats.get("AVGRESPONSETIME")).append(' ')
                            .append(realtimeStats.get("CACHEDQUERYCOUNT")).append(' ')
                            .append(realtimeStats.get("CFCREQQUEUED")).append(' ')
                            .append(realtimeStats.get("CFCREQRUNNING")).append(' ')
                            .append(realtimeStats.get("CFCREQTIMEDOUT")).append(' ')
                            .append(realtimeStats.get("CFTHREADQUEUED")).append(' ')
                            .append(realtimeStats.get("CFTHREADRUNNING")).append(' ')
                            .append(realtimeStats.get("CONCURRENTUSERCOUNT")).append(' ')
                            .append(realtimeStats.get("FLASHREMOTINGREQQUEUED")).append(' ')
                            .append(realtimeStats.get("FLASHREMOTINGREQRUNNING")).append(' ')
                            .append(realtimeStats.get("FLASHREMOTINGREQTIMEDOUT")).append(' ')
                            .append(realtimeStats.get("JVMFREEMEMORY")).append(' ')
                            .append(realtimeStats.get("JVMUSEDMEMORY")).append(' ')
                            .append(realtimeStats.get("QUERYCACHEHITRATIO")).append(' ')
                            .append(realtimeStats.get("QUERYCACHESIZE")).append(' ')
                            .append(realtimeStats.get("REQQUEUED")).append(' ')
                            .append(realtimeStats.get("REQRUNNING")).append(' ')
                            .append(realtimeStats.get("REQTIMEDOUT")).append(' ')
                            .append(realtimeStats.get("REQUESTLOAD")).append(' ')
                            .append(realtimeStats.get("SERVERSCOPESIZE")).append(' ')
                            .append(realtimeStats.get("SESSIONSCOPESSIZE")).append(' ')
                            .append(realtimeStats.get("TEMPLATECACHECOUNT")).append(' ')
                            .append(realtimeStats.get("TEMPLATECACHEHITRATIO")).append(' ')
                            .append(realtimeStats.get("TEMPLATECACHESIZE")).append(' ')
                            .append(realtimeStats.get("TEMPLATEREQQUEUED")).append(' ')
                            .append(realtimeStats.get("TEMPLATEREQRUNNING")).append(' ')
                            .append(realtimeStats.get("TEMPLATEREQTIMEDOUT")).append(' ')
                            .append(realtimeStats.get("THROTTLEQUEUESIZE")).append(' ')
                            .append(realtimeStats.get("TOTALTHROTTLEMEMORYUSED")).append(' ')
                            .append(realtimeStats.get("WEBSERVICEREQQUEUED")).append(' ')
                            .append(realtimeStats.get("WEBSERVICEREQRUNNING")).append(' ')
                            .append(realtimeStats.get("WEBSERVICEREQTIMEDOUT")).append(' ')
                            .append(realtimeStats.get("MEMORYMONITORENABLED")).append(' ')
                            .append(realtimeStats.get("PROFILINGENABLED"));
                    frapiInstance.log("realtimestats", null, realTimeStatsLog.toString());
                    // Writes one dbpoolstats line per pool and none for an empty list; each
                    // element is cast to Map, so an element of any other type throws out of
                    // capture, since nothing here catches it.
                    for (Object aDbPoolStat : dbPoolStats) {
                        StringBuilder poolBuilder = new StringBuilder();
                        Map dbpoolstat = (Map) aDbPoolStat;
                        // Nine fields: the three shared header values followed by six pool values
                        // read under mixed-case keys.
                        poolBuilder.append(captureTime).append(' ')
                                .append(FusionReactorColdFusionPluginHelper.getLogFileVersion()).append(' ')
                                .append(frapiInstance.getStartedAt()).append(' ')
                                .append(zeroNullValue(dbpoolstat.get("AVGOPENCONNECTIONCOUNT"))).append(' ')
                                .append(zeroNullValue(dbpoolstat.get("AVGTOTALCONNECTIONCOUNT"))).append(' ')
                                .append(zeroNullValue(dbpoolstat.get("dsn"))).append(' ')
                                .append(zeroNullValue(dbpoolstat.get("max_connection_count"))).append(' ')
                                .append(zeroNullValue(dbpoolstat.get("open_connection_count"))).append(' ')
                                .append(zeroNullValue(dbpoolstat.get("total_connection_count")));
                        frapiInstance.log("dbpoolstats", null, poolBuilder.toString());
                    }
                    StringBuilder hitCountStatsLog = new StringBuilder();
                    // Each counter is paired with its value from the previous capture; for
                    // example, 1250 template hits now against 1200 last time passes (1250, 1200)
                    // to delta.
                    long deltaTemplateHitCount = delta(zeroNullValue(hitCountStats.get("TEMPLATEHITCOUNT")), zeroNullValue(previousHitcountStats.get("TEMPLATEHITCOUNT")));
                    long deltaGatewayHitCount = delta(zeroNullValue(hitCountStats.get("GATEWAYHITCOUNT")), zeroNullValue(previousHitcountStats.get("GATEWAYHITCOUNT")));
                    long deltaFlashHitCount = delta(zeroNullValue(hitCountStats.get("FLASHHITCOUNT")), zeroNullValue(previousHitcountStats.get("FLASHHITCOUNT")));
                    long deltaWSHitCount = delta(zeroNullValue(hitCountStats.get("WSHITCOUNT")), zeroNullValue(previousHitcountStats.get("WSHITCOUNT")));
                    long deltaTotalHitCount = delta(zeroNullValue(hitCountStats.get("TOTALHITCOUNT")), zeroNullValue(previousHitcountStats.get("TOTALHITCOUNT")));
                    long deltaRcfcHitCount = delta(zeroNullValue(hitCountStats.get("RCFCHITCOUNT")), zeroNullValue(previousHitcountStats.get("RCFCHITCOUNT")));
                    // Storing the deltas in realtimeStats lets postMetrics publish them along with
                    // the gauge values.
                    realtimeStats.put("DELTATEMPLATEHITCOUNT", deltaTemplateHitCount);
                    realtimeStats.put("DELTAGATEWAYHITCOUNT", deltaGatewayHitCount);
                    realtimeStats.put("DELTAFLASHHITCOUNT", deltaFlashHitCount);
                    realtimeStats.put("DELTAWSHITCOUNT", deltaWSHitCount);
                    realtimeStats.put("DELTATOTALHITCOUNT", deltaTotalHitCount);
                    realtimeStats.put("DELTARCFCHITCOUNT", deltaRcfcHitCount);
                    // After the header, each counter appears as its raw total followed by its
                    // delta, in the order template, gateway, flash, rcfc, ws and total, which
                    // differs from the order the deltas were computed; the last field is the time
                    // since the previous capture.
                    hitCountStatsLog.append(captureTime).append(' ')
                            .append(FusionReactorColdFusionPluginHelper.getLogFileVersion()).append(' ')
                            .append(frapiInstance.getStartedAt()).append(' ')
                            .append(zeroNullValue(hitCountStats.get("TEMPLATEHITCOUNT"))).append(' ')
                            .append(deltaTemplateHitCount).append(' ')
                            .append(zeroNullValue(hitCountStats.get("GATEWAYHITCOUNT"))).append(' ')
                            .append(deltaGatewayHitCount).append(' ')
                            .append(zeroNullValue(hitCountStats.get("FLASHHITCOUNT"))).append(' ')
                            .append(deltaFlashHitCount).append(' ')
                            .append(zeroNullValue(hitCountStats.get("RCFCHITCOUNT"))).append(' ')
                            .append(deltaRcfcHitCount).append(' ')
                            .append(zeroNullValue(hitCountStats.get("WSHITCOUNT"))).append(' ')
                            .append(deltaWSHitCount).append(' ')
                            .append(zeroNullValue(hitCountStats.get("TOTALHITCOUNT"))).append(' ')
                            .append(deltaTotalHitCount).append(' ')
                            .append(getCaptureTime() - previousCaptureTime);
                    frapiInstance.log("hitcountstats", null, hitCountStatsLog.toString());
                }
                // Posting happens on every successful capture, whether or not logging is enabled.
                postMetrics(realtimeStats, pluginHelper);
                // The previous values are updated only after posting, so the next capture's deltas
                // span exactly one interval; after a capture where the service was missing, they
                // span the whole gap back to the last successful one.
                previousHitcountStats = hitCountStats;
                previousCaptureTime = captureTime;
            }
            // Returned even when nothing was captured, so a caller cannot tell from the result
            // whether a sample was taken.
            return this;
        }
    }

    /**
     * Calls each getter on the service once and copies selected entries under upper-case metric
     * names; each returned map is dereferenced directly, so a null map from the service throws
     * NullPointerException.
     */
    private Map<Object, Object> gatherRealTimeStats(
            InMemoryMonitoringServiceImplMixin.$fr$IInMemoryMonitoringServiceImplMixin inMemoryMonitoringService) {
        Map<Object, Object> stats = new HashMap();

        Map heartBeat = inMemoryMonitoringService.getHeartBeat();
        // The request timeout count comes from the heartbeat map rather than from the request
        // queue stats read further down.
        stats.put("REQTIMEDOUT", zeroNullValue(heartBeat.get("req_timeout")));
        Map cfThreadQueueStats = inMemoryMonitoringService.getCFThreadQueueStats();

        stats.put("CFTHREADQUEUED", zeroNullValue(cfThreadQueueStats.get("cf_threads_queued")));
        stats.put("CFTHREADRUNNING", zeroNullValue(cfThreadQueueStats.get("cf_threads_running")));

        int activeThreadCount = inMemoryMonitoringService.getActiveThreadCount();
        // The primitive int is autoboxed to Integer before it is passed on.
        stats.put("CFTHREADSRUNNING", zeroNullValue(activeThreadCount));
        Map currentThrottleStats = inMemoryMonitoringService.getCurrentThrottleStats();
        stats.put("THROTTLEQUEUESIZE", zeroNullValue(currentThrottleStats.get("throttle_queue_size")));

        // The throttle memory value is cast to Number and stored as a Long, so a non-numeric value
        // here throws ClassCastException.
        stats.put("TOTALTHROTTLEMEMORYUSED", ((Number) zeroNullValue(currentThrottleStats.get("total_throttle_memory_used"))).longValue());
        Map queryCacheStats = inMemoryMonitoringService.getQueryCacheStats();
        stats.put("CACHEDQUERYCOUNT", zeroNullValue(queryCacheStats.get("count")));
        stats.put("QUERYCACHEHITRATIO", zeroNullValue(queryCacheStats.get("hit_ratio")));
        stats.put("QUERYCACHESIZE", zeroNullValue(queryCacheStats.get("size")));
        Map templateCacheStats = inMemoryMonitoringService.getTemplateCacheStats();

        stats.put("TEMPLATECACHECOUNT", zeroNullValue(templateCacheStats.get("count")));
        stats.put("TEMPLATECACHEHITRATIO", zeroNullValue(templateCacheStats.get("hit_ratio")));
        stats.put("TEMPLATECACHESIZE", zeroNullValue(templateCacheStats.get("size")));

        Map memoryUtilizationSummary = inMemoryMonitoringService.getMemoryUtilizationSummary();
        stats.put("APPLICATIONSCOPESSIZE", zeroNullValue(memoryUtilizationSummary.get("APPLICATIONSCOPESSIZE")));
        stats.put("SERVERSCOPESIZE", zeroNullValue(memoryUtilizationSummary.get("SERVERSCOPESIZE")));
        stats.put("SESSIONSCOPESSIZE", zeroNullValue(memoryUtilizationSummary.get("SESSIONSCOPESSIZE")));
        Map jvmMemoryStats = inMemoryMonitoringService.getJVMMemoryStats();
        stats.put("JVMFREEMEMORY", zeroNullValue(jvmMemoryStats.get("FREEMEMORY")));
        stats.put("JVMUSEDMEMORY", zeroNullValue(jvmMemoryStats.get("USEDMEMORY")));
        boolean memoryMonitoringEnabled = inMemoryMonitoringService.isMemoryMonitoringEnabled();
        // The booleans are stored as the Integers 1 or 0 so they can be logged and posted like the
        // other numeric metrics.
        stats.put("MEMORYMONITORENABLED", (memoryMonitoringEnabled) ? 1 : 0);
        boolean profilingEnabled = inMemoryMonitoringService.isProfilingEnabled();
        stats.put("PROFILINGENABLED", (profilingEnabled) ? 1 : 0);
        Map requestQueueStats = inMemoryMonitoringService.getRequestQueueStats();
        stats.put("CFCREQQUEUED", zeroNullValue(requestQueueStats.get("cfc_req_queued")));
        stats.put("CFCREQRUNNING", zeroNullValue(requestQueueStats.get("cfc_req_running")));
        stats.put("CFCREQTIMEDOUT", zeroNullValue(requestQueueStats.get("cfc_req_timeout")));
        stats.put("REQQUEUED", zeroNullValue(requestQueueStats.get("red_queued")));
        stats.put("REQRUNNING", zeroNullValue(requestQueueStats.get("req_running")));
        stats.put("TEMPLATEREQQUEUED", zeroNullValue(requestQueueStats.get("template_req_queue")));
        stats.put("TEMPLATEREQRUNNING", zeroNullValue(requestQueueStats.get("template_req_running")));
        stats.put("TEMPLATEREQTIMEDOUT", zeroNullValue(requestQueueStats.get("template_req_timeout")));
        stats.put("WEBSERVICEREQQUEUED", zeroNullValue(requestQueueStats.get("web_service_req_queued")));
        stats.put("WEBSERVICEREQRUNNING", zeroNullValue(requestQueueStats.get("web_service_req_running")));
        stats.put("WEBSERVICEREQTIMEDOUT", zeroNullValue(requestQueueStats.get("web_service_req_timeout")));
        double requestLoad = inMemoryMonitoringService.getRequestLoad();
        // The double is autoboxed to Double, so REQUESTLOAD and AVGRESPONSETIME keep their
        // fractional part.
        stats.put("REQUESTLOAD", zeroNullValue(requestLoad));
        double averageResponseTime = inMemoryMonitoringService.getAverageResponseTime();

        stats.put("AVGRESPONSETIME", zeroNullValue(averageResponseTime));
        int loggedInUserCount = inMemoryMonitoringService.getLoggedInUserCount();
        stats.put("CONCURRENTUSERCOUNT", zeroNullValue(loggedInUserCount));
        // Passes null as the argument to getActiveSessionCount.
        int activeSessionCount = inMemoryMonitoringService.getActiveSessionCount(null);
        stats.put("ACTIVESESSIONCOUNT", zeroNullValue(activeSessionCount));
        return stats;
    }

    /**
     * Returns up to three Flash remoting request counts, or an empty map when the filter cannot be
     * obtained.
     */
    private Map<String, ?> getFlashReqStats(ClassLoader classLoader) {
        Map<String, Object> flashReqStats = new HashMap();
        // The filter is looked up only while none is cached; once found, it is reused on every
        // later call.
        if (flashControlFilter == null) {
            try {
                flashControlFilter = Class.forName("coldfusion.filter.FlashRequestControlFilter", true, classLoader).getMethod("getFlashRequestControlFilter", new Class[]{}).invoke(null);
            } catch (Exception e) {
                debug(e);
                flashControlFilter = null;
                // Returns early with no Flash keys, so capture writes and posts the sample without
                // them.
                return flashReqStats;
            }
        }
        // Each getter is looked up by name on every call; if one throws, the values already put
        // are kept and the later ones are skipped, for example only FLASHREMOTINGREQQUEUED remains
        // when getRequestsRunning fails.
        try {
            flashReqStats.put("FLASHREMOTINGREQQUEUED", zeroNullValue(flashControlFilter.getClass().getMethod("getRequestsQueued", new Class[]{}).invoke(this.flashControlFilter)));
            flashReqStats.put("FLASHREMOTINGREQRUNNING", zeroNullValue(flashControlFilter.getClass().getMethod("getRequestsRunning", new Class[]{}).invoke(this.flashControlFilter)));
            flashReqStats.put("FLASHREMOTINGREQTIMEDOUT", zeroNullValue(flashControlFilter.getClass().getMethod("getRequestsTimedout", new Class[]{}).invoke(this.flashControlFilter)));
        } catch (Exception e) {
            debug(e);
        }

        return flashReqStats;
    }

    /**
     * Overrides the base hook by dropping eight keys from the given map; other keys are left
     * unchanged, and a key that is already absent is ignored by Map.remove.
     */
    @Override
    void removeUnwantedMetrics(Map<Object, Object> realtimeStats) {
        realtimeStats.remove("ACTIVESESSIONCOUNT");
        realtimeStats.remove("AVGRESPONSETIME");
        realtimeStats.remove("JVMFREEMEMORY");
        realtimeStats.remove("JVMUSEDMEMORY");
        realtimeStats.remove("REQUESTLOAD");
        realtimeStats.remove("QUERYCACHEHITRATIO");
        realtimeStats.remove("MEMORYMONITORENABLED");
        realtimeStats.remove("PROFILINGENABLED");
    }
}
