/*
 * Holds a plugin configuration Dictionary, merges key/value updates into it, then pushes the whole
 * Dictionary to an IConfigurationUpdater. The two constructors fill different fields: the updater
 * constructor leaves the dictionary null, and the dictionary constructor leaves the updater null.
 * configure needs both, so it relies on setConfiguration having been called on an instance built
 * with an updater.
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
	
	public static final String KEY_COLDFUSION_LOGS_LOGGING = "log.coldfusionlogs";
	public static final String KEY_COLDFUSION_SERVERMONITOR_LOGGING = "log.coldfusionservermontior";
	public static final String KEY_COLDFUSION_SERVERMONITOR_METRIC_ACTIVESESSIONCOUNT = "metric.activesessioncount";

	/**
	 * All three defaults are the string "true", and the helper's default configuration stores them
	 * as strings.
	 */
	public static final String DEFAULT_COLDFUSION_LOGS_LOGGING = "true";
	public static final String DEFAULT_COLDFUSION_SERVERMONITOR_LOGGING = "true";
	public static final String DEFAULT_COLDFUSION_SERVERMONITOR_METRIC_ACTIVESESSIONCOUNT = "true";

	private IConfigurationUpdater configUpdater;
	private Dictionary configuration;

	public ConfigurationManager(final IConfigurationUpdater updater){
		configUpdater=updater;
	}
	
	public ConfigurationManager(final Dictionary dictionary){
		setConfiguration(dictionary);
	}

	public void setConfiguration(Dictionary configurationElements) {
		configuration = configurationElements;
	}

	public Dictionary getConfiguration() {
		return configuration;
	}

	/**
	 * Copies each entry of incoming into the current dictionary, overwriting equal keys, then
	 * hands the whole dictionary to the updater and returns null. Keys and values must be Strings
	 * or the casts throw ClassCastException, and Dictionary.put throws NullPointerException on a
	 * null key or value.
	 */
	public List configure(final Map incoming){
		Iterator set = incoming.entrySet().iterator();
		while (set.hasNext()){
			Map.Entry entry = (Map.Entry)set.next();
			String key = (String)entry.getKey();
			String value = (String)entry.getValue();
			configuration.put(key, value);
		}
		updateConfiguration();
		return null;
	}
	
	/**
	 * Collects every key into a String array in enumeration order; a non-String key makes the cast
	 * throw ClassCastException.
	 */
	private String[] getKeys(Dictionary dict) {
		Vector v = new Vector();
		
		Enumeration e = dict.keys();
		while(e.hasMoreElements()) {
			v.add((String)e.nextElement());
		}
		
		return (String[]) v.toArray(new String[v.size()]);
	}
	
	/**
	 * An IOException from the updater is only printed, so configure still returns normally and the
	 * in-memory dictionary keeps the merged values.
	 */
	private void updateConfiguration() {
		try {
			configUpdater.update(configuration);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Copies every entry of source into sink and returns sink, creating a Hashtable when sink is
	 * null; a null source leaves sink unchanged. Example: source {a=1} and sink {a=0, b=2} give
	 * {a=1, b=2}.
	 */
	public <K, V> Dictionary<K, V> putAll(final Dictionary<K, V> source, Dictionary<K, V> sink) {
		if (sink == null) sink = new Hashtable<K, V>();
		
		if (source != null) {
			Enumeration<K> keys = source.keys();
			while(keys.hasMoreElements()) {
				K key = keys.nextElement();
				sink.put(key, source.get(key));
			}
		}
		
		return sink;
	}


}
