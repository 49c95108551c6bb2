/*
 * Declares the plugin registry: register bundles a plugin with its class loader, source file and
 * bundle into a container, and lookups return plugins or containers by bundle symbolic name, hash
 * code, id or class name. Containers can then be started, stopped or deregistered.
 */
package com.valbevan.fusionreactor.plugin.osgi;

import com.valbevan.fusionreactor.plugin.IPlugin;

public interface IPluginManager {

  IPlugin findByBundleSymbolicName(String symbolicName);

  IPluginContainer getContainerFor(IPlugin plugin);

  void deregister(IPlugin plugin, String userName);

  IPluginContainer register(IPlugin plugin, ClassLoader classLoader, String sourceFile, IBundleWrapper bundle);

  IPlugin[] getAll(Class pluginType);

  void startPlugin(IPluginContainer container);

  void stopPlugin(IPluginContainer container);

  IPluginContainer[] allPlugins();

  IPlugin findByHashcode(int pluginId);

  IPluginContainer findById(String string);

  IPluginContainer findByClassName(String className);

}
