/*
 * Presents the process-wide configuration through the ConfigurationSurrogate interface. Reads and
 * removeKey pass straight through, while applyChanges and setValue first replay the change on a
 * clone, check that clone, and only then change the live configuration, so a rejected change never
 * touches the live object.
 */
package com.valbevan.fusionreactor.core.api;

import com.valbevan.fusionreactor.capi.ConfigurationInvalidExceptionSurrogate;
import com.valbevan.fusionreactor.capi.ConfigurationSurrogate;
import com.valbevan.fusionreactor.config.Configuration;
import com.valbevan.fusionreactor.config.Validation.ConfigurationInvalidException;
import com.valbevan.fusionreactor.core.FusionReactor;
import com.valbevan.fusionreactor.service.FusionReactorService;

import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

/**
 * Forwards to the global FusionReactor.configuration. Changes are validated first; invalid changes
 * are logged and not thrown, so callers never see the failure.
 */
class ConfigurationSurrogateImpl implements ConfigurationSurrogate {

	public void applyChanges(Map changes) {
		try {
			// The changes are checked on a copy first, so invalid changes leave the running
			// configuration as it was.
			Configuration copy = (Configuration) FusionReactor.configuration.clone();
			copy.applyChanges(changes);
			copy.assertValidity();
			// Reached only when the clone passed, so the same changes are now applied to the live
			// object; the clone is then discarded.
			FusionReactor.configuration.applyChanges(changes);
		} catch (ConfigurationInvalidException e) {
			// Only the message is logged, not the stack trace.
			FusionReactorService.log(e.getMessage());
		}		
	}

	public void assertValidity() throws ConfigurationInvalidExceptionSurrogate {
	}

	public Properties getAsProperties() {
		return FusionReactor.configuration.getAsProperties();
	}

	public boolean getBooleanValue(String name, boolean defaultValue) {
		return FusionReactor.configuration.getBooleanValue(name, defaultValue);
	}

	public boolean getBooleanValue(String name) {
		return FusionReactor.configuration.getBooleanValue(name);
	}

	public int getIntValue(String name, int defaultValue) {
		return FusionReactor.configuration.getIntValue(name, defaultValue);
	}

	/**
	 * Exceptions from the configuration's own lookup pass through unchanged.
	 */
	public int getIntValue(String name) throws NumberFormatException,
			NullPointerException {
		
		return FusionReactor.configuration.getIntValue(name);
	}

	public Iterator getKeyIterator() {
		return FusionReactor.configuration.getKeyIterator();
	}

	public String getStringValue(String name, String defaultValue) {
		return FusionReactor.configuration.getStringValue(name, defaultValue);
	}

	public String getStringValue(String name) {
		return FusionReactor.configuration.getStringValue(name);
	}

	public int getVersion() {
		return FusionReactor.configuration.getVersion();
	}

	/**
	 * Unlike the setters, removal goes straight to the live configuration with no validation.
	 */
	public void removeKey(String key) {
		FusionReactor.configuration.removeKey(key);
	}

	public void setValue(String key, String value) {
		try {
			// Same clone, validate, apply order as applyChanges, for a single key; an invalid
			// value leaves the live setting untouched.
			Configuration copy = (Configuration) FusionReactor.configuration.clone();
			copy.setValue(key, value);
			copy.assertValidity();
			FusionReactor.configuration.setValue(key, value);
		} catch (ConfigurationInvalidException e) {
			FusionReactorService.log(e.getMessage());
		}
	}
}
