/*
 * Parses Oracle JDBC connection strings into a ParseResult holding the database name, host set,
 * sub-protocol, protocols and properties. The macromedia, datadirect and wm sub-protocols go to
 * the sqlserver parser, which is given the key name for the database. A descriptor after "@(" is
 * parsed as nested TNS entries by parseAsTNS. Any other string takes the plain host, port and
 * database path, where a missing host becomes localhost and a missing port becomes 1521.
 */
package com.valbevan.fusionreactor.toolkit.db;

import static com.valbevan.fusionreactor.toolkit.db.ConnectionStringParser.find;
import static com.valbevan.fusionreactor.toolkit.db.ConnectionStringParser.findAll;
import static com.valbevan.fusionreactor.toolkit.db.ConnectionStringParser.parseHost;
import static com.valbevan.fusionreactor.toolkit.db.ConnectionStringParser.readTill;
import static com.valbevan.fusionreactor.toolkit.db.ConnectionStringParser.tryParse;

import com.valbevan.fusionreactor.toolkit.db.ParseResult.Host;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class oracle implements IConnectionParser {

  /**
   * Port used for every host whose string gives no port or an unparseable one.
   */
  private static final int DEFAULT_PORT = 1521;

  @Override
  public ParseResult parse(String connectionString, String subProt, Set<String> prots, ReadForwardResult remain) {
    if (subProt.equalsIgnoreCase("macromedia") || subProt.equalsIgnoreCase("datadirect")) {
      return new sqlserver("SID").parse(connectionString, subProt, prots, remain);
    } else if (subProt.equalsIgnoreCase("wm")) {
      return new sqlserver("serviceName").parse(connectionString, subProt, prots, remain);
    }

    ReadForwardResult tnsResult = readTill(connectionString, "@(");
    if (tnsResult != null) {
      return parseAsTNS(connectionString, subProt, prots, tnsResult);
    }

    // Without a prior split, the text after "@" is cut at "/". For example "dbhost/orcl" gives
    // host dbhost, port 1521 and db orcl. With no "/", db is "default".
    if (remain == null) {
      ReadForwardResult result = readTill(connectionString, "@");
      String hostAndDb = result != null ? result.getRemain() : "";
      ReadForwardResult readForwardResult = readTill(hostAndDb, "/");
      if (readForwardResult == null) {
        Set<Host> hosts = Collections.singleton(new Host(hostAndDb != null && !hostAndDb.isEmpty() ? hostAndDb : "localhost",
            DEFAULT_PORT));
        return new ParseResult("default", hosts, subProt, prots, new HashMap<String, String>());
      }
      Set<Host> hosts = Collections.singleton(new Host(readForwardResult.getRead(), DEFAULT_PORT));
      return new ParseResult(readForwardResult.getRemain(), hosts, subProt, prots, new HashMap<String, String>());
    } else {
      // The host is whatever follows "@" in the part already read. The rest is then cut at ":" to
      // separate the port from the database.
      ReadForwardResult result = readTill(remain.getRead(), "@");
      String host = result.getRemain();
      ReadForwardResult portAndDb = remain.readTill(":");
      if (portAndDb == null) {
        // With no further ":", the port and database are split at "/" instead.
        ReadForwardResult readForwardResult = readTill(remain.getRemain(), "/");
        String port = readForwardResult.getRead();
        String db = readForwardResult.getRemain();
        Set<Host> hosts = Collections.singleton(new Host(host, tryParse(port, DEFAULT_PORT)));
        return new ParseResult(db, hosts, subProt, prots, new HashMap<String, String>());
      } else {
        String port = portAndDb.getRead();
        // Trailing semicolons are stripped, so "orcl;;" becomes "orcl".
        String db = trim(portAndDb.getRemain(), ";");
        Set<Host> hosts = Collections.singleton(new Host(host, tryParse(port, DEFAULT_PORT)));
        return new ParseResult(db, hosts, subProt, prots, new HashMap<String, String>());
      }
    }
  }

  private ParseResult parseAsTNS(String connectionString, String subProt, Set<String> prots,
                                 ReadForwardResult remain) {
    // Restores the opening parenthesis consumed with the "@(" delimiter, so the descriptor parses
    // from its first key.
    String fullTNS = "(" + remain.getRemain();

    ReadForwardResult result = readTill(fullTNS, "=");
    if (result == null) {
      // A descriptor with no "=" cannot be parsed, and null is returned.
      return null;
    }
    List<TNSMapEntry> nodesToParse = new ArrayList<TNSMapEntry>();
    TNSMapEntry tnsMapEntry = new TNSMapEntry(result.getRead(), result.getRemain());

    // A description_list contributes each description child. Any other root is treated as a single
    // description.
    if (tnsMapEntry.key.equalsIgnoreCase("description_list")) {
      Collection<TNSMapEntry> descriptions = findAll(tnsMapEntry, "description");
      nodesToParse.addAll(descriptions);
    } else {
      nodesToParse.add(tnsMapEntry);
    }
    Set<Host> hosts = new HashSet<Host>();
    String db = "default";
    Map<String, String> props = new HashMap<String, String>();

    // Every description adds its hosts to one set. A description without addresses adds
    // localhost:1521.
    for (TNSMapEntry node : nodesToParse) {
      TNSMapEntry addresses = find(node, "address", "address_list");
      if (addresses == null) {
        hosts.add(new Host("localhost", DEFAULT_PORT));
      } else if (addresses.key.equalsIgnoreCase("address")) {
        hosts.add(parseHost(addresses, 1521));
      } else if (addresses.key.equalsIgnoreCase("address_list")) {
        List<TNSMapEntry> children = findAll(addresses, "address");
        for (TNSMapEntry child : children) {
          hosts.add(parseHost(child, DEFAULT_PORT));
        }
      } else {
        hosts.add(new Host("localhost", DEFAULT_PORT));
      }

      TNSMapEntry connectData = find(node, "connect_data");
      if (connectData == null) {
        continue;
      }
      // Properties from connect_data are merged across descriptions. A later description
      // overwrites any key an earlier one set.
      props.putAll(connectData.toMap());

      // The database name comes from the last description that has a sid, service name or instance
      // name entry, and otherwise stays "default".
      TNSMapEntry sid = find(connectData, "sid", "SERVICE_NAME", "INSTANCE_NAME");
      if (sid != null) {
        db = sid.value;
      }

    }

    return new ParseResult(db, hosts, subProt, prots, props);
  }


  /**
   * Repeatedly removes the suffix from the end until the string no longer ends with it.
   */
  private String trim(String remain, String trim) {
    String tmp = remain;
    while (tmp.endsWith(trim)) {
      tmp = tmp.substring(0, tmp.length() - trim.length());
    }
    return tmp;
  }

}
