/*
 * Runs on the daemon thread that ServletComponent starts when FusionReactor is not yet ready. It
 * polls until FusionReactor is ready, then does the same subscription, configuration request and
 * announcements as the immediate path. The two static helpers serve both paths and send events
 * based on the helper's capability flags.
 */
package com.valbevan.fusionreactor.plugin.coldfusion;

import com.valbevan.fusionreactor.api.FRAPI;
import com.valbevan.fusionreactor.capi.event.Event;
import com.valbevan.fusionreactor.capi.event.IEventHandler;
import com.valbevan.fusionreactor.plugin.coldfusion.commons.FusionReactorColdFusionPluginHelper;

/**
 * 
 * Waits for FusionReactor to be initialized, then registers the event listener.
 * 
 */
public class ServletComponentListenerRegistration implements Runnable {

	private FusionReactorColdFusionPluginHelper helper;
	private IEventHandler eventHandler;

	public ServletComponentListenerRegistration(FusionReactorColdFusionPluginHelper helper, IEventHandler eventHandler) {
		this.helper = helper;
		this.eventHandler = eventHandler;
	}

	public void run() {

		try {
			// Wait until FR is available then subscribe
			int waitAttempts = Integer.parseInt(System.getProperty("fr.frecservletlistenerwaitattempts", "30"));
			
			// A missing FRAPI instance keeps looping without using up attempts; only an existing
			// but uninitialized instance counts down. With the defaults of 30 attempts at 1000 ms,
			// the wait after the instance appears stops after about 30 seconds.
			while (FRAPI.getInstance() == null || (FRAPI.getInstance() != null && !FRAPI.getInstance().isInitialized() && waitAttempts-- > 0)) {
				try {
					Thread.sleep(Long.parseLong(System.getProperty("fr.frecservletlistenerwait", "1000")));
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			// A failed wait still falls through to the registration attempt
		} finally {
			// Being in finally, registration is tried even when the wait ends early, for example
			// after an unparsable property; failures are only printed to standard error.
			try {
				FRAPI.getInstance().subscribeOsgiEvent("com/valbevan/fusionreactor/plugin/coldfusion/plugin/*", eventHandler);
				FRAPI.getInstance().sendOsgiEventAsync(new Event("com/valbevan/fusionreactor/plugin/coldfusion/servlet/GetConfiguration", null));
				ServletComponentListenerRegistration.sendCapabilities(helper);
				ServletComponentListenerRegistration.sendRegisterPlugin(helper);
			} catch (Exception e) {
				System.err.println("FusionReactor Extensions for ColdFusion Servlet Failed to Register it's event listener:" + e);
			}
		}
	}

	protected static void sendRegisterPlugin(FusionReactorColdFusionPluginHelper helper) {
		Event re = null;
		// RegisterPlugin is sent only when at least one capability is enabled.
		if(helper.isColdfusionLogCFLogger() || helper.isColdfusionMonitorMonitoringService()){
			re = new Event("com/valbevan/fusionreactor/plugin/coldfusion/servlet/RegisterPlugin", null);
			FRAPI.getInstance().sendOsgiEventAsync(re);
		}
	}

	/**
	 * Sends one event per enabled capability, so zero, one or two events.
	 */
	protected static void sendCapabilities(FusionReactorColdFusionPluginHelper helper) {
		if(helper.isColdfusionLogCFLogger()){
			FRAPI.getInstance().sendOsgiEventAsync(new Event("com/valbevan/fusionreactor/plugin/coldfusion/servlet/ColdFusionLogger", null));
		} 
		
		if(helper.isColdfusionMonitorMonitoringService()){
			FRAPI.getInstance().sendOsgiEventAsync(new Event("com/valbevan/fusionreactor/plugin/coldfusion/servlet/ColdFusionMonitoringService", null));
		} 

	}
}
