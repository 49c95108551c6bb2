/*
 * Holds a plugin configuration Dictionary, merges incoming string key/value pairs into it, and
 * passes the whole dictionary to an IConfigurationUpdater after each merge. configure needs both
 * the dictionary and the updater, but each constructor sets only one of them, so setConfiguration
 * must follow the updater constructor before configure is called. putAll is a standalone helper
 * that copies between any two dictionaries.
 */
package com.valbevan.fusionreactor.plugin.coldfusion.commons;

import java.io.IOException;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class ConfigurationManager {

	/**
	 * Keys in the configuration dictionary; each DEFAULT_ value below is the string default for
	 * one of them.
	 */
	public static final String KEY_COLDFUSION_LOGS_LOGGING = "log.coldfusionlogs";
	public static final String KEY_COLDFUSION_SERVERMONITOR_LOGGING = "log.coldfusionservermontior";
	public static final String KEY_COLDFUSION_SERVERMONITOR_METRIC_GRAPHS = "metric.activesessioncount";
	public static final String KEY_COLDFUSION_LINE_PERFORMANCE_TRACKING = "performance.linetracking";

	public static final String DEFAULT_COLDFUSION_LOGS_LOGGING = "true";
	public static final String DEFAULT_COLDFUSION_SERVERMONITOR_LOGGING = "true";
	public static final String DEFAULT_COLDFUSION_SERVERMONITOR_METRIC_ACTIVESESSIONCOUNT = "true";
	public static final String DEFAULT_COLDFUSION_LINE_PERFORMANCE_TRACKING= "false";

	private IConfigurationUpdater configUpdater;
	private Dictionary configuration;

	public ConfigurationManager(IConfigurationUpdater updater) {
		this.configUpdater = updater;
	}
	
	public ConfigurationManager(Dictionary dictionary) {
		setConfiguration(dictionary);
	}
	
	public void setConfiguration(Dictionary configurationElements) {
		configuration = configurationElements;
	}
	
	public Dictionary getConfiguration() {
		return configuration;
	}

	/**
	 * Keys and values are cast to String, so other types throw ClassCastException; an existing key
	 * is overwritten. The updater is called once after all entries, and the result is always null.
	 */
	public List configure(Map incomingValues) {
		final Iterator set = incomingValues.entrySet().iterator();
				
		while(set.hasNext()) {
			Map.Entry entry = (Map.Entry) set.next();
			String key = (String) entry.getKey();
			String value = (String) entry.getValue();
			
			configuration.put(key, value);
		}
		updateConfiguration();
		return null;
	}

	/**
	 * Collects the dictionary's keys into a String array, casting each key, so a non-String key
	 * throws ClassCastException.
	 */
	private String[] getKeys(Dictionary dict) {
		Vector v = new Vector();
		Enumeration e = dict.keys();
		while(e.hasMoreElements()) {
			v.add((String) e.nextElement());
		}
		return (String[]) v.toArray(new String[v.size()]);
	}

	/**
	 * An IOException from the updater is printed and then dropped, so configure returns normally
	 * either way.
	 */
	private void updateConfiguration() {
		try {
			configUpdater.update(configuration);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Copies every key of source into sink, overwriting keys already present, and returns sink. A
	 * null sink is replaced by a new Hashtable; a null source leaves sink unchanged.
	 */
	public <K,V> Dictionary<K,V>  putAll(Dictionary<K,V> source, Dictionary<K,V> sink) {
		if(sink == null) {
			sink = new Hashtable();
		}
		if(source != null) {
			Enumeration<K> keys = source.keys();
			while(keys.hasMoreElements()) {
				K key = keys.nextElement();
				sink.put(key,source.get(key));
			}
		}
		return sink;
	}
}
