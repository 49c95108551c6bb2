/*
 * A fallback registry that does no setup, reports itself unsupported, and answers every server id
 * with just the platform file separator.
 */
package com.valbevan.fusionreactor.registry;

import com.valbevan.fusionreactor.interfaces.IServerRegistry;

import java.io.File;

public class NullServerRegistry implements IServerRegistry {

  private String seperator = File.separator;

  public void setUpRegistry() {
  }

  public boolean isSupported() {
    return false;
  }

  public String[] getServerLocation(int id) {
    return new String[]{seperator};
  }

}
