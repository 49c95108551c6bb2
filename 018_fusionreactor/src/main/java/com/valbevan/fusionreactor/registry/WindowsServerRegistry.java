/*
 * Reads server install folders from the Windows registry by reflectively calling private helpers
 * of the Preferences implementation class behind userRoot. The constructor runs setUpRegistry,
 * which looks those helpers up and clears isSupported on any failure. getServerLocation then maps
 * a ServerInfo id to one or more key paths, and getGenericLocation opens each key and reads one
 * named value as a string. Each lookup tries the key as given and then its Wow6432Node twin.
 * Failures come back as null or as the file separator rather than as exceptions.
 */
package com.valbevan.fusionreactor.registry;

import com.valbevan.fusionreactor.install.ServerInfo;
import com.valbevan.fusionreactor.interfaces.IServerRegistry;

import java.io.File;
import java.lang.reflect.Method;
import java.util.prefs.Preferences;

public class WindowsServerRegistry implements IServerRegistry {

  private final int HKEY_CURRENT_USER = 0x80000001;
  private final int KEY_QUERY_VALUE = 1;
  private final int KEY_SET_VALUE = 2;
  private final Integer KEY_READ = new Integer(0x20019);
  final Preferences userRoot = Preferences.userRoot();
  final Preferences systemRoot = Preferences.systemRoot();
  /**
   * Runtime class of the user root node. The private registry methods are looked up on this class,
   * so they exist only where that class declares them.
   */
  final Class clz = userRoot.getClass();
  private Method openKey;
  private Method closeKey;
  private Method winRegQueryValue;
  private Method winRegEnumValue;
  private Method winRegQueryInfo;

  /**
   * Stays true unless setUpRegistry throws. When it is false, some method fields may still be
   * null.
   */
  boolean isSupported = true;

  public static final String COLDFUSION_10 = "SOFTWARE\\Adobe\\Install Data\\Adobe ColdFusion 10";
  public static final String COLDFUSION_9 = "SOFTWARE\\Adobe\\Install Data\\Adobe ColdFusion 9";
  public static final String COLDFUSION_8 = "SOFTWARE\\Adobe\\Install Data\\Adobe ColdFusion 8";
  public static final String COLDFUSION_7 = "SOFTWARE\\Macromedia\\Install Data\\ColdFusion MX 7";
  public static final String COLDFUSION_6 = "SOFTWARE\\Macromedia\\Install Data\\ColdFusion MX";
  public static final String JRUN_4 = "SOFTWARE\\Macromedia\\Install Data\\JRun 4";
  public static final String FUSIONANALYTICS = "SOFTWARE\\ej-technologies\\install4j\\installations";
  public static final String TOMCAT6 = "SOFTWARE\\Apache Software Foundation\\Tomcat\\6.0\\Tomcat6";
  public static final String TOMCAT7 = "SOFTWARE\\Apache Software Foundation\\Tomcat\\7.0\\Tomcat7";
  public static final String RAILO = "SOFTWARE\\Vivio Technologies\\Railo";

  /**
   * Value names read under the server keys: the first for keys passed through getCFLocation, the
   * second for JRUN_4.
   */
  public static final String CF_LOCATION_VALUE_NAME = "CFMXRoot";
  public static final String JRUN_LOCATION_VALUE_NAME = "INSTALLDIR";

  public WindowsServerRegistry() {
    setUpRegistry();
  }

  /**
   * Sets up the WindowsRegistry class so that it can be used.
   */
  public void setUpRegistry() {
    try {
      // Each lookup gives exact parameter types. The byte[] class object is resolved once through
      // loadClass and then reused from byteArrayClass.
      openKey = clz.getDeclaredMethod("openKey", new Class[]
          {
              byteArrayClass == null ? (byteArrayClass = loadClass("[B")) : byteArrayClass,
              Integer.TYPE, Integer.TYPE
          });
      // setAccessible is required because these helpers are private. If it or any lookup throws,
      // the catch below marks the registry unsupported.
      openKey.setAccessible(true);
      closeKey = clz.getDeclaredMethod("closeKey", new Class[]{Integer.TYPE});
      closeKey.setAccessible(true);
      winRegQueryValue = clz.getDeclaredMethod("WindowsRegQueryValueEx", new Class[]
          {
              Integer.TYPE, byteArrayClass == null ? (byteArrayClass = loadClass("[B")) : byteArrayClass
          });
      winRegQueryValue.setAccessible(true);
      winRegEnumValue = clz.getDeclaredMethod("WindowsRegEnumValue1", new Class[]{Integer.TYPE, Integer.TYPE, Integer.TYPE});
      winRegEnumValue.setAccessible(true);
      winRegQueryInfo = clz.getDeclaredMethod("WindowsRegQueryInfoKey1", new Class[]{Integer.TYPE});
      winRegQueryInfo.setAccessible(true);
    } catch (Exception e) {
      // Fields not yet assigned stay null, so a later invoke on them throws inside
      // getGenericLocation, which then returns the separator.
      isSupported = false;
    }
  }

  /**
   * Entries in the returned arrays may be null or the file separator when a lookup failed. Unknown
   * ids fall through to the root separator.
   */
  public String[] getServerLocation(int id) {
    switch (id) {
      case ServerInfo.ID_CFMX6:
        return new String[]{getColdfusion6Location()};
      case ServerInfo.ID_CFMX7:
        return new String[]{getColdfusion7Location()};
      case ServerInfo.ID_CFMX8:
        return new String[]{getColdfusion8Location()};
      case ServerInfo.ID_JRUN4:
        return new String[]{getJRun4Location()};
      case ServerInfo.ID_TOMCAT:
        // Tomcat yields three entries in a fixed order, one for each key probed by
        // getTomcatLocations.
        return getTomcatLocations();
      case ServerInfo.ID_RAILO:
        return getRailoLocations();
      case ServerInfo.ID_CFMX9:
        return new String[]{getColdfusion9Location()};
      case ServerInfo.ID_CFMX10:
        return new String[]{getColdfusion10Location()};
      default:
        return getRootLocation();
    }

  }

  public boolean isSupported() {
    return isSupported;
  }

  private String[] getRootLocation() {
    return new String[]{File.separator};
  }

  private String[] getRailoLocations() {
    try {
      return new String[]
          {
              getGenericLocation(RAILO, "Location")
          };
    } catch (Exception ex) {
      return null;
    }
  }

  private String[] getTomcatLocations() {
    try {
      return new String[]
          {
              getGenericLocation(FUSIONANALYTICS, "instdir9474-4532-3440-3106"),
              getGenericLocation(TOMCAT6, "InstallPath"),
              getGenericLocation(TOMCAT7, "InstallPath")
          };
    } catch (Exception ex) {
      return null;
    }
  }

  private String getColdfusion10Location() {
    try {
      // As in Registry values a reverse slashes separate directories,
      // Convert possible reversed slashes to the slashes typically used on Unix / Linux systems
      String path = getCFLocation(COLDFUSION_10);
      path = path.replace('\\', '/').trim();
      // Example: a value of C:\CF10\cfusion becomes C:/CF10/cfusion and matches the
      // case-insensitive pattern. Then idx = 15 - 8 = 7, which trims it to C:/CF10.
      if (path.matches("(?i).*/cfusion")) {
        // If the returned path ends with /cfusion (or something like /CFusion),
        // attempt to strip that off
        int idx = path.length() - "/cfusion".length();
        // The idx > 0 check keeps a bare /cfusion path whole instead of cutting it to an empty
        // string.
        if (idx > 0) {
          path = path.substring(0, idx);
        }
      }
      return path;
    } catch (Exception e) {
      // A null registry value makes replace throw, so a missing key ends up here as null.
      return null;
    }
  }

  private String getColdfusion9Location() {
    return getCFLocation(COLDFUSION_9);
  }

  private String getColdfusion8Location() {
    return getCFLocation(COLDFUSION_8);
  }

  private String getColdfusion7Location() {
    return getCFLocation(COLDFUSION_7);
  }

  private String getColdfusion6Location() {
    return getCFLocation(COLDFUSION_6);
  }

  /**
   * Shared by the other numbered getters. Unlike the version 10 getter, it returns the raw value
   * with its backslashes intact.
   */
  private String getCFLocation(String CF_SERVER) {
    return getGenericLocation(CF_SERVER, CF_LOCATION_VALUE_NAME);
  }

  private String getJRun4Location() {
    return getGenericLocation(JRUN_4, JRUN_LOCATION_VALUE_NAME);
  }

  private boolean isFile(String file) {
    File f = new File(file);

    if (f.isFile()) {
      return true;
    } else
      return false;
  }

  private boolean isDir(String file) {
    File f = new File(file);

    if (f.isDirectory()) {
      return true;
    } else
      return false;
  }

  private String[] getSeveralGenericLocations(String SERVER, int start, int finish) {
    String[] locations = new String[(finish - start) + 1];
    for (int i = start, x = 0; i <= finish; i++, x++) {
      locations[x] = getGenericLocation(SERVER + i, "ImagePath");
    }

    return locations;
  }

  private String getGenericLocation(String SERVER, String val_name) {
    // Starts as the separator, so the separator is returned when the first open or query throws.
    String vals = File.separator;
    // Tries the key as given, then the same path under Wow6432Node, the view that 32-bit programs
    // get on 64-bit Windows.
    String[] nodes = new String[]
        {
            SERVER,
            SERVER.replace("SOFTWARE\\", "SOFTWARE\\Wow6432Node\\")
        };

    for (int n = 0; n < nodes.length; n++) {
      try {
        Integer handle = (Integer) openKey.invoke(systemRoot, new Object[]
            {
                toCstr(nodes[n]),
                KEY_READ,
                KEY_READ
            });
        byte valb[] = (byte[]) winRegQueryValue.invoke(userRoot, new Object[]
            {
                handle,
                toCstr(val_name)
            });
        // A null value moves on to the next node. If both nodes give null, the method returns
        // null.
        vals = (valb != null ? (new String(valb)).trim() : null);
        if (vals == null)
          continue;

        break;
      } catch (Exception e) {
        // Any exception stops the search and returns whatever vals holds so far: the separator, or
        // null from an earlier node.
        break;
      }
    }

    return vals;
  }

  private byte[] toCstr(String str) {
    // Builds a NUL-terminated byte string by keeping only the low 8 bits of each char. For
    // example, "ab" becomes {97, 98, 0}.
    byte result[] = new byte[str.length() + 1];
    for (int i = 0; i < str.length(); i++)
      result[i] = (byte) str.charAt(i);

    result[str.length()] = 0;

    return result;
  }

  /**
   * Lazily filled byte[] class used in the reflective method signatures.
   */
  static Class byteArrayClass;

  static Class loadClass(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      // Rewraps the checked exception as an error and keeps it as the cause.
      throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
    }
  }
}
