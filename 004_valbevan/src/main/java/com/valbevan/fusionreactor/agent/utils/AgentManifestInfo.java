package com.valbevan.fusionreactor.agent.utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

/**
 * Utility class for obtaining information from the agent manifest.
 */
public class AgentManifestInfo {

  /**
   * Caches the version once it has been read. A null result is not cached, so each later call
   * reads the manifest again.
   */
  private static String versionString;

  /**
   * Returns a Map containing all the info contained within the manifest file.
   *
   * @param classLoader A <code>ClassLoader</code> instance
   * @return A <code>Map</code> containing manifest information.
   */
  public static final Map<String, String> getManifestInfoWithClassLoader(ClassLoader classLoader) {
    Map<String, String> manifestInfoMap = new HashMap<String, String>();
    try {
      // Every manifest on the loader's path is scanned, because the agent's jar may not be the
      // first one listed.
      Enumeration resourcesEnumeration = classLoader.getResources("META-INF/MANIFEST.MF");
      while (resourcesEnumeration.hasMoreElements()) {
        URL url = (URL) resourcesEnumeration.nextElement();
        InputStream in = url.openStream();
        try {
          Manifest manifest = new Manifest(in);
          Attributes mainAttribs = manifest.getMainAttributes();
          String title = mainAttribs.getValue("Implementation-Title");
          // Manifests from other jars are skipped by their title. If several manifests match,
          // later keys overwrite earlier ones.
          if (!"FusionReactor Agent".equals(title))
            continue;

          for (Object oKey : mainAttribs.keySet()) {
            String sKey = String.valueOf(oKey);
            String value = mainAttribs.getValue(sKey);
            manifestInfoMap.put(sKey, value);
          }
        } finally {
          // The stream is closed even when the title does not match, because continue still runs
          // the finally block.
          in.close();
        }
      }
    } catch (IOException ioe) {
    }

    // An IOException is swallowed, so this message is the only sign of failure. The caller still
    // receives an empty map, never null.
    if (manifestInfoMap.isEmpty()) {
      System.err.println("ERROR: FusionReactor Agent: Could not read agent manifest");
    }
    return manifestInfoMap;
  }

  /**
   * Returns a Map containing all the info contained within the manifest file using the default agent
   * ClassLoader.
   *
   * @return A <code>Map</code> containing manifest information.
   */
  public static final Map<String, String> getManifestInfo() {
    return getManifestInfoWithClassLoader(AgentManifestInfo.class.getClassLoader());
  }

  /**
   * Returns the agent's Implementation-Version from the manifest as a <code>String</code>.
   *
   * @return The agent's Implementation-Version as a <code>String</code>, or <code>null</code> if
   * it could not be read.
   */
  public static String getVersionString() {
    if (versionString == null)
      versionString = getManifestInfoWithClassLoader(AgentManifestInfo.class.getClassLoader()).get("Implementation-Version");
    return versionString;
  }

  /**
   * Returns a boolean indicating whether or not the agent is a SNAPSHOT build. It does this by
   * checking versionString.endsWith("-SNAPSHOT").
   *
   * @return <code>true</code> if this version of the agent is a SNAPSHOT build.
   */
  public static boolean isSnapshot() {
    String versionString = getVersionString();
    // A version that cannot be read counts as a snapshot.
    return versionString == null || versionString.endsWith("-SNAPSHOT");
  }
}
