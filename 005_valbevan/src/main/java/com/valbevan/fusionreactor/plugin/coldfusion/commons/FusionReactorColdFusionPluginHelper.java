/*
 * Shared state handed between the servlet component, the registration code and the event handlers.
 * It keeps two capability flags that start false and are switched on once the matching ColdFusion
 * facility is wired up, plus the current ConfigurationManager. It also defines the event topic
 * strings: the servlet topics are the ones this plugin sends, and the plugin topics fall under the
 * pattern it subscribes to. getPluginConfigurationValue reads through the manager, and
 * getDefaultPluginConfiguration builds a fresh table of the default values.
 */
package com.valbevan.fusionreactor.plugin.coldfusion.commons;

import java.util.Dictionary;
import java.util.Hashtable;

public class FusionReactorColdFusionPluginHelper {
		
  static final int logFileVersion = 1;  
  // Values used to enable capabilities required by the plugin
    
  boolean coldfusionMonitorMonitoringService = false;
  /**
   * Both flags are package-private and unsynchronized; ServletComponent sets them in its
   * constructor before it starts the registration thread, and Thread.start makes those writes
   * visible to that thread.
   */
  boolean coldfusionLogCFLogger = false;
	

  public static final String EVENT_TOPIC_PATTERN_SERVLET = "com/valbevan/fusionreactor/plugin/coldfusion/servlet/*";
  public static final String EVENT_TOPIC_PATTERN_PLUGIN = "com/valbevan/fusionreactor/plugin/coldfusion/plugin/*";
  
  public static final String EVENT_SERVLET_REGISTER_PLUGIN = "com/valbevan/fusionreactor/plugin/coldfusion/servlet/RegisterPlugin";
  public static final String EVENT_SERVLET_GET_CONFIGURATION = "com/valbevan/fusionreactor/plugin/coldfusion/servlet/GetConfiguration";
  public static final String EVENT_SERVLET_COLDFUSION_LOGGER = "com/valbevan/fusionreactor/plugin/coldfusion/servlet/ColdFusionLogger";
  public static final String EVENT_SERVLET_MONITORING_SERVICE = "com/valbevan/fusionreactor/plugin/coldfusion/servlet/ColdFusionMonitoringService";

  public static final String EVENT_PLUGIN_SET_CONFIGURATION = "com/valbevan/fusionreactor/plugin/coldfusion/plugin/SetConfiguration";
  public static final String EVENT_PLUGIN_POLL = "com/valbevan/fusionreactor/plugin/coldfusion/plugin/Poll";
  public static final String EVENT_PLUGIN_DEACTIVATE = "com/valbevan/fusionreactor/plugin/coldfusion/plugin/Deactivate";
  public static final String EVENT_PLUGIN_ACTIVATE = "com/valbevan/fusionreactor/plugin/coldfusion/plugin/Activate";
  public static final String EVENT_SERVLET_TEST ="com/valbevan/fusionreactor/plugin/coldfusion/servlet/Test";
  public static final String COLDFUSION_LOG_FILENAME = "fr-coldfusion-log";


  public static int getLogFileVersion(){
	  return logFileVersion;
  }
  
  public boolean isColdfusionMonitorMonitoringService() {
    return coldfusionMonitorMonitoringService;
  }

  public boolean isColdfusionLogCFLogger() {
    return coldfusionLogCFLogger;
  }

  public void setColdFusionMonitorMonitoringService(final boolean coldfusionMonitorMonitoringService) {
    this.coldfusionMonitorMonitoringService = coldfusionMonitorMonitoringService;
  }

  public void setColdFusionLogCFLogger(final boolean coldfusionLogCFLogger) {
    this.coldfusionLogCFLogger = coldfusionLogCFLogger;
  }
  
	/**
	 * Create a dictionary with each element of configuration set to the default value 
	 * 
	 * @return a new dictionary containing the default values
	 */
	public Dictionary getDefaultPluginConfiguration(){
		// A new Hashtable is built on each call, so a caller may change it without affecting later
		// calls.
		Dictionary config = new Hashtable();
		
		config.put(ConfigurationManager.KEY_COLDFUSION_LOGS_LOGGING, ConfigurationManager.DEFAULT_COLDFUSION_LOGS_LOGGING);
		config.put(ConfigurationManager.KEY_COLDFUSION_SERVERMONITOR_LOGGING, ConfigurationManager.DEFAULT_COLDFUSION_SERVERMONITOR_LOGGING);
		config.put(ConfigurationManager.KEY_COLDFUSION_SERVERMONITOR_METRIC_ACTIVESESSIONCOUNT, ConfigurationManager.DEFAULT_COLDFUSION_SERVERMONITOR_METRIC_ACTIVESESSIONCOUNT);

		return config;
	}
	
	/**
	 * Null until the first setConfigurationManager call; ServletComponent replaces it on every
	 * SetConfiguration, Activate and Deactivate event.
	 */
	private ConfigurationManager configurationManager;

	public void setConfigurationManager(ConfigurationManager configurationManager) {
		this.configurationManager = configurationManager;
	}

	public ConfigurationManager getConfigurationManager(){
		return configurationManager;
	}

	/**
	 * Relies on catching NullPointerException: a null manager or a manager with a null dictionary
	 * both yield null, as does a key that is absent. A null key also yields null, because
	 * Dictionary.get throws NullPointerException for it and that exception is caught too.
	 */
	public Object getPluginConfigurationValue(final Object key){
		try{
			return getConfigurationManager().getConfiguration().get(key);
		}catch (NullPointerException npe){
			//configuration not yet set; caught quietly
		}
		return null;
	}

}
