/*
 * Reports active ColdFusion sessions per application through one shared tracker. The count is read
 * by reflection from a ColdFusion service found through the class loader given to setClassLoader.
 * Once the Redis flag is set, it comes from the counts the base tracker keeps instead. Each
 * captured value is also stored in currentActive under the name as passed in.
 */
package com.valbevan.fusionreactor.plugin.coldfusion;

import com.valbevan.fusionreactor.osgi.ISessionTrackerProvider;
import com.valbevan.fusionreactor.plugin.SessionTracker;

import java.lang.reflect.Method;

public class ColdFusionSessionsTracker extends SessionTracker {

    private static ColdFusionSessionsTracker instance = new ColdFusionSessionsTracker();
    /**
     * Only the first non-null loader passed to setClassLoader is kept; while none is set, no
     * ColdFusion service is looked up and counts are 0.
     */
    private static ClassLoader classLoader;

    /**
     * Set once ColdFusion is seen storing its sessions in Redis; the counts then come from the
     * sessions this tracker saw created and destroyed, not from the monitoring service.
     */
    private static volatile boolean redisSessionStore = false;

    private Object monitoringService;

    public static ISessionTrackerProvider instance() {
        return instance;
    }

    public static void setRedisSessionStore(boolean redisSessionStore) {
        ColdFusionSessionsTracker.redisSessionStore = redisSessionStore;
    }

    public static boolean isRedisSessionStore() {
        return redisSessionStore;
    }

    public static void setClassLoader(ClassLoader cl) {
        if (classLoader == null) classLoader = cl;
    }

    @Override
    public long captureActive(String appName) {

        // The first character is dropped before the lookup while the stored count stays keyed by
        // the full name, so for "/shop" ColdFusion is asked about "shop".
        String useAppName = appName.substring(1);

        long activeSessions = getActiveSessions(useAppName);

        currentActive.put(appName, activeSessions);
        return activeSessions;
    }

    private long getActiveSessions(String appName) {
        if (redisSessionStore) {
            // ColdFusion does not count sessions held in Redis, so the tracked count is used.
            return super.getActive(appName);
        }
        // The service is resolved once and cached; a failed lookup leaves it null, so the next
        // call tries again.
        if (monitoringService == null && classLoader != null && !ColdFusionServerStats.getInstance().isCf2018()) {
            try {
                Class monitoEngineServiceClass = Class.forName("coldfusion.server.ServiceFactory", true,
                        classLoader);
                Method method = monitoEngineServiceClass.getMethod("getMonitoringService");
                monitoringService = method.invoke(null, (Object[]) null);
            } catch (Exception e) {
                monitoringService = null;
            }
        }
        else if (monitoringService == null && classLoader != null && ColdFusionServerStats.getInstance().isCf2018()) {
            try {
                Class arClass = Class.forName("coldfusion.monitor.active.ActiveRequestMonitor", true, classLoader);
                Method arcMethod = arClass.getMethod("getInstance");
                monitoringService = arcMethod.invoke(null);
            } catch (Exception e) {
                monitoringService = null;
            }
        }

        if (monitoringService == null) {
            return 0;
        }

        try {
            Method sctm = monitoringService.getClass().getMethod("getActiveSessionCount", String.class);
            // The result is unboxed as an Integer; any reflective failure, including a different
            // return type, yields 0.
            return (int) sctm.invoke(monitoringService, appName);
        } catch (Exception e) {
            return 0;
        }
    }


}
