/*
 * Reports Server.UNKNOWN with a null home, a null version and an empty property map. Its toString
 * is fixed text, not the type:home:version form built by Tomcat and Wildfly.
 */
package com.valbevan.fusionreactor.server.discovery.impl;

import com.valbevan.fusionreactor.server.discovery.api.IServer;
import com.valbevan.fusionreactor.server.discovery.api.Server;

import java.io.File;
import java.util.Collections;
import java.util.Map;

public class Unknown implements IServer {
  public Server getServer() {
    return Server.UNKNOWN;
  }

  public File getHome() {
    return null;
  }

  public String getVersion() {
    return null;
  }

  public Map<String, String> getServerProperties() {
    return Collections.EMPTY_MAP;
  }

  public String toString() {
    return "UNKNOWN";
  }
}
