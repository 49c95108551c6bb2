package com.valbevan.fusionreactor.jdbc;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

/**
 * Creates a wrapper around a <code>java.sql.Connection</code>.
 *
 */
public class StaticWrapper {

 
  /**
   * A list of JDBC driver class names that FusionReactor JDBC Advisor will not wrap. Class names can be
   * a fully qualified class name e.g. "com.valbevan.fusionreactor.jdbc.ConnectionSurrogate" or
   * a fully qualified class name with a wildcard (* character) e.g. "com.valbevan.fusionreactor.*" which will ignore all classes starting with the prefix "com.valbevan.fusionreactor.",
   * and several entries can be joined by commas.
   */
  private static String[] connectionClassExclusions = null;
  
	static {
		// Read once at class load; changing fr.jdbcconnectionexcludeclasses afterwards has no
		// effect. Entries are split on commas without trimming, so spaces around an entry make it
		// fail to match.
		try {
			if (System.getProperty("fr.jdbcconnectionexcludeclasses") != null)
				connectionClassExclusions = System.getProperty("fr.jdbcconnectionexcludeclasses", "").split(",");
		} catch (Exception e) {
			System.err.println("FusionReactor JDBC Connection Class Exclusion error " + e.getMessage());
		}
	}
  
  /**
   * Creates a JDBC connection that will be wrapped by FusionReactor.
   *
   * @param url      The JDBC URL to used to create the connection.
   * @param props    The properties used to create the connection.
   * @param conn     The connection that is returned.
   * @return The <code>Connection</code> instance that the caller will
   * use to communicate with the data base instance. The
   * returned connection will be FusionReactor's version
   * of the connection.
   * @throws SQLException if the connection fails.
   */
  public static Connection getConnection(String url, Properties props,
                                         Connection conn)
      throws SQLException {

    // Determine if we should exclude this connection
    if (!(conn instanceof ConnectionSurrogate) && 
		!"true".equalsIgnoreCase(getParameter("__fusionreactor_exclude", url, props)) && 
		!isDriverExcluded(conn.getClass().getName())){
    	
      // Wrapping happens only once: an existing ConnectionSurrogate, an exclude flag of "true" in
      // properties or URL, or an excluded driver class all return conn unwrapped.
      return new ConnectionSurrogate(new Wrapper(url, props, conn));
      
    }

    // The connection is to be ignored, so return it as is
    return conn;
  }
  
  private static String getUrlParameter(String param, String url) {
		try
		{
			int index = 0;
			// An index of 0 is treated as absent too, so a URL that starts with the parameter name
			// never matches.
			if ((index = url.indexOf(param)) <= 0)
				return null;
				
			// Skips the name plus one separator character, then cuts at the first '&', ';' or ')'.
			// For "jdbc:x;__fusionreactor_exclude=true;a=b" this yields "true". Any failure
			// returns null.
			return url.substring(index + param.length() + 1).split("(&|;|\\))", 0)[0];
		} catch (Throwable t){}
		
		return null;
	}

	/**
	 * Determines if a class should be excluded from wrapping
	 * @param className the connection class name to check
	 * @return true if the class name matches one of the configured exclusions
	 */
	private static boolean isDriverExcluded(String className)
	{
		if (connectionClassExclusions == null || className == null)
			return false;
		
		for (String classNameExclusion : connectionClassExclusions){
			// A trailing '*' makes the entry a prefix match; "com.x.*" matches any class starting
			// with "com.x.". Other entries must match exactly.
			if (classNameExclusion.endsWith("*") && className.startsWith(classNameExclusion.substring(0, classNameExclusion.length() - 1)))
				return true;
			else if (className.equals(classNameExclusion)){
				return true;
			}
		}	
		return false;
	}
	
	protected static String getParameter(String param, String url, Properties p)
	{
		String value = null;
		
		// Connection properties take precedence; the URL is consulted only when the property is
		// absent.
		if (p != null){
			value = p.getProperty(param);
		}
		if (value == null)
			value = getUrlParameter(param,url);
		return value;
	}
}
