package com.valbevan.fusionreactor.osgi.pluginservice;

import com.valbevan.fusionreactor.plugin.IPlugin;

/**
 * This interface should be implemented by any bundle wanting and needing {@link #getPlugin()} to be invoked
 *
 */
public interface IPluginService {

	/**
	 * Bundles implement this service so that the plugin it returns is picked up and invoked.
	 */
	IPlugin getPlugin();

}
