package com.valbevan.fusionreactor.capi;

import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

/**
 * String-keyed view of agent configuration with typed getters, bulk update and validation.
 */
public interface ConfigurationSurrogate
{
	public void setValue(String key, String value);

	public void removeKey(String key);

	public String getStringValue(String key);

	public String getStringValue(String key, String def);

	/**
	 * Without a default, a missing key or non-numeric value is reported by throwing rather than
	 * returning a fallback.
	 */
	public int getIntValue(String key) throws NumberFormatException, NullPointerException;

	public int getIntValue(String key, int def);

	public boolean getBooleanValue(String key);

	public boolean getBooleanValue(String key, boolean def);

	/**
	 * Version number of this configuration.
	 */
	public int getVersion();

	/** @return an Iterator of Map.Entry objects containing the Strings keyEntries and valueEntries. */
	public Iterator getKeyIterator();

	/** @return a Properties object containing the settings. */
	public Properties getAsProperties();

	/** Applies all values in changes map into config of the receiver. */
	public void applyChanges(Map changes);

	/** causes the config to validate itself */
	public void assertValidity() throws ConfigurationInvalidExceptionSurrogate;

}
