package com.valbevan.fusionreactor.jdbc;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

/**
 * provides static method to wrap connection objects
 */
public class StaticWrapper {
    /**
     * Stays null when the property is unset, which disables class exclusion entirely.
     */
    private static String[] connectionClassExclusions = null;
    
    /*
     * Pick up connection exclusions
     */
    static {
        try {
            if (System.getProperty("fr.jdbcconnectionexcludeclasses") != null) {
                // Entries are split on commas without trimming, so spaces around names become part
                // of each pattern.
                connectionClassExclusions = System.getProperty("fr.jdbcconnectionexcludeclasses", "").split(",");
            }
        } catch (Exception e) {
            System.err.println("FusionReactor JDBC Connection Class Exclusion error " + e.getMessage());
        }
    }
    
    /**
     * Wraps the supplied connection within a new
     * {@link com.valbevan.fusionreactor.jdbc.ConnectionSurrogate}
     * 
     * @param c the connection need to be wrapped
     * @return returns a {@link com.valbevan.fusionreactor.jdbc.ConnectionSurrogate} that wraps (lines) the
     *         connection provided
     * @throws java.sql.SQLException
     */
    public static Connection getConnection(String url, Properties properties, Connection c) throws SQLException {
        // Already wrapped connections are returned as they are, so a connection is never wrapped
        // twice.
        if (c instanceof ConnectionSurrogate) {
            return c;
        }
        
        String exclude = getParameter("__fusionreactor_exclude", url, properties);
        
        // Either the "__fusionreactor_exclude" parameter equal to "true" in any case, or a
        // matching connection class, leaves the connection unwrapped.
        if (!"true".equalsIgnoreCase(exclude) && !isDriverExcluded(c.getClass().getName())) {
            return new ConnectionSurrogate(new Wrapper(url, properties, c));
        }
        return c;
    }
    
    /**
     * Retrieve a url parameter
     * 
     * @param parameter
     * @param url
     * @return
     */
    public static final String getUrlParameter(String parameter, String url) {
        try {
            int index = 0;
            // A match at index 0 is treated as absent, as is a missing one; a null url throws and
            // is caught below.
            if ((index = url.indexOf(parameter)) <= 0)
                return null;
            // Skips the name plus one separator character and stops at the first &, ; or ).
            // Example: "db;foo=bar;x" with "foo" gives "bar".
            return url.substring(index + parameter.length() + 1).split("(&|;|\\))", 0)[0];
        } catch (Throwable t) {
            return null;
        }
    }
    
    private static boolean isDriverExcluded(String name) {
        if (connectionClassExclusions == null || name == null) {
            return false;
        }
        for (String exclusion : connectionClassExclusions) {
            // A trailing * makes the entry a prefix match; "org.acme.*" excludes every class whose
            // name starts with "org.acme.".
            if (exclusion.endsWith("*") && name.startsWith(exclusion.substring(0, exclusion.length()-1))) {
                return true;
            }
            if (name.equals(exclusion)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Fetch the value of a parameter from either url or properties
     */
    protected static String getParameter(String parameter, String url, Properties properties) {
        String value = null;
        if (properties != null)
            value = properties.getProperty(parameter);
        // Properties take priority; the url is consulted only when the property is absent.
        if (value == null)
            value = getUrlParameter(parameter, url);
        return value;
    }
}
