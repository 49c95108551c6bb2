/*
 * Shared holder for ColdFusion plugin state: event topic strings for servlet and plugin messages,
 * a log file name and version, two feature flags, and a ConfigurationManager reference.
 * getDefaultPluginConfiguration builds the four configuration keys with their string defaults.
 * isGraphingEnabled reads one key through getPluginConfigurationValue, which gives null until a
 * manager with a configuration is set, so graphing then reads as disabled.
 */
package com.valbevan.fusionreactor.plugin.coldfusion.commons;

import java.util.Dictionary;
import java.util.Hashtable;

public class FusionReactorColdFusionPluginHelper {

	static final int		 logFileVersion	= 1;

	/**
	 * Both flags start false and change only through their setters.
	 */
	boolean coldfusionMonitorMonitoringService = false;
	boolean coldfusionLogCFLogger = false;

	/**
	 * Each servlet topic below begins with the first pattern's prefix, and each plugin topic with
	 * the second's.
	 */
	static public final String	EVENT_TOPIC_PATTERN_SERVLET	= "com/valbevan/fusionreactor/plugin/coldfusion/servlet/*";
	static public final String	EVENT_TOPIC_PATTERN_PLUGIN	= "com/valbevan/fusionreactor/plugin/coldfusion/plugin/*";

	static public final String	EVENT_SERVLET_REGISTER_PLUGIN					= "com/valbevan/fusionreactor/plugin/coldfusion/servlet/RegisterPlugin";
	static public final String	EVENT_SERVLET_GET_CONFIGURATION					= "com/valbevan/fusionreactor/plugin/coldfusion/servlet/GetConfiguration";
	static public final String	EVENT_SERVLET_COLDFUSION_LOGGER					= "com/valbevan/fusionreactor/plugin/coldfusion/servlet/ColdFusionLogger";
	static public final String	EVENT_SERVLET_MONITORING_SERVICE				= "com/valbevan/fusionreactor/plugin/coldfusion/servlet/ColdFusionMonitoringService";
	static public final String	EVENT_PLUGIN_SET_CONFIGURATION					= "com/valbevan/fusionreactor/plugin/coldfusion/plugin/SetConfiguration";
	static public final String	EVENT_PLUGIN_POLL					= "com/valbevan/fusionreactor/plugin/coldfusion/plugin/Poll";
	static public final String	EVENT_PLUGIN_DEACTIVATE						= "com/valbevan/fusionreactor/plugin/coldfusion/plugin/Deactivate";
	static public final String	EVENT_PLUGIN_ACTIVATE						= "com/valbevan/fusionreactor/plugin/coldfusion/plugin/Activate";
	static public final String	EVENT_SERVLET_TEST						= "com/valbevan/fusionreactor/plugin/coldfusion/servlet/Test";

	public static final String COLDFUSION_LOG_FILENAME = "fr-coldfusion-log";
	
	private ConfigurationManager configurationManager;
	
	public static int getLogFileVersion() {
		return logFileVersion;
	}
	
	public boolean isColdfusionMonitorMonitoringService() {
		return coldfusionMonitorMonitoringService;
	}

	public boolean isColdfusionLogCFLogger() {
		return coldfusionLogCFLogger;
	}

	public void setColdFusionMonitorMonitoringService(boolean coldfusionMonitorMonitoringService) {
		this.coldfusionMonitorMonitoringService = coldfusionMonitorMonitoringService;
	}

	public void setColdFusionLogCFLogger(boolean coldfusionLogCFLogger) {
		this.coldfusionLogCFLogger = coldfusionLogCFLogger;
	}

	/**
	 * Builds a new Hashtable on every call, so a caller can change the result without altering
	 * later defaults.
	 */
	public Dictionary getDefaultPluginConfiguration() {
		Dictionary config = new Hashtable();
		
		config.put(ConfigurationManager.KEY_COLDFUSION_LOGS_LOGGING, ConfigurationManager.DEFAULT_COLDFUSION_LOGS_LOGGING);
		config.put(ConfigurationManager.KEY_COLDFUSION_SERVERMONITOR_LOGGING, ConfigurationManager.DEFAULT_COLDFUSION_SERVERMONITOR_LOGGING);
		config.put(ConfigurationManager.KEY_COLDFUSION_SERVERMONITOR_METRIC_GRAPHS, ConfigurationManager.DEFAULT_COLDFUSION_SERVERMONITOR_METRIC_ACTIVESESSIONCOUNT);
		config.put(ConfigurationManager.KEY_COLDFUSION_LINE_PERFORMANCE_TRACKING, ConfigurationManager.DEFAULT_COLDFUSION_LINE_PERFORMANCE_TRACKING);
		
		return config;
	}

	public void setConfigurationManager(
			ConfigurationManager configurationManager) {
		this.configurationManager = configurationManager;
	}
	
	public ConfigurationManager getConfigurationManager() {
		return configurationManager;
	}
	
	/**
	 * Example: a stored "true" gives Boolean.valueOf("true"), which is true; a missing key gives
	 * null, String.valueOf turns that into "null", and that parses as false.
	 */
	public boolean isGraphingEnabled() {
		Object pluginConfigurationValue = getPluginConfigurationValue(ConfigurationManager.KEY_COLDFUSION_SERVERMONITOR_METRIC_GRAPHS);
		return Boolean.valueOf(String.valueOf(pluginConfigurationValue));
	}

	/**
	 * A NullPointerException from an unset manager or configuration is caught and returned as
	 * null. If the configuration is a Hashtable, a null key also throws it and likewise yields
	 * null.
	 */
	public Object getPluginConfigurationValue(Object key) {
		try {
			return getConfigurationManager().getConfiguration().get(key);
		} catch(NullPointerException npe) {
			return null;
		}
	}
}
