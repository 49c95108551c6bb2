package com.valbevan.fusionreactor.api.impl;

import com.valbevan.fusionreactor.api.*;

import com.valbevan.fusionreactor.capi.ConfigurationInvalidExceptionSurrogate;
import com.valbevan.fusionreactor.capi.ConfigurationSurrogate;
import com.valbevan.fusionreactor.config.Configuration;
import com.valbevan.fusionreactor.config.ConfigurationInvalidException;

import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

/**
 * This is an implementation of the ConfigurationSurrogate interface.
 */
class ConfigurationSurrogateImpl implements ConfigurationSurrogate
{
	/**
	 * Every method delegates here; for surrogates built by FRAPI this holds a clone of the live
	 * configuration, never the live object itself.
	 */
	Configuration baseConfiguration;

	//At this moment, the only way that this gets instantiated is from the FRAPI class, which needs to retrieve the currently active configuration. This is done by calling Configuration.clone(), but to enforce the restrictions of this surrogate, we need to get the retrieved Configuration into the surrogate. Hence, package-level access.
	ConfigurationSurrogateImpl(Configuration baseConfiguration)
	{
		this.baseConfiguration = baseConfiguration;
	}

	public void applyChanges(Map changes)
	{
		// Changes go straight into the wrapped configuration; for a surrogate from
		// getRunningConfiguration that is a clone, so nothing takes effect until it is passed to
		// setRunningConfiguration.
		baseConfiguration.applyChanges(changes);
	}

	public void assertValidity() throws ConfigurationInvalidExceptionSurrogate
	{
		try
		{
			baseConfiguration.assertValidity();
		}
		catch (ConfigurationInvalidException cie)
		{
			// The internal exception is wrapped so that API callers only ever see the surrogate
			// exception type.
			throw new ConfigurationInvalidExceptionSurrogate(cie);
		}
	}

	public Properties getAsProperties()
	{
		return baseConfiguration.getAsProperties();
	}

	public boolean getBooleanValue(String name, boolean defaultValue)
	{
		return baseConfiguration.getBooleanValue(name, defaultValue);
	}

	public boolean getBooleanValue(String name)
	{
		return baseConfiguration.getBooleanValue(name);
	}

	public int getIntValue(String name, int defaultValue)
	{
		return baseConfiguration.getIntValue(name, defaultValue);
	}

	public int getIntValue(String name) throws NumberFormatException, NullPointerException
	{
		return baseConfiguration.getIntValue(name);
	}

	public Iterator getKeyIterator()
	{
		return baseConfiguration.getKeyIterator();
	}

	public String getStringValue(String name, String defaultValue)
	{
		return baseConfiguration.getStringValue(name, defaultValue);
	}

	public String getStringValue(String name)
	{
		return baseConfiguration.getStringValue(name);
	}

	public Iterator getValueIterator()
	{
		return baseConfiguration.getValueIterator();
	}

	public int getVersion()
	{
		return baseConfiguration.getVersion();
	}

	public void removeKey(String key)
	{
		baseConfiguration.removeKey(key);
	}

	public void setValue(String key, String value)
	{
		baseConfiguration.setValue(key, value);
	}

	//Non ConfigurationSurrogate methods
	Configuration getUnderlyingConfiguration()
	{
		// setRunningConfiguration casts to this class and calls this method, so only surrogates
		// from this class can be applied.
		return baseConfiguration;
	}
}
