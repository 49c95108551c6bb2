/*
 * Wraps an OSGi bundle, exposing its symbolic name, display name and state.
 */
package com.valbevan.fusionreactor.plugin.osgi;

import org.osgi.framework.Bundle;

public interface IBundleWrapper {

  public String getSymbolicName();

  public String getBundleName();

  public int getState();

  public Bundle getBundle();
}
