package com.valbevan.fusionreactor.capi;

import java.util.Iterator;
import java.util.Properties;

/**
 * A surrogate interface for accessing FusionReactor configuration data.
 */
public interface IConfigurationSurrogate {

	/**
	 * Apply the given changes to the configuration.
	 * 
	 * @param changes
	 *            The map containing the changes to be applied.
	 */
	void applyChanges( java.util.Map changes );

	/**
	 * Test the validity of the current configuration given the rules for the
	 * configuration change handlers that are currently installed.
	 * 
	 * @throws ConfigurationInvalidExceptionSurrogate
	 */
	void assertValidity() throws ConfigurationInvalidExceptionSurrogate;

	/**
	 * Return all the keys and values of this object as a Properties object.
	 */
	Properties getAsProperties();


		
	/**
	 * Convenience method to retrieve boolean values.
	 * 
	 * @param name
	 *            The name of the key to retrieve the boolean for.
	 * @param defaultValue
	 *            If no value is defined, this default value is returned.
	 */
	boolean getBooleanValue(String name, boolean defaultValue);

	/**
	 * Convenience method to retrieve boolean values.
	 * 
	 * @param name
	 *            The name of the key to retrieve the value for.
	 * @return The boolean value or false if no property is defined.
	 */
	boolean getBooleanValue(String name);
		
	/**
	 * Convenience method to retrieve integer values.
	 * 
	 * @param name
	 *            The name of the key to retrieve the value for.
	 * @param defaultValue
	 *            When no value found, this value is returned.
	 */
	int getIntValue(String name, int defaultValue);
		
	/**
	 * Convenience method to retrieve integer values.
	 * 
	 * @param name
	 *            The name of the key to retrieve the value for.
	 * @return The integer value of the property
	 * @throws NumberFormatException
	 *             Thrown when the String can't be parsed into an integer.
	 * @throws NullPointerException
	 *             Thrown when no property value exists for the given name.
	 */
	int getIntValue(String name) throws NumberFormatException, NullPointerException;
		
	/**
	 * Return an iterator for the keys of the Properties
	 */
	Iterator getKeyIterator();
	
	/**
	 * Convenience method to retrieve String values.
	 * 
	 * @param name
	 *            The name of the key to retrieve the value for.
	 * @param defaultValue
	 *            When no value found, this value is returned.
	 */
	String getStringValue(String name, String defaultValue);

	/**
	 * Convenience method to retrieve String values.
	 * 
	 * @param name
	 *            The name of the key to retrieve the value for.
	 * @return The value or null if no property is defined.
	 */
	String getStringValue(String name);
		
	/**
	 * Iterates over the configuration values, as getKeyIterator does over the keys.
	 */
	Iterator getValueIterator();
	
	/**
	 * Get the version of this configuration object. The version is incremented
	 * each time a change is applied to it.
	 */
	int getVersion();
	
	/**
	 * Removes the key from the map.
	 */
	void removeKey(String key);

	/**
	 * Sets a single key to a string value; getVersion counts applied changes, whereas applyChanges
	 * takes several changes in one map.
	 */
	void setValue(String key, String value);
	}
