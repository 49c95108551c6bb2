package com.valbevan.fusionreactor.plugin.coldfusion;

import com.valbevan.fusionreactor.osgi.CFDBStats;
import com.valbevan.fusionreactor.osgi.ColdFusionHitCounts;
import com.valbevan.fusionreactor.osgi.IColdFusionServerStats;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 
 * The implementation of {@link IColdFusionServerStats}
 * Reads its values from the ColdFusion monitoring service via reflection.
 *
 */
public class ColdFusionServerStats implements IColdFusionServerStats {

	/**
	 * Private so the only instance is the one returned by getInstance.
	 */
	private ColdFusionServerStats() {};

	private static final ColdFusionServerStats instance = new ColdFusionServerStats();

	/**
	 * Static and shared by every caller; until it is set, getMonitor looks the service factory up
	 * with a null loader.
	 */
	private static ClassLoader classLoader = null;

	private volatile boolean cfThreadLoaded = false;

	public static void setClassLoader(ClassLoader classLoader) {
		ColdFusionServerStats.classLoader = classLoader;
	}

	/* (non-Javadoc)
	 * @see com.valbevan.fusionreactor.osgi.IColdFusionServerStats#setCFThreadManagerLoaded()
	 */
	public void setCFThreadManagerLoaded() {
		this.cfThreadLoaded = true;
	}
	/* (non-Javadoc)
	 * @see com.valbevan.fusionreactor.osgi.IColdFusionServerStats#isCFThreadManagerLoaded()
	 */
	public boolean isCFThreadManagerLoaded() {
		return cfThreadLoaded;
	}

	/**
	 * Get the instance to myself
	 * 
	 * @return Myself
	 */
	public static IColdFusionServerStats getInstance() {
		return instance;

	}

	/**
	 * Looks the service up again on every call. Any failure, including a missing ColdFusion class,
	 * returns null so callers fall back to their defaults.
	 */
	private Object getMonitor() {
		Object monitoringService = null;
		try {
			monitoringService = Class.forName("coldfusion.server.ServiceFactory", true, classLoader)
					.getMethod("getMonitoringService", (Class[]) null).invoke(null, (Object[]) null);
		} catch (Exception e) {
		}
		return monitoringService;

	}

	/**
	 * Get the value of a method on an instance
	 * 
	 * @param def
	 *            The default value
	 * @param instance
	 *            The instance
	 * @param method
	 *            The method name
	 * @return The value or the defualt
	 */
	public static <T> T getValue(T def, Object instance, String method) {

		if (instance == null || method == null)
			return def;

		// Null classes and params select and invoke a method with no arguments.
		return getValue(def, instance, method, null, null);
	}

	/**
	 * Get the value of a method on an instance
	 * 
	 * @param def
	 *            The default value
	 * @param instance
	 *            The instance
	 * @param method
	 *            The method name
	 * @param classes
	 *            Types to pass as arguments
	 * @param params
	 *            The params to pass as arguments
	 * @return Return type of method name
	 */
	public static <T> T getValue(T def, Object instance, String method, Class[] classes, Object[] params) {
		// Any reflection failure, or an exception thrown by the target method, is swallowed and
		// gives the default. The cast is unchecked, so a wrong return type only fails where the
		// caller uses the value.
		try {
			Method invokeMethod = instance.getClass().getMethod(method, classes);
			return (T) invokeMethod.invoke(instance, params);
		} catch (Exception e) {
		}
		return def;
	}
	/* (non-Javadoc)
	 * @see com.valbevan.fusionreactor.osgi.IColdFusionServerStats#getHitCountStats()
	 */
	public ColdFusionHitCounts getHitCountStats() {
		// Falls back to an empty map when the monitor is unavailable, so every count below becomes
		// 0.
		@SuppressWarnings("unchecked")
		Map<Object, Object> hitCountStats = getValue(new HashMap(), getMonitor(), "getHitCountStats");

		long templatehitcount = getHitCountValue(hitCountStats, "TEMPLATEHITCOUNT"); // long
		long gatewayhitcount = getHitCountValue(hitCountStats, "GATEWAYHITCOUNT"); // long
		long flashhitcount = getHitCountValue(hitCountStats, "FLASHHITCOUNT"); // long
		long wshitcount = getHitCountValue(hitCountStats, "WSHITCOUNT"); // long
		long rcfchitcount = getHitCountValue(hitCountStats, "RCFCHITCOUNT"); // long
		long totalhitcount = getHitCountValue(hitCountStats, "TOTALHITCOUNT"); // long

		return new ColdFusionHitCounts(templatehitcount, gatewayhitcount, flashhitcount, wshitcount, rcfchitcount,
				totalhitcount);

	}

	/**
	 * A missing key or a value that is not a Number counts as 0. Other Number types are narrowed
	 * with longValue.
	 */
	private long getHitCountValue(Map<Object, Object> source, String id) {
		Object obj = source.get(id);
		if (obj != null && obj instanceof Number) {
			return ((Number) obj).longValue();
		}
		return 0;
	}
	/* (non-Javadoc)
	 * @see com.valbevan.fusionreactor.osgi.IColdFusionServerStats#getDBStats(int)
	 */
	public List<CFDBStats> getDBStats(int limit) {
		ArrayList<Object> getDbPoolStats = getValue(new ArrayList(), getMonitor(), "getDbPoolStats");

		ArrayList<CFDBStats> cfdbStatses = new ArrayList<CFDBStats>();

		for (Object dbPoolStat : getDbPoolStats) {
			// Each pool entry must be a Map and the five counts must be Numbers, or a
			// ClassCastException leaves this method.
			Map<Object, Object> dbpoolstat = (Map<Object, Object>) dbPoolStat;

			// A missing DSN becomes the string "null", not a null reference.
			String dsn = String.valueOf(dbpoolstat.get("DSN"));
			Number totalConnectionCount = (Number) dbpoolstat.get("TOTALCONNECTIONCOUNT");
			Number openConnectionCount = (Number) dbpoolstat.get("OPENCONNECTIONCOUNT");
			Number maxConnectionCount = (Number) dbpoolstat.get("MAXCONNECTIONCOUNT");
			Number avgTotalConnectionCount = (Number) dbpoolstat.get("AVGTOTALCONNECTIONCOUNT");
			Number avgOpenConnectionCount = (Number) dbpoolstat.get("AVGOPENCONNECTIONCOUNT");

			cfdbStatses.add(new CFDBStats(dsn, totalConnectionCount, openConnectionCount, maxConnectionCount,
					avgTotalConnectionCount, avgOpenConnectionCount));
		}

		// Only lists longer than limit are sorted and trimmed. A shorter list keeps ColdFusion's
		// order.
		if (cfdbStatses.size() > limit) {

			// Descending by total connection count, so the pools with the most connections are
			// kept. A null total throws a NullPointerException.
			Collections.sort(cfdbStatses, new Comparator<CFDBStats>() {

				public int compare(CFDBStats o1, CFDBStats o2) {
					long x = o1.getTotalConnectionCount().longValue();
					long y = o2.getTotalConnectionCount().longValue();
					return (x < y) ? 1 : ((x == y) ? 0 : -1);
				}
			});

			// Trims to limit entries. A negative limit makes copyOf throw. The returned list is
			// fixed-size.
			CFDBStats[] cfdbStatses1 = Arrays.copyOf(cfdbStatses.toArray(new CFDBStats[cfdbStatses.size()]), limit);
			return Arrays.asList(cfdbStatses1);

		}

		return cfdbStatses;

	}
	/* (non-Javadoc)
	 * @see com.valbevan.fusionreactor.osgi.IColdFusionServerStats#isMonitoringEnabled()
	 */
	public boolean isMonitoringEnabled() {
		return getValue(false, getMonitor(), "isMonitoringEnabled");
	}
	/* (non-Javadoc)
	 * @see com.valbevan.fusionreactor.osgi.IColdFusionServerStats#isMemoryMonitoringEnabled()
	 */
	public boolean isMemoryMonitoringEnabled() {
		return getValue(false, getMonitor(), "isMemoryMonitoringEnabled");
	}
	/* (non-Javadoc)
	 * @see com.valbevan.fusionreactor.osgi.IColdFusionServerStats#isProfilingEnabled()
	 */
	public boolean isProfilingEnabled() {
		return getValue(false, getMonitor(), "isProfilingEnabled");
	}

}
