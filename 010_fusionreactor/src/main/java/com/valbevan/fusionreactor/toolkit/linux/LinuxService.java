/*
 * Runs `systemctl status` for one service and turns its text output into a read-only snapshot:
 * whether the unit is loaded, its active state, the text after "since", and the unit file
 * location. getLinuxService starts the process and passes its stdout to
 * parseServiceFromStatusOutput, which builds an instance through the private constructor once it
 * has found both the "Loaded: " and "Active: " lines. Fields are set only in that constructor and
 * read through getters.
 */
package com.valbevan.fusionreactor.toolkit.linux;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Linux service provides basic information about linux services, such as the state
 *
 */
public class LinuxService {

  public static LinuxService getLinuxService(final String serviceName) throws IOException {
    final Process systemctlStatus = Runtime.getRuntime().exec("systemctl status " + serviceName);
    return parseServiceFromStatusOutput(serviceName, systemctlStatus.getInputStream());
  }

  protected static LinuxService parseServiceFromStatusOutput(final String serviceName,
                                                             final InputStream is) throws IOException {
    // Try-with-resources closes the reader, and with it the given stream, on every path, including
    // the null return.
    try (BufferedReader br = new BufferedReader(new InputStreamReader(is))) {

      String loadedString = null, activeString = null;

      // Read lines until both the loaded and active state have been identified.
      for (String line; (loadedString == null || activeString == null) && (line = br.readLine()) != null;) {
        line = line.trim();

        if (loadedString == null && line.startsWith("Loaded: ")) {
          // Eight is the length of "Loaded: ", so "Loaded: loaded (/x.service; enabled)" leaves
          // "loaded (/x.service; enabled)".
          loadedString = line.substring(8);
        } else if (activeString == null && line.startsWith("Active: ")) {
          activeString = line.substring(8);
        }
      }

      if (loadedString != null && activeString != null) {
        return new LinuxService(serviceName, loadedString, activeString);
      }
    }
    // Reached when the stream ends before both lines were seen.
    return null;
  }

  public enum ActiveState {
    FAILED, INACTIVE, ACTIVE, OTHER;

    static ActiveState fromString(final String active) {
      // Matched by prefix, so "active (running) since ..." gives ACTIVE, while "inactive (dead)"
      // fails this test and matches the next one.
      if (active.startsWith("active")) {
        return ACTIVE;
      } else if (active.startsWith("inactive")) {
        return INACTIVE;
      } else if (active.startsWith("failed")) {
        return FAILED;
      }
      return OTHER;
    }
  }

  String serviceName;
  boolean loaded;
  ActiveState activeState;
  String lastActiveStateChange;
  String location; //location is only available if loaded

  private LinuxService() {
  }

  private LinuxService(final String serviceName, final String loadedString, final String activeString) {
    this.serviceName = serviceName;
    loaded = loadedString.startsWith("loaded");

    if (loaded) {
      location = getLocationFromLoadedString(loadedString);
    }

    activeState = ActiveState.fromString(activeString);

    final int sinceIndex = activeString.indexOf("since");
    // Adding six skips "since ", so "active (running) since Mon 10:00" gives "Mon 10:00"; without
    // "since" the value is "n/a".
    lastActiveStateChange = sinceIndex == -1 ? "n/a" : activeString.substring(sinceIndex + 6);
  }

  private static String getLocationFromLoadedString(final String loadedString) {
    // Takes the text between the first '(' and the first ';', e.g. "loaded (/x.service; enabled)"
    // gives "/x.service"; null if either character is absent.
    final int startIndex = loadedString.indexOf('(');
    if (startIndex != -1) {
      final int endIndex = loadedString.indexOf(';');
      if (endIndex != -1) {
        return loadedString.substring(startIndex + 1, endIndex);
      }
    }
    return null;
  }

  @Override
  public String toString() {
    return "LinuxService{" +
        "serviceName=" + serviceName +
        ", loaded=" + loaded +
        ", activeState=" + activeState.name() +
        ", location=" + location +
        "}";
  }

  public String getServiceName() {
    return serviceName;
  }

  public boolean isLoaded() {
    return loaded;
  }

  public ActiveState getActiveState() {
    return activeState;
  }

  public String getLastActiveStateChange() {
    return lastActiveStateChange;
  }

  public String getLocation() {
    return location;
  }
}
