package com.valbevan.fusionreactor.osgi.pluginservice;

import com.valbevan.fusionreactor.plugin.IPlugin;

/**
 * The Interface IPluginService.
 */
public interface IPluginService {
    /**
     * Returns the Plugin implementation for this plugin.
     * <p/>
     * Must be implemented by subclasses.
     *
     * @return the plugin
     */
    public IPlugin getPlugin();
}
