/*
 * Connects the ColdFusion plugin helper to FusionReactor's OSGi event bus and handles the plugin
 * topics it receives. The constructor turns on whichever capabilities it can set up. It then
 * registers at once, or hands registration to a daemon thread that waits for FusionReactor. After
 * that, handleEvent drives polling, configuration and activation through the one shared helper,
 * whose flags later events read.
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

/**
 * Registers the ColdFusion plugin helper with the FusionReactor OSGi event system
 * and handles the plugin events sent to it.
 * 
 */
public class ServletComponent implements IEventHandler{

	/**
	 * Shared with the registration thread and every event branch; its capability flags decide
	 * which events are sent and whether the appender is touched.
	 */
	private FusionReactorColdFusionPluginHelper helper = new FusionReactorColdFusionPluginHelper();
	private ClassLoader classLoader = null;

	IAppenderManager appenderManager;
	

	/**
	 * Constructs this, attempts to install the ColdFusion log appender and registers the event listener
	 * 
	 */
	public ServletComponent(ClassLoader classLoader) {
		try {
			this.classLoader = classLoader;
			// The logger flag is set only after the appender manager is built and the appender
			// added. So within this class a true flag means appenderManager is non-null; any
			// failure leaves the flag unset and is swallowed.
			try{
				appenderManager = new CF89AppenderManager(this.classLoader);
				appenderManager.addAppender(helper);
				helper.setColdFusionLogCFLogger(true);
			}catch (Throwable t){
			}
			
			try{
				helper.setColdFusionMonitorMonitoringService(true);
			}catch (Throwable t){
			}

			// Registers immediately only when FusionReactor is both present and initialized;
			// otherwise the daemon thread below waits, then does the same four steps.
			if (FRAPI.getInstance() != null && FRAPI.getInstance().isInitialized()) {
				FRAPI.getInstance().subscribeOsgiEvent("com/valbevan/fusionreactor/plugin/coldfusion/plugin/*", this);
				FRAPI.getInstance().sendOsgiEventAsync(
						new Event("com/valbevan/fusionreactor/plugin/coldfusion/servlet/GetConfiguration", null));
				ServletComponentListenerRegistration.sendCapabilities(helper);
				ServletComponentListenerRegistration.sendRegisterPlugin(helper);
			} else {
				Thread t = new Thread(new ServletComponentListenerRegistration(helper, this));
				t.setDaemon(true);
				t.setName("FusionReactorExtensionsForColdFusion ServletComponentListenerRegistration");
				t.start();
			}
		} catch (Exception e) {
		}
	}

	public void handleEvent(IEvent event) {
		// Poll runs a probe only when the ColdFusion monitor reports it is available for this
		// class loader.
		if (event.getTopic().equals("com/valbevan/fusionreactor/plugin/coldfusion/plugin/Poll")) {
			if(ColdFusionServerMonitorProbe.isMonitoringAvailable(classLoader)){
				Service.probe(classLoader, helper);
			}

		} else if (event.getTopic().equals("com/valbevan/fusionreactor/plugin/coldfusion/plugin/SetConfiguration")) {
			helper.setConfigurationManager(new ConfigurationManager((Dictionary) event.getPayload().get("Configuration")));
		} else if (event.getTopic().equals("com/valbevan/fusionreactor/plugin/coldfusion/plugin/Activate")) {
			// Activate reloads configuration as SetConfiguration does, reattaches the appender if
			// logging was enabled, and re-announces capabilities and registration.
			helper.setConfigurationManager(new ConfigurationManager((Dictionary) event.getPayload().get("Configuration")));
			if(helper.isColdfusionLogCFLogger()){
				appenderManager.addAppender(helper);
			}
			
			ServletComponentListenerRegistration.sendCapabilities(helper);
			ServletComponentListenerRegistration.sendRegisterPlugin(helper);
		} else if (event.getTopic().equals("com/valbevan/fusionreactor/plugin/coldfusion/plugin/Deactivate")) {
			// Clears configuration by building a manager from a null dictionary; the capability
			// flags stay as they were.
			helper.setConfigurationManager(new ConfigurationManager((Dictionary) null));
			if(helper.isColdfusionLogCFLogger()){
				appenderManager.removeAppender();
			}
		}
    }
	
	
	public static void isFusionReactorAvailable() {
		FRAPI.getInstance().sendOsgiEventAsync(new Event("com/valbevan/fusionreactor/plugin/coldfusion/servlet/Test", null));
	}
}
