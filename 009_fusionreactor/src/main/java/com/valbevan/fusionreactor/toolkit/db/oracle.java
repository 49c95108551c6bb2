/*
 * Parses Oracle JDBC connection strings into a ParseResult of database name, hosts, sub-protocol
 * and properties. Strings with the "macromedia" sub-protocol go to the SQL Server parser, and
 * strings containing "@(" go to parseAsTNS, which walks the TNS descriptor tree. The rest are read
 * as either user@host/db or, when the caller passes a partly read remainder, host:port/db. Any
 * port that is missing or unparsable falls back to 1521.
 */
package com.valbevan.fusionreactor.toolkit.db;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class oracle implements IConnectionParser {
    private static final int DEFAULT_PORT = 1521;

    @Override
    public ParseResult parse(String connectionString, String subProt, Set<String> prots, ReadForwardResult remain) {
        // The macromedia form uses SQL Server style "key=value;" properties, so it is passed to
        // that parser with "SID" as the key that names the database.
        if (subProt.equals("macromedia"))
            return new sqlserver("SID").parse(connectionString, subProt, prots, remain);
        // A non-null result is treated as meaning "@(" is present, which marks a TNS descriptor in
        // place of a host name.
        ReadForwardResult tnsResult = ConnectionStringParser.readTill(connectionString, "@(");
        if (tnsResult != null) {
            return parseAsTNS(connectionString, subProt, prots, tnsResult);

        }


        // With no remainder from the caller, the text after "@" is taken as host or host/db, and
        // the port is always the default.
        if (remain == null) {
            ReadForwardResult result = ConnectionStringParser.readTill(connectionString, "@");
            // When there is no "@", an empty remainder makes the host "localhost" below.
            String remain1 = result != null ? result.getRemain() : "";
            ReadForwardResult readForwardResult = ConnectionStringParser.readTill(remain1, "/");
            if (readForwardResult == null) {
                // Nothing after "@", and no "/", gives localhost:1521 with database "default".
                Set<ParseResult.Host> hosts = Collections.singleton(new ParseResult.Host(remain1 != null && !remain1.isEmpty() ? remain1 : "localhost", DEFAULT_PORT));
                return new ParseResult("default", hosts, subProt, prots, new HashMap<String, String>());
            } else {
                Set<ParseResult.Host> hosts = Collections.singleton(new ParseResult.Host(readForwardResult.getRead(), DEFAULT_PORT));
                return new ParseResult(readForwardResult.getRemain(), hosts, subProt, prots, new HashMap<String, String>());
            }
        } else {
            // support other oracle
            ReadForwardResult result = ConnectionStringParser.readTill(remain.getRead(), "@");
            String host = result.getRemain();
            ReadForwardResult result1 = remain.readTill(":");
            // With no ":" in the remainder, the remainder is split on "/" into port and database
            // instead.
            if (result1 == null){
                ReadForwardResult readForwardResult = ConnectionStringParser.readTill(remain.getRemain(), "/");
                String port = readForwardResult.getRead();
                String db = readForwardResult.getRemain();
                Set<ParseResult.Host> hosts = Collections.singleton(new ParseResult.Host(host, ConnectionStringParser.tryParse(port, DEFAULT_PORT)));
                return new ParseResult(db, hosts, subProt, prots, new HashMap<String, String>());
            }
            String port = result1.getRead();
            // Trailing semicolons are dropped, so "orcl;;" becomes "orcl".
            String db = trim(result1.getRemain(), ";");
            Set<ParseResult.Host> hosts = Collections.singleton(new ParseResult.Host(host, ConnectionStringParser.tryParse(port, DEFAULT_PORT)));
            return new ParseResult(db, hosts, subProt, prots, new HashMap<String, String>());
        }
    }

    /**
     * Builds one host set and one property map from every description in the descriptor.
     */
    private ParseResult parseAsTNS(String connectionString, String subProt, Set<String> prots, ReadForwardResult remain) {
        // The "(" is added back because it was read as part of "@(".
        String fullTNS = "(" + remain.getRemain();
        ReadForwardResult result = ConnectionStringParser.readTill(fullTNS, "=");
        if (result == null)
            return null;
        List<TNSMapEntry> nodesToParse = new ArrayList<TNSMapEntry>();
        TNSMapEntry tnsMapEntry = new TNSMapEntry(result.getRead(), result.getRemain());
        // A description_list holds several descriptions, and each one adds its hosts.
        if (tnsMapEntry.key.equalsIgnoreCase("description_list")) {
            Collection<TNSMapEntry> descriptions = ConnectionStringParser.findAll(tnsMapEntry, "description");
            nodesToParse.addAll(descriptions);
        } else {
            nodesToParse.add(tnsMapEntry);
        }
        Set<ParseResult.Host> hosts = new HashSet<ParseResult.Host>();
        String db = "default";
        Map<String, String> props = new HashMap<String, String>();
        for (TNSMapEntry node : nodesToParse) {
            TNSMapEntry addresses = ConnectionStringParser.find(node, "address", "address_list");
            // A description with no address or address_list still adds localhost:1521.
            if (addresses == null) {
                hosts.add(new ParseResult.Host("localhost", DEFAULT_PORT));
            } else if (addresses.key.equalsIgnoreCase("address")) {
                hosts.add(ConnectionStringParser.parseHost(addresses, DEFAULT_PORT));
            } else if (addresses.key.equalsIgnoreCase("address_list")) {
                List<TNSMapEntry> children = ConnectionStringParser.findAll(addresses, "address");
                for (TNSMapEntry child : children) {
                    hosts.add(ConnectionStringParser.parseHost(child, DEFAULT_PORT));
                }
            } else {
                hosts.add(new ParseResult.Host("localhost", DEFAULT_PORT));
            }
            TNSMapEntry connectData = ConnectionStringParser.find(node, "connect_data");
            if (connectData == null)
                continue;
            // Properties from later descriptions replace those with the same key from earlier
            // ones.
            props.putAll(connectData.toMap());
            TNSMapEntry sid = ConnectionStringParser.find(connectData, "sid", "SERVICE_NAME", "INSTANCE_NAME");
            // db starts as "default", so a description without an identifier keeps the name
            // already found; where several have one, the last wins.
            if (sid == null) {
                if (db != null)
                    continue;
                db = "default";
            } else {
                db = sid.value;
            }
        }
        return new ParseResult(db, hosts, subProt, prots, props);
    }


    /**
     * Strips the suffix over and over, for example trim("db;;", ";") gives "db".
     */
    private String trim(String remain, String trim) {
        String tmp = remain;
        while(tmp.endsWith(trim)){
            tmp = tmp.substring(0, tmp.length() - trim.length());
        }
        return tmp;
    }

}
