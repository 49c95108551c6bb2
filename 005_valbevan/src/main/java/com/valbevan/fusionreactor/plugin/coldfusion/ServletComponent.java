/*
 * Connects the ColdFusion side to FusionReactor's event bus. The constructor installs a log
 * appender and switches on capability flags in a shared helper. It then either subscribes to the
 * plugin topics at once or hands that job to a daemon thread that waits for FRAPI. After
 * subscribing, handleEvent acts on each plugin topic: Poll runs a monitoring probe,
 * SetConfiguration and Activate swap in a ConfigurationManager built from the payload, and
 * Deactivate swaps in one with no dictionary. The helper's flags decide which capability and
 * registration events go out and whether the appender is added or removed.
 */
package com.valbevan.fusionreactor.plugin.coldfusion;

import com.valbevan.fusionreactor.api.FRAPI;
import com.valbevan.fusionreactor.capi.event.Event;
import com.valbevan.fusionreactor.capi.event.IEvent;
import com.valbevan.fusionreactor.capi.event.IEventHandler;
import com.valbevan.fusionreactor.plugin.coldfusion.commons.ConfigurationManager;
import com.valbevan.fusionreactor.plugin.coldfusion.commons.FusionReactorColdFusionPluginHelper;
import com.valbevan.fusionreactor.plugin.coldfusion.monitor.core.Service;
import com.valbevan.fusionreactor.plugin.coldfusion.monitor.logger.CF89AppenderManager;
import com.valbevan.fusionreactor.plugin.coldfusion.monitor.logger.IAppenderManager;
import com.valbevan.fusionreactor.plugin.coldfusion.monitor.probe.ColdFusionServerMonitorProbe;

import java.util.Dictionary;

public class ServletComponent implements IEventHandler {

	/**
	 * Passed to the appender manager, the probe and the registration code, so all of them see the
	 * same flags and configuration manager.
	 */
	private FusionReactorColdFusionPluginHelper helper = new FusionReactorColdFusionPluginHelper();
	private ClassLoader classLoader = null;
	/**
	 * Stays null if creating CF89AppenderManager throws; the Activate and Deactivate branches
	 * touch it only when the logger flag is true, and in this class that flag is set only after
	 * creation and addAppender succeed.
	 */
	IAppenderManager appenderManager;

	public ServletComponent(ClassLoader classLoader) {
		try {
			this.classLoader = classLoader;

			// Any Throwable here, including class-loading errors, leaves the logger flag false, so
			// no logger capability is advertised.
			try {
				appenderManager = new CF89AppenderManager(this.classLoader);
				appenderManager.addAppender(helper);
				helper.setColdFusionLogCFLogger(true);
			} catch (Throwable t) {
			}

			try {
				helper.setColdFusionMonitorMonitoringService(true);
			} catch (Throwable t) {
			}

			// If FRAPI is already initialized, the four registration steps run on the caller's
			// thread; otherwise the same steps run later on a background thread.
			if (FRAPI.getInstance() != null && FRAPI.getInstance().isInitialized()) {
				// Subscribing first means any event sent back on the plugin topics in answer to
				// GetConfiguration reaches this handler.
				FRAPI.getInstance().subscribeOsgiEvent(FusionReactorColdFusionPluginHelper.EVENT_TOPIC_PATTERN_PLUGIN, this);
				FRAPI.getInstance().sendOsgiEventAsync(new Event(FusionReactorColdFusionPluginHelper.EVENT_SERVLET_GET_CONFIGURATION, null));
				ServletComponentListenerRegistration.sendCapabilities(helper);
				ServletComponentListenerRegistration.sendRegisterPlugin(helper);
			} else {
				Thread t = new Thread(new ServletComponentListenerRegistration(helper, this));
				// Daemon, so a thread still waiting for FRAPI does not keep the JVM alive.
				t.setDaemon(true);
				t.setName("FusionReactorExtensionsForColdFusion ServletComponentListenerRegistration");
				t.start();
			}

		} catch (Exception e) {
		}
	}

	/**
	 * Dispatches on exact topic equality; a topic that matches the subscribed pattern but none of
	 * the four branches is ignored.
	 */
	public void handleEvent(IEvent event) {
		if (event.getTopic().equals(FusionReactorColdFusionPluginHelper.EVENT_PLUGIN_POLL)) {
			// The probe runs only if monitoring is available through the class loader given at
			// construction.
			if (ColdFusionServerMonitorProbe.isMonitoringAvailable(classLoader))
				Service.probe(classLoader, helper);
		} else if (event.getTopic().equals(FusionReactorColdFusionPluginHelper.EVENT_PLUGIN_SET_CONFIGURATION)) {
			// A manager built on a null dictionary makes getPluginConfigurationValue return null
			// for every key, which is what the Deactivate branch below relies on.
			helper.setConfigurationManager(new ConfigurationManager((Dictionary) event.getPayload().get("Configuration")));
		} else if (event.getTopic().equals(FusionReactorColdFusionPluginHelper.EVENT_PLUGIN_ACTIVATE)) {
			helper.setConfigurationManager(new ConfigurationManager((Dictionary) event.getPayload().get("Configuration")));
			// Adds the appender again on activation, since Deactivate removes it, but only if the
			// logger capability came up at construction.
			if (helper.isColdfusionLogCFLogger()) {
				appenderManager.addAppender(helper);
			}
			// Same order as at start-up: capability events first, then the registration event.
			ServletComponentListenerRegistration.sendCapabilities(helper);
			ServletComponentListenerRegistration.sendRegisterPlugin(helper);
		} else if (event.getTopic().equals(FusionReactorColdFusionPluginHelper.EVENT_PLUGIN_DEACTIVATE)) {
			helper.setConfigurationManager(new ConfigurationManager((Dictionary) null));
			if (helper.isColdfusionLogCFLogger()) {
				appenderManager.removeAppender();
			}
		}
	}
	
	/**
	 * Returns nothing; it only fires an async Test event, and FRAPI.getInstance() must be non-null
	 * or a NullPointerException follows.
	 */
	public static void isFusionReactorAvailable(){
		FRAPI.getInstance().sendOsgiEventAsync(new Event(FusionReactorColdFusionPluginHelper.EVENT_SERVLET_TEST, null));
	}

}
