/*
 * Counts active ColdFusion sessions per application context and records them in the inherited
 * currentActive map under the context key. captureActive strips the leading slash and calls
 * getActiveSessions. That method reaches the server's monitoring service by reflection through a
 * class loader, which must first be supplied via setClassLoader. The service is looked up lazily,
 * chosen by the version ColdFusionServerStats reports, and cached once found. Any missing loader,
 * unsupported version or reflection failure yields a count of zero.
 */
package com.valbevan.fusionreactor.plugin.coldfusion;

import com.valbevan.fusionreactor.osgi.ISessionTrackerProvider;
import com.valbevan.fusionreactor.plugin.SessionTracker;

public class ColdFusionSessionsTracker extends SessionTracker {

    /**
     * Eagerly created single instance, handed out by instance() typed as the provider interface.
     */
    private static ColdFusionSessionsTracker instance = new ColdFusionSessionsTracker();
    /**
     * Shared by all lookups. Only the first non-null loader is kept, and later calls to
     * setClassLoader leave it unchanged.
     */
    private static ClassLoader classLoader;

    /**
     * Stays null until a lookup succeeds, so every call retries the lookup while it is null.
     */
    private Object monitoringService;

    public static ISessionTrackerProvider instance() {
        return instance;
    }

    public static void setClassLoader(ClassLoader classLoader) {
        if (ColdFusionSessionsTracker.classLoader == null)
            ColdFusionSessionsTracker.classLoader = classLoader;
    }

    /**
     * The value <b>forContext</b> will be in the form of <b>"/{contextName}"</b> so we want to remove the leading forward slash.
     */
    @Override
    public long captureActive(String forContext) {
        // For example, "/app" becomes "app" and "/" becomes the empty name; an empty forContext
        // throws StringIndexOutOfBoundsException.
        String useAppName = forContext.substring(1);
        long activeSessions = getActiveSessions(useAppName);
        // The count is stored under the slash-prefixed key, not under the stripped name.
        currentActive.put(forContext, activeSessions);
        return activeSessions;
    }

    private long getActiveSessions(String appName) {
        ColdFusionServerStats.ColdFusionVersion cfVersion = ColdFusionServerStats.getInstance().getCFVersion();
        // The version picks the factory call. Any version other than the three checked leaves the
        // service null, and the method then returns 0.
        if (monitoringService == null && classLoader != null && cfVersion == ColdFusionServerStats.ColdFusionVersion.EIGHTEEN_NEW_API) {
            try {
                Class<?> serviceFactory = Class.forName("coldfusion.server.ServiceFactory", true, classLoader);
                monitoringService = serviceFactory.getMethod("getInMemoryMonitoringService").invoke(null);
            } catch (Exception e) {
                monitoringService = null;
            }
        } else if (monitoringService == null && classLoader != null && cfVersion == ColdFusionServerStats.ColdFusionVersion.PRE_EIGHTEEN) {
            try {
                Class<?> serviceFactory = Class.forName("coldfusion.server.ServiceFactory", true, classLoader);
                monitoringService = serviceFactory.getMethod("getMonitoringService", (Class[]) null).invoke(null,
                        (Object[]) null);
            } catch (Exception e) {
                monitoringService = null;
            }
        } else if (monitoringService == null && classLoader != null
                && cfVersion == ColdFusionServerStats.ColdFusionVersion.EIGHTEEN_OLD_API) {
            try {
                // This version takes the active request monitor's getInstance result instead of
                // going through ServiceFactory.
                Class<?> serviceFactory = Class.forName("coldfusion.monitor.active.ActiveRequestMonitor", true, classLoader);
                monitoringService = serviceFactory.getMethod("getInstance").invoke(null);
            } catch (Exception e) {
                monitoringService = null;
            }
        }
        if (monitoringService == null)
            return 0;

        long sessionNumber = 0;
        try {
            // The result is cast to Integer. A different return type or a failed call is caught
            // below, so the count stays 0.
            sessionNumber = ((Integer) monitoringService.getClass().getMethod("getActiveSessionCount", String.class)
                    .invoke(monitoringService, appName)).intValue();
        } catch (Exception e) {
            // lookup failed; report no active sessions
        }
        return sessionNumber;
    }
}
