package com.valbevan.fusionreactor.jdbc;

import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * Looks up the registered driver for a database URL.
 *
 */
public class DriverHelper {
   /**
    * DriverManager throws SQLException when no registered driver accepts the URL.
    */
   public static Driver getDriver(String url) throws SQLException {
      return DriverManager.getDriver(url);
   }

}
