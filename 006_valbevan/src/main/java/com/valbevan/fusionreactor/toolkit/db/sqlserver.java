/*
 * Parses SQL Server style URLs: the part before the first ";" holds the address and the rest is
 * read as properties. A serverName property wins over the host in the URL, the port defaults to
 * 1433 when absent or not numeric, and the database comes from the property named by dbKey, or
 * "default". Without "://" the text after the last colon is taken as one name=value pair.
 */
package com.valbevan.fusionreactor.toolkit.db;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

public class sqlserver implements IConnectionParser {

  private static final int DEFAULT_PORT = 1433;
  private final String dbKey;

  /**
   * The no-argument form is the one ConnectionStringParser.getParser can create reflectively, and
   * it uses the databaseName key.
   */
  public sqlserver() {
    this("databaseName");
  }

  /**
   * Creates a parser that reads the database name from the given property key.
   */
  public sqlserver(String dbKey) {
    this.dbKey = dbKey;
  }

  @Override
  public ParseResult parse(String connectionString, String subProt, Set<String> prots, ReadForwardResult remain) {
    ReadForwardResult read = ConnectionStringParser.readTill(connectionString, ";");
    if (read == null) {
      // a URL without properties is all address part
      read = new ReadForwardResult(connectionString, "", ";");
    }
    final Map<String, String> props = ConnectionStringParser.parseProperties(read.getRemain());
    String database = "default";
    String command = read.getRead();

    Set<ParseResult.Host> set;
    String db;
    ReadForwardResult result = ConnectionStringParser.readTill(command, "://");
    if (result == null) {
      // For "jdbc:sqlserver:TNSServerName=orcl" the pair becomes a property, the host is localhost
      // with port -1 and the database is "orcl"; text with no "=" gives unknown for both host and
      // database.
      String tns = command.substring(command.lastIndexOf(":") + 1);
      String[] strings = tns.split("=");
      if (strings.length >= 2) {
        props.put(strings[0], strings[1]);
        set = Collections.singleton(new ParseResult.Host("localhost", -1));
        db = findFirst(props, "default", "TNSServerName", "TNSNamesFile");
      } else {
        set = Collections.singleton(new ParseResult.Host(ConnectionStringParser.UNKNOWN, -1));
        db = ConnectionStringParser.UNKNOWN;
      }
    } else {
      String hostNamePort = result.getRemain();
      if (hostNamePort == null) {
        set = Collections.singleton(new ParseResult.Host("localhost", DEFAULT_PORT));
      } else {

        // maybe we have a serverName= property
        String serverName = find(props, "serverName", null);
        final ReadForwardResult forwardResult = ConnectionStringParser.readTill(hostNamePort, ":");

        // With a serverName property the port is always 1433, even when the URL names one.
        // Otherwise "db1:1500" gives db1 and 1500, and "db1" alone gives port 1433.
        if (serverName != null) {
          set = Collections.singleton(new ParseResult.Host(serverName, DEFAULT_PORT));
        } else if (forwardResult == null) {
          set = Collections.singleton(new ParseResult.Host(hostNamePort, DEFAULT_PORT));
        } else {
          set = Collections.singleton(new ParseResult.Host(forwardResult.getRead(), ConnectionStringParser.tryParse(forwardResult.getRemain(), DEFAULT_PORT)));
        }
      }
      db = find(props, dbKey, "default");
    }

    return new ParseResult(db, set, subProt, prots, props);
  }

  private String find(Map<String, String> properties, String key, String def) {
    for (Map.Entry<String, String> entry : properties.entrySet()) {
      if (entry.getKey().equalsIgnoreCase(key)) {
        return entry.getValue();
      }
    }
    return def;
  }

  /**
   * Key order wins over map order: a TNSServerName entry is preferred to a TNSNamesFile entry
   * wherever each sits in the map.
   */
  private String findFirst(Map<String, String> properties, String def, String... keys) {
    for (String key : keys) {
      for (Map.Entry<String, String> entry : properties.entrySet()) {
        if (entry.getKey().equalsIgnoreCase(key)) {
          return entry.getValue();
        }
      }
    }
    return def;
  }
}
