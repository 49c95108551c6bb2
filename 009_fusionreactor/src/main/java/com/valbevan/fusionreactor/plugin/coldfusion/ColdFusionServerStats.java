/*
 * Reads ColdFusion server statistics by reflection from service objects that are looked up lazily,
 * using a class loader that setClassLoader supplies. Every reflective read goes through getValue,
 * which returns a default on any failure, so an unavailable service shows up as zeros, false or an
 * empty list. The isCf2018 flag decides where the data comes from. Without the flag, pool data and
 * monitoring switches come from the ServiceFactory monitoring service. With the flag set, pool
 * data comes from the JDBC pool monitor, and updateDbPoolAvg keeps running averages per data
 * source in avgStatHolder for getDBStats to report.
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
    /**
     * Created eagerly. The private constructor makes getInstance the only way to reach it.
     */
    private static final ColdFusionServerStats instance = new ColdFusionServerStats();
    /**
     * Static and shared by every lookup. Until it is set, Class.forName is given null and searches
     * the bootstrap loader.
     */
    private static ClassLoader classLoader;
    private static Object licenseService = null;
    private static Object monitorService = null;
    /**
     * These flags are set by their setters and never cleared, and are volatile so other threads
     * read them without locking.
     */
    private volatile boolean cfThreadLoaded = false;
    private volatile boolean isCf2018 = false;
    /**
     * Maps each data source name to a two-element list: index 0 averages total connections and
     * index 1 averages open connections.
     */
    private Map<String, List> avgStatHolder = new HashMap<String, List>();
    private Object jdbcMonitor;
    private Object memoryMonitor;

    private ColdFusionServerStats() {
    }

    public static void setClassLoader(ClassLoader classLoader) {
        ColdFusionServerStats.classLoader = classLoader;
    }

    public static IColdFusionServerStats getInstance() {
        return instance;
    }

    /**
     * A null instance or method name returns the default without trying reflection.
     */
    public static <T> T getValue(T def, Object instance, String method) {
        if (instance == null || method == null) {
            return def;
        }
        return getValue(def, instance, method, null, null);
    }

    /**
     * Looks up a public method with the given parameter types and invokes it, returning def on any
     * exception from the lookup or the call. The cast to T is unchecked, so a result of the wrong
     * type is not caught here and fails where the caller uses it.
     */
    public static <T> T getValue(T def, Object instance, String method, Class[] classes, Object[] params) {
        try {
            return (T) instance.getClass().getMethod(method, classes).invoke(instance, params);
        } catch (Exception e) {
            return def;
        }
    }

    @Override
    public void setCFThreadManagerLoaded() {
        this.cfThreadLoaded = true;
    }

    @Override
    public boolean isCFThreadManagerLoaded() {
        return this.cfThreadLoaded;
    }

    /**
     * Cached after the first successful lookup. A failure stores null, so the next call tries
     * again.
     */
    public Object getLicenseService() {
        if (licenseService != null) {
            return licenseService;
        }
        // looked up reflectively through the ColdFusion ServiceFactory
        try {
            licenseService = Class.forName("coldfusion.server.ServiceFactory", true, classLoader)
                    .getMethod("getLicenseService", (Class[]) null).invoke(null, (Object[]) null);
        } catch (Exception e) {
            licenseService = null;
        }
        return licenseService;

    }

    /**
     * Uses the same lazy lookup and retry on failure as getLicenseService, but for the monitoring
     * service.
     */
    private Object getMonitor() {
        if (monitorService != null) {
            return monitorService;
        }
        // looked up reflectively through the ColdFusion ServiceFactory
        try {
            monitorService = Class.forName("coldfusion.server.ServiceFactory", true, classLoader)
                    .getMethod("getMonitoringService", (Class[]) null).invoke(null, (Object[]) null);
        } catch (Exception e) {
            monitorService = null;
        }
        return monitorService;

    }

    @Override
    public ColdFusionHitCounts getHitCountStats() {
        // If the monitor is missing or the call fails, the empty map makes every count below 0.
        Map<Object, Object> hitCountStats = getValue(new HashMap(), getMonitor(), "getHitCountStats");
        long templatehitcount = getHitCountValue(hitCountStats, "TEMPLATEHITCOUNT");
        long gatewayhitcount = getHitCountValue(hitCountStats, "GATEWAYHITCOUNT");
        long flashhitcount = getHitCountValue(hitCountStats, "FLASHHITCOUNT");
        long wshitcount = getHitCountValue(hitCountStats, "WSHITCOUNT");
        long rcfchitcount = getHitCountValue(hitCountStats, "RCFCHITCOUNT");
        long totalhitcount = getHitCountValue(hitCountStats, "TOTALHITCOUNT");
        return new ColdFusionHitCounts(templatehitcount, gatewayhitcount, flashhitcount, wshitcount, rcfchitcount,
                totalhitcount);
    }

    /**
     * A value that is absent or not a Number reads as 0. For example, a Long 42 gives 42 and a
     * String "42" gives 0.
     */
    private long getHitCountValue(Map<Object, Object> source, String id) {
        Object obj = source.get(id);
        if (obj != null && obj instanceof Number) {
            return ((Number) obj).longValue();
        } else {
            return 0;
        }
    }

    @Override
    public void setIsCf2018() {
        isCf2018 = true;
    }

    @Override
    public List<CFDBStats> getDBStats(int limit) {
        ArrayList<CFDBStats> cfdbStatses = new ArrayList<>();
        // Without the flag, the monitoring service supplies upper-case keys, including its own
        // averages. The other branch reads lower-case keys from the JDBC pool monitor and takes
        // its averages from avgStatHolder.
        if (!isCf2018()) {
            ArrayList<Object> getDbPoolStats = getValue(new ArrayList(), getMonitor(), "getDbPoolStats");
            for (Object dbPoolStat : getDbPoolStats) {
                // Each entry is cast to Map, so an entry of any other type throws
                // ClassCastException out of this method.
                Map<Object, Object> dbpoolstat = (Map) dbPoolStat;
                String dsn = String.valueOf(dbpoolstat.get("DSN"));
                Number totalConnectionCount = (Number) dbpoolstat.get("TOTALCONNECTIONCOUNT");
                Number openConnectionCount = (Number) dbpoolstat.get("OPENCONNECTIONCOUNT");
                Number maxConnectionCount = (Number) dbpoolstat.get("MAXCONNECTIONCOUNT");
                Number avgTotalConnectionCount = (Number) dbpoolstat.get("AVGTOTALCONNECTIONCOUNT");
                Number avgOpenConnectionCount = (Number) dbpoolstat.get("AVGOPENCONNECTIONCOUNT");
                cfdbStatses.add(new CFDBStats(dsn, totalConnectionCount, openConnectionCount,
                        maxConnectionCount, avgTotalConnectionCount, avgOpenConnectionCount));
            }
        } else {
            List<Object> dbPoolStats = getValue(new ArrayList(), getJdbcMonitor(), "getDbPoolStats");
            for (Object dbPoolStat : dbPoolStats) {
                Map<Object, Object> dbpoolstat = (Map) dbPoolStat;
                String dsn = String.valueOf(dbpoolstat.get("dsn"));
                Number avgTotalConnectionCount = 0, avgOpenConnectionCount = 0;
                // A pool that updateDbPoolAvg has not yet seen reports averages of 0.
                if (avgStatHolder.get(dsn) != null) {
                    List avgStats = avgStatHolder.get(dsn);
                    AverageCFStatCalculator avgTotalPoolStat = (AverageCFStatCalculator) avgStats.get(0);
                    AverageCFStatCalculator avgOpenPoolStat = (AverageCFStatCalculator) avgStats.get(1);
                    // Averages are rounded with zero decimal places and then passed on as ints.
                    avgTotalConnectionCount = AverageCFStatCalculator.round(avgTotalPoolStat.getAvg(), 0);
                    avgOpenConnectionCount = AverageCFStatCalculator.round(avgOpenPoolStat.getAvg(), 0);
                }
                Number totalConnectionCount = (Number) dbpoolstat.get("total_connection_count");
                Number openConnectionCount = (Number) dbpoolstat.get("open_connection_count");
                Number maxConnectionCount = (Number) dbpoolstat.get("max_connection_count");
                cfdbStatses.add(new CFDBStats(dsn, totalConnectionCount, openConnectionCount,
                        maxConnectionCount, Integer.valueOf(avgTotalConnectionCount.intValue()),
                        Integer.valueOf(avgOpenConnectionCount.intValue())));
            }
        }
        // The sort is descending by total connection count, so trimming to limit keeps the pools
        // with the most connections. The sort throws if any pool has no total count, and a
        // negative limit makes copyOf throw.
        if (cfdbStatses.size() > limit) {
            Collections.sort(cfdbStatses, new Comparator<CFDBStats>() {
                @Override
                public int compare(CFDBStats o1, CFDBStats o2) {
                    long x = o1.getTotalConnectionCount().longValue();
                    long y = o2.getTotalConnectionCount().longValue();
                    return (x > y) ? -1 : ((x == y) ? 0 : 1);
                }
            });
            // copyOf keeps the first limit pools of the sorted list. Example: totals 9, 3, 7, 1, 4
            // with limit 2 keep the pools with 9 and 7. The result is a fixed-size list, unlike
            // the ArrayList returned when nothing is trimmed.
            CFDBStats[] busiestPools = Arrays.copyOf(cfdbStatses.toArray(new CFDBStats[0]), limit);
            return Arrays.asList(busiestPools);
        } else {
            return cfdbStatses;
        }
    }

    @Override
    public void updateDbPoolAvg() {
        // Each call adds every pool's current total and open counts to that pool's running
        // averages, creating the pair of calculators the first time a data source is seen. A pool
        // missing either count throws a NullPointerException when it is unboxed.
        List<Object> dbPoolStats = getValue(new ArrayList(), getJdbcMonitor(), "getDbPoolStats");
        for (Object dbPoolStat : dbPoolStats) {
            Map<Object, Object> dbpoolstat = (Map) dbPoolStat;
            String dsn = String.valueOf(dbpoolstat.get("dsn"));
            if (avgStatHolder.get(dsn) == null) {
                ArrayList<AverageCFStatCalculator> averageCFStatCalculators = new ArrayList<>();
                AverageCFStatCalculator avgTotalPoolStat = new AverageCFStatCalculator();
                AverageCFStatCalculator avgOpenPoolStat = new AverageCFStatCalculator();
                averageCFStatCalculators.add(avgTotalPoolStat);
                averageCFStatCalculators.add(avgOpenPoolStat);
                avgStatHolder.put(dsn, averageCFStatCalculators);
            }
            List avgStats = avgStatHolder.get(dsn);
            AverageCFStatCalculator avgTotalPoolStat = (AverageCFStatCalculator) avgStats.get(0);
            AverageCFStatCalculator avgOpenPoolStat = (AverageCFStatCalculator) avgStats.get(1);
            avgTotalPoolStat.updateData(((Number) dbpoolstat.get("total_connection_count")).doubleValue());
            avgOpenPoolStat.updateData(((Number) dbpoolstat.get("open_connection_count")).doubleValue());
        }
    }

    @Override
    public boolean isMonitoringEnabled() {
        // With the flag set this always reports monitoring as enabled, without asking the server.
        if (isCf2018()) {
            return true;
        }
        return getValue(false, getMonitor(), "isMonitoringEnabled");
    }

    @Override
    public boolean isMemoryMonitoringEnabled() {
        // Memory monitoring is read only on the path without the flag. With the flag set this
        // always returns false.
        if (!isCf2018()) {
            return getValue(false, getMonitor(), "isMemoryMonitoringEnabled");
        }
        return false;

    }

    @Override
    public boolean isStandard() {
        return getValue(false, getLicenseService(), "isStandard");
    }

    @Override
    public boolean isProfilingEnabled() {
        // Profiling comes from the monitoring service without the flag and from the memory monitor
        // with it.
        if (!isCf2018()) {
            return getValue(false, getMonitor(), "isProfilingEnabled");
        } else {
            return getValue(false, getMemoryMonitor(), "isProfilingEnabled");
        }
    }

    /**
     * Looked up once through the MemoryMonitor getInstance method and cached. The field stays null
     * on failure, so the next call tries again, and the failure is printed only when the
     * frcoldfusionplugindebug system property is set.
     */
    private Object getMemoryMonitor() {
        if (memoryMonitor == null) {
            try {
                memoryMonitor =
                        Class.forName("coldfusion.monitor.memory.MemoryMonitor", true, classLoader)
                                .getMethod("getInstance")
                                .invoke(null);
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
     * Uses the same cached lookup, retry on failure and debug-only printing as getMemoryMonitor,
     * but for the JDBC pool monitor.
     */
    private Object getJdbcMonitor() {
        if (jdbcMonitor == null) {
            try {
                jdbcMonitor =
                        Class.forName("coldfusion.monitor.sql.JDBCPoolMonitor", true, classLoader)
                                .getMethod("getInstance")
                                .invoke(null);
            } catch (Exception e) {
                if (System.getProperty("frcoldfusionplugindebug") != null) {
                    jdbcMonitor = null;
                    e.printStackTrace();
                }
            }
        }
        return jdbcMonitor;

    }

    @Override
    public boolean isCf2018() {
        return isCf2018;
    }
}
