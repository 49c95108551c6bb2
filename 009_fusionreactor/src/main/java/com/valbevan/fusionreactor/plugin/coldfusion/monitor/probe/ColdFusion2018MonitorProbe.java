/*
 * Gathers ColdFusion server runtime statistics by reflection against classes loaded through the
 * supplied class loader, and hands them on as one flat map of upper-case metric names. capture
 * takes a private lock, looks up the monitoring service, calls one private getter per area
 * (memory, queries, throttle, template cache, active requests, Flash requests, heartbeat) and
 * merges the small maps they return. It then reads datasource pool stats, writes both sets as
 * space-separated log lines when the plugin configuration asks for it, and passes the merged map
 * to postMetrics. Monitor handles are cached in instance fields after the first successful lookup,
 * so the same probe instance is meant to be reused across captures.
 */
package com.valbevan.fusionreactor.plugin.coldfusion.monitor.probe;

import com.valbevan.fusionreactor.api.FRAPI;
import com.valbevan.fusionreactor.osgi.CFDBStats;
import com.valbevan.fusionreactor.plugin.coldfusion.ColdFusionServerStats;
import com.valbevan.fusionreactor.plugin.coldfusion.commons.FusionReactorColdFusionPluginHelper;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Overrides capture, loadCFThreadData and removeUnwantedMetrics from the base probe; the cached
 * handles below survive between calls, so a fresh instance would repeat every class lookup.
 */
public class ColdFusion2018MonitorProbe extends ColdFusionServerMonitorProbe {

    /**
     * Lock held for the whole gathering, logging and posting in capture, so two concurrent
     * captures never interleave their use of captureTime or the cached monitors.
     */
    private final Object probeSynchronisedObject = new Object();
    /**
     * Set at the start of each capture and read by both log methods, so the realtime line and
     * every pool line from one capture share the same timestamp.
     */
    private long captureTime;
    /**
     * Holds the captureTime of the last finished capture, 0 before the first one; this class
     * writes it but never reads it.
     */
    private long previousCaptureTime = 0L;
 

    /** Cache Objects so we dont have to do a class lookup every time we run a probe */
 
    private Object memoryMonitor;
    /**
     * Cached monitor objects stay null until a lookup succeeds; each getter sets its field back to
     * null on failure, so the next capture retries the lookup instead of keeping a broken handle.
     */
    private Object queryMonitor; 
    private Object requestThrottleMonitor;
    /**
     * Holds a Class rather than an instance, because its stats method is called on the class
     * itself and needs no getInstance call.
     */
    private Class<?> templateCacheMonitor;
    private Object activeRequestMonitor;    
    private Object flashControlFilter;




    @Override
    public ColdFusionServerMonitorProbe capture(ClassLoader classLoader, FusionReactorColdFusionPluginHelper fusionReactorColdFusionPluginHelper) {
		synchronized (probeSynchronisedObject) {
			// get the current time in the captureTime member variable, we can access this
			// in the other methods
			captureTime = System.currentTimeMillis();

            // Looked up on every capture rather than cached; on any reflective failure it is left
            // null, and that null is then handed to getMonitoringServiceStats.
            Object monitoringService;
            try {
                monitoringService =
                        Class.forName("coldfusion.server.ServiceFactory", true, classLoader)
                        .getMethod("getMonitoringService",(Class<?>[]) null)
                        .invoke(null,(Object[]) null);
            }  catch (Exception e) {
                monitoringService = null;
                debug(e);
            }
			// The getter maps use separate keys, so the order of the putAll calls does not change
			// the result; a getter whose monitor could not be found returns an empty map and its
			// keys are simply absent.
			Map<Object, Object> realtimeStats = new HashMap<Object, Object>();
			// Load Memory Info
			realtimeStats.putAll(getMemoryStats(classLoader,fusionReactorColdFusionPluginHelper));
            realtimeStats.putAll(getQueryStats(classLoader));
            realtimeStats.putAll(getRequestThrottleStats(classLoader));
            realtimeStats.putAll(getTemplateCacheStats(classLoader));
            realtimeStats.putAll(getActiveRequestStats(classLoader));
            realtimeStats.putAll(getFlashReqStats(classLoader));
            realtimeStats.putAll(getMonitoringServiceStats(monitoringService));

            // Fetched on every capture, with Integer.MAX_VALUE passed as the limit, but only used
            // below for logging.
            List<CFDBStats> dbPoolStats =
                    ColdFusionServerStats.getInstance().getDBStats(Integer.MAX_VALUE);

            // REQTIMEDOUT comes only from getActiveRequestStats, so it is missing when that
            // monitor's lookup failed; putting -1L here makes the log line and the posted metrics
            // show -1 instead of null.
            if (realtimeStats.get("REQTIMEDOUT") == null) {
                realtimeStats.put("REQTIMEDOUT", -1L);
            }
            

			// Logging happens only when the configured value is the string "true" in any case; the
			// value is cast to String, so a non-String setting would throw ClassCastException
			// inside the lock.
			if (fusionReactorColdFusionPluginHelper.getPluginConfigurationValue("log.coldfusionservermontior") != null
					&& ((String) fusionReactorColdFusionPluginHelper
                                .getPluginConfigurationValue("log.coldfusionservermontior")).equalsIgnoreCase("true")) {
                logRealTimeStats(realtimeStats);
                logDbPoolStats(dbPoolStats);			
            }            
			// Posting stays inside the lock, so postMetrics sees the map of this capture only.
			postMetrics(realtimeStats, fusionReactorColdFusionPluginHelper);
		}
		// Runs after the lock is released, copying the timestamp this capture set.
		previousCaptureTime = captureTime;
		return this;
	}

    /**
     * Fetch the metrics related to memory and monitoring
     * @param classLoader the classloader
     * @param fusionReactorColdFusionPluginHelper the helper
     * @return a map of stats
     */
    private Map<?,?> getMemoryStats(ClassLoader classLoader, FusionReactorColdFusionPluginHelper fusionReactorColdFusionPluginHelper) {
        Map<Object,Object> memoryStats = new HashMap<Object,Object>();
        
        // The MemoryMonitor singleton is fetched once; if getInstance fails the method returns an
        // empty map, so none of the seven memory keys reach the merged map.
        if (memoryMonitor == null) {
            try {
                memoryMonitor =
                    Class.forName("coldfusion.monitor.memory.MemoryMonitor", true, classLoader)
                    .getMethod("getInstance").invoke(null);
            } catch (Exception e) {
                memoryMonitor = null;
                debug(e);
                return memoryStats;
            }
        } 

        // Both reads go through getValue with a fresh empty map as the first argument, and the get
        // calls below are made on whatever map it returns.
        Map<Object,Object> memoryUtilizationSummary =
                getValue(new HashMap(),memoryMonitor, "getMemoryUtilizationSummary");
        Map<Object,Object> jvmMemoryStats =
                getValue(new HashMap(),memoryMonitor, "getJVMMemoryStats");

        memoryStats.put("APPLICATIONSCOPESSIZE",
                zeroNullValue(memoryUtilizationSummary.get("APPLICATIONSCOPESSIZE")));
        memoryStats.put("SERVERSCOPESIZE",
                zeroNullValue(memoryUtilizationSummary.get("SERVERSCOPESIZE")));
        memoryStats.put("SESSIONSCOPESSIZE",
                zeroNullValue(memoryUtilizationSummary.get("SESSIONSCOPESSIZE")));
        // The JVM values come from FREEMEMORY and USEDMEMORY but are stored as JVMFREEMEMORY and
        // JVMUSEDMEMORY, the names the log line and removeUnwantedMetrics use.
        memoryStats.put("JVMFREEMEMORY",
                zeroNullValue(jvmMemoryStats.get("FREEMEMORY")));
        memoryStats.put("JVMUSEDMEMORY",
                zeroNullValue(jvmMemoryStats.get("USEDMEMORY")));
        
        // Flags are turned into ints through getBooleanAsInt, so the log line shows numbers rather
        // than true or false.
        memoryStats.put("MEMORYMONITORENABLED",
                getBooleanAsInt(memoryMonitor, "isEnabled"));
        memoryStats.put("PROFILINGENABLED",
                getBooleanAsInt(memoryMonitor, "isProfilingEnabled"));

        return memoryStats;
    }

    /**
     * Fetch the metrics related to the MonitoringService
     */
    private Map<?, ?> getMonitoringServiceStats(Object monitoringService) {
        // monitoringService may be null here when its lookup in capture failed; it is passed
        // straight on to getValue.
        Map<Object, Object> monitorServiceStats = new HashMap<Object, Object>();

        Map<Object, Object> monitorStatus =
                getValue(new HashMap(), monitoringService, "getHeartBeat");

        // The heartbeat's started_at value becomes SERVERTIME, one of the keys
        // removeUnwantedMetrics later drops.
        monitorServiceStats.put("SERVERTIME",
                zeroNullValue(monitorStatus.get("started_at")));

        return monitorServiceStats;

    }
    

    /**
     * Fetch the metrics related to the DB Queries
     */
    private Map<?,?> getQueryStats(ClassLoader classLoader) {
       Map<Object,Object> queryStats = new HashMap<Object,Object>();

        
        // Only the first successful lookup calls onMonitoringEnabled; later captures reuse the
        // cached monitor and skip that call.
        if (queryMonitor == null) {
            try {
                queryMonitor = Class.forName("coldfusion.monitor.sql.QueryMonitor",
                        true, classLoader).getMethod("getInstance")
                        .invoke(null);

                //so we get the query info after initialising the qm
                Method setEnabled = queryMonitor.getClass().getDeclaredMethod("onMonitoringEnabled");
				setEnabled.setAccessible(true);
				setEnabled.invoke(queryMonitor);

            } catch (Exception e) {
                queryMonitor = null;
                debug(e);
                return queryStats;
            }
        } 
        // Query cache stats arrive under lower-case keys (count, hit_ratio, size) and are renamed
        // to the upper-case metric keys.
        Map<Object,Object> queryCacheStats =
                getValue(new HashMap(),queryMonitor, "getQueryCacheStats");

        queryStats.put("CACHEDQUERYCOUNT",
                zeroNullValue(queryCacheStats.get("count")));
        queryStats.put("QUERYCACHEHITRATIO",
                zeroNullValue(queryCacheStats.get("hit_ratio")));
        queryStats.put("QUERYCACHESIZE",
                zeroNullValue(queryCacheStats.get("size")));

        return queryStats;
    }

    /**
     * Fetch the metrics related to the Template Cache
     */
    private Map<?,?> getTemplateCacheStats(ClassLoader classLoader) {
        Map<Object,Object> templateStats = new HashMap<Object,Object>();

        // Only the class is cached; the stats call below runs on every capture.
        if (templateCacheMonitor == null) {
            try {
                templateCacheMonitor =
                    Class.forName("coldfusion.monitor.active.TemplateCacheMonitor", true, classLoader);
            } catch (Exception e) {
                templateCacheMonitor = null;
                debug(e);
                return templateStats;
            }
        } 
        Map templateCacheStats;
        // Method.invoke ignores its target argument for a static method, so passing the Class
        // object works there; any failure is caught and the template keys are left out for this
        // capture only, since the cached class is kept.
        try {
        templateCacheStats = (Map)
                templateCacheMonitor.getMethod("getTemplateCacheStats").invoke(templateCacheMonitor);
        } catch (Exception e) {
            debug(e);
            return templateStats;
        }
        
        templateStats.put("TEMPLATECACHECOUNT",
                zeroNullValue(templateCacheStats.get("count")));
        templateStats.put("TEMPLATECACHEHITRATIO",
                zeroNullValue(templateCacheStats.get("hit_ratio")));
        templateStats.put("TEMPLATECACHESIZE",
                zeroNullValue(templateCacheStats.get("size")));

        return templateStats;
    }

    /**
     * Fetch the metrics related to the the Request Throttle
     */
    private Map<?,?> getRequestThrottleStats(ClassLoader classLoader) {
        Map<Object,Object> requestThrottleStats = new HashMap<Object,Object>();

        if (requestThrottleMonitor == null) {
            try {
                requestThrottleMonitor =
                    Class.forName("coldfusion.monitor.throttle.RequestThrottleMonitor", true, classLoader)
                    .getMethod("getInstance")
                    .invoke(null);
            } catch (Exception e) {
                requestThrottleMonitor = null;
                debug(e);
                return requestThrottleStats;
            }
        } 

        Map<Object,Object> currentThrottleStats =
                getValue(new HashMap(),requestThrottleMonitor, "getCurrentThrottleStats");

        requestThrottleStats.put("THROTTLEQUEUESIZE",
                zeroNullValue(currentThrottleStats.get("throttle_queue_size")));
        // The memory figure is forced to a long, so an Integer of 2048 is stored as 2048L; a value
        // that is not a Number would throw ClassCastException, which nothing in this method
        // catches.
        requestThrottleStats.put("TOTALTHROTTLEMEMORYUSED",
                ((Number)zeroNullValue(currentThrottleStats.get("total_throttle_memory_used"))).longValue());

        return requestThrottleStats;
    }

    /**
     * Fetch the metrics related to ActiveRequests
     */
    private Map<?,?> getActiveRequestStats(ClassLoader classLoader) {
        Map<Object,Object> activeRequestStats = new HashMap<Object,Object>();

        if (activeRequestMonitor == null) {
            try {
                activeRequestMonitor = Class.forName("coldfusion.monitor.active.ActiveRequestMonitor", true,
                        classLoader).getMethod("getInstance")
                        .invoke(null);
            } catch (Exception e) {
                activeRequestMonitor = null;
                debug(e);
                return activeRequestStats;
            }
        } 

        Map<Object,Object> requestQueueStats =
                getValue(new HashMap(),activeRequestMonitor,"getRequestQueueStats");

        // load CF Thread data
        Map<Object,Object> threadStats = loadCFThreadData(activeRequestMonitor);

        // loadCFThreadData writes CFTHREADSQUEUED and CFTHREADSRUNNING, which are stored here as
        // CFTHREADQUEUED and CFTHREADRUNNING, the names logRealTimeStats reads.
        activeRequestStats.put("CFTHREADQUEUED",
                zeroNullValue(threadStats.get("CFTHREADSQUEUED")));
        activeRequestStats.put("CFTHREADRUNNING",
                zeroNullValue(threadStats.get("CFTHREADSRUNNING")));
        activeRequestStats.put("CFCREQQUEUED",
                zeroNullValue(requestQueueStats.get("cfc_req_queued")));
        activeRequestStats.put("CFCREQRUNNING",
                zeroNullValue(requestQueueStats.get("cfc_req_running")));
        activeRequestStats.put("CFCREQTIMEDOUT",
                zeroNullValue(requestQueueStats.get("cfc_req_timeout")));
        activeRequestStats.put("REQQUEUED",
                zeroNullValue(requestQueueStats.get("red_queued")));
        activeRequestStats.put("REQRUNNING",
                zeroNullValue(requestQueueStats.get("req_running")));
        activeRequestStats.put("REQTIMEDOUT",
                zeroNullValue(requestQueueStats.get("req_timeout")));
        activeRequestStats.put("TEMPLATEREQQUEUED",
                zeroNullValue(requestQueueStats.get("template_req_queue")));
        activeRequestStats.put("TEMPLATEREQRUNNING",
                zeroNullValue(requestQueueStats.get("template_req_running")));
        activeRequestStats.put("TEMPLATEREQTIMEDOUT",
                zeroNullValue(requestQueueStats.get("template_req_timeout")));
        activeRequestStats.put("WEBSERVICEREQQUEUED",
                zeroNullValue(requestQueueStats.get("web_service_req_queued")));
        activeRequestStats.put("WEBSERVICEREQRUNNING",
                zeroNullValue(requestQueueStats.get("web_service_req_running")));
        activeRequestStats.put("WEBSERVICEREQTIMEDOUT",
                zeroNullValue(requestQueueStats.get("web_service_req_timeout")));

        // getValue is given 0 as its first argument here, and the result is unboxed to int.
        int loggedInUserCount =
                getValue(0,activeRequestMonitor, "getLoggedInUserCount");
        // getActiveSessionCount is looked up with a single String parameter and called with a null
        // argument.
        int activeSessionCount =
                getValue(0,activeRequestMonitor,"getActiveSessionCount",
                        new Class[]{String.class},
                        new Object[]{null});

        // CONCURRENTUSERCOUNT holds the logged-in user count; ACTIVESESSIONCOUNT is later dropped
        // by removeUnwantedMetrics.
        activeRequestStats.put("ACTIVESESSIONCOUNT",activeSessionCount);
        activeRequestStats.put("CONCURRENTUSERCOUNT",loggedInUserCount);
        return activeRequestStats;
    }    
    

    /**
     * Fetch the metrics related to FlashRequests
     */
    private Map<?,?> getFlashReqStats(ClassLoader classLoader) {
        Map<Object,Object> flashReqStats = new HashMap<Object,Object>();

        // The filter comes from a static factory method, not getInstance, and is cached like the
        // other monitors.
        if (flashControlFilter == null) {
            try {
                flashControlFilter = Class.forName(
                        "coldfusion.filter.FlashRequestControlFilter", true,
                        classLoader).getMethod("getFlashRequestControlFilter").invoke(null);
            } catch (Exception e) {
                flashControlFilter = null;
                debug(e);
                return flashReqStats;
            }
        }
        // All three getters share one try block, so if the second one throws, the first value is
        // kept and the last two are missing; the cached filter is not reset.
        try {
            flashReqStats.put("FLASHREMOTINGREQQUEUED",
                zeroNullValue(flashControlFilter.getClass()
                .getMethod("getRequestsQueued").invoke(flashControlFilter)));

            flashReqStats.put("FLASHREMOTINGREQRUNNING",
                zeroNullValue(flashControlFilter.getClass()
                .getMethod("getRequestsRunning").invoke(flashControlFilter)));

            flashReqStats.put("FLASHREMOTINGREQTIMEDOUT",
                zeroNullValue(flashControlFilter.getClass()
                .getMethod("getRequestsTimedout").invoke(flashControlFilter)));

        } catch (Exception e) {
            debug(e);
            return flashReqStats;
        }
 
        return flashReqStats;
    }

    @Override
    @SuppressWarnings("unchecked")
    Map<Object, Object> loadCFThreadData(Object monitoringService) {
			// The parameter is named monitoringService, but getActiveRequestStats passes the
			// active request monitor.
			Map<Object, Object> map = new HashMap<Object, Object>();
			
			// When the thread manager is not loaded both counts are reported as 0 without touching
			// the monitor.
			if (ColdFusionServerStats.getInstance().isCFThreadManagerLoaded()) {
                Map<Object, Object> cfThreadQueueStat =
                        (Map<Object, Object>) getValue(new HashMap(), monitoringService, "getCFThreadQueueStats");
                // A missing cf_threads_running entry sends the code to the thread dictionary
                // fallback, keeping the 0 queued count put first.
                if (cfThreadQueueStat.get("cf_threads_running") == null) {
                    try {
                        // No queue stats available: report nothing queued and take running from the active thread count
                        map.put("CFTHREADSQUEUED", 0);
                        // The dictionary class is loaded through the monitor object's own class
                        // loader; if the monitor is null, getClass throws NullPointerException,
                        // which the catch below swallows, leaving CFTHREADSQUEUED at 0 and
                        // CFTHREADSRUNNING absent.
                        Object cfThreadDictionaryInstance = Class.forName("coldfusion.monitor.util.CFthreadDictionary",
                                                                          true, monitoringService.getClass().getClassLoader()).getMethod("getInstance",
                                                                          (Class<?>[])null).invoke(null,
                                                                                                   (Object[])null);
                        Integer cfThreadsRunning = getValue(0, cfThreadDictionaryInstance, "getActiveThreadCount");
                map.put("CFTHREADSRUNNING", cfThreadsRunning);                       
                    } catch (Exception e) {
                        debug(e);
                    }
                } else {
                    // Queue stats exist, so both counts are copied from them.
                    map.put("CFTHREADSRUNNING", zeroNullValue((cfThreadQueueStat.get("cf_threads_running"))));
                    map.put("CFTHREADSQUEUED", zeroNullValue((cfThreadQueueStat.get("cf_threads_queued"))));
                }
			} else {
				map.put("CFTHREADSRUNNING", 0);
				map.put("CFTHREADSQUEUED", 0);
			}		
			return map;
		}
    @Override
	void removeUnwantedMetrics(Map<Object, Object> realtimeStats) {
        realtimeStats.remove("SERVERTIME");
        realtimeStats.remove("ACTIVESESSIONCOUNT");
        // AVGRESPONSETIME and REQUESTLOAD are never put by this class, so removing them changes
        // nothing unless another caller added them.
        realtimeStats.remove("AVGRESPONSETIME");
        realtimeStats.remove("JVMFREEMEMORY");
        realtimeStats.remove("JVMUSEDMEMORY");
        realtimeStats.remove("REQUESTLOAD");
        realtimeStats.remove("QUERYCACHEHITRATIO");
        realtimeStats.remove("MEMORYMONITORENABLED");
        realtimeStats.remove("PROFILINGENABLED");
        
		
	}

    /**
     * Builds one space-separated line in the fixed column order of the comment below; a missing
     * key is appended as the text null, because StringBuilder.append(Object) writes null for a
     * null reference.
     */
    private void logRealTimeStats(Map<Object, Object> realtimeStats) {
		FRAPI frapiInstance = FRAPI.getInstance();
		StringBuilder realTimeStatsLog = new StringBuilder();

		// timestamp(ms) version startTime[ms] sessionCount appScopesSize(Bytes) -1 cachedQueryCount cfcReqQueued cfcReqRunning cfcReqTimedout cfThreadQueued cfThreadRunning activeConcurrentUserCount flashReqQueued flashReqRunning flashReqTimedout jvmFreeMem(Bytes) jvmUsedMem(Bytes) cacheQueryHitRatio cacheQuerySize(number) reqQueued reqRunning reqTimeOut -1 server(Bytes) session(Bytes) templateCacheCount templateCacheHitRatio templateCacheSize templateReqQueued templateReqRunning templateReqTimeout throttleQueueSize(throttle) throttleMemory(throttle) webServiceReqQueued webServiceReqRunning webServiceReqTimeout memoryMonitorEnabled profilingEnabled
		realTimeStatsLog.append(captureTime).append(' ').append(FusionReactorColdFusionPluginHelper.getLogFileVersion()).append(' ')
                .append(frapiInstance.getStartedAt()).append(' ')
                .append(realtimeStats.get("ACTIVESESSIONCOUNT")).append(' ').append(realtimeStats.get("APPLICATIONSCOPESSIZE")).append(' ')
                .append(-1).append(' ').append(realtimeStats.get("CACHEDQUERYCOUNT")).append(' ')
                .append(realtimeStats.get("CFCREQQUEUED")).append(' ').append(realtimeStats.get("CFCREQRUNNING")).append(' ')
                .append(realtimeStats.get("CFCREQTIMEDOUT")).append(' ').append(realtimeStats.get("CFTHREADQUEUED")).append(' ')
                .append(realtimeStats.get("CFTHREADRUNNING")).append(' ').append(realtimeStats.get("CONCURRENTUSERCOUNT")).append(' ')
                .append(realtimeStats.get("FLASHREMOTINGREQQUEUED")).append(' ').append(realtimeStats.get("FLASHREMOTINGREQRUNNING"))
                .append(' ').append(realtimeStats.get("FLASHREMOTINGREQTIMEDOUT")).append(' ')
                .append(realtimeStats.get("JVMFREEMEMORY")).append(' ').append(realtimeStats.get("JVMUSEDMEMORY")).append(' ')
				.append(realtimeStats.get("QUERYCACHEHITRATIO")).append(' ').append(realtimeStats.get("QUERYCACHESIZE")).append(' ')
				.append(realtimeStats.get("REQQUEUED")).append(' ').append(realtimeStats.get("REQRUNNING")).append(' ')
				.append(realtimeStats.get("REQTIMEDOUT")).append(' ').append(-1).append(' ')
				.append(realtimeStats.get("SERVERSCOPESIZE")).append(' ').append(realtimeStats.get("SESSIONSCOPESSIZE")).append(' ')
				.append(realtimeStats.get("TEMPLATECACHECOUNT")).append(' ').append(realtimeStats.get("TEMPLATECACHEHITRATIO"))
				.append(' ').append(realtimeStats.get("TEMPLATECACHESIZE")).append(' ').append(realtimeStats.get("TEMPLATEREQQUEUED"))
				.append(' ').append(realtimeStats.get("TEMPLATEREQRUNNING")).append(' ').append(realtimeStats.get("TEMPLATEREQTIMEDOUT"))
				.append(' ').append(realtimeStats.get("THROTTLEQUEUESIZE")).append(' ').append(realtimeStats.get("TOTALTHROTTLEMEMORYUSED"))
				.append(' ').append(realtimeStats.get("WEBSERVICEREQQUEUED")).append(' ')
				.append(realtimeStats.get("WEBSERVICEREQRUNNING")).append(' ').append(realtimeStats.get("WEBSERVICEREQTIMEDOUT"))
                .append(' ').append(realtimeStats.get("MEMORYMONITORENABLED")).append(' ').append(realtimeStats.get("PROFILINGENABLED"));
		// Written to the realtimestats log with a null second argument, once per capture when
		// logging is on.
		frapiInstance.log("realtimestats", null, realTimeStatsLog.toString());
	}

    /**
     * Writes one dbpoolstats line per datasource in the list; an empty list writes nothing.
     */
    private void logDbPoolStats(List<CFDBStats> dbPoolStats) {
		FRAPI frapiInstance = FRAPI.getInstance();
		

		// Query Datasources
		for (CFDBStats dbPoolStat : dbPoolStats) {
			// Each line starts with the same timestamp, log file version and start time as the
			// realtime line, followed by the pool's connection counts and its dsn.
			StringBuilder poolBuilder = new StringBuilder();
			// timeStamp version beginTime averageOpenConnections averageTotalConnections dsn maxConnections openConnections totalConnections
            poolBuilder.append(captureTime).append(' ').append(FusionReactorColdFusionPluginHelper.getLogFileVersion())
                    .append(' ').append(frapiInstance.getStartedAt())
                    .append(' ').append(zeroNullValue(dbPoolStat.getAvgOpenConnectionCount()))
                    .append(' ').append(zeroNullValue(dbPoolStat.getAvgTotalConnectionCount()))
                    .append(' ').append(zeroNullValue(dbPoolStat.getDsn()))
                    .append(' ').append(zeroNullValue(dbPoolStat.getMaxConnectionCount()))
                    .append(' ').append(zeroNullValue(dbPoolStat.getOpenConnectionCount()))
                    .append(' ').append(zeroNullValue(dbPoolStat.getTotalConnectionCount()));
			// Lines are logged one at a time inside the loop, so an exception from a later pool
			// leaves the earlier lines already written.
			frapiInstance.log("dbpoolstats", null, poolBuilder.toString());
		}
	
		
    }
}
