/*
 * Deep agent plugin that supplies authentication, resource attributes and snapshot tags taken from
 * FusionReactor configuration and licensing. `DeepComponent` creates it by reflection with the
 * configuration, license access and FusionReactor version, and registers it with the agent. Its
 * class name is also passed as the agent's `service.auth.provider`. `configure` merges the
 * instance name into the agent's resource, `provide` builds the authorization header, and
 * `decorate` adds the version to snapshots.
 */
package com.valbevan.fusionreactor.deep;

import com.valbevan.deep.agent.api.auth.IAuthProvider;
import com.valbevan.deep.agent.api.plugin.ISnapshotContext;
import com.valbevan.deep.agent.api.plugin.ISnapshotDecorator;
import com.valbevan.deep.agent.api.reflection.IReflection;
import com.valbevan.deep.agent.api.resource.Resource;
import com.valbevan.deep.agent.api.settings.ISettings;
import com.valbevan.deep.agent.api.spi.IDeepPlugin;
import com.valbevan.deep.agent.settings.Settings;
import com.valbevan.fusionreactor.osgi.configuration.IConfiguration;
import com.valbevan.fusionreactor.osgi.configuration.ILicenseAccess;
import com.valbevan.fusionreactor.toolkit.Base64Coder;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * An FR plugin to pick up the authorization settings from FR and the instance name to send to the backend
 *
 */
public class FRDeepPlugin implements IDeepPlugin, IAuthProvider, ISnapshotDecorator {

  private final IConfiguration configuration;
  private final ILicenseAccess licenseAccess;
  private final String frVersion;

  public FRDeepPlugin(IConfiguration configuration, ILicenseAccess licenseAccess, String version) {
    this.configuration = configuration;
    this.licenseAccess = licenseAccess;
    frVersion = version;
  }

  @Override
  public Resource decorate(ISettings settings, ISnapshotContext context) {
    // Every snapshot gets the same single `fr_version` attribute.
    return Resource.create(Collections.singletonMap("fr_version", frVersion));
  }

  @Override
  public Map<String, String> provide() {
    // The user is the `fruid` configuration value and the password is the license key, joined as
    // "user:key" and Base64-encoded.
    String userName = configuration.getStringValueOrDefault("fruid", null);
    String password = licenseAccess.getLicenseKey();

    if ( userName != null && password != null ) {
      String encodedString = Base64Coder.encodeString(String.format("%s:%s", userName, password));

      // The prefix "basic%20" is "basic" followed by a URL-encoded space.
      return Collections.singletonMap("authorization", "basic%20" + encodedString);
    }

    // If either credential is missing, no authorization entry is sent.
    return Collections.emptyMap();
  }

  @Override
  public Resource createResource() {
    HashMap<String, Object> attributes = new HashMap<>();
    // Without a configured `name` the resource is empty, so `configure` merges nothing in.
    String instanceName = configuration.getStringValueOrDefault("name", null);
    if ( instanceName != null ) {
      attributes.put("service.name", instanceName);
    }
    return Resource.create(attributes);
  }

  @Override
  public IDeepPlugin configure(ISettings settings, IReflection reflection) {
    // if we are working with the Settings object then we can merge in our resource passed in from FR
    if ( settings instanceof Settings ) {
      // Only the concrete `Settings` class has `setResource`; other `ISettings` implementations
      // are left unchanged.
      Resource resource = settings.getResource().merge(createResource());
      ((Settings) settings).setResource(resource);
    }

    return this;
  }
}
