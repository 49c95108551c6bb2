/*
 * Adapts a Configuration to the public IConfigurationSurrogate interface. Every interface method
 * forwards straight to the wrapped object, so reads and writes through this adapter act on the
 * same Configuration held by core code. Only assertValidity changes anything: it swaps the core
 * exception type for the capi one, so API callers never need the core exception class.
 */
package com.valbevan.fusionreactor.api.service;

import com.valbevan.fusionreactor.capi.ConfigurationInvalidExceptionSurrogate;
import com.valbevan.fusionreactor.capi.IConfigurationSurrogate;
import com.valbevan.fusionreactor.config.Configuration;
import com.valbevan.fusionreactor.config.ConfigurationInvalidException;

import java.util.Iterator;
import java.util.Properties;

/**
 * {@link IConfigurationSurrogate} implementation wrapping {@link Configuration}.
 */
class ConfigurationSurrogateImpl implements IConfigurationSurrogate {

	/**
	 * The single shared Configuration; it is set once by the constructor and, if null, every
	 * method below throws NullPointerException.
	 */
	Configuration baseConfiguration;


	ConfigurationSurrogateImpl( Configuration baseConfiguration ) {
		this.baseConfiguration = baseConfiguration;
	}


	public void applyChanges( java.util.Map changes ) {
		baseConfiguration.applyChanges( changes );
	}

	
	/**
	 * The original ConfigurationInvalidException is passed into the surrogate exception's
	 * constructor, so the core failure is kept while only the capi type reaches API callers.
	 */
	public void assertValidity() throws ConfigurationInvalidExceptionSurrogate {
		try {
			baseConfiguration.assertValidity();
		} catch (ConfigurationInvalidException cie) {
			throw new ConfigurationInvalidExceptionSurrogate(cie);
		}
	}

	public Properties getAsProperties() {
		return baseConfiguration.getAsProperties();
	}

	public boolean getBooleanValue(String name, boolean defaultValue) {
		return baseConfiguration.getBooleanValue(name, defaultValue);
	}

	public boolean getBooleanValue(String name) {
		return baseConfiguration.getBooleanValue(name);
	}

	public int getIntValue(String name, int defaultValue) {
		return baseConfiguration.getIntValue(name, defaultValue);
	}

	public int getIntValue(String name) throws NumberFormatException, NullPointerException {
		return baseConfiguration.getIntValue(name);
	}

	public Iterator getKeyIterator() {
		return baseConfiguration.getKeyIterator();	
	}

	public String getStringValue(String name, String defaultValue) {
		return baseConfiguration.getStringValue(name, defaultValue);
	}

	public String getStringValue(String name) {
		return baseConfiguration.getStringValue(name);
	}

	public Iterator getValueIterator() {
		return baseConfiguration.getValueIterator();
	}

	public int getVersion() {
		return baseConfiguration.getVersion();
	}

	public void removeKey(String key) {
		baseConfiguration.removeKey(key);
	}

	public void setValue(String key, String value) {
		baseConfiguration.setValue(key, value);
	}
	
	/**
	 * Package-private, so only classes in this package can reach the wrapped Configuration;
	 * changes made through it show up at once through this adapter.
	 */
	Configuration getUnderlyingConfiguration() {
		return baseConfiguration;
	}

}
