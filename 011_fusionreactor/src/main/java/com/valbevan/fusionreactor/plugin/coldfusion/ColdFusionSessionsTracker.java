package com.valbevan.fusionreactor.plugin.coldfusion;

import com.valbevan.fusionreactor.osgi.ISessionTrackerProvider;
import com.valbevan.fusionreactor.plugin.SessionTracker;

import java.lang.reflect.Method;

/**
 * 
 * ColdFusion SessionTracker
 *
 */
public class ColdFusionSessionsTracker extends SessionTracker {

	private static ColdFusionSessionsTracker instance = new ColdFusionSessionsTracker();
	
	private static ClassLoader classLoader = null;

	private Object monitoringService;
	
	public static ISessionTrackerProvider instance() {
		return instance;
	}
	
	public static void setClassLoader(ClassLoader classLoader) {
		// Only the first non-null loader is kept; later calls are ignored.
		if(ColdFusionSessionsTracker.classLoader == null){
			ColdFusionSessionsTracker.classLoader = classLoader;
		}
	}

	/**
	 * Capture the current number of active session for the given application
	 * context.
	 * 
	 * @param appName
	 *            The name of the context to grab sessions for
	 * @return The number of active sessions
	 */
	public long captureActive(String appName) {
		// Need to remove the 1st character
		// \MyApp becomes MyApp
		String useAppName = appName.substring(1);
		
		// appName must be non-empty, or substring throws. The count is stored under the original
		// name, with its leading character.
		long activeSessions = getActiveSessions(useAppName);
		
		currentActive.put(appName, activeSessions);
		return activeSessions;
	}

	/**
	 * The service reference is cached once found. While the loader is unset or the lookup fails, 0
	 * is returned and the lookup is tried again on the next call.
	 */
	private long getActiveSessions(String appName){
		if(monitoringService == null && classLoader != null){	
			try {
				monitoringService = Class.forName("coldfusion.server.ServiceFactory", true, classLoader).getMethod("getMonitoringService", (Class[])null).invoke(null, (Object[])null);
			} catch (Exception e) {
			}
		}	
		if(monitoringService == null){
			return 0;
		}
		
		try {
			Method getActiveSessionCount = monitoringService.getClass().getMethod("getActiveSessionCount", String.class);
			// Any reflection or cast failure also yields 0.
			return (Integer)getActiveSessionCount.invoke(monitoringService, appName);
		} catch (Exception e) {
		}
		return 0;
	}
}
