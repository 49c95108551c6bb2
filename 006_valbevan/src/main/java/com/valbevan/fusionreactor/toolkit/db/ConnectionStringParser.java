/*
 * Turns a JDBC URL into a ParseResult by walking its colon-separated segments to find the
 * subprotocol and any further alphanumeric protocol names, then handing the whole string to a
 * per-database IConnectionParser chosen from the subprotocol. parse() sets forwardResult,
 * subProtocol and protocols, which getParser() then reads, so that order is required. A
 * fusionreactor subprotocol instead unwraps a brace-enclosed inner URL and parses it recursively.
 * The static helpers are also used by the parser classes.
 */
package com.valbevan.fusionreactor.toolkit.db;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class ConnectionStringParser {

  public static final String UNKNOWN = "unknown";
  private final String connectionString;
  private ReadForwardResult forwardResult;
  private String subProtocol;
  private Set<String> protocols = new LinkedHashSet<>();

  private ConnectionStringParser(String connectionString) {
    this.connectionString = connectionString;
  }

  public static ParseResult parseConnectionString(String connectionString, Properties properties) {
    if (!connectionString.regionMatches(true, 0, "jdbc:", 0, 5)) {
      return null;
    }
    final ParseResult parse = new ConnectionStringParser(connectionString).parse();
    if (parse == null) {
      return null;
    }
    if (properties != null) {
      return parse.withProperties(properties);
    }
    return parse;
  }

  public static ParseResult parseConnectionString(String connectionString) {
    return parseConnectionString(connectionString, null);
  }

  /**
   * For "a=1;b&c=x=y" the pieces are a=1, b with an empty value, and c=x=y, which has three parts
   * and is dropped. Keys keep first-seen order; a repeated key keeps the later value.
   */
  static Map<String, String> parseProperties(String subHost) {
    final HashMap<String, String> properties = new LinkedHashMap<>();
    if (subHost != null && !subHost.isEmpty()) {
      final String[] split = subHost.split(";|\\?|&");
      if (split.length == 0) {
        return properties;
      }
      for (String s : split) {
        if (s != null && !s.isEmpty()) {
          String[] split1 = s.split("=");
          if (split1.length == 2) {
            properties.put(split1[0], split1[1]);
          } else if (split1.length == 1) {
            properties.put(split1[0], "");
          }
        }
      }
      return properties;
    }
    return properties;
  }

  static ParseResult.Host parseHost(TNSMapEntry addresses, int defPort) {
    final TNSMapEntry host = find(addresses, "host");
    final TNSMapEntry port = find(addresses, "port");
    return new ParseResult.Host(host == null ? "localhost" : host.value,
        port == null ? defPort : tryParse(port.value, defPort));
  }

  static TNSMapEntry find(TNSMapEntry tnsMapEntry, String... keys) {
    final List<String> strings = Arrays.asList(keys);
    final List<TNSMapEntry> children = tnsMapEntry.children;
    for (TNSMapEntry child : children) {
      for (String key : strings) {
        if (child.key.equalsIgnoreCase(key)) {
          return child;
        }
      }
    }
    return null;
  }

  static String find(Map<String, String> props, String key) {
    String foundKey = null;
    for (Map.Entry<String, String> entry : props.entrySet()) {
      if (entry.getKey().equalsIgnoreCase(key)) {
        foundKey = entry.getKey();
        break;
      }
    }
    return props.get(foundKey);
  }

  /**
   * Depth first, a node before its descendants; a node matching two of the keys is added twice,
   * and no match gives null, not an empty list.
   */
  static List<TNSMapEntry> findAll(TNSMapEntry addresses, String... keys) {
    List<TNSMapEntry> tnsMapEntries = null;
    for (String key : keys) {
      if (addresses.key.equalsIgnoreCase(key)) {
        if (tnsMapEntries == null) {
          tnsMapEntries = new ArrayList<>();
        }
        tnsMapEntries.add(addresses);
      }
    }
    for (TNSMapEntry child : addresses.children) {
      List<TNSMapEntry> address = findAll(child, keys);
      if (address != null) {
        if (tnsMapEntries == null) {
          tnsMapEntries = address;
        } else {
          tnsMapEntries.addAll(address);
        }
      }
    }
    return tnsMapEntries;
  }

  private ParseResult parse() {
    // The first read cannot fail after the prefix check; when the second yields null, as for a URL
    // with no colon after the subprotocol, the subprotocol is everything after "jdbc:".
    forwardResult = readTill(connectionString, ":").readTill(":");
    if (forwardResult == null) {
      forwardResult = readTill(connectionString, ":");
      subProtocol = forwardResult.getRemain();
      forwardResult = forwardResult.readTill(":");
    } else {
      subProtocol = forwardResult.getRead();
      forwardResult = forwardResult.readTill(":");
    }

    while (isProtocol()) {
      protocols.add(forwardResult.getRead());
      forwardResult = forwardResult.readTill(":");
    }
    if (subProtocol.equalsIgnoreCase("fusionreactor")) {
      final ReadForwardResult braceResult = readTill(connectionString, "{");
      if (braceResult == null) {
        return null;
      }
      final ReadForwardResult internal = readTillClosing("{" + braceResult.getRemain(), '{', '}');
      // strip the enclosing braces from the wrapped connection string
      final String read = internal.getRead();
      final ParseResult parseResult = parseConnectionString(read.substring(1, read.length() - 1));
      if (parseResult == null) {
        return null;
      }
      final HashSet<String> subprotocols = new HashSet<>(parseResult.getSubprotocols());
      subprotocols.add("fusionreactor");
      subprotocols.add("wrapper");

      final Map<String, String> properties = parseResult.getProperties();
      properties.putAll(parseProperties(internal.getRemain()));

      return new ParseResult(parseResult.getDatabaseName(), parseResult.getHosts(), parseResult.getSubprotocol(), subprotocols, properties);
    }
    final IConnectionParser parser = getParser();
    if (parser == null) {
      return null;
    }

    // Any exception from the chosen parser yields null, as for an unrecognised URL.
    try {
      return parser.parse(connectionString, subProtocol, protocols, forwardResult);
    } catch (Exception ignored) {
      // any parser failure means the connection string could not be parsed
    }

    return null;
  }

  /**
   * informix-sqli is named here because a hyphen cannot appear in a class name. Macromedia URLs
   * load the class named by the first extra protocol; mariadb, postgresql and jtds reuse mysql,
   * with 5432 or 1433 for the last two. Other subprotocols load the lowercased class of this
   * package, so "sqlserver" loads sqlserver, and a missing or unusable class falls back to mysql
   * with -1.
   */
  private IConnectionParser getParser() {
    if (subProtocol.equalsIgnoreCase("informix-sqli")) {
      return new informixsqli();
    } else if (subProtocol.toLowerCase().equalsIgnoreCase("macromedia_direct") || subProtocol.toLowerCase()
        .equalsIgnoreCase("macromedia")) {
      if (protocols.size() >= 1) {
        final String next = protocols.iterator().next();
        try {
          Class parserClass = Class.forName("com.valbevan.fusionreactor.toolkit.db." + next.toLowerCase(), false, getClass().getClassLoader());
          return (IConnectionParser) parserClass.newInstance();
        } catch (Exception e) {
          return new mysql(-1);
        }
      }
      return new mysql();
    } else if (subProtocol.toLowerCase().equalsIgnoreCase("mariadb")) {
      return new mysql();
    } else if (subProtocol.toLowerCase().equalsIgnoreCase("postgresql")) {
      return new mysql(5432);
    } else if (subProtocol.toLowerCase().equalsIgnoreCase("jtds")) {
      return new mysql(1433);
    }

    try {
      Class parserClass = Class.forName("com.valbevan.fusionreactor.toolkit.db." + subProtocol.toLowerCase(), false, getClass().getClassLoader());
      return (IConnectionParser) parserClass.newInstance();
    } catch (Exception e) {
      return new mysql(-1);
    }
  }

  private boolean isProtocol() {
    if (forwardResult == null) {
      return false;
    }
    final String read = forwardResult.getRead();
    if (read == null || read.isEmpty()) {
      return false;
    }
    return read.matches("[A-Za-z0-9]*");
  }

  static String[] parseSubs(String subprots) {
    if (subprots == null || subprots.isEmpty()) {
      return new String[0];
    }
    final ArrayList<String> strings = new ArrayList<>();
    ReadForwardResult next = readTill(subprots, ":");
    if (next == null) {
      strings.add(subprots);
    }
    while (next != null) {
      strings.add(next.getRead());
      ReadForwardResult next1 = next.readTill(":");
      final String continuous = next.getRemain();
      if (next1 == null && continuous != null && !continuous.isEmpty()) {
        strings.add(continuous);
      }
      next = next1;
    }

    return strings.toArray(new String[strings.size()]);
  }

  static ReadForwardResult readTill(String value, String... lookFor) {
    return ReadForwardResult.readForwardTill(value, lookFor);
  }

  /**
   * Integer.valueOf throws NumberFormatException for null as well as for non-numeric text, so both
   * give defaultPort.
   */
  static int tryParse(String port, int defaultPort) {
    try {
      return Integer.valueOf(port);
    } catch (NumberFormatException nfe) {
      return defaultPort;
    }
  }

  /**
   * Stops where the nesting depth first returns to zero, so "{a{b}}c" gives read "{a{b}}" and
   * remain "c"; the value must start with open, and unbalanced braces leave both null.
   */
  static ReadForwardResult readTillClosing(String value, char open, char close) {
    final char[] chars = value.toCharArray();
    int count = 0;
    String read = null, remain = null;
    for (int i = 0; i < chars.length; i++) {
      final char aChar = chars[i];
      if (aChar == open) {
        count++;
      } else if (aChar == close) {
        count--;
      }
      if (count == 0) {
        read = value.substring(0, i + 1);
        remain = value.substring(i + 1);
        break;
      }
    }
    return new ReadForwardResult(read, remain, String.valueOf(open) + String.valueOf(close));
  }
}
