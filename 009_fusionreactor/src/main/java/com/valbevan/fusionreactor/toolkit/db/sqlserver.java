/*
 * Parses SQL Server style connection strings, where everything after the first ";" is read as
 * properties. Host and port come from the text after "://", and a serverName property replaces
 * that host and uses port 1433. The database name is read from the property named by dbKey.
 * Property keys are matched without regard to case.
 */
package com.valbevan.fusionreactor.toolkit.db;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

public class sqlserver implements IConnectionParser {

    private static final int DEFAULT_PORT = 1433;
    /**
     * Names the property that holds the database name: "databaseName" by default, or "SID" when
     * oracle delegates to this parser.
     */
    private final String dbKey;

    public sqlserver() {
        this("databaseName");
    }

    public sqlserver(final String dbKey) {
        this.dbKey = dbKey;
    }

    public ParseResult parse(String connectionString, String subProt, Set<String> prots, ReadForwardResult remain) {
        ReadForwardResult result = ConnectionStringParser.readTill(connectionString, ";");
        if (result == null) {
            // a URL without properties is all host and port
            result = new ReadForwardResult(connectionString, "", ";");
        }
        Map<String, String> props = ConnectionStringParser.parseProperties(result.getRemain());

        String db = "default";
        ReadForwardResult hostResult = ConnectionStringParser.readTill(result.getRead(), "://");
        String hostNamePort = hostResult.getRemain();
        Set<ParseResult.Host> hosts;
        // With no host text after "://", the host is localhost:1433.
        if (hostNamePort == null) {
            hosts = Collections.singleton(new ParseResult.Host("localhost", DEFAULT_PORT));
        } else {
            String serverName = this.find(props, "serverName", null);
            ReadForwardResult result1 = ConnectionStringParser.readTill(hostNamePort, ":");
            if (serverName != null) {
                hosts = Collections.singleton(new ParseResult.Host(serverName, DEFAULT_PORT));
            } else if (result1 == null) {
                hosts = Collections.singleton(new ParseResult.Host(hostNamePort, DEFAULT_PORT));
            } else {
                // For example "db1:1500" gives host db1 and port 1500, and a port that cannot be
                // parsed falls back to 1433.
                hosts = Collections.singleton(new ParseResult.Host(result1.getRead(), ConnectionStringParser.tryParse(result1.getRemain(), DEFAULT_PORT)));
            }
        }
        String dbName = this.find(props, this.dbKey, "default");
        return new ParseResult(dbName, hosts, subProt, prots, props);
    }

    /**
     * A linear scan that ignores case and returns the first matching entry in the map's iteration
     * order, or def when no key matches.
     */
    private String find(final Map<String, String> props, final String key, final String def) {
        for (Map.Entry<String, String> entry : props.entrySet()) {
            if (entry.getKey().equalsIgnoreCase(key))
                return entry.getValue();
        }
        return def;
    }
}
