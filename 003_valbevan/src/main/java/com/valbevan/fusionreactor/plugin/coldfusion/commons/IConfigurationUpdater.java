package com.valbevan.fusionreactor.plugin.coldfusion.commons;

import java.io.IOException;
import java.util.Dictionary;

/**
 * Receives the whole plugin configuration from ConfigurationManager each time it changes, so that
 * it can be stored.
 */
public interface IConfigurationUpdater {

	/**
	 * Store the given configuration.
	 *
	 * @param configuration
	 *            every key and value of the plugin configuration
	 * @throws IOException
	 *             if the configuration could not be stored
	 */
	public void update(Dictionary configuration) throws IOException;
}
