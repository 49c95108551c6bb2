/*
 * Holds process-wide JDBC tracking switches and builds SQLExceptions whose message carries a fixed
 * tag and a bracketed catalogue number. Tracking is suppressed per thread by trackingOff and
 * restored by trackingOn, and each thread starts with tracking on.
 */
package com.valbevan.fusionreactor.jdbc;

import java.sql.SQLException;

public class JDBCUtils {
    
  /**
   * Set once at class load: false when fr.jdbc.mixins.enabled is absent or true, ignoring case,
   * and true for any other value.
   */
  public static boolean USE_WRAPPER = false;
  private static final ThreadLocal<Boolean> SUPPRESS_POINTCUTS = new ThreadLocal<Boolean>() {
    @Override
    protected Boolean initialValue() {
      return false;
    }
  };
        
  static {
		String property = System.getProperty("fr.jdbc.mixins.enabled");
		if(property == null)
			USE_WRAPPER = false;
		else {
			Boolean mixinsEnabled = Boolean.valueOf(property);
			USE_WRAPPER = !mixinsEnabled;
		}
	}
  
    public static void trackingOff(){
        SUPPRESS_POINTCUTS.set(true);
    }
    
    public static void trackingOn(){
        SUPPRESS_POINTCUTS.set(false);
    }
    
    public static boolean isTracking(){
        return !SUPPRESS_POINTCUTS.get();
    }
    
	public static SQLException generateSQLException(int catalogueNumber, String reason) {
	  return new SQLException("FusionReactor JDBC: [" + catalogueNumber + "] "
		  + reason
		  );
	}

	public static SQLException generateSQLException(int catalogueNumber, String reason, Exception ise) {
		return new SQLException(
	        "FusionReactor JDBC: [" + catalogueNumber + "] "
	            + reason,
	        ise
	        );
	}
	
}
