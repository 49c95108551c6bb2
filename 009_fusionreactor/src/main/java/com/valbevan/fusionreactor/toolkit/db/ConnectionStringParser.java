package com.valbevan.fusionreactor.toolkit.db;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class ConnectionStringParser {

  public final static String UNKNOWN = "unknown";

  private final String connectionString;
  private ReadForwardResult forwardResult;
  private String subProtocol;
  private Set<String> protocols = new LinkedHashSet<>();

  private ConnectionStringParser(String connectionString) {
    this.connectionString = connectionString;
  }

  /**
   * Parse the given connection string using the rules contained in this class. If a connection string with the
   * subprotocol {@code fusionreactor} is supplied the parsed string will be wrapped to also contain the subprotocols
   * {@code fusionreactor} and {@code wrapper}.
   *
   * @param connectionString the connection string to parse
   * @param properties       additional properties to add to the result, may be {@code null}
   * @return a parse result object containing the information parsed from the connection string
   */
  public static ParseResult parseConnectionString(String connectionString, Properties properties) {
    // Anything that doesn't start with "jdbc:" (in any case) gives null and is never parsed.
    if (!connectionString.regionMatches(true, 0, "jdbc:", 0, 5)) {
      return null;
    }
    ParseResult parse = new ConnectionStringParser(connectionString).parse();
    if (parse == null) {
      return null;
    }
    if (properties != null) {
      return parse.withProperties(properties);
    } else {
      return parse;
    }
  }

  /**
   * Parse the given connection string using the rules contained in this class. If a connection string with the
   * subprotocol {@code fusionreactor} is supplied the parsed string will be wrapped to also contain the subprotocols
   * {@code fusionreactor} and {@code wrapper}.
   *
   * @param connectionString the connection string to parse
   * @return a parse result object containing the information parsed from the connection string
   */
  public static ParseResult parseConnectionString(String connectionString) {
    return parseConnectionString(connectionString, null);
  }

  /**
   * Parse the given properties string as a map of key value.
   *
   * @param remain the properties
   * @return the parsed properties
   */
  static Map<String, String> parseProperties(String remain) {
    final Map<String, String> map = new HashMap<>();
    if (remain == null || remain.isEmpty()) {
      return map;
    }
    // Key/value pairs may be separated by ';', '?' or '&', so "a=1;b=2&c" gives a=1, b=2 and c="".
    final String[] split = remain.split(";|\\?|&");
    if (split.length == 0) {
      return map;
    }
    for (final String part : split) {
      if (part == null || part.isEmpty()) {
        continue;
      }
      final String[] split1 = part.split("=");
      // A part with more than one '=' (for example "a=b=c") is dropped without notice.
      if (split1.length == 2) {
        map.put(split1[0], split1[1]);
      } else if (split1.length == 1) {
        map.put(split1[0], "");
      }
    }
    return map;
  }

  /**
   * Parse the {@link TNSMapEntry} to retrieve a {@link ParseResult.Host} representing the entry
   *
   * @param addresses the address entry
   * @param defPort   the default port to use
   * @return The host representing the entry
   */
  static ParseResult.Host parseHost(TNSMapEntry addresses, int defPort) {
    final TNSMapEntry host = find(addresses, "host");
    final TNSMapEntry port = find(addresses, "port");

    return new ParseResult.Host(host == null ? "localhost" : host.value, port == null ? defPort : tryParse(port.value, defPort));
  }

  /**
   * Search the supplied entry for an entry matches any of the supplied keys.
   * <p>
   * Searching is case insensitive.
   *
   * @param tnsMapEntry the entry to search
   * @param keys        the key to find
   * @return the entry if found, else {@code null}
   */
  static TNSMapEntry find(TNSMapEntry tnsMapEntry, String... keys) {
    final List<String> asList = Arrays.asList(keys);

    for (final TNSMapEntry child : tnsMapEntry.children) {
      for (final String key : asList) {
        if (child.key.equalsIgnoreCase(key)) {
          return child;
        }
      }
    }
    return null;
  }

  /**
   * Looks up a key ignoring case. If no key matches, get(null) is called on the map.
   */
  static String find(Map<String, String> props, String key) {
    String ky = null;
    for (final Map.Entry<String, String> entry : props.entrySet()) {
      if (entry.getKey().equalsIgnoreCase(key)) {
        ky = entry.getKey();
        break;
      }
    }

    return props.get(ky);

  }

  /**
   * Search the supplied entry for all entries matching any of the supplied keys.
   * <p>
   * Searching is case insensitive.
   *
   * @param tnsMapEntry the entry to search
   * @param keys        the keys to find
   * @return the entries if found, else {@code null}
   */
  static List<TNSMapEntry> findAll(TNSMapEntry tnsMapEntry, String... keys) {
    // Returns null instead of an empty list when nothing matches, so callers must check for null.
    // The search includes the entry itself and all of its descendants.
    List<TNSMapEntry> found = null;
    for (final String key : keys) {
      if (tnsMapEntry.key.equalsIgnoreCase(key)) {
        if (found == null) {
          found = new ArrayList<>();
        }
        found.add(tnsMapEntry);
      }
    }

    for (final TNSMapEntry child : tnsMapEntry.children) {
      final List<TNSMapEntry> childFound = findAll(child, keys);
      if (childFound != null) {
        if (found == null) {
          found = childFound;
        } else {
          found.addAll(childFound);
        }
      }
    }

    return found;
  }


  /**
   * Parse the connection string using the rules
   */
  private ParseResult parse() {
    forwardResult = readTill(connectionString, ":");  // jdbc
    forwardResult = forwardResult.readTill(":");  // subprotocol

    if (forwardResult == null) {
      forwardResult = readTill(connectionString, ":");
      subProtocol = forwardResult.getRemain();
      forwardResult = forwardResult.readTill(":");
    } else {
      subProtocol = forwardResult.getRead();
      forwardResult = forwardResult.readTill(":");
    }

    while (isProtocol()) {  // subprotocols
      protocols.add(forwardResult.getRead());
      forwardResult = forwardResult.readTill(":");
    }

    if (subProtocol.equalsIgnoreCase("fusionreactor")) {
      // A fusionreactor URL wraps the real URL in braces. The part inside the braces is parsed on
      // its own, and any properties after the closing brace are merged into that result.
      forwardResult = readTill(connectionString, "{");
      if (forwardResult == null) {
        return null;
      }
      // we know we start with a bracket
      final String s = "{" + forwardResult.getRemain();

      forwardResult = readTillClosing(s, '{', '}');

      final String read = forwardResult.getRead();
      // This call recurses, so nested wrappers unwrap one level at a time.
      final ParseResult interm = parseConnectionString(read.substring(1, read.length() - 1));
      if (interm == null) {
        return null;
      }
      final HashSet<String> strings = new HashSet<>(interm.getSubprotocols());
      strings.add("fusionreactor");
      strings.add("wrapper");
      final Map<String, String> properties = interm.getProperties();
      properties.putAll(parseProperties(forwardResult.getRemain()));

      return new ParseResult(interm.getDatabaseName(), interm.getHosts(), interm.getSubprotocol(), strings, properties);
    }

    final IConnectionParser parser = getParser();
    if (parser == null) {
      return null;
    }
    try {
      return parser.parse(connectionString, subProtocol, protocols, forwardResult);
    } catch (Exception ignored) {
    }

    return null;
  }


  private IConnectionParser getParser() {
    if (subProtocol.equalsIgnoreCase("informix-sqli")) {
      return new informixsqli();
    }

    // For macromedia URLs the first extra subprotocol chooses the parser class. With no extra
    // subprotocol it falls back to mysql defaults, and if loading the class fails the port becomes
    // -1.
    if (subProtocol.toLowerCase().equalsIgnoreCase("macromedia_direct") ||
            subProtocol.toLowerCase().equalsIgnoreCase("macromedia")) {

      if (protocols.size() < 1) {
        return new mysql();
      }

      final String next = protocols.iterator().next();

      try {
        final Class<?> aClass = Class.forName("com.valbevan.fusionreactor.toolkit.db." + next.toLowerCase(), false, getClass().getClassLoader());
        return (IConnectionParser) aClass.newInstance();
      } catch (Exception e) {
        return new mysql(-1);
      }
    }

    if (subProtocol.toLowerCase().equalsIgnoreCase("mariadb")) {
      return new mysql();
    }
    if (subProtocol.toLowerCase().equalsIgnoreCase("postgresql")) {
      return new mysql(5432);
    }
    if (subProtocol.toLowerCase().equalsIgnoreCase("jtds")) {
      return new mysql(1433);
    }

    try {
      // Other subprotocols are resolved by reflection to a class in this package with the
      // lower-cased name. If none is found, a mysql parser with port -1 is used.
      final Class<?> aClass = Class.forName("com.valbevan.fusionreactor.toolkit.db." + subProtocol.toLowerCase(), false, getClass().getClassLoader());
      return (IConnectionParser) aClass.newInstance();
    } catch (Exception e) {
      return new mysql(-1);
    }

  }

  /**
   * Test if the string at the start of {@link #forwardResult} is a valid protocol.
   * <p>
   * Protocol must be alphanumerical.
   *
   * @return {@code true} if the string conforms to a protocol, else {@code false}
   */
  private boolean isProtocol() {
    if (forwardResult == null) {
      return false;
    }

    final String read = forwardResult.getRead();
    if (read == null || read.isEmpty()) {
      return false;
    }

    // The empty case is already rejected above, so the '*' here never accepts an empty string.
    return read.matches("[A-Za-z0-9]*");
  }

  /**
   * Split the supplied string on {@code :} and return all values
   *
   * @param subprots the string to split
   * @return all the entries of subprotocols
   */
  static String[] parseSubs(String subprots) {
    if (subprots == null || subprots.isEmpty()) {
      return new String[0];
    }

    final ArrayList<String> strings = new ArrayList<>();
    ReadForwardResult readForwardResult = readTill(subprots, ":");
    if (readForwardResult == null) {
      strings.add(subprots);
    }
    while (readForwardResult != null) {
      strings.add(readForwardResult.getRead());
      final ReadForwardResult result = readForwardResult.readTill(":");
      final String remain = readForwardResult.getRemain();
      // The text after the last ':' has no delimiter after it, so it is added on its own; "a:b:c"
      // gives [a, b, c].
      if (result == null && remain != null && !remain.isEmpty()) {
        strings.add(remain);
      }
      readForwardResult = result;
    }

    return strings.toArray(new String[strings.size()]);

  }


  /**
   * Attempt to read forward from the supplied string until we find the first occurrence of one of the supplied strings.
   * <p>
   * This will return an {@link ReadForwardResult} containing the portion of the string read while looking forward
   * and the remaining {@link String} after the first occurrence of the supplied tokens.
   * <p>
   * If no token is found a {@code null} object is returned.
   *
   * @param str  the string to search
   * @param vals the tokens to search for
   * @return the forward result, or {@code null} if no tokens were found
   */
  static ReadForwardResult readTill(String str, String... vals) {
    return ReadForwardResult.readForwardTill(str, vals);
  }

  /**
   * Parse the integer value in {@code port}. If the string cannot be parsed as an integer, then return the provided
   * default.
   *
   * @param port    the value to parse
   * @param default_port the default to return if any issue.
   * @return parsed result, or default if cannot parse
   */
  static int tryParse(String port, int default_port) {
    try {
      // Integer.valueOf throws NumberFormatException for null as well, so a null port also falls
      // back to the default.
      return Integer.valueOf(port);
    } catch (NumberFormatException e) {
    }
    return default_port;
  }


  /**
   * Take the given string and read forward until you have closed an opened bracket.
   * <p>
   * For example if read from a string starting with a '{', read forward until count of open and closes are equal.
   * <p>
   * This will return an {@link ReadForwardResult} containing the portion read and the remaining string.
   *
   * @param connectionString the string to read from
   * @param open             the opening bracket
   * @param close            the closing bracket
   * @return the forward result
   */
  static ReadForwardResult readTillClosing(String connectionString, char open, char close) {
    int count = 0;

    String read = null;
    String remain = null;

    char[] chars = connectionString.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      final char aChar = chars[i];

      if (aChar == open) {
        count++;
      } else if (aChar == close) {
        count--;
      }

      // Stops at the first point where the count is back to zero. If the string doesn't start with
      // the opening bracket, this happens at its first character. If the brackets never balance,
      // read and remain both stay null.
      if (count == 0) {
        read = connectionString.substring(0, i + 1);
        remain = connectionString.substring(i + 1);
        break;
      }
    }

    return new ReadForwardResult(read, remain, String.valueOf(open) + String.valueOf(close));
  }
}
