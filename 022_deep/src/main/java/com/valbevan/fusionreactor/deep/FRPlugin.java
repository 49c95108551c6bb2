/*
 * Registers this bundle as a FusionReactor plugin with no settings UI. `getPlugin` returns the
 * component itself and `init` does nothing. `isConfigurable` returns false, and both configuration
 * methods return null instead of element lists.
 */
package com.valbevan.fusionreactor.deep;

import com.valbevan.fusionreactor.osgi.pluginservice.IPluginService;
import com.valbevan.fusionreactor.plugin.IPlugin;
import com.valbevan.fusionreactor.plugin.IPluginPlatform;

import java.util.List;
import java.util.Map;

import org.osgi.service.component.annotations.Component;

@Component(service = IPlugin.class)
public class FRPlugin implements IPlugin, IPluginService {

  @Override
  public IPlugin getPlugin() {
    return this;
  }

  @Override
  public void init(final IPluginPlatform pluginPlatform) {
  }

  @Override
  public boolean isConfigurable() {
    return false;
  }

  @Override
  public List getUxPluginConfigurationElements() {
    return null;
  }

  @Override
  public List configure(final Map configuredElements) {
    return null;
  }
}
