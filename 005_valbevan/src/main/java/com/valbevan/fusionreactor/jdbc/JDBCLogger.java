package com.valbevan.fusionreactor.jdbc;

import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.api.FRAPI;

/**
 * Used to log information about the jdbc calls to the "jdbc" log.
 *
 */
public class JDBCLogger {
   /**
    * Static field that signifies a type of event log is a "reminder" log. Reminders are generated during result set
    * iteration as the current row count grows.
    */
   public static final short LOGTYPE_REMINDER = 0;

   /**
    * Static field that signifies a type of event log is a "notification" log. A notification log is generated when the
    * current row count reaches the specified notification row count.
    */
   public static final short LOGTYPE_NOTIFICATION = 1;

   // The characters for quote and escaped quote.
   private static final String doubleQuote = "\"";
   /**
    * Quotes inside a quoted log field are escaped by doubling them, not by a backslash.
    */
   private static final String escapedDoubleQuote = "\"\"";

   /**
    * Taken once when the class loads and shared by every log call.
    */
   private static FRAPI frapi = FRAPI.getInstance();

   /**
    * Logs a reminder event signifying that the result set size has grown by the given threshold.
    *
    * @param threshold the number of rows by which the result set has grown.
    * @param currentRow the current row count.
    * @param metric JDBCMetricHolder that gave rise to this event.
    */
   public static void logReminder(long threshold, long currentRow, JDBCMetricHolder metric) {
      try {
         // The statement is formatted before logging so that reminders show the same SQL form as
         // the metric itself.
         jdbcLogTextEvent(LOGTYPE_REMINDER, "Result Set size has increased by " + threshold + ", and is now " + currentRow + ".",
               JDBCMetricHolder.formatStatement(metric.getStatement(), metric.isOkToReformat()), metric);
      } catch (BaseTransaction.PathException e) {
         e.printStackTrace();
      }
   }

   public static void logNotification(long threshold, JDBCMetricHolder metric) {
      try {
         jdbcLogTextEvent(LOGTYPE_NOTIFICATION,
               "Result Set size has breached the notification threshold (" + threshold + " rows.) ",
               JDBCMetricHolder.formatStatement(metric.getStatement(), metric.isOkToReformat()), metric);
      } catch (BaseTransaction.PathException e) {
         e.printStackTrace();
      }
   }

   /**
    * This is the handler for all logging. The fields are joined with spaces and written to the "jdbc" log.
    *
    * @param fields these are the fields which will be logged out -- you must call the appropriate toLog* functions on
    *           them before passing them in, to protect against, and properly log, special characters.
    */
   private static void jdbcLogUniversal(String[] fields) {
      // Fields are joined by single spaces with no trailing separator. Each field must already be
      // free of bare spaces, or the columns shift.
      StringBuffer logtext = new StringBuffer(256);
      for (int i = 0; i < fields.length; i++) {
         logtext.append(fields[i]);
         if (i < fields.length - 1) {
            logtext.append(' ');
         }
      }
      frapi.log("jdbc", logtext.toString());
   }

   /**
    * Logs a completed metric, if the log file is active.
    *
    * @param metric the metric that is completed.
    */
   public static void jdbcLogMetricEvent(JDBCMetricHolder metric) throws BaseTransaction.PathException {
      long now = System.currentTimeMillis();

      // The stack trace has to be captured before the fields are built, or the stacktrace column
      // is empty.
      if (metric.requiresStackTrace()) {
         metric.recordStackTrace();
      }

      BaseTransaction master;
      // Request details such as client address and method are read from the master transaction, so
      // nested JDBC metrics report the details of their enclosing request.
      if (metric.isMasterTransaction()) {
         master = metric;
      } else {
         master = metric._getMasterTransaction();
      }

      if (metric.getConfiguration().isLogfileActive()) {
         String address = (String) master.getProperty("ClientAddress");
         String method = (String) master.getProperty("Method");
         String description = (String) master.getProperty("Description");
         String query = (String) master.getProperty("QueryString");
         String statement = metric.getPrintableStatement();
         String id = null;
         // Only web requests have a per-flavor id. For every other flavor, null becomes the empty
         // quoted token.
         if (master.getFlavor().equals("WebRequest")) {
            id = String.valueOf(master.getPerFlavorTransactionId());
         }


         // Truncate the statement to preserve the log size.
         if (metric.getConfiguration().isSQLLimitEnabled()) {
            // Example: with a limit of 100, a 250-character statement keeps its first 100
            // characters. A statement exactly 100 long passes through unchanged.
            if (statement.length() >= metric.getConfiguration().getSQLLimit()) {
               statement = statement.substring(0, metric.getConfiguration().getSQLLimit());
            }
         }

         // Column order and count (22 fields, log version "4") form the log format.
         // jdbcLogTextEvent writes the same columns, so both entry types parse alike. The
         // statement and stacktrace entries share one line but are two separate fields.
         jdbcLogUniversal(new String[]{now + "", // log_time
               "4", // log_version
               metric.getConfiguration().getServerStartedAt() + "", // server_started_at
               JDBCLogger.toLogString(id), // per flavor ID
               JDBCLogger.toLogQuotedThreadName(Thread.currentThread().getName()), // thread name
               JDBCLogger.toLogString(address), // client address
               JDBCLogger.toLogString(method), // method
               JDBCLogger.toLogString(description), // description
               "METRIC", // log_entry_type
               metric.getStartTime() + "", // start time
               (metric.getStartTime() + metric.getExecutionElapsedTime()) + "", // end_time
               (metric.getResultSetCloseTime()) + "", // rs times
               metric.getExecutionElapsedTime() + "", // elapsed_time
               metric.getTotalResultSetElapsedTime() + "", // ps_elapsed
               metric.getRowHighWatermark() + "", // rows
               metric.isPreparedStatement() + "", // isPreparedStatement
               metric.isRowLimiterActivated() + "", // row limiter flag
               JDBCLogger.toLogString(metric.getName()), // jdbc name
               toLogQuotedString(statement), JDBCLogger.toLogQuotedString(getStackTraceList(metric.getStackTrace())), // stacktrace
               JDBCLogger.toLogString(query), // QueryString
               JDBCLogger.toLogString("")});
      }
   }

   
   private static String getStackTraceList( StackTraceElement[] stackElements) {
      StringBuilder se = new StringBuilder(256);
      // A null or empty trace gives "", which toLogQuotedString turns into the empty quoted token.
      if( ( stackElements != null ) && ( stackElements.length > 0 ) ) {
         for (StackTraceElement elements : stackElements) {
            se.append(elements);
            se.append(",");
         }
         // Drops the comma after the last element. Example: [a, b] gives "a,b".
         se.deleteCharAt(se.length()-1);
      }
      return se.toString();
   }


   /**
    * Logs an event during result set iteration that signifies some row limiter threshold has been breached, if the log
    * file is active.
    *
    * @param logType reminders and notifications are to be stored in logs using a different type, which can be signified
    *           by passing the constants defined in this class.
    * @param eventText this is the text of the event signified by the log.
    * @param statement the statement that was being executed when the event occured.
    * @param metric JDBCMetricHolder that gave rise to this event.
    */
   public static void jdbcLogTextEvent(short logType, String eventText, String statement, JDBCMetricHolder metric)
         throws BaseTransaction.PathException {

      // Every logType other than LOGTYPE_NOTIFICATION is logged as REMINDER.
      String type = "REMINDER";

      if (logType == LOGTYPE_NOTIFICATION) {
         type = "NOTIFICATION";
      }

      long now = System.currentTimeMillis();
      BaseTransaction master;
      if (metric.isMasterTransaction()) {
         master = metric;
      } else {
         master = metric._getMasterTransaction();
      }

      if (metric.getConfiguration().isLogfileActive()) {
         String address = (String) master.getProperty("ClientAddress");
         String method = (String) master.getProperty("Method");
         String description = (String) master.getProperty("Description");
         String query = (String) master.getProperty("QueryString");
         String id = null;
         if (master.getFlavor().equals("WebRequest")) {
            id = String.valueOf(master.getPerFlavorTransactionId());
         }


         // Truncate the statement to preserve the log size.
         if (metric.getConfiguration().isSQLLimitEnabled()) {
            if (statement.length() >= metric.getConfiguration().getSQLLimit()) {
               statement = statement.substring(0, metric.getConfiguration().getSQLLimit());
            }
         }

         // Columns that have no value for a text event are still written, so the event text stays
         // in the last position, where a metric entry has its trailing field.
         jdbcLogUniversal(new String[]{now + "", // log_time
               "4", // log_version
               metric.getConfiguration().getServerStartedAt() + "", // server_started_at
               JDBCLogger.toLogString(id), // per flavor ID
               JDBCLogger.toLogQuotedThreadName(Thread.currentThread().getName()), // thread name
               JDBCLogger.toLogString(address), // client address
               JDBCLogger.toLogString(method), // method
               JDBCLogger.toLogString(description), // description
               type, // log_entry_type: REMINDER or NOTIFICATION
               JDBCLogger.toLogString(""), // start time
               JDBCLogger.toLogString(""), // end_time
               JDBCLogger.toLogString(""), // rs times
               JDBCLogger.toLogString(""), // elapsed_time
               JDBCLogger.toLogString(""), // ps_elapsed
               JDBCLogger.toLogString(""), // rows
               JDBCLogger.toLogString(""), // isPreparedStatement
               JDBCLogger.toLogString(""), // row limiter flag
               JDBCLogger.toLogString(metric.getName()), // jdbc name
               JDBCLogger.toLogQuotedString(statement), JDBCLogger.toLogString(""), // stacktrace
               JDBCLogger.toLogQuotedString(query), // QueryString
               JDBCLogger.toLogQuotedString(eventText)});
      }

   }

   /**
    * Prepares a plain string for the log. Since the log is space separated, blank strings become an empty quoted token
    * and spaces are replaced with '+'.
    *
    * @param string this is the value to return.
    * @return a properly localized string.
    */
   public static String toLogString(String string) {
      // Null and empty both become "" so that the column still takes one token. Example: "GET
      // index" becomes "GET+index".
      if (string == null || string.length() <= 0) {
         return "\"\"";
      }
      if (string.indexOf(" ") >= 0) {
         return string.replace(' ', '+');
      } else {
         return string;
      }
   }

   /**
    * Prepares a thread name for the log. If it contains double quotes, these are escaped (i.e. doubled) and the name is
    * quoted; otherwise it is handled like a plain string.
    *
    * @param string this is the value ot return
    * @return a properly localized quoted string
    */
   public static String toLogQuotedThreadName(String string) {
      if (string == null || string.length() <= 0) {
         return "\"\"";
      }
      // Only names that contain a quote are quoted. Other names get plain spaces-to-'+' handling.
      if (string.indexOf('"') != -1) {
         return "\"" + escapeQuotes(string) + "\"";
      } else {
         return toLogString(string);
      }
   }

   /**
    * When placing a quoted string into the log, this causes any double quotes to be escaped (i.e. doubled).
    *
    * @param string this is the value ot return
    * @return a properly localized quoted string
    */
   public static String toLogQuotedString(String string) {
      if (string == null || string.length() <= 0) {
         return "\"\"";
      }
      return "\"" + escapeQuotes(string) + "\"";
   }

   /**
    * Return a string representation of the integer that is printable in the log file. If the integer is null, quote it.
    *
    * @param value
    * @return properly localized value for the integer.
    */
   public static String toLogString(Integer value) {
      if (value != null) {
         return value.toString();
      } else {
         return toLogQuotedString("");
      }
   }

   /**
    * Return a string representation of the long that is printable in the log file. If the long is null, quote it.
    *
    * @param value
    * @return properly localized value for the long.
    */
   public static String toLogString(Long value) {
      if (value != null) {
         return value.toString();
      } else {
         return toLogQuotedString("");
      }
   }

   /**
    * Doubles every double quote in the given string.
    *
    * @param s the string to escape
    * @return the escaped string, or null if s is null
    */
   public static String escapeQuotes(String s) {
      if (s == null) {
         return null;
      }

      int sLength = s.length();

      StringBuffer sb = null;
      int c = 0, i = 0, x = 0;

      // The first pass counts the quotes so the buffer can be sized exactly. Example: a"b gives
      // c=1, a capacity of 4, and the result a""b.
      while ((i = s.indexOf("\"", i)) > -1) {
         i++;
         c++;
      }

      // When there is no quote, the same String instance is returned without copying.
      if (c == 0) {
         return s;
      }
      sb = new StringBuffer(sLength + c);

      for (i = 0; (x = s.indexOf("\"", i)) > -1; i = x + 1) {
         sb.append(s.substring(i, x));
         sb.append(escapedDoubleQuote);
      }
      sb.append(s.substring(i));

      return sb.toString();
   }

   /**
    * Prefixes the message with the current thread name and the message type.
    *
    * @param message
    * @param mtype
    * @return the formatted message
    */
   public static String formatForLog(String message, String mtype) {
      StringBuffer output = new StringBuffer(256);
      // Example: thread "main" and type "INFO" give "[main] FusionReactor JDBC: (INFO) msg".
      output.append("[" + Thread.currentThread().getName() + "] ");
      output.append("FusionReactor JDBC: (" + mtype + ") " + message);
      return output.toString();
   }

}
