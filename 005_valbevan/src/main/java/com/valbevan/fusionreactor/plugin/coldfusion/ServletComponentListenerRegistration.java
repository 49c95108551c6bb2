/*
 * Runs on a background thread and waits until FusionReactor's FRAPI exists and is initialized. It
 * then subscribes the given handler to the plugin topics, requests configuration, and sends
 * capability and registration events. The wait loop reads its attempt count and sleep interval
 * from system properties. However the wait ends, whether normally or by an exception or error, the
 * same four registration steps are tried once, and if they fail the failure is only printed to
 * standard error. The two static senders are also used by ServletComponent, and each sends events
 * only for capabilities whose flags are set in the helper.
 */
package com.valbevan.fusionreactor.plugin.coldfusion;

import com.valbevan.fusionreactor.api.FRAPI;
import com.valbevan.fusionreactor.capi.event.Event;
import com.valbevan.fusionreactor.capi.event.IEventHandler;
import com.valbevan.fusionreactor.plugin.coldfusion.commons.FusionReactorColdFusionPluginHelper;

public class ServletComponentListenerRegistration implements Runnable {

	private FusionReactorColdFusionPluginHelper helper;
	private IEventHandler eventHandler;

	public ServletComponentListenerRegistration(FusionReactorColdFusionPluginHelper helper, IEventHandler eventHandler) {
		this.helper = helper;
		this.eventHandler = eventHandler;
	}

	public void run() {
		try {
			// Defaults to 30; a non-numeric property makes parseInt throw NumberFormatException,
			// which the Exception catch below turns into an immediate registration attempt.
			int waitAttempts = Integer.parseInt(System.getProperty("fr.frecservletlistenerwaitattempts","30"));
			// wait for FusionReactor to exist, then for it to initialize or the attempts to run out
			while ((FRAPI.getInstance() == null) || ((FRAPI.getInstance() != null && !FRAPI.getInstance().isInitialized()) && waitAttempts-->0)){
				try {
					// The interval is read from the property again on every pass and defaults to
					// 1000 ms; an interrupt is printed and the loop carries on.
					Thread.sleep(Long.parseLong(System.getProperty("fr.frecservletlistenerwait","1000")));
				}catch (InterruptedException e1){
					e1.printStackTrace();
				}
			}
		}catch (Exception e){
            // Registration is still tried after an Exception during the wait, and the method then
            // returns so the normal path below does not run a second time.
            try {
                FRAPI.getInstance().subscribeOsgiEvent(FusionReactorColdFusionPluginHelper.EVENT_TOPIC_PATTERN_PLUGIN, eventHandler);
                FRAPI.getInstance().sendOsgiEventAsync(new Event(FusionReactorColdFusionPluginHelper.EVENT_SERVLET_GET_CONFIGURATION, null));
                sendCapabilities(helper);
                sendRegisterPlugin(helper);
            }catch (Exception e2){ System.err.println("FusionReactor Extensions for ColdFusion Servlet Failed to Register it's event listener:"+e2); }
            return;
		}catch (Throwable t){
            try {
                FRAPI.getInstance().subscribeOsgiEvent(FusionReactorColdFusionPluginHelper.EVENT_TOPIC_PATTERN_PLUGIN, eventHandler);
                FRAPI.getInstance().sendOsgiEventAsync(new Event(FusionReactorColdFusionPluginHelper.EVENT_SERVLET_GET_CONFIGURATION, null));
                sendCapabilities(helper);
                sendRegisterPlugin(helper);
            }catch (Exception e2){System.err.println("FusionReactor Extensions for ColdFusion Servlet Failed to Register it's event listener:"+e2);}
			// After the registration attempt, any other Throwable is rethrown, which ends the
			// thread.
			throw t;
		}
		// Reached only when the wait loop ends normally; if FRAPI is still uninitialized after the
		// attempts run out, these calls go ahead regardless and any Exception is printed.
		try {
			FRAPI.getInstance().subscribeOsgiEvent(FusionReactorColdFusionPluginHelper.EVENT_TOPIC_PATTERN_PLUGIN, eventHandler);
			FRAPI.getInstance().sendOsgiEventAsync(new Event(FusionReactorColdFusionPluginHelper.EVENT_SERVLET_GET_CONFIGURATION, null));
			sendCapabilities(helper);
			sendRegisterPlugin(helper);
		}catch (Exception e){System.err.println("FusionReactor Extensions for ColdFusion Servlet Failed to Register it's event listener:"+e);}
	}

	/**
	 * Sends a single RegisterPlugin event if either capability flag is set; with both flags false
	 * nothing is sent.
	 */
	protected static void sendRegisterPlugin(FusionReactorColdFusionPluginHelper helper) {
		if (helper.isColdfusionLogCFLogger() || helper.isColdfusionMonitorMonitoringService()) {
			FRAPI.getInstance().sendOsgiEventAsync(new Event(FusionReactorColdFusionPluginHelper.EVENT_SERVLET_REGISTER_PLUGIN, null));
		}
	}

	/**
	 * Sends up to two events, one per set flag, with the logger event first; FRAPI.getInstance()
	 * must be non-null when this is called.
	 */
	protected static void sendCapabilities(FusionReactorColdFusionPluginHelper helper) {
		if (helper.isColdfusionLogCFLogger()) {
			FRAPI.getInstance().sendOsgiEventAsync(new Event(FusionReactorColdFusionPluginHelper.EVENT_SERVLET_COLDFUSION_LOGGER, null));
		}
		if (helper.isColdfusionMonitorMonitoringService()) {
			FRAPI.getInstance().sendOsgiEventAsync(new Event(FusionReactorColdFusionPluginHelper.EVENT_SERVLET_MONITORING_SERVICE, null));
		}

	}

}
