package com.valbevan.fusionreactor.plugin.osgi;

import com.valbevan.fusionreactor.plugin.IPlugin;

/**
 * Registry of loaded plugins and their containers. Plugins can be looked up by bundle, class, hash
 * code or id.
 */
public interface IPluginManager {

    /**
     * Find a plugin by its symbolicName
     */
    IPlugin findByBundleSymbolicName(String symbolicName);

    /**
     * Get the container for this plugin
     */
    IPluginContainer getContainerFor(IPlugin name);

    /**
     * Deregister the plugin from the internal state store
     */
    void deregister(IPlugin name, String sourceFile);

    /**
     * Add the plugin to the state store
     */
    IPluginContainer register(IPlugin name, ClassLoader classloader, String sourceFile, IBundleWrapper bundle);

    /**
     * Get an array of all plugins registered for a certain type of listener
     */
    IPlugin[] getAll(Class type);

    /**
     * Start a plugin that we have stopped
     */
    void startPlugin(IPluginContainer container);

    /**
     * Stop a plugin that we are currently running
     */
    void stopPlugin(IPluginContainer container);

    /**
     * Get an array of all plugins currently registered
     */
    IPluginContainer[] allPlugins();

    /**
     * Search for a plugin by the hashCode of the instance.
     *
     * @see Object#hashCode()
     */
    IPlugin findByHashcode(int instance);

    /**
     * Get the container with the same id.
     */
    IPluginContainer findById(String id);

    /**
     * Find a plugin based on the plugin classname
     */
    IPluginContainer findByClassName(String className);

}
