/*
 * Detects a WildFly install from the jboss.home.dir property, accepting that directory only when
 * findWildFlyWebJar finds a wildfly-web*.jar in its modules tree. The version comes from that
 * jar's Implementation-Version manifest attribute. getVersion calls getHome, which already
 * searched for the jar, and then searches again, and toString repeats both.
 */
package com.valbevan.fusionreactor.server.discovery.impl;

import com.valbevan.fusionreactor.server.discovery.api.IServer;
import com.valbevan.fusionreactor.server.discovery.api.Server;

import java.io.File;
import java.util.Collections;
import java.util.Map;

public class Wildfly implements IServer {
  @Override
  public File getHome() {
    // A home directory that holds no web jar is treated as no WildFly home, so the result is null.
    String home = System.getProperty("jboss.home.dir");
    if (home != null) {
      File homeFile = new File(home);
      if (homeFile.exists() && homeFile.isDirectory()) {
        File jar = findWildFlyWebJar(homeFile);
        if (jar != null) {
          return homeFile;
        }
      }
    }
    return null;
  }

  @Override
  public Server getServer() {
    return Server.WILDFLY;
  }

  @Override
  public String getVersion() {
    File home = getHome();
    if (home != null) {
      return getVersion(home);
    }
    return null;
  }

  @Override
  public Map<String, String> getServerProperties() {
    return Collections.emptyMap();
  }

  public static String getVersion(File home) {
    if (home != null) {
      File wildflyJar = findWildFlyWebJar(home);
      // The exists and isFile checks reject a directory whose name matches the jar pattern.
      if (wildflyJar != null && wildflyJar.exists() && wildflyJar.isFile()) {
        Map<String, String> map = ManifestReader.getManifestProperties(wildflyJar);
        return map.get("Implementation-Version");
      }
    }
    return null;
  }

  public static File findWildFlyWebJar(File home) {
    File modules = new File(home, "modules");
    File system = new File(modules, "system");
    File webMainDir;
    // The layered layout is used when modules/system is a directory: home /opt/wf gives
    // /opt/wf/modules/system/layers/base/org/jboss/as/web/main; otherwise it gives
    // /opt/wf/modules/org/jboss/as/web/main.
    if (system.exists() && system.isDirectory()) {
      webMainDir = new File(system, File.separator + "layers" +
        File.separator + "base" +
        File.separator + "org" +
        File.separator + "jboss" +
        File.separator + "as" +
        File.separator + "web" +
        File.separator + "main" + File.separator);
    } else {
      webMainDir = new File(modules,
        "org" +
          File.separator + "jboss" +
          File.separator + "as" +
          File.separator + "web" +
          File.separator + "main" + File.separator);
    }
    // The first name starting with wildfly-web and ending in .jar is returned, in the unspecified
    // order that listFiles gives.
    if (webMainDir.isDirectory() && webMainDir.exists()) {
      File[] listing = webMainDir.listFiles();
      if (listing != null) {
        for (File file : listing) {
          String filename = file.getName();
          if (filename.startsWith("wildfly-web") &&
            filename.endsWith(".jar")) {
            return file;
          }
        }
      }
    }
    return null;
  }

  public String toString() {
    return "WILDFLY:" + getHome() + ":" + getVersion();
  }
}
