/*
 * Detects a Tomcat install from the catalina.home system property and reads its version from the
 * Implementation-Version manifest attribute of lib/catalina.jar, or, if that file is absent, of
 * the first catalina-*.jar that lib lists. The instance getVersion looks up the home again on each
 * call, so toString and getTomcatProperties check the file system each time they run.
 * getTomcatProperties builds a new map holding tomcat_home and tomcat_version.
 */
package com.valbevan.fusionreactor.server.discovery.impl;

import com.valbevan.fusionreactor.server.discovery.api.IServer;
import com.valbevan.fusionreactor.server.discovery.api.Server;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class Tomcat implements IServer {

  /**
   * Returns null when the property is unset or names a missing path or a plain file.
   */
  public File getHome() {
    String home = System.getProperty("catalina.home");
    if (home != null) {
      File homeFile = new File(home);
      if (homeFile.exists() && homeFile.isDirectory()) {
        return homeFile;
      }
    }
    return null;
  }

  public Server getServer() {
    return Server.TOMCAT;
  }

  public String getVersion() {
    File home = getHome();
    if (home != null) {
      return getVersion(home);
    }
    return null;
  }

  public Map<String, String> getServerProperties() {
    return Collections.EMPTY_MAP;
  }

  /**
   * The static form works for any home directory, and a null home gives null.
   */
  public static String getVersion(File home) {
    if (home != null) {
      File lib = new File(home, "lib");
      File catalinaJar = new File(lib, "catalina.jar");
      if (catalinaJar.exists() && catalinaJar.isFile()) {
        Map<String, String> map = ManifestReader.getManifestProperties(catalinaJar);
        return map.get("Implementation-Version");
      } else {
        // The version from the first matching jar is returned even if its manifest lacks the key;
        // no later jar is tried, and listFiles gives no set order.
        if (lib.isDirectory() && lib.exists()) {
          File[] listing = lib.listFiles();
          if (listing != null) {
            for (File file : listing) {
              String filename = file.getName();
              if (filename.startsWith("catalina-") && filename.endsWith(".jar")) {
                Map<String, String> map = ManifestReader.getManifestProperties(file);
                return map.get("Implementation-Version");
              }
            }
          }
        }
      }
    }
    return null;
  }

  public String toString() {
    return "TOMCAT:" + getHome() + ":" + getVersion();
  }

  /**
   * A key is left out, not mapped to null, when its value is not found.
   */
  public static Map<String, String> getTomcatProperties() {
    Map<String, String> map = new HashMap<String, String>();

    Tomcat tc = new Tomcat();

    File tcHome = tc.getHome();
    if (tcHome != null) {
      map.put("tomcat_home", tcHome.getAbsolutePath());
    }
    String tcVersion = tc.getVersion();
    if (tcVersion != null) {
      map.put("tomcat_version", tcVersion);
    }

    return map;
  }
}
