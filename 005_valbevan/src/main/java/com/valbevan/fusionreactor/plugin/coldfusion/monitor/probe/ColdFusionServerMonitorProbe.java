/*
 * Samples a ColdFusion server's monitoring service by reflection, through a class loader that can
 * see the server's classes, and turns every failed call into an empty or zero fallback. capture
 * drives the work: it looks up the service, reads datasource-pool and hit-count stats, and builds
 * a flat realtime map with getRealtimeStats. When configured, it then writes three kinds of
 * space-separated lines through FRAPI and posts an active-session metric. Between calls it keeps
 * the previous hit-count map and capture time, so each capture can log per-counter deltas and the
 * elapsed milliseconds. zeroNullValue and delta keep every logged column filled, and debug prints
 * stack traces only when a system property is set.
 */
package com.valbevan.fusionreactor.plugin.coldfusion.monitor.probe;

import com.valbevan.fusionreactor.api.FRAPI;
import com.valbevan.fusionreactor.plugin.coldfusion.commons.FusionReactorColdFusionPluginHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds the results of the latest capture and the hit counts of the one before it, so a single
 * instance should be reused across captures for the deltas to mean anything.
 */
public class ColdFusionServerMonitorProbe {

	/**
	 * Lock for the sampling and logging in capture, so two threads calling capture on one probe do
	 * not interleave their reads of the shared stat fields.
	 */
	private Object probeSynchronzierObject = new Object();
	
   private long captureTime;
   /**
    * Stored as 0 or 1 rather than a boolean so it prints as a numeric column at the end of the
    * realtime log line.
    */
   private int isMemoryMonitoringEnabled = 0;
   private int isProfilingEnabled = 0;
   /**
    * Null until the first capture; afterwards it is the hit-count map from the previous capture,
    * which the deltas subtract from.
    */
   private Map previousHitcountStats = null;
   private List dbPoolStats;
   private Map hitcountStats;
   private Map realtimeStats;
   /**
    * Milliseconds timestamp of the previous capture, subtracted from the current one to give the
    * last column of the hit-count line.
    */
   private long previousCaptureTime = 0;
   
  public ColdFusionServerMonitorProbe() {
  }

   public ColdFusionServerMonitorProbe(ColdFusionServerMonitorProbe cfl) {
   }


   /**
    * Returns this so the caller can chain or keep the probe. The class loader must resolve
    * ColdFusion's ServiceFactory, and the helper supplies the configuration switches that decide
    * whether anything is logged or posted.
    */
   public ColdFusionServerMonitorProbe capture(ClassLoader classLoader, FusionReactorColdFusionPluginHelper helper) {
	   synchronized (probeSynchronzierObject)
	   {
		   captureTime = System.currentTimeMillis();
		   
		   	//a null monitoring service makes every lookup below fall back to an empty or zero value
		   	Object monitoringService=null;
		   	
			try {
				// Calls the static ServiceFactory.getMonitoringService with no arguments; the null
				// argument arrays mean an empty parameter list, and true forces the class to be
				// initialised.
				monitoringService = Class.forName("coldfusion.server.ServiceFactory", true, classLoader).getMethod("getMonitoringService", (Class[])null).invoke(null, (Object[])null);
			} catch (Exception e1) {
				monitoringService=null;
				debug(e1);
			}
			
			try {
				// If the service lookup failed, monitoringService is null, so getClass throws a
				// NullPointerException that lands here and leaves an empty pool list; nothing is
				// logged per pool.
				dbPoolStats = (List) monitoringService.getClass().getMethod("getDbPoolStats", (Class[])null).invoke(monitoringService, (Object[])null);
			} catch (Exception e1) {
				dbPoolStats = new ArrayList();
				debug(e1);
			}
			try {
				hitcountStats = (Map) monitoringService.getClass().getMethod("getHitCountStats", (Class[])null).invoke(monitoringService, (Object[])null);
			} catch (Exception e1) {
				hitcountStats  = new HashMap();
				debug(e1);
			}
			// getRealtimeStats copes with a null service the same way, since each of its
			// reflective calls fails separately and falls back to zero.
			realtimeStats = getRealtimeStats(monitoringService);        

			//first capture: deltas start from zero
			if (previousHitcountStats==null) {
				// Pointing previous at the very same map makes every delta 0 and the elapsed time
				// 0 on this first pass.
				previousHitcountStats=hitcountStats;
				previousCaptureTime=captureTime;
			}
			
			try {
				Boolean value = (Boolean) monitoringService.getClass().getMethod("isMemoryMonitoringEnabled", (Class[])null).invoke(monitoringService, (Object[])null);
				// Unboxing a null result would throw here too, and the catch below turns that into
				// 0.
				if (value) {
					isMemoryMonitoringEnabled = 1;	        
				}
 				else {
 					isMemoryMonitoringEnabled = 0;
 				}
			} catch (Exception e1) {
				isMemoryMonitoringEnabled = 0;
				debug(e1);
			} 
			
			try {
				Boolean value = (Boolean) monitoringService.getClass().getMethod("isProfilingEnabled", (Class[])null).invoke(monitoringService, (Object[])null);
				if (value) {
	 					isProfilingEnabled = 1;
	 				} else {
	 					isProfilingEnabled = 0;
				}
	 		} catch (Exception e1) {
		 		isProfilingEnabled = 0;
		 		debug(e1);
	 		} 
 		
	 		if (realtimeStats.get("REQTIMEDOUT")==null) realtimeStats.put("REQTIMEDOUT", new Long(-1));
			
			// Logging runs only when the configuration value equals "true", ignoring case; a
			// missing key turns it off.
			if (helper.getPluginConfigurationValue("log.coldfusionservermontior")!=null && ((String) helper.getPluginConfigurationValue("log.coldfusionservermontior")).equalsIgnoreCase("true")) {
			   // Columns carry no names and are separated by single spaces, so their order and
			   // count must stay as written for the line to be read by position.
			   FRAPI.getInstance().log(
						"realtimestats",
						null,
						captureTime + " " +
						FusionReactorColdFusionPluginHelper.getLogFileVersion() + " " + 
						FRAPI.getInstance().getStartedAt() + " " +
						realtimeStats.get("ACTIVESESSIONCOUNT") + " " + 
						realtimeStats.get("APPLICATIONSCOPESSIZE") + " " + 
						realtimeStats.get("AVGRESPONSETIME") + " " + 
						realtimeStats.get("CACHEDQUERYCOUNT") + " " + 
						realtimeStats.get("CFCREQQUEUED") + " " + 

						realtimeStats.get("CFCREQRUNNING") + " " + 
						realtimeStats.get("CFCREQTIMEDOUT") + " " + 
						realtimeStats.get("CFTHREADQUEUED") + " " + 
						realtimeStats.get("CFTHREADRUNNING") + " " + 
						realtimeStats.get("CONCURRENTUSERCOUNT") + " " + 
						realtimeStats.get("FLASHREMOTINGREQQUEUED") + " " + 
						realtimeStats.get("FLASHREMOTINGREQRUNNING") + " " +
						realtimeStats.get("FLASHREMOTINGREQTIMEDOUT") + " " +
						realtimeStats.get("JVMFREEMEMORY") + " " + 
						realtimeStats.get("JVMUSEDMEMORY") + " " + 
						realtimeStats.get("QUERYCACHEHITRATIO") + " " + 
						realtimeStats.get("QUERYCACHESIZE") + " " + 
						realtimeStats.get("REQQUEUED") + " " + 
						realtimeStats.get("REQRUNNING") + " " + 
						
						realtimeStats.get("REQTIMEDOUT") + " " +
						realtimeStats.get("REQUESTLOAD") + " " + 
						realtimeStats.get("SERVERSCOPESIZE") + " " + 
						realtimeStats.get("SESSIONSCOPESSIZE") + " " + 
						
						realtimeStats.get("TEMPLATECACHECOUNT") + " " + 
						realtimeStats.get("TEMPLATECACHEHITRATIO") + " " + 
						realtimeStats.get("TEMPLATECACHESIZE") + " " + 
						realtimeStats.get("TEMPLATEREQQUEUED") + " " + 
						realtimeStats.get("TEMPLATEREQRUNNING") + " " + 
						realtimeStats.get("TEMPLATEREQTIMEDOUT") + " " + 
						realtimeStats.get("THROTTLEQUEUESIZE") + " " + 
						realtimeStats.get("TOTALTHROTTLEMEMORYUSED") + " " + 
						realtimeStats.get("WEBSERVICEREQQUEUED") + " " + 
						realtimeStats.get("WEBSERVICEREQRUNNING") + " " + 
						realtimeStats.get("WEBSERVICEREQTIMEDOUT") + " " + 
						isMemoryMonitoringEnabled + " " +
						isProfilingEnabled
				);
				
				 //one log line per datasource pool
				 for (int i = 0; i < dbPoolStats.size(); i++) {
					 // Each pool entry is treated as a map; a missing field, including DSN, is
					 // written as 0 so the pool line keeps six value columns.
					 Map dbpoolstat = (Map) dbPoolStats.get(i);
					 FRAPI.getInstance().log("dbpoolstats", null, 
					 captureTime + " " + FusionReactorColdFusionPluginHelper.getLogFileVersion() + " " + FRAPI.getInstance().getStartedAt() + " " + 
					 zeroNullValue(dbpoolstat.get("AVGOPENCONNECTIONCOUNT")) + " " +
					 zeroNullValue(dbpoolstat.get("AVGTOTALCONNECTIONCOUNT")) + " " +
					 zeroNullValue(dbpoolstat.get("DSN")) + " " +
					 zeroNullValue(dbpoolstat.get("MAXCONNECTIONCOUNT")) + " " + 
					 zeroNullValue(dbpoolstat.get("OPENCONNECTIONCOUNT")) + " " + 
					 zeroNullValue(dbpoolstat.get("TOTALCONNECTIONCOUNT"))
					 );
				 }
				 
				//each hit count is followed by its change since the previous capture; the last value is the elapsed time in ms
				FRAPI.getInstance().log(
				"hitcountstats", null,
				captureTime + " " +
				FusionReactorColdFusionPluginHelper.getLogFileVersion() + " " + 
				FRAPI.getInstance().getStartedAt() + " " +
				
				zeroNullValue(hitcountStats.get("TEMPLATEHITCOUNT")) + " " +
				delta(zeroNullValue(hitcountStats.get("TEMPLATEHITCOUNT")),zeroNullValue(previousHitcountStats.get("TEMPLATEHITCOUNT"))) + " " + 
				
				zeroNullValue(hitcountStats.get("GATEWAYHITCOUNT")) + " " + 
				delta(zeroNullValue(hitcountStats.get("GATEWAYHITCOUNT")),zeroNullValue(previousHitcountStats.get("GATEWAYHITCOUNT"))) + " " + 
				
				zeroNullValue(hitcountStats.get("FLASHHITCOUNT")) + " " +
				delta(zeroNullValue(hitcountStats.get("FLASHHITCOUNT")),zeroNullValue(previousHitcountStats.get("FLASHHITCOUNT"))) + " " + 

				zeroNullValue(hitcountStats.get("RCFCHITCOUNT")) + " " + 
				delta(zeroNullValue(hitcountStats.get("RCFCHITCOUNT")),zeroNullValue(previousHitcountStats.get("RCFCHITCOUNT"))) + " " + 

				zeroNullValue(hitcountStats.get("WSHITCOUNT")) + " " +
				delta(zeroNullValue(hitcountStats.get("WSHITCOUNT")),zeroNullValue(previousHitcountStats.get("WSHITCOUNT"))) + " " + 

				zeroNullValue(hitcountStats.get("TOTALHITCOUNT")) + " " +
				delta(zeroNullValue(hitcountStats.get("TOTALHITCOUNT")),zeroNullValue(previousHitcountStats.get("TOTALHITCOUNT")))  + " " + 
				(getCaptureTime()-previousCaptureTime)
				 );

			}
			
			try {
				// ACTIVESESSIONCOUNT is always stored as an Integer by getRealtimeStats, so the
				// cast holds; any other failure while posting is only sent to debug.
				if (helper.getPluginConfigurationValue("metric.activesessioncount")!=null && ((String) helper.getPluginConfigurationValue("metric.activesessioncount")).equalsIgnoreCase("true")) FRAPI.getInstance().postNumericAggregateMetric("/ColdFusionServerMonitor/ACTIVESESSIONCOUNT", ((Integer) realtimeStats.get("ACTIVESESSIONCOUNT")).intValue());
			} catch (Exception e) {
				 debug(e);
			}
	   }
	   // Current hit counts and time become the baseline for the next capture's deltas.
	   previousHitcountStats=hitcountStats;
	   previousCaptureTime=captureTime;
		return this;
   }
   

   public ColdFusionServerMonitorProbe copy() {
      return new ColdFusionServerMonitorProbe(this);
   }

   /**
    * Used by capture itself when computing the elapsed time column.
    */
   public long getCaptureTime()
   {
      return captureTime;
   }

   /**
    * Each service getter sits in its own try, so one missing or failing method leaves the others
    * intact. Failed map getters become empty maps, whose lookups return null and are then written
    * as 0 by zeroNullValue.
    */
   private Map getRealtimeStats(Object monitoringService) {
	   
	   Map realtimeStats = new HashMap();
	   Map monitorStatus = null;
	   Map currentThrottleStats = null;
	   Map queryCacheStats = null;
	   Map templateCacheStats = null;
	   Map memoryUtilizationSummary = null;
	   Map jvmMemoryStats  = null;
	   Map cfThreadQueueStat = null;
	   Map requestQueueStats = null;
	   double requestLoad=0;
	   double averageResponseTime=0;
	   int loggedInUserCount=0;
	   int activeSessionCount=0;
	   
	   try {
			monitorStatus = (Map) monitoringService.getClass().getMethod("getMonitorStatus", (Class[])null).invoke(monitoringService, (Object[])null);
		} catch (Exception e) {
			monitorStatus = new HashMap();
			debug(e);
		} 
		try {
			currentThrottleStats = (Map) monitoringService.getClass().getMethod("getCurrentThrottleStats", (Class[])null).invoke(monitoringService, (Object[])null);
		} catch (Exception e) {
			currentThrottleStats = new HashMap();
			debug(e);
		} 
		try {
			queryCacheStats = (Map) monitoringService.getClass().getMethod("getQueryCacheStats", (Class[])null).invoke(monitoringService, (Object[])null);
		} catch (Exception e) {
			queryCacheStats = new HashMap();
			debug(e);
		} 
		try {
			templateCacheStats = (Map) monitoringService.getClass().getMethod("getTemplateCacheStats", (Class[])null).invoke(monitoringService, (Object[])null);
		} catch (Exception e) {
			templateCacheStats = new HashMap();
			debug(e);
		} 
		try {
			memoryUtilizationSummary = (Map) monitoringService.getClass().getMethod("getMemoryUtilizationSummary", (Class[])null).invoke(monitoringService, (Object[])null);
		} catch (Exception e) {
			memoryUtilizationSummary = new HashMap();
			debug(e);
		}
		try {
			jvmMemoryStats = (Map) monitoringService.getClass().getMethod("getJVMMemoryStats", (Class[])null).invoke(monitoringService, (Object[])null);
		} catch (Exception e) {
			jvmMemoryStats = new HashMap();
			debug(e);
		} 
	   
	   try {
		cfThreadQueueStat = new HashMap();
		// The queued cfthread count is fixed at 0; only the running count is fetched below.
		cfThreadQueueStat.put("CFTHREADSQUEUED", new Integer(0));
		
		//the running cfthread count comes from the CFthreadDictionary singleton, loaded via the monitoring service's class loader
		Object CFthreadDictionaryInstance = Class.forName("coldfusion.monitor.util.CFthreadDictionary", true, monitoringService.getClass().getClassLoader()).getMethod("getInstance", (Class[])null).invoke(null, (Object[])null);
		// Reads the running cfthread count by reflection from the CFthreadDictionary singleton
		// returned above.
		Integer cfThreadsRunning = (Integer) CFthreadDictionaryInstance.getClass().getMethod("getActiveThreadCount", (Class[])null).invoke(CFthreadDictionaryInstance, (Object[])null);	
		cfThreadQueueStat.put("CFTHREADSRUNNING", cfThreadsRunning);
		}
		catch (Exception e) {
			// On any failure the map is emptied, so both thread values fall through to
			// zeroNullValue and come out as a Long 0 instead of an Integer.
			cfThreadQueueStat = new HashMap();
			debug(e);
		} 
		try {
			requestQueueStats = (Map) monitoringService.getClass().getMethod("getRequestQueueStats", (Class[])null).invoke(monitoringService, (Object[])null);
		} catch (Exception e) {
			requestQueueStats = new HashMap();
			debug(e);
		} 
		try{
			requestLoad = ((Double) monitoringService.getClass().getMethod("getRequestLoad", (Class[])null).invoke(monitoringService, (Object[])null)).doubleValue();
		}
		catch (Exception e){
			requestLoad=0;
			debug(e);
		}
		try{
			averageResponseTime = ((Double) monitoringService.getClass().getMethod("getAverageResponseTime", (Class[])null).invoke(monitoringService, (Object[])null)).doubleValue();
		}
		catch (Exception e){
			averageResponseTime=0;
			debug(e);
		}
		try{
			loggedInUserCount = ((Integer) monitoringService.getClass().getMethod("getLoggedInUserCount", (Class[])null).invoke(monitoringService, (Object[])null)).intValue();
		}
		catch (Exception e){
			loggedInUserCount=0;
			debug(e);
		}
		try{
			// getActiveSessionCount takes one String parameter; the new Object[] {null} array
			// passes a single null argument rather than no arguments.
			activeSessionCount = ((Integer) monitoringService.getClass().getMethod("getActiveSessionCount", new Class[] {java.lang.String.class}).invoke(monitoringService, new Object[] {null})).intValue();
		}
		catch (Exception e){
			activeSessionCount=0;
			debug(e);
		}
	   
		  	// Several output keys differ from the service's own keys, for example CACHEDQUERYCOUNT
		  	// comes from the query cache's COUNT and JVMFREEMEMORY from FREEMEMORY. SERVERTIME is
		  	// stored here but is not among the columns capture logs.
		  	realtimeStats.put("ACTIVESESSIONCOUNT", new Integer(activeSessionCount));
			realtimeStats.put("APPLICATIONSCOPESSIZE", zeroNullValue(memoryUtilizationSummary.get("APPLICATIONSCOPESSIZE")));
		  	realtimeStats.put("AVGRESPONSETIME", new Double(averageResponseTime));
			realtimeStats.put("CACHEDQUERYCOUNT", zeroNullValue(queryCacheStats.get("COUNT")));
			realtimeStats.put("CFCREQQUEUED", zeroNullValue(requestQueueStats.get("CFCREQQUEUED")));
			realtimeStats.put("CFCREQRUNNING", zeroNullValue(requestQueueStats.get("CFCREQRUNNING")));
			realtimeStats.put("CFCREQTIMEDOUT", zeroNullValue(requestQueueStats.get("CFCREQTIMEDOUT")));
			realtimeStats.put("CFTHREADQUEUED", zeroNullValue(cfThreadQueueStat.get("CFTHREADSQUEUED")));
			realtimeStats.put("CFTHREADRUNNING", zeroNullValue(cfThreadQueueStat.get("CFTHREADSRUNNING")));
		  	realtimeStats.put("CONCURRENTUSERCOUNT", new Integer(loggedInUserCount));
			realtimeStats.put("FLASHREMOTINGREQQUEUED", zeroNullValue(requestQueueStats.get("FLASHREMOTINGREQQUEUED")));
			realtimeStats.put("FLASHREMOTINGREQRUNNING", zeroNullValue(requestQueueStats.get("FLASHREMOTINGREQRUNNING")));
			realtimeStats.put("FLASHREMOTINGREQTIMEDOUT", zeroNullValue(requestQueueStats.get("FLASHREMOTINGREQTIMEDOUT")));
			realtimeStats.put("JVMFREEMEMORY", zeroNullValue(jvmMemoryStats.get("FREEMEMORY")));
			realtimeStats.put("JVMUSEDMEMORY", zeroNullValue(jvmMemoryStats.get("USEDMEMORY")));
			realtimeStats.put("QUERYCACHEHITRATIO", zeroNullValue(queryCacheStats.get("HITRATIO")));							
			realtimeStats.put("QUERYCACHESIZE", zeroNullValue(queryCacheStats.get("SIZE")));
			realtimeStats.put("REQQUEUED", zeroNullValue(requestQueueStats.get("REQQUEUED")));
			realtimeStats.put("REQRUNNING", zeroNullValue(requestQueueStats.get("REQRUNNING")));
			realtimeStats.put("REQTIMEDOUT", zeroNullValue(requestQueueStats.get("REQTIMEDOUT")));
			realtimeStats.put("REQUESTLOAD", new Double(requestLoad));								
			realtimeStats.put("SERVERSCOPESIZE", zeroNullValue(memoryUtilizationSummary.get("SERVERSCOPESIZE")));
			realtimeStats.put("SERVERTIME", zeroNullValue(monitorStatus.get("CURRENTSERVERTIME")));
			realtimeStats.put("SESSIONSCOPESSIZE", zeroNullValue(memoryUtilizationSummary.get("SESSIONSCOPESSIZE")));
			realtimeStats.put("TEMPLATECACHECOUNT", zeroNullValue(templateCacheStats.get("COUNT")));
			realtimeStats.put("TEMPLATECACHEHITRATIO", zeroNullValue(templateCacheStats.get("HITRATIO")));
			realtimeStats.put("TEMPLATECACHESIZE", zeroNullValue(templateCacheStats.get("SIZE")));
			realtimeStats.put("TEMPLATEREQQUEUED", zeroNullValue(requestQueueStats.get("TEMPLATEREQQUEUED")));
			realtimeStats.put("TEMPLATEREQRUNNING", zeroNullValue(requestQueueStats.get("TEMPLATEREQRUNNING")));
			realtimeStats.put("TEMPLATEREQTIMEDOUT", zeroNullValue(requestQueueStats.get("TEMPLATEREQTIMEDOUT")));
			realtimeStats.put("THROTTLEQUEUESIZE", zeroNullValue(currentThrottleStats.get("THROTTLEQUEUESIZE")));
			// Whatever numeric type the throttle total arrives as, it is stored as a Long; a
			// missing value becomes 0.
			realtimeStats.put("TOTALTHROTTLEMEMORYUSED", new Long(((Number) (Number) zeroNullValue(currentThrottleStats.get("TOTALTHROTTLEMEMORYUSED"))).longValue()));							
			realtimeStats.put("WEBSERVICEREQQUEUED", zeroNullValue(requestQueueStats.get("WEBSERVICEREQQUEUED")));
			realtimeStats.put("WEBSERVICEREQRUNNING", zeroNullValue(requestQueueStats.get("WEBSERVICEREQRUNNING")));
			realtimeStats.put("WEBSERVICEREQTIMEDOUT", zeroNullValue(requestQueueStats.get("WEBSERVICEREQTIMEDOUT")));
   
   	// The returned map always holds every key put above, so lookups by capture never see null for
   	// these names.
   	return realtimeStats;
   }
  
  /**
   * Prints the stack trace when the frcoldfusionplugindebug system property is set.
   */
  private static void debug(Throwable t) {
    // Any value of the property, even an empty one, turns the stack traces on.
    if (System.getProperty("frcoldfusionplugindebug")!=null) {
    	t.printStackTrace();  
    }
  }
  
  //replaces a missing value with 0 so the log columns stay aligned
  private Object zeroNullValue(Object o) {
	  if (o==null) {
		  // The exception is never thrown; it only records, when debugging is on, the stack at
		  // which a missing value was replaced.
		  debug(new Exception("zeroNullValue"));
		  return new Long(0);
	  }
	  return o;
  }

  //difference of two numbers, or -1 when either is not a number
  private long delta(Object value1,Object value2) {
	  // For example, delta(Long 1500, Integer 1200) returns 300, while delta("abc", 3) returns -1.
	  // A counter missing from both maps arrives as Long 0 twice and gives 0, not -1.
	  if (value1 instanceof java.lang.Number && value2 instanceof java.lang.Number) return ((Number) value1).longValue()-((Number) value2).longValue();
	  else return -1;
  }

	public String toStringNoDateTime() {
		return "not implemented yet";
	}

   /**
    * Static check that a ColdFusion monitoring service can be obtained through this class loader,
    * using the same lookup that capture performs.
    */
   public static boolean isMonitoringAvailable(ClassLoader classLoader)
   {
	   try {
		   // True only when the lookup succeeds and returns a non-null service. Catching Throwable
		   // also turns class-loading errors into false.
		   return Class.forName("coldfusion.server.ServiceFactory", true, classLoader).getMethod("getMonitoringService", (Class[])null).invoke(null, (Object[])null)!=null;
		} catch (Throwable t) {	
			debug(t);
		}
	return false;
			
   }

	
}
