package com.valbevan.fusionreactor.toolkit.db;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * What a connection string parser read from a JDBC URL: the database name, the hosts, the
 * subprotocol and any further protocols, and the properties given in the URL (and, through
 * {@link #withProperties(Properties)}, those given to the driver).
 */
public class ParseResult {

    private final String databaseName;
    private final Set<Host> hosts;
    private final String subprotocol;
    private final Set<String> subprotocols;
    private final Map<String, String> properties;

    /**
     * Create a parse result.
     *
     * @param databaseName the database name
     * @param hosts        the hosts the URL names
     * @param subprotocol  the subprotocol, e.g. {@code mysql} in {@code jdbc:mysql://...}
     * @param subprotocols the protocols that follow the subprotocol
     * @param properties   the properties read from the URL; the map is copied
     */
    public ParseResult(String databaseName, Set<Host> hosts, String subprotocol, Set<String> subprotocols,
                       Map<String, String> properties) {
        this.databaseName = databaseName;
        this.hosts = hosts;
        this.subprotocol = subprotocol;
        this.subprotocols = subprotocols;
        this.properties = new LinkedHashMap<String, String>();
        if (properties != null) {
            this.properties.putAll(properties);
        }
    }

    public String getDatabaseName() {
        return databaseName;
    }

    public Set<Host> getHosts() {
        return hosts;
    }

    public String getSubprotocol() {
        return subprotocol;
    }

    public Set<String> getSubprotocols() {
        return subprotocols;
    }

    /**
     * @return a copy of the properties, which the caller may change
     */
    public Map<String, String> getProperties() {
        return new LinkedHashMap<String, String>(properties);
    }

    /**
     * Return a result like this one with the given properties added; they win over a property of
     * the same name from the URL. Values that are not strings (numbers, booleans) are kept as their
     * string form, so they can be read back with {@link #getPropertyIgnoreCase(String)}.
     *
     * @param extra the properties to add
     * @return the new result
     */
    public ParseResult withProperties(Properties extra) {
        Map<String, String> merged = new LinkedHashMap<String, String>(properties);
        for (Map.Entry<Object, Object> entry : extra.entrySet()) {
            merged.put(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
        }
        return new ParseResult(databaseName, hosts, subprotocol, subprotocols, merged);
    }

    /**
     * Look a property up by name, ignoring case; an exact match is preferred.
     *
     * @param key the property name
     * @return the value, or {@code null} if there is no such property
     */
    public String getPropertyIgnoreCase(String key) {
        String value = properties.get(key);
        if (value != null || key == null) {
            return value;
        }
        for (Map.Entry<String, String> entry : properties.entrySet()) {
            if (key.equalsIgnoreCase(entry.getKey())) {
                return entry.getValue();
            }
        }
        return null;
    }

    /**
     * A host and port; a port of -1 means the port is not known (or there is none, as for an
     * embedded database).
     */
    public static class Host {

        private final String host;
        private final int port;

        public Host(String host, int port) {
            this.host = host;
            this.port = port;
        }

        public String getHost() {
            return host;
        }

        public int getPort() {
            return port;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof Host)) {
                return false;
            }
            Host other = (Host) o;
            return port == other.port && (host == null ? other.host == null : host.equals(other.host));
        }

        @Override
        public int hashCode() {
            return 31 * (host == null ? 0 : host.hashCode()) + port;
        }

        /**
         * @return {@code host:port}, or just the host when the port is not known
         */
        @Override
        public String toString() {
            return port < 0 ? host : host + ":" + port;
        }
    }
}
