/*
 * Turns MySQL-style JDBC URLs into a ParseResult holding a database name, a host set, subprotocols
 * and properties, using a default port fixed at construction. ConnectionStringParser uses it for
 * mariadb, postgresql and jtds with their own ports, and with port -1 when no parser class is
 * found. A URL without "://" is split on ':'. Otherwise the text before the first '/' is the host
 * list, the text up to '?' or ';' is the database, and the rest is properties. parseHosts reads
 * comma-separated host:port pairs, bracketed IPv6 addresses and "address=" lists.
 */
package com.valbevan.fusionreactor.toolkit.db;

import static com.valbevan.fusionreactor.toolkit.db.ConnectionStringParser.UNKNOWN;
import static com.valbevan.fusionreactor.toolkit.db.ConnectionStringParser.find;
import static com.valbevan.fusionreactor.toolkit.db.ConnectionStringParser.parseHost;
import static com.valbevan.fusionreactor.toolkit.db.ConnectionStringParser.parseProperties;
import static com.valbevan.fusionreactor.toolkit.db.ConnectionStringParser.readTill;
import static com.valbevan.fusionreactor.toolkit.db.ConnectionStringParser.tryParse;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class mysql implements IConnectionParser {
  private static final int DEFAULT_PORT = 3306;
  /**
   * This port is given to hosts that name none; it is -1 when ConnectionStringParser could not
   * load a matching parser class.
   */
  private final int defPort;

  public mysql() {
    defPort = DEFAULT_PORT;
  }

  public mysql(int defPort) {
    this.defPort = defPort;
  }

  @Override
  public ParseResult parse(String connectionString, String subProt, Set<String> prots, ReadForwardResult remain) {
    ReadForwardResult skipProt = readTill(connectionString, "://");

    // Without "://", for example "jdbc:mysql:shop", the split gives [jdbc, mysql, shop], so the
    // database is "shop" on localhost. Two parts, or a third part of "/", give the database
    // "default".
    if (skipProt == null) {
      final String[] split = connectionString.split(":");
      if (split.length == 2) {
        return new ParseResult("default", Collections.singleton(new ParseResult.Host("localhost", defPort)), subProt, prots, new HashMap<String, String>());
      } else if (split[2].equalsIgnoreCase("/")) {
        return new ParseResult("default", Collections.singleton(new ParseResult.Host("localhost", defPort)), subProt, prots, new HashMap<String, String>());
      } else {
        return new ParseResult(split[2], Collections.singleton(new ParseResult.Host("localhost", defPort)), subProt, prots, new HashMap<String, String>());
      }
    }

    ReadForwardResult afterComma = skipProt.readTill("/");
    final Set<ParseResult.Host> hosts;
    final Map<String, String> props;
    final String db;
    if (afterComma == null) {
      // "?" is tried first, so ';' marks the end only when the string has no '?' at all.
      ReadForwardResult properties = skipProt.readTill("?", ";");
      final String hostPart = properties == null ? skipProt.getRemain() : properties.getRead();
      hosts = hostPart == null || hostPart.isEmpty() ? Collections.singleton(new ParseResult.Host("localhost", defPort)) : parseHosts(hostPart, prots);
      props = properties == null ? new HashMap<String, String>() : parseProperties(properties.getRemain());
      db = UNKNOWN;
    } else {
      hosts = parseHosts(afterComma.getRead(), prots);

      ReadForwardResult properties = afterComma.readTill("?", ";");
      props = properties == null ? new HashMap<String, String>() : parseProperties(properties.getRemain());

      // Without properties, everything after '/' is the database name.
      if (properties == null) {
        db = afterComma.getRemain();
      } else {
        db = properties.getRead();
      }
    }

    return new ParseResult(db == null || db.isEmpty() ? "default" : db, hosts, subProt, prots, props);
  }

  private Set<ParseResult.Host> parseHosts(String read, Set<String> prots) {
    // Host parts starting with "address=" are read as parenthesised key/value lists instead of
    // host:port pairs.
    if (read.startsWith("address=")) {
      return parseAsMySQLTNS(read);
    }
    final String[] split = read.split(",");
    Set<ParseResult.Host> hosts = new HashSet<>();
    for (String s : split) {
      if (s.contains(":")) {
        if (s.startsWith("[")) {
          // ipv6
          ReadForwardResult result = readTill(s, "]:");
          // A bracketed IPv6 address keeps its closing ']', so "[::1]:3307" gives host "[::1]" and
          // port 3307. An IPv6 entry without "]:" makes result null here and gets the default port.
          if (result == null) {
            hosts.add(new ParseResult.Host(s, this.defPort));
            continue;
          }
          hosts.add(new ParseResult.Host(result.getRead() + "]", tryParse(result.getRemain(), this.defPort)));
          continue;
        }
        //  127.0.0.1:1234 || 127.0.0.1
        String[] hostAndPort = s.split(":");
        // Only exactly two parts count as host:port. "db1:" or "a:b:c" keeps the first part and
        // gets port -1.
        if (hostAndPort.length == 2) {
          // A non-numeric port such as "h:abc" falls back to defPort through tryParse.
          hosts.add(new ParseResult.Host(hostAndPort[0], tryParse(hostAndPort[1], this.defPort)));
        } else {
          hosts.add(new ParseResult.Host(hostAndPort[0], -1));
        }
      } else {
        hosts.add(new ParseResult.Host(s, this.defPort));
      }
    }
    return hosts;
  }

  private Set<ParseResult.Host> parseAsMySQLTNS(String read) {
    final String[] split = read.split(",");
    Set<ParseResult.Host> hosts = new HashSet<>();
    for (String address : split) {
      // Each comma-separated entry is wrapped in parentheses and parsed as a "description" entry,
      // and each child of that entry yields one host.
      final TNSMapEntry description = new TNSMapEntry("description", "(" + address + "))");
      for (TNSMapEntry child : description.children) {
        final TNSMapEntry protocol = find(child, "protocol");
        // A pipe entry becomes host "pipe:<path>", or "pipe:default" without a path, with port -1.
        // Other entries use parseHost, which defaults to localhost and defPort.
        if (protocol != null && protocol.value.equalsIgnoreCase("pipe")) {
          final TNSMapEntry path = find(child, "path");
          hosts.add(new ParseResult.Host("pipe:" + (path == null ? "default" : path.value), -1));
        } else {
          hosts.add(parseHost(child, this.defPort));
        }
      }
    }
    return hosts;
  }

}
