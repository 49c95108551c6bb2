/*
 * Counts active sessions per application by asking a ColdFusion monitoring object found through
 * reflection, chosen by the API variant recorded in ColdFusionServerStats. captureActive strips
 * the first character of the name, gets the count and records it in the inherited currentActive
 * map under the unstripped name. When the redisSessionStore flag is set, the count comes from the
 * superclass's own tracking instead.
 */
package com.valbevan.fusionreactor.plugin.coldfusion;

import com.valbevan.fusionreactor.osgi.ISessionTrackerProvider;
import com.valbevan.fusionreactor.plugin.SessionTracker;

public class ColdFusionSessionsTracker extends SessionTracker {
	private final static ColdFusionSessionsTracker INSTANCE = new ColdFusionSessionsTracker();

	private static volatile ClassLoader classLoader;

	private static volatile boolean redisSessionStore = false;

	private Object monitoringService;

	/**
	 * Get an instance of the session tracker
	 *
	 * @return the session tracker
	 */
	public static ISessionTrackerProvider instance() {
		return INSTANCE;
	}

	public static void setRedisSessionStore(boolean redisSessionStore) {
		ColdFusionSessionsTracker.redisSessionStore = redisSessionStore;
	}

	public static boolean isRedisSessionStore() {
		return ColdFusionSessionsTracker.redisSessionStore;
	}

	/**
	 * Called by the plugin hook to set the classloader for ColdFusion, the first loader will set the classloader for
	 * all sites.
	 *
	 * @param classLoader the classloader from ColdFusion
	 */
	public static void setClassLoader(ClassLoader classLoader) {
		// Only the first non-null loader is kept; later calls leave it unchanged, even when they
		// pass a different loader.
		if (ColdFusionSessionsTracker.classLoader == null) {
			ColdFusionSessionsTracker.classLoader = classLoader;
		}
	}

	@Override
	public long captureActive(String appName) {
		// Drops the first character before the lookup, so "Xshop" is queried as "shop"; an empty
		// name throws StringIndexOutOfBoundsException.
		String useAppName = appName.substring(1);
		long activeSessions = getActiveSessions(useAppName);
		currentActive.put(appName, activeSessions);
		return activeSessions;
	}

	private long getActiveSessions(String appName) {
		if (redisSessionStore) { // if redis session store must not check cf for active counts. FR will track itself.
			return super.getActive(appName);
		}
		ColdFusionServerStats.ColdFusionVersion cfVersion = ColdFusionServerStats.getInstance().getCFVersion();
		// The monitoring object is resolved only while it is null, the loader is set and the
		// variant is known. Once found it is kept, so a later change of variant does not replace
		// it.
		if (monitoringService == null && classLoader != null && cfVersion == ColdFusionServerStats.ColdFusionVersion.EIGHTEEN_NEW_API) {
			try {
				monitoringService = Class.forName("coldfusion.server.ServiceFactory", true, classLoader)
						.getMethod("getInMemoryMonitoringService").invoke(null);
			} catch (Exception e) {
				monitoringService = null;
			}
		} else if (monitoringService == null && classLoader != null && cfVersion == ColdFusionServerStats.ColdFusionVersion.PRE_EIGHTEEN) {
			try {
				monitoringService = Class.forName("coldfusion.server.ServiceFactory", true, classLoader)
						.getMethod("getMonitoringService", (Class[]) null).invoke(null, (Object[]) null);
			} catch (Exception e) {
				monitoringService = null;
			}
		} else if (monitoringService == null && classLoader != null && cfVersion == ColdFusionServerStats.ColdFusionVersion.EIGHTEEN_OLD_API) {
			try {
				monitoringService = Class.forName("coldfusion.monitor.active.ActiveRequestMonitor", true, classLoader).getMethod("getInstance").invoke(null);
			} catch (Exception e) {
				monitoringService = null;
			}
		}
		// With no variant, no loader or a failed lookup, the count is 0 and the lookup is tried
		// again on the next call.
		if (monitoringService == null) {
			return 0;
		}
		try {
			// Any failure, including a result that is not an Integer, gives 0.
			return (Integer) monitoringService.getClass().getMethod("getActiveSessionCount", String.class)
					.invoke(monitoringService, appName);
		} catch (Exception e) {
			return 0;
		}


	}

}
