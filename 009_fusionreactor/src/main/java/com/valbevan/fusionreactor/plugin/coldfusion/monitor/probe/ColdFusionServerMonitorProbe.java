/*
 * Samples a ColdFusion server's monitoring service through reflection, optionally writes the
 * samples to FusionReactor logs, and posts them as numeric metrics. Each capture call finds the
 * monitoring service through the given class loader and gathers realtime, database pool, hit count
 * and heartbeat figures into maps. When log.coldfusionservermontior is "true" it then writes
 * realtimestats, dbpoolstats and hitcountstats log lines, and it always hands the realtime map to
 * postMetrics. Reflective lookups fall back to defaults, so a missing service or method yields
 * zeros, empty maps or -1 rather than an exception. Previous hit counts, capture time and timeout
 * counters are kept between captures to turn cumulative counters into per-interval deltas, so
 * deltas only mean something when the same instance captures repeatedly.
 */
package com.valbevan.fusionreactor.plugin.coldfusion.monitor.probe;

import com.valbevan.fusionreactor.api.FRAPI;
import com.valbevan.fusionreactor.plugin.coldfusion.ColdFusionServerStats;
import com.valbevan.fusionreactor.plugin.coldfusion.commons.FusionReactorColdFusionPluginHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ColdFusionServerMonitorProbe
{
	/**
	 * Keys of the cumulative timeout counters that deltaValues replaces with the change since the
	 * previous post; filled once by the no-argument constructor.
	 */
	private final List<String> deltaIds = new ArrayList<String>();
	/**
	 * Last raw value seen for each key in deltaIds, kept across captures so the next post can
	 * subtract it.
	 */
	private final Map<String, Number> previous = new HashMap<String, Number>();

	public ColdFusionServerMonitorProbe()
    {
    	super();
    	deltaIds.add("WEBSERVICEREQTIMEDOUT");
    	deltaIds.add("TEMPLATEREQTIMEDOUT");
    	deltaIds.add("CFCREQTIMEDOUT");
    	deltaIds.add("REQTIMEDOUT");
    	deltaIds.add("FLASHREMOTINGREQTIMEDOUT");
	}
	
    /**
     * Lock held for the whole sample, log and post sequence of capture, so two threads cannot
     * interleave reads of captureTime and the previous-value state.
     */
    protected final Object probeSynchronzierObject = new Object();
    protected long captureTime;
    /**
     * Hit count map from the previous capture; null only before the first capture, which capture
     * uses to detect that case.
     */
    protected Map<Object,Object> previousHitcountStats = null;
    /**
     * Capture time paired with previousHitcountStats; the hitcountstats log subtracts it from
     * captureTime to give the interval length.
     */
    protected long previousCaptureTime = 0;
    
    /**
     * Returns this so callers can chain; each call both samples and posts, and updates the
     * baseline used by the next call.
     */
    public ColdFusionServerMonitorProbe capture(final ClassLoader classLoader,final FusionReactorColdFusionPluginHelper helper) 
	{
        Map<Object,Object> hitcountStats;
		//capture probe level data
        synchronized(probeSynchronzierObject)
        {    	
        	captureTime = System.currentTimeMillis();
            Object monitoringService;
        	try 
        	{
        		// Static ServiceFactory.getMonitoringService() is looked up in the supplied
        		// loader, because the ColdFusion classes are only visible there.
        		monitoringService = Class.forName("coldfusion.server.ServiceFactory", true, classLoader)
                                         .getMethod("getMonitoringService")
                                         .invoke(null, (Object[])null);
			} 
        	catch(Exception e) 
			{
				// With a null service every getValue call below fails inside its own try and
				// returns its default, so the rest of the capture still runs and produces zeros
				// and empty maps.
				monitoringService = null; 
	    		debug(e);
			}
            final List<Object> dbPoolStats = getValue(new ArrayList<Object>(),monitoringService,"getDbPoolStats");
            hitcountStats = getValue(new HashMap<Object,Object>(),monitoringService,"getHitCountStats");
            final Map<Object,Object> realtimeStats = getRealtimeStats(monitoringService);
            
            //Get DEBUG Request Timeout
            Map<Object,Object> heartBeat = getValue(new HashMap<Object,Object>(),monitoringService,"getHeartBeat");
            // Overwrites the REQTIMEDOUT value taken from the request queue stats with the
            // heartbeat's. If the heartbeat has no such key this stores null, which the check
            // further down turns into -1L.
            realtimeStats.put("REQTIMEDOUT", heartBeat.get("REQTIMEDOUT"));
            
            // On the first capture the current counts become the baseline, so every hit count
            // delta is 0 and the logged interval is 0 ms, instead of reporting the whole lifetime
            // total as one interval.
            if(previousHitcountStats == null) 
            {
            	//copy in first iteration only
            	previousHitcountStats = hitcountStats;
            	previousCaptureTime = captureTime;
            		
            }
            // 1 or 0; a failed call counts as disabled, so these columns read 0 when the service
            // is unavailable.
            int isMemoryMonitoringEnabled = getBooleanAsInt(monitoringService,"isMemoryMonitoringEnabled");
            int isProfilingEnabled = getBooleanAsInt(monitoringService,"isProfilingEnabled");

            // -1L marks that no timeout figure was available; as a Number it still passes through
            // deltaValues, e.g. -1 then 4 on the next post gives 5.0.
            if(realtimeStats.get("REQTIMEDOUT") == null)
            	realtimeStats.put("REQTIMEDOUT", -1L);
            
            // The configuration value must be a String equal to "true" in any case; absent or any
            // other text skips all three log writes.
            if (helper.getPluginConfigurationValue("log.coldfusionservermontior") != null && ((String) helper.getPluginConfigurationValue("log.coldfusionservermontior")).equalsIgnoreCase("true")) {
            	FRAPI frapiInstance = FRAPI.getInstance();
            	StringBuilder log = new StringBuilder();

            	//capturetime,version,server started,active sessions,application scope size,avg response time,cached query count,cfc requests queued,cfc requests running,cfc requests timed out,cf thread queued,cf thread running,concurrent user count,flash remoting requests queued,flash remoting requests running,flash remoting requests timed out,jvm free memory,jvm used memory,query cache hit ratio,query cache size,requests queued,requests running,requests timed out,request load,server scope size,session scope size,template cache count,template cache hit ratio,template cache size,template requests queued,template requests running,template requests timed out,throttle queue size,total throttle memory used,webservice requests queued,webservice requests running,webservice requests timed out,memoryenabled,profilingenabled
            	log.append(captureTime).append(' ').append(FusionReactorColdFusionPluginHelper.getLogFileVersion()).append(' ').append(frapiInstance.getStartedAt());
				// using the realtimeStats (well, actually, the keyset of ths map) as the reference for column names/contents.
				log.append(' ').append(realtimeStats.get("ACTIVESESSIONCOUNT"));
				// Every value here was filled through zeroNullValue or a primitive default in
				// getRealtimeStats, so no column prints as "null".
				log.append(' ').append(realtimeStats.get("APPLICATIONSCOPESSIZE"));
				log.append(' ').append(realtimeStats.get("AVGRESPONSETIME"));
				log.append(' ').append(realtimeStats.get("CACHEDQUERYCOUNT"));
				log.append(' ').append(realtimeStats.get("CFCREQQUEUED"));
				log.append(' ').append(realtimeStats.get("CFCREQRUNNING"));
				log.append(' ').append(realtimeStats.get("CFCREQTIMEDOUT"));
				log.append(' ').append(realtimeStats.get("CFTHREADQUEUED"));
				log.append(' ').append(realtimeStats.get("CFTHREADRUNNING"));
				log.append(' ').append(realtimeStats.get("CONCURRENTUSERCOUNT"));
				log.append(' ').append(realtimeStats.get("FLASHREMOTINGREQQUEUED"));
				log.append(' ').append(realtimeStats.get("FLASHREMOTINGREQRUNNING"));
				log.append(' ').append(realtimeStats.get("FLASHREMOTINGREQTIMEDOUT"));
				log.append(' ').append(realtimeStats.get("JVMFREEMEMORY"));
				log.append(' ').append(realtimeStats.get("JVMUSEDMEMORY"));
				log.append(' ').append(realtimeStats.get("QUERYCACHEHITRATIO"));
				log.append(' ').append(realtimeStats.get("QUERYCACHESIZE"));
				log.append(' ').append(realtimeStats.get("REQQUEUED"));
				log.append(' ').append(realtimeStats.get("REQRUNNING"));
				log.append(' ').append(realtimeStats.get("REQTIMEDOUT"));
				log.append(' ').append(realtimeStats.get("REQUESTLOAD"));
				log.append(' ').append(realtimeStats.get("SERVERSCOPESIZE"));
				log.append(' ').append(realtimeStats.get("SESSIONSCOPESSIZE"));
				log.append(' ').append(realtimeStats.get("TEMPLATECACHECOUNT"));
				log.append(' ').append(realtimeStats.get("TEMPLATECACHEHITRATIO"));
				log.append(' ').append(realtimeStats.get("TEMPLATECACHESIZE"));
				log.append(' ').append(realtimeStats.get("TEMPLATEREQQUEUED"));
				log.append(' ').append(realtimeStats.get("TEMPLATEREQRUNNING"));
				log.append(' ').append(realtimeStats.get("TEMPLATEREQTIMEDOUT"));
				log.append(' ').append(realtimeStats.get("THROTTLEQUEUESIZE"));
				log.append(' ').append(realtimeStats.get("TOTALTHROTTLEMEMORYUSED"));
				log.append(' ').append(realtimeStats.get("WEBSERVICEREQQUEUED"));
				log.append(' ').append(realtimeStats.get("WEBSERVICEREQRUNNING"));
				log.append(' ').append(realtimeStats.get("WEBSERVICEREQTIMEDOUT"));
            	
				log.append(' ').append(isMemoryMonitoringEnabled)
            	.append(' ').append(isProfilingEnabled);
				// One space-separated line per capture; its column order must stay in step with
				// the column list in the comment above if a stat is added or moved.
				frapiInstance.log("realtimestats", null, log.toString());
            	
				//capturetime,version,server started,average open connection count,average total connection count,dsn,max connection count,open connection count,total connection count
            	//dbpoolstats
            	for(Object dbpoolstat : dbPoolStats) {
            		StringBuilder dbPoolLog = new StringBuilder();
            		// Each pool entry is treated as a key/value map; a missing field is written as
            		// 0 so every dbpoolstats line keeps the same column count.
            		Map<Object,Object> map = (Map) dbpoolstat;
            		dbPoolLog.append(captureTime).append(' ').append(FusionReactorColdFusionPluginHelper.getLogFileVersion()).append(' ').append(frapiInstance.getStartedAt());
            		
            		dbPoolLog.append(' ').append(zeroNullValue(map.get("AVGOPENCONNECTIONCOUNT")));
            		dbPoolLog.append(' ').append(zeroNullValue(map.get("AVGTOTALCONNECTIONCOUNT")));
            		dbPoolLog.append(' ').append(zeroNullValue(map.get("DSN")));
            		dbPoolLog.append(' ').append(zeroNullValue(map.get("MAXCONNECTIONCOUNT")));
            		dbPoolLog.append(' ').append(zeroNullValue(map.get("OPENCONNECTIONCOUNT")));
            		dbPoolLog.append(' ').append(zeroNullValue(map.get("TOTALCONNECTIONCOUNT")));
            		// One dbpoolstats line per data source, all sharing the same capture time.
            		frapiInstance.log("dbpoolstats", null, dbPoolLog.toString());
            	}
            	
            	
            	StringBuilder hitCountLog = new StringBuilder();
            	
                // Missing counts become 0L, so delta returns -1 only for a non-numeric value; e.g.
                // 1250 now and 1200 before gives 50. These deltas are computed only inside the
                // logging branch, so the DELTA entries reach postMetrics only when logging is on.
                long deltaTemplateHitCount = delta(zeroNullValue(hitcountStats.get("TEMPLATEHITCOUNT")),zeroNullValue(previousHitcountStats.get("TEMPLATEHITCOUNT")));
                long deltaGatewayHitCount = delta(zeroNullValue(hitcountStats.get("GATEWAYHITCOUNT")),zeroNullValue(previousHitcountStats.get("GATEWAYHITCOUNT")));
                long deltaFlashHitCount = delta(zeroNullValue(hitcountStats.get("FLASHHITCOUNT")),zeroNullValue(previousHitcountStats.get("FLASHHITCOUNT")));
                long deltaWSHitCount = delta(zeroNullValue(hitcountStats.get("WSHITCOUNT")),zeroNullValue(previousHitcountStats.get("WSHITCOUNT")));
                long deltaTotalHitCount = delta(zeroNullValue(hitcountStats.get("TOTALHITCOUNT")),zeroNullValue(previousHitcountStats.get("TOTALHITCOUNT")));
                long deltaRcfcHitCount = delta(zeroNullValue(hitcountStats.get("RCFCHITCOUNT")),zeroNullValue(previousHitcountStats.get("RCFCHITCOUNT")));
                
                // put marker stats into datahub map too
            	realtimeStats.put("DELTATEMPLATEHITCOUNT",deltaTemplateHitCount);
            	// These entries are Long values, so integrateValues later posts them along with
            	// the realtime figures.
            	realtimeStats.put("DELTAGATEWAYHITCOUNT",deltaGatewayHitCount);
            	realtimeStats.put("DELTAFLASHHITCOUNT",deltaFlashHitCount);
            	realtimeStats.put("DELTAWSHITCOUNT",deltaWSHitCount);
            	realtimeStats.put("DELTATOTALHITCOUNT",deltaTotalHitCount);
            	realtimeStats.put("DELTARCFCHITCOUNT",deltaRcfcHitCount);
            	
            	//capturetime,version,server started,template hit count,delta template hit count,gateway hit count,delta gateway hit count,flash hit count,delta flash hit count,rcfc hit count,delta rcfc hit count,webservice hit count,delta webservice hit count,total hit count,delta total hit count,milliseconds since last capture (0 on first capture)
            	hitCountLog.append(captureTime).append(' ').append(FusionReactorColdFusionPluginHelper.getLogFileVersion()).append(' ').append(frapiInstance.getStartedAt());
            	
            	hitCountLog.append(' ').append(zeroNullValue(hitcountStats.get("TEMPLATEHITCOUNT")))
            	.append(' ').append(deltaTemplateHitCount)
            	.append(' ').append(zeroNullValue(hitcountStats.get("GATEWAYHITCOUNT")))
            	.append(' ').append(deltaGatewayHitCount)
            	.append(' ').append(zeroNullValue(hitcountStats.get("FLASHHITCOUNT")))
            	.append(' ').append(deltaFlashHitCount)
            	.append(' ').append(zeroNullValue(hitcountStats.get("RCFCHITCOUNT")))
            	.append(' ').append(deltaRcfcHitCount)
            	.append(' ').append(zeroNullValue(hitcountStats.get("WSHITCOUNT")))
            	.append(' ').append(deltaWSHitCount)
            	.append(' ').append(zeroNullValue(hitcountStats.get("TOTALHITCOUNT")))
            	.append(' ').append(deltaTotalHitCount)
            	.append(' ').append(getCaptureTime() - previousCaptureTime);
            	
            	// Written after the DELTA entries were added to realtimeStats, but those entries
            	// are not part of the realtimestats line already logged.
            	frapiInstance.log("hitcountstats", null, hitCountLog.toString());
            }
            // Runs whether or not logging is enabled, and mutates realtimeStats, so any use of the
            // map must come before this call.
            postMetrics(realtimeStats,helper);
        }   
        // Outside the lock, the current counts and time become the baseline that the next
        // capture's deltas and interval are measured against.
        previousHitcountStats = hitcountStats;
        previousCaptureTime = captureTime;
        return this;
    }
    
/** This method checks if the metric option for active session count is enabled, if enabled
   then removes the unwanted keys and posts the remaining metrics
 */
    void postMetrics(final Map<Object,Object> realtimeStats,final FusionReactorColdFusionPluginHelper helper){
    	try {
			if (helper.getPluginConfigurationValue("metric.activesessioncount") != null && ((String) helper.getPluginConfigurationValue("metric.activesessioncount")).equalsIgnoreCase("true"))
			{
    	removeUnwantedMetrics(realtimeStats);
    	postAll(realtimeStats);
			}
    	} catch (Exception e) {
			debug(e);
		}
    }

    /**
     * These seven keys still appear in the realtimestats log line but are never posted as metrics.
     */
    void removeUnwantedMetrics(final Map<Object,Object> realtimeStats){
    	
    	//Removing unwanted keys
    	realtimeStats.remove("SERVERTIME");
    	realtimeStats.remove("ACTIVESESSIONCOUNT");
    	realtimeStats.remove("AVGRESPONSETIME");
    	realtimeStats.remove("JVMFREEMEMORY");
    	realtimeStats.remove("JVMUSEDMEMORY");
    	realtimeStats.remove("REQUESTLOAD");
    	realtimeStats.remove("QUERYCACHEHITRATIO");
    }
    /**
     * The order matters: sizes are scaled before posting, timeouts are turned into deltas before
     * integration, and integration keeps only Number values.
     */
    void postAll(Map<Object,Object> realtimeStats) {
    	final FRAPI instance = FRAPI.getInstance();
    	
    	if (instance == null) {
			// Without FRAPI nothing is posted, and deltaValues is skipped, so the stored previous
			// timeout values are not advanced for this capture.
			debug("FRAPI is unavailable to post metrics.");
			return;
		}
    	
    	// we need to convert the bytes to kb
		adjustBytesToKB(realtimeStats);
		
		// we need to do deltas on the time outs
		deltaValues(realtimeStats);
		
		// we need to integrate this into a single bag
		final Map<String, Number> values = new HashMap<String, Number>();
		integrateValues(values,realtimeStats,"/com/valbevan/fusionreactor/frec/realtime/");
		
		// post all the stats
		instance.postNumericAggregateMetrics(values);

	}
    
    /**
     * For each timeout key, stores the current raw value as the new previous value and replaces
     * the map entry with a float difference. For example 7 last time and 10 now posts 3.0; the
     * first post of a key gives 0.0. A counter that drops produces a negative value.
     */
    private void deltaValues(final Map<Object,Object> realtimeStats)
    {
		for (final String deltaId : deltaIds)
		{
			final Object value = realtimeStats.get(deltaId);
		
			// Non-numeric or absent values are left untouched and do not update the stored
			// previous value.
			if(value instanceof Number)
			{
				final Number number = ((Number) value);
				final Number previous = this.previous.get(deltaId);
				this.previous.put(deltaId,number);
				// no previous value yet: the first delta is 0
				final float previousValue = previous == null ? number.floatValue() : previous.floatValue();
				final float newValue = number.floatValue() - previousValue;
				realtimeStats.put(deltaId, newValue);
			}
		}
	}
	/**
	 * Only Number values are posted. Keys are stringified and prefixed, for example
	 * "/com/valbevan/fusionreactor/frec/realtime/REQRUNNING".
	 */
	private void integrateValues(final Map<String, Number> values,final Map<Object,Object> from,final String prefix)
	{
		for(final Map.Entry<Object, Object> entry : from.entrySet())
		{
			final String key = String.valueOf(entry.getKey());
			final Object value = entry.getValue();
			if(value instanceof Number)
			{
				values.put(prefix + key,(Number)value);
			}
		}
	}
	/**
	 * Converts the five scope and cache size figures from bytes to kilobytes in place, e.g. 2048
	 * becomes 2.0.
	 */
	private void adjustBytesToKB(final Map<Object, Object> realtimeStats)
	{
		final Object applicationscopessize = realtimeStats.get("APPLICATIONSCOPESSIZE");
		final Object sessionscopessize = realtimeStats.get("SESSIONSCOPESSIZE");
		final Object serverscopesize = realtimeStats.get("SERVERSCOPESIZE");
		final Object templatecachesize = realtimeStats.get("TEMPLATECACHESIZE");
		final Object querycachesize = realtimeStats.get("QUERYCACHESIZE");
		
		realtimeStats.put("APPLICATIONSCOPESSIZE",toKb(applicationscopessize));
		realtimeStats.put("SESSIONSCOPESSIZE",toKb(sessionscopessize));
		realtimeStats.put("SERVERSCOPESIZE",toKb(serverscopesize));
		realtimeStats.put("TEMPLATECACHESIZE",toKb(templatecachesize));
		realtimeStats.put("QUERYCACHESIZE",toKb(querycachesize));
	}
	
	/**
	 * Returns Integer 0 for NaN or zero, the double quotient for any other Number, and non-numeric
	 * input unchanged.
	 */
	private Object toKb(final Object applicationscopessize)
	{
		if(applicationscopessize instanceof Number)
		{
			final double value = ((Number) applicationscopessize).doubleValue();
			if(Double.isNaN(value) || value == 0)
			{
				return 0;
			}
			return (value / 1024);
		}
		return applicationscopessize;
	}
	
	/**
	 * The argument is not read; the result starts with the timeout keys but no previous values or
	 * hit count baseline, so its first capture behaves like a first capture.
	 */
	public ColdFusionServerMonitorProbe(final ColdFusionServerMonitorProbe original)
    {
    	this();
	}
    
    public ColdFusionServerMonitorProbe copy() 
	{
    	return new ColdFusionServerMonitorProbe(this);
	}

	public long getCaptureTime() 
	{
        return captureTime;
    }  
	/**
	 * Gets the real time stats. This method gets real time stats exposed by coldfusion server; the
	 * CFThread Stats are taken from the loadCFThreadData() method
	 */
	private Map<Object,Object> getRealtimeStats(Object monitoringService) 
	{
    	
        // Flattens the many monitoring-service calls into one map of upper-case keys; nearly every
        // value goes through zeroNullValue so a missing figure becomes 0L.
        final HashMap<Object, Object> realtimeStats = new HashMap<Object, Object>();

        final Map<Object,Object> cfThreadQueueStat = loadCFThreadData(monitoringService);
        final Map<Object, Object> monitorStatus = getValue(new HashMap<Object, Object>(),monitoringService,"getMonitorStatus");
        final Map<Object, Object> currentThrottleStats = getValue(new HashMap<Object, Object>(),monitoringService,"getCurrentThrottleStats");
        final Map<Object, Object> queryCacheStats = getValue(new HashMap<Object, Object>(),monitoringService,"getQueryCacheStats");
        final Map<Object, Object> templateCacheStats = getValue(new HashMap<Object, Object>(),monitoringService,"getTemplateCacheStats");
        final Map<Object,Object> memoryUtilizationSummary = getValue(new HashMap<Object, Object>(),monitoringService,"getMemoryUtilizationSummary");
        final Map<Object,Object> jvmMemoryStats = getValue(new HashMap<Object, Object>(),monitoringService,"getJVMMemoryStats");
        final Map<Object, Object> requestQueueStats = getValue(new HashMap<Object, Object>(),monitoringService,"getRequestQueueStats");
        
        final double requestLoad = getValue((double)0,monitoringService,"getRequestLoad");
        final double averageResponseTime = getValue((double)0,monitoringService,"getAverageResponseTime");
        
        final int loggedInUserCount = getValue(0,monitoringService,"getLoggedInUserCount");
        
        // getActiveSessionCount is looked up with one String parameter and called with null as
        // that argument.
        final int activeSessionCount = getValue(0,monitoringService,"getActiveSessionCount",new Class[]{String.class},new Object[]{null});
        
        realtimeStats.put("ACTIVESESSIONCOUNT", activeSessionCount);
        realtimeStats.put("APPLICATIONSCOPESSIZE",zeroNullValue(memoryUtilizationSummary.get("APPLICATIONSCOPESSIZE")));
        realtimeStats.put("AVGRESPONSETIME", averageResponseTime);
        realtimeStats.put("CACHEDQUERYCOUNT",zeroNullValue(queryCacheStats.get("COUNT")));
        realtimeStats.put("CFCREQQUEUED",zeroNullValue(requestQueueStats.get("CFCREQQUEUED")));
        realtimeStats.put("CFCREQRUNNING",zeroNullValue(requestQueueStats.get("CFCREQRUNNING")));
        realtimeStats.put("CFCREQTIMEDOUT",zeroNullValue(requestQueueStats.get("CFCREQTIMEDOUT")));
        realtimeStats.put("CFTHREADQUEUED",zeroNullValue(cfThreadQueueStat.get("CFTHREADSQUEUED")));
        realtimeStats.put("CFTHREADRUNNING",zeroNullValue(cfThreadQueueStat.get("CFTHREADSRUNNING")));
        realtimeStats.put("CONCURRENTUSERCOUNT", loggedInUserCount);
        realtimeStats.put("FLASHREMOTINGREQQUEUED",zeroNullValue(requestQueueStats.get("FLASHREMOTINGREQQUEUED")));
        realtimeStats.put("FLASHREMOTINGREQRUNNING",zeroNullValue(requestQueueStats.get("FLASHREMOTINGREQRUNNING")));
        realtimeStats.put("FLASHREMOTINGREQTIMEDOUT",zeroNullValue(requestQueueStats.get("FLASHREMOTINGREQTIMEDOUT")));
        realtimeStats.put("JVMFREEMEMORY",zeroNullValue(jvmMemoryStats.get("FREEMEMORY")));
        realtimeStats.put("JVMUSEDMEMORY",zeroNullValue(jvmMemoryStats.get("USEDMEMORY")));
        realtimeStats.put("QUERYCACHEHITRATIO",zeroNullValue(queryCacheStats.get("HITRATIO")));
        realtimeStats.put("QUERYCACHESIZE",zeroNullValue(queryCacheStats.get("SIZE")));
        realtimeStats.put("REQQUEUED",zeroNullValue(requestQueueStats.get("REQQUEUED")));
        realtimeStats.put("REQRUNNING",zeroNullValue(requestQueueStats.get("REQRUNNING")));
        realtimeStats.put("REQTIMEDOUT",zeroNullValue(requestQueueStats.get("REQTIMEDOUT")));
        realtimeStats.put("REQUESTLOAD", requestLoad);
        realtimeStats.put("SERVERSCOPESIZE",zeroNullValue(memoryUtilizationSummary.get("SERVERSCOPESIZE")));
        realtimeStats.put("SERVERTIME",zeroNullValue(monitorStatus.get("CURRENTSERVERTIME")));
        realtimeStats.put("SESSIONSCOPESSIZE",zeroNullValue(memoryUtilizationSummary.get("SESSIONSCOPESSIZE")));
        realtimeStats.put("TEMPLATECACHECOUNT",zeroNullValue(templateCacheStats.get("COUNT")));
        realtimeStats.put("TEMPLATECACHEHITRATIO",zeroNullValue(templateCacheStats.get("HITRATIO")));
        realtimeStats.put("TEMPLATECACHESIZE",zeroNullValue(templateCacheStats.get("SIZE")));
        realtimeStats.put("TEMPLATEREQQUEUED",zeroNullValue(requestQueueStats.get("TEMPLATEREQQUEUED")));
        realtimeStats.put("TEMPLATEREQRUNNING",zeroNullValue(requestQueueStats.get("TEMPLATEREQRUNNING")));
        realtimeStats.put("TEMPLATEREQTIMEDOUT",zeroNullValue(requestQueueStats.get("TEMPLATEREQTIMEDOUT")));
        realtimeStats.put("THROTTLEQUEUESIZE",zeroNullValue(currentThrottleStats.get("THROTTLEQUEUESIZE")));
        // Stored as a long so the throttle memory figure has a consistent type whatever numeric
        // type the server returns; an absent value becomes 0.
        realtimeStats.put("TOTALTHROTTLEMEMORYUSED",((Number)zeroNullValue(currentThrottleStats.get("TOTALTHROTTLEMEMORYUSED"))).longValue());
        realtimeStats.put("WEBSERVICEREQQUEUED",zeroNullValue(requestQueueStats.get("WEBSERVICEREQQUEUED")));
        realtimeStats.put("WEBSERVICEREQRUNNING",zeroNullValue(requestQueueStats.get("WEBSERVICEREQRUNNING")));
        realtimeStats.put("WEBSERVICEREQTIMEDOUT",zeroNullValue(requestQueueStats.get("WEBSERVICEREQTIMEDOUT")));
        
        return realtimeStats;
    }
	
	/**
	 * Returns a map that always holds CFTHREADSQUEUED and CFTHREADSRUNNING when the thread manager
	 * is not loaded (both 0); otherwise it holds whatever the server returned, plus fallback
	 * values.
	 */
	Map<Object, Object> loadCFThreadData(final Object monitoringService)
    {
		final Map<Object,Object> cfThreadQueueStat;
    	 if(ColdFusionServerStats.getInstance().isCFThreadManagerLoaded()) 
         {
        	 Map<Object, Object> _cfThreadQueueStat = getValue(new HashMap<Object,Object>(),monitoringService,"getCFThreadQueueStats");
        	 
        	 // When the server omits the running count, the queued count is forced to 0 and the
        	 // running count is read from the CFthreadDictionary singleton instead.
        	 if(_cfThreadQueueStat.get("CFTHREADSRUNNING") == null) //if CFThread Stats are not returned by CF
        	 {
	             try 
	             {
	            	//These values are either incorrect or not available in coldfusion
	 				_cfThreadQueueStat.put("CFTHREADSQUEUED",0);
	            	// Loaded through the monitoring service's own class loader; if the service is
	            	// null this throws, is caught below, and CFTHREADSRUNNING stays absent, so
	            	// getRealtimeStats later records 0.
	            	final Object cfThreadDictionaryInstance = 
						Class.forName("coldfusion.monitor.util.CFthreadDictionary", true, monitoringService.getClass().getClassLoader())
						.getMethod("getInstance")
						.invoke(null, (Object[])null);
					final Integer cfThreadsRunning = getValue(0, cfThreadDictionaryInstance, "getActiveThreadCount");
					_cfThreadQueueStat.put("CFTHREADSRUNNING",cfThreadsRunning);
				} 
	             catch (Exception e) 
				{
	            	debug(e);
				}				                               
				finally
				{
					// The map is returned in every case, including after a failed lookup, with
					// whatever values were set before the failure.
					cfThreadQueueStat = _cfThreadQueueStat;
				}
			}
        	 else cfThreadQueueStat = _cfThreadQueueStat;
		}
    	 else
    	 {
			 final HashMap<Object, Object> map = new HashMap<Object, Object>();
			 map.put("CFTHREADSRUNNING", 0);
			 map.put("CFTHREADSQUEUED", 0);
    		 cfThreadQueueStat = map;
    	 }
    	return cfThreadQueueStat;
    }

	/**
	 * Calls a public method by name and returns def on any exception, including a null instance, a
	 * missing method or an exception thrown by the method. The cast is unchecked, so a result of
	 * an unexpected type only fails where the caller uses it.
	 */
	@SuppressWarnings("unchecked")
	<T> T getValue(final T def, final Object instance, final String method,Class[] classes,Object[] params)
	{
		try 
        {
			return  (T) instance.getClass().getMethod(method,classes).invoke(instance,params);   
		} 
        catch(final Exception e) 
		{
    		debug(e);
		}
        return def;
	}
	<T> T getValue(final T def, final Object instance, final String method)
	{
		// Null parameter types and arguments select and call the no-argument form of the method.
		return getValue(def,instance,method,null,null);
	}
	/**
	 * Calls the given boolean method on the instance and returns its result as an int (1 for true, 0 otherwise).
	 * @param instance
	 * @param method
	 * @return int
	 */
	int getBooleanAsInt(Object instance, String method)
	{
		 // The Boolean result unboxes here; a failed call yields the false default.
		 boolean value = getValue(false,instance,method);
		 if(value) return 1;
		 else return 0;
	} 
   /**
    * Sole purpose of this method is to allow for easy JVM based debugging on site working cf servers
    * @param msg
    */
   private static void debug(String msg)
   {
       if(System.getProperty("frcoldfusionplugindebug") != null) {
            System.out.println("[DEBUG] FREC: " + msg);
       }
   }
   static void debug(Throwable t)
   {
       // Stack traces are printed only when the frcoldfusionplugindebug system property is set to
       // any value.
       if(System.getProperty("frcoldfusionplugindebug") != null) {
           t.printStackTrace();
       }
   }
    /**
     * Simple util method to zero fill any values that come out null 
     */
    Object zeroNullValue(Object obj) 
    {
        // Returns a Long 0 for null, so downstream Number checks and long conversions treat a
        // missing stat as zero.
        if(obj == null)
        {
        	// The exception is never thrown; it only provides a stack trace showing which lookup
        	// came back null when debugging is on.
        	debug(new Exception("zeroNullValue"));//purely for debug mode tracing 
        	return 0L;
        }
        return obj;
    }
    /**
     * Difference between two numeric values, or -1 if either is not a number
     */
    protected long delta(Object a1, Object b1) 
    {
        // Both values are truncated to long before subtracting, e.g. 105.9 and 100 gives 5.
        if(a1 instanceof Number && b1 instanceof Number) 
        {
            long a = ((Number)a1).longValue();
            long b = ((Number)b1).longValue();
            return a - b;
        }
        return -1; 
    }
    /**
     *  just a simple helper method to find if monitoring capability is available
     * @param classLoader
     * @return
     */
    public static boolean isMonitoringAvailable(final ClassLoader classLoader)
    {
    	try 
    	{
    		// The same reflective lookup capture uses; any Throwable, including a class that
    		// cannot be found or linked, makes the answer false rather than propagating.
    		final Object instasnce = Class.forName("coldfusion.server.ServiceFactory", true, classLoader).getMethod("getMonitoringService").invoke(null, (Object[])null);
    		return instasnce != null;
		} 
    	catch(final Throwable t) 
		{
    		debug(t);
		}
        return false;
    }
}
