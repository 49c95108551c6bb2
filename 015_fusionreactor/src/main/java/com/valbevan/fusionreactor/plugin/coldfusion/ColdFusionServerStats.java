/*
 * Reads ColdFusion server metrics through reflection, using a class loader that setClassLoader
 * supplies, so no server classes are referenced directly. One shared instance caches the service
 * objects it looks up: the license service, a monitoring service chosen by the detected API
 * variant, and for EIGHTEEN_OLD_API the JDBC pool and memory monitors. setCFVersion should run
 * before the monitor-backed calls, because the variant decides which service and which map keys
 * are used; with no variant set, getDBStats returns an empty list. Reflective reads fall back to a
 * default given by the caller, so an absent service yields zeros and false.
 */
package com.valbevan.fusionreactor.plugin.coldfusion;

import com.valbevan.fusionreactor.osgi.CFDBStats;
import com.valbevan.fusionreactor.osgi.ColdFusionHitCounts;
import com.valbevan.fusionreactor.osgi.IColdFusionServerStats;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ColdFusionServerStats implements IColdFusionServerStats {

	public enum ColdFusionVersion {
		PRE_EIGHTEEN,
		EIGHTEEN_OLD_API,
		EIGHTEEN_NEW_API,
	}

	private static final ColdFusionServerStats instance = new ColdFusionServerStats();
	/**
	 * Static and used by every lookup here; Class.forName with a null loader resolves from the
	 * bootstrap loader, so this should be set before the first lookup.
	 */
	private static ClassLoader classLoader;

	private static Object licenseService = null;

	private static Object monitorService = null;

	private volatile boolean cfThreadLoaded = false;
	/**
	 * The ColdFusion version / monitoring API variant detected for this server.
	 */
	private volatile ColdFusionVersion isCf2018;

	/**
	 * Per-DSN list of two AverageCFStatCalculator objects, with index 0 for total connections and
	 * index 1 for open connections; updateDbPoolAvg fills it and the EIGHTEEN_OLD_API branch of
	 * getDBStats reads it.
	 */
	private Map<String, List> avgStatHolder = new HashMap<String, List>();

	private Object jdbcMonitor;

	private ColdFusionServerStats() {
	}

	public static void setClassLoader(ClassLoader classLoader) {
		ColdFusionServerStats.classLoader = classLoader;
	}

	public static IColdFusionServerStats getInstance() {
		return instance;
	}

	/**
	 * Returns def when there is no target or method name; otherwise it calls the public
	 * no-argument method with that name.
	 */
	static public <T> T getValue(T def, Object instance, String method) {
		if (instance == null || method == null) {
			return def;
		}
		return getValue(def, instance, method, null, null);
	}

	/**
	 * Looks up a public method by name on the runtime class of instance and invokes it. Any
	 * exception, such as a missing method, a failure inside the method or a null instance, is
	 * swallowed and def is returned. The cast to T is unchecked, so a result of the wrong type
	 * fails only where the caller uses it.
	 */
	static public <T> T getValue(T def, Object instance, String method, Class[] classes, Object[] params) {
		try {
			return (T) instance.getClass().getMethod(method, classes).invoke(instance, params);
		} catch (Exception e) {
		}
		return def;
	}

	public void setCFThreadManagerLoaded() {
		this.cfThreadLoaded = true;
	}

	public boolean isCFThreadManagerLoaded() {
		return cfThreadLoaded;
	}

	/**
	 * Caches the license service from ServiceFactory in a static field; a failed lookup leaves the
	 * field null, so every later call tries again.
	 */
	public Object getLicenseService() {
		if (licenseService != null) {
			return licenseService;
		}
		try {
			licenseService = Class.forName("coldfusion.server.ServiceFactory", true, classLoader).
					getMethod("getLicenseService", (Class[]) null).
					invoke(null, (Object[]) null);
		} catch (Exception e) {
			licenseService = null;
		}
		return licenseService;
	}

	/**
	 * Uses getInMemoryMonitoringService for EIGHTEEN_NEW_API and getMonitoringService for any
	 * other variant, including none. The first non-null result stays in a static field and is
	 * reused even if the variant changes later.
	 */
	private Object getMonitor() {
		if (monitorService != null) {
			return monitorService;
		}
		try {
			if (this.getCFVersion() == ColdFusionVersion.EIGHTEEN_NEW_API) {
				monitorService = Class.forName("coldfusion.server.ServiceFactory", true, classLoader).
						getMethod("getInMemoryMonitoringService").invoke(null);
			} else {
				monitorService = Class.forName("coldfusion.server.ServiceFactory", true, classLoader).
						getMethod("getMonitoringService", (Class[]) null).invoke(null, (Object[]) null);
			}
		} catch (Exception e) {
			monitorService = null;
		}
		return monitorService;
	}

	@Override
	public ColdFusionHitCounts getHitCountStats() {
		// With no monitor, getValue returns the empty map, so every count below becomes 0.
		Map<Object, Object> hitCountStats = ColdFusionServerStats.getValue(new HashMap(), getMonitor(), "getHitCountStats");
		long templatehitcount = getHitCountValue(hitCountStats, "TEMPLATEHITCOUNT");
		long gatewayhitcount = getHitCountValue(hitCountStats, "GATEWAYHITCOUNT");
		long flashhitcount = getHitCountValue(hitCountStats, "FLASHHITCOUNT");
		long wshitcount = getHitCountValue(hitCountStats, "WSHITCOUNT");
		long rcfchitcount = getHitCountValue(hitCountStats, "RCFCHITCOUNT");
		long totalhitcount = getHitCountValue(hitCountStats, "TOTALHITCOUNT");
		return new ColdFusionHitCounts(templatehitcount, gatewayhitcount, flashhitcount, wshitcount, rcfchitcount, totalhitcount);
	}

	/**
	 * Missing or non-numeric entries count as 0; for example, an Integer 12 stored under the key
	 * gives 12L.
	 */
	private long getHitCountValue(Map<Object, Object> source, String id) {
		Object obj = source.get(id);
		if (obj != null && obj instanceof Number) {
			return ((Number) obj).longValue();
		}
		return 0;
	}

	@Override
	public void setCFVersion(ColdFusionVersion version) {
		this.isCf2018 = version;
	}

	@Override
	public ColdFusionVersion getCFVersion() {
		return isCf2018;
	}

	@Override
	public List<CFDBStats> getDBStats(int limit) {
		ArrayList<CFDBStats> cfdbStatses = new ArrayList<CFDBStats>();

		// The NEW_API and PRE_EIGHTEEN branches call the same monitor method but differ in key
		// case: the new API uses lower-case keys for the dsn and counts, the older one upper case,
		// and both use upper-case average keys.
		if (this.getCFVersion() == ColdFusionVersion.EIGHTEEN_NEW_API) {
			ArrayList<Object> getDbPoolStats = getValue(new ArrayList(), getMonitor(), "getDbPoolStats");

			for (Object dbPoolStat : getDbPoolStats) {
				Map<Object, Object> dbpoolstat = (Map<Object, Object>) dbPoolStat;
				// String.valueOf turns a missing dsn into the text "null", while a missing count
				// stays a null Number.
				String dsn = String.valueOf(dbpoolstat.get("dsn"));
				Number totalConnectionCount = ((Number) (dbpoolstat.get("total_connection_count")));
				Number openConnectionCount = ((Number) (dbpoolstat.get("open_connection_count")));
				Number maxConnectionCount = ((Number) (dbpoolstat.get("max_connection_count")));
				Number avgTotalConnectionCount = ((Number) (dbpoolstat.get("AVGTOTALCONNECTIONCOUNT")));
				Number avgOpenConnectionCount = ((Number) (dbpoolstat.get("AVGOPENCONNECTIONCOUNT")));
				cfdbStatses.add(new CFDBStats(dsn, totalConnectionCount, openConnectionCount, maxConnectionCount, avgTotalConnectionCount, avgOpenConnectionCount));
			}
		} else if (this.getCFVersion() == ColdFusionVersion.PRE_EIGHTEEN) {
			ArrayList<Object> getDbPoolStats = getValue(new ArrayList(), getMonitor(), "getDbPoolStats");

			for (Object dbPoolStat : getDbPoolStats) {
				Map<Object, Object> dbpoolstat = (Map<Object, Object>) dbPoolStat;
				String dsn = String.valueOf(dbpoolstat.get("DSN"));
				Number totalConnectionCount = ((Number) (dbpoolstat.get("TOTALCONNECTIONCOUNT")));
				Number openConnectionCount = ((Number) (dbpoolstat.get("OPENCONNECTIONCOUNT")));
				Number maxConnectionCount = ((Number) (dbpoolstat.get("MAXCONNECTIONCOUNT")));
				Number avgTotalConnectionCount = ((Number) (dbpoolstat.get("AVGTOTALCONNECTIONCOUNT")));
				Number avgOpenConnectionCount = ((Number) (dbpoolstat.get("AVGOPENCONNECTIONCOUNT")));
				cfdbStatses.add(new CFDBStats(dsn, totalConnectionCount, openConnectionCount, maxConnectionCount, avgTotalConnectionCount, avgOpenConnectionCount));
			}
		} else if (this.getCFVersion() == ColdFusionVersion.EIGHTEEN_OLD_API) {
			// The pool maps here carry no averages, so they come from the calculators that
			// updateDbPoolAvg updates; a DSN not seen there yet reports averages of 0.
			List<Object> dbPoolStats = getValue(new ArrayList(), getJdbcMonitor(), "getDbPoolStats");

			for (Object dbPoolStat : dbPoolStats) {
				Map<Object, Object> dbpoolstat = (Map<Object, Object>) dbPoolStat;
				String dsn = String.valueOf(dbpoolstat.get("dsn"));
				Number avgTotalConnectionCount = 0;
				Number avgOpenConnectionCount = 0;
				if (avgStatHolder.get(dsn) != null) {
					List avgStats = avgStatHolder.get(dsn);
					AverageCFStatCalculator avgTotalPoolStat = (AverageCFStatCalculator) avgStats.get(0);
					AverageCFStatCalculator avgOpenPoolStat = (AverageCFStatCalculator) avgStats.get(1);
					// Passed through AverageCFStatCalculator.round with 0, then cut to int by
					// intValue when the CFDBStats is built below.
					avgTotalConnectionCount = AverageCFStatCalculator.round(avgTotalPoolStat.getAvg(), 0);
					avgOpenConnectionCount = AverageCFStatCalculator.round(avgOpenPoolStat.getAvg(), 0);
				}

				Number totalConnectionCount = ((Number) (dbpoolstat.get("total_connection_count")));
				Number openConnectionCount = ((Number) (dbpoolstat.get("open_connection_count")));
				Number maxConnectionCount = ((Number) (dbpoolstat.get("max_connection_count")));
				cfdbStatses.add(new CFDBStats(dsn, totalConnectionCount, openConnectionCount, maxConnectionCount, avgTotalConnectionCount.intValue(), avgOpenConnectionCount.intValue()));
			}
		}

		// Sorts descending by total connection count and keeps the first limit entries. For
		// example, with counts 5, 2 and 9 and a limit of 2, the result keeps 9 and 5. A null total
		// connection count throws here.
		if (cfdbStatses.size() > limit) {
            Collections.sort(cfdbStatses, new Comparator<CFDBStats>() {
                @Override
                public int compare(final CFDBStats o1, final CFDBStats o2) {
                    long x = o1.getTotalConnectionCount().longValue();
                    long y = o2.getTotalConnectionCount().longValue();
                    return (x > y) ? -1 : ((x == y) ? 0 : 1);
                }
            });
			// Arrays.copyOf keeps the first limit entries of the sorted array. The list returned
			// in this branch is fixed-size, unlike the ArrayList returned when no trimming is
			// needed. A negative limit makes copyOf throw.
			CFDBStats[] cfdbStatses1 = Arrays.copyOf(cfdbStatses.toArray(new CFDBStats[]{}), limit);
			return Arrays.asList(cfdbStatses1);
		} else {
			return cfdbStatses;
		}
	}

	@Override
	public void updateDbPoolAvg() {
		// Reads the JDBC pool monitor whatever variant is set. It creates the two calculators for
		// a DSN the first time that DSN is seen, then feeds each one the current total or open
		// count. A missing count throws NullPointerException when it is unboxed.
		List<Object> dbPoolStats = getValue(new ArrayList(), getJdbcMonitor(), "getDbPoolStats");
		for (Object dbPoolStat : dbPoolStats) {
			Map<Object, Object> dbpoolstat = (Map<Object, Object>) dbPoolStat;
			String dsn = String.valueOf(dbpoolstat.get("dsn"));
			if (avgStatHolder.get(dsn) == null) {
				ArrayList<AverageCFStatCalculator> averageCFStatCalculators = new ArrayList<AverageCFStatCalculator>();
				AverageCFStatCalculator avgTotalPoolStat = new AverageCFStatCalculator();
				AverageCFStatCalculator avgOpenPoolStat = new AverageCFStatCalculator();
				averageCFStatCalculators.add(avgTotalPoolStat);
				averageCFStatCalculators.add(avgOpenPoolStat);
				avgStatHolder.put(dsn, averageCFStatCalculators);
			}
			List avgStats = avgStatHolder.get(dsn);
			AverageCFStatCalculator avgTotalPoolStat = (AverageCFStatCalculator) avgStats.get(0);
			AverageCFStatCalculator avgOpenPoolStat = (AverageCFStatCalculator) avgStats.get(1);
			avgTotalPoolStat.updateData(((Number) (dbpoolstat.get("total_connection_count"))).doubleValue());
			avgOpenPoolStat.updateData(((Number) (dbpoolstat.get("open_connection_count"))).doubleValue());
		}
	}

	@Override
	public boolean isMonitoringEnabled() {
		// For the old API variant, monitoring is reported as enabled without asking the server.
		if (this.getCFVersion() == ColdFusionVersion.EIGHTEEN_OLD_API)
			return true;
		else
			return getValue(false, getMonitor(), "isMonitoringEnabled");
	}
	@Override
	public boolean isMemoryMonitoringEnabled() {
		// For the old API variant, memory monitoring is always reported as off.
		if (this.getCFVersion() == ColdFusionVersion.EIGHTEEN_OLD_API)
			return false;
		else
			return getValue(false, getMonitor(), "isMemoryMonitoringEnabled");
	}

	@Override
	public boolean isStandard() {
		return getValue(false, getLicenseService(), "isStandard");
	}

	@Override
	public boolean isProfilingEnabled() {
		// For the old API variant, the flag comes from the memory monitor singleton instead of the
		// monitoring service.
		if (this.getCFVersion() == ColdFusionVersion.EIGHTEEN_OLD_API)
			return getValue(false, getMemoryMonitor(), "isProfilingEnabled");
		else
		return getValue(false, getMonitor(), "isProfilingEnabled");
	}

	private Object memoryMonitor;

	/**
	 * Caches the MemoryMonitor singleton once it is found. While the lookup fails, the field stays
	 * null and is retried on each call, and the stack trace is printed only when the
	 * frcoldfusionplugindebug system property is set.
	 */
	private Object getMemoryMonitor() {
		if (memoryMonitor == null) {
			try {
				memoryMonitor = Class.forName("coldfusion.monitor.memory.MemoryMonitor", true, classLoader).getMethod("getInstance").invoke(null);
			} catch (Exception e) {
				if (System.getProperty("frcoldfusionplugindebug") != null) {
					memoryMonitor = null;
					e.printStackTrace();
				}
			}
		}
		return memoryMonitor;
	}

	/**
	 * Same lazy lookup and debug-only trace as getMemoryMonitor, here for the JDBCPoolMonitor
	 * singleton that feeds the old API pool statistics.
	 */
	private Object getJdbcMonitor() {
		if (jdbcMonitor == null) {
			try {
				jdbcMonitor = Class.forName("coldfusion.monitor.sql.JDBCPoolMonitor", true, classLoader).getMethod("getInstance").invoke(null);
			} catch (Exception e) {
				if (System.getProperty("frcoldfusionplugindebug") != null) {
					jdbcMonitor = null;
					e.printStackTrace();
				}
			}
		}
		return jdbcMonitor;
	}

}
