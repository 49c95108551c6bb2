/*
 * Turns JDBC metrics and result-set threshold events into single-line, space-separated log records
 * and writes them to the "jdbc" log through FRAPI. logReminder and logNotification build a message
 * and pass it to jdbcLogTextEvent; jdbcLogMetricEvent writes METRIC records. Both read request
 * details from the master transaction and write only when the logfile is active. Both also emit 22
 * fields in one fixed column order. The encoders turn spaces into '+', wrap text in quotes with
 * quotes doubled, and write empty values as "", so every column stays one space-separated token.
 */
package com.valbevan.fusionreactor.jdbc;

import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.api.FRAPI;

public class JDBCLogger {
  /**
   * jdbcLogTextEvent treats 1 as NOTIFICATION and anything else as REMINDER; the log methods pass
   * these values as literals.
   */
  public static final short LOGTYPE_REMINDER = 0;
  public static final short LOGTYPE_NOTIFICATION = 1;
  
  private static final String doubleQuote = "\"";
  private static final String escapedDoubleQuote = "\"\"";
  
  /**
   * Fetched once when the class loads and shared by every log call.
   */
  private static FRAPI frapi = FRAPI.getInstance();
  
  /**
   * A PathException from reaching the master transaction is printed and not rethrown, so a failed
   * reminder never disturbs the caller.
   */
  public static void logReminder(long threshold, long currentRow, JDBCMetricHolder metric) {
    try {
      jdbcLogTextEvent((short) 0, new StringBuilder().append("Result Set size has increased by ").append(threshold).append(", ").append("and is now ").append(currentRow).append(".").toString(), JDBCMetricHolder.formatStatement(metric.getStatement(), metric.isOkToReformat()), metric);
    }
    catch (com.valbevan.apm.transit.txn.BaseTransaction.PathException e) {
      e.printStackTrace();
    }
  }
  
  public static void logNotification(long threshold, JDBCMetricHolder metric) {
    try {
      jdbcLogTextEvent((short) 1, new StringBuilder().append("Result Set size has breached the notification threshold (").append(threshold).append(" rows.) ").toString(), JDBCMetricHolder.formatStatement(metric.getStatement(), metric.isOkToReformat()), metric);
    }
    catch (com.valbevan.apm.transit.txn.BaseTransaction.PathException e) {
      e.printStackTrace();
    }
  }
  
  /**
   * Joins fields with one space and no trailing space, e.g. {"1","4"} becomes "1 4", then logs the
   * line under "jdbc".
   */
  private static void jdbcLogUniversal(String[] fields) {
    StringBuffer logtext = new StringBuffer(256);
    for (int i = 0; i < fields.length; i++) {
      logtext.append(fields[i]);
      if (i < fields.length - 1) {
        logtext.append(" ");
      }
    }
    frapi.log("jdbc", logtext.toString());
  }
  
  public static void jdbcLogMetricEvent(JDBCMetricHolder metric) throws com.valbevan.apm.transit.txn.BaseTransaction.PathException {
    // Timestamp taken before the stack trace is recorded, so it marks when logging began.
    long now = System.currentTimeMillis();
    if (metric.requiresStackTrace()) {
      metric.recordStackTrace();
    }
    BaseTransaction master;
    // Request properties are read from the master transaction, which is the metric itself when it
    // is the master.
    if (metric.isMasterTransaction()) {
      master = metric;
    }
    else {
      master = metric._getMasterTransaction();
    }
    // With the logfile inactive only the stack trace recording above happens.
    if (metric.getConfiguration().isLogfileActive()) {
      String address = (String) master.getProperty("ClientAddress");
      String method = (String) master.getProperty("Method");
      String description = (String) master.getProperty("Description");
      String query = (String) master.getProperty("QueryString");
      String statement = metric.getPrintableStatement();
      String id = null;
      // Only WebRequest transactions get an id; for others null is written as "".
      if (master.getFlavor().equals("WebRequest")) {
        id = String.valueOf(master.getPerFlavorTransactionId());
      }
      // With a limit of 100, a 250-character statement is cut to its first 100 characters; one of
      // exactly 100 passes through the same call unchanged.
      if ((metric.getConfiguration().isSQLLimitEnabled()) && (statement.length() >= metric.getConfiguration().getSQLLimit())) {
        statement = Wrapper.substringSafe(statement, 0, metric.getConfiguration().getSQLLimit());
      }
      // The end time column is start time plus execution time, e.g. 1000 + 250 gives 1250; the
      // last column stays empty for METRIC records and holds the message in text events.
      jdbcLogUniversal(new String[] {
          new StringBuilder().append(now).append("").toString(),
          "4",
          new StringBuilder().append(metric.getConfiguration().getServerStartedAt()).append("").toString(),
          toLogString(id),
          toLogQuotedThreadName(Thread.currentThread().getName()),
          toLogString(address),
          toLogString(method),
          toLogString(description),
          "METRIC",
          new StringBuilder().append(metric.getStartTime()).append("").toString(),
          new StringBuilder().append(metric.getStartTime() + metric.getExecutionElapsedTime())
              .append("").toString(),
          new StringBuilder().append(metric.getResultSetCloseTime()).append("").toString(),
          new StringBuilder().append(metric.getExecutionElapsedTime()).append("").toString(),
          new StringBuilder().append(metric.getTotalResultSetElapsedTime()).append("").toString(),
          new StringBuilder().append(metric.getRowHighWatermark()).append("").toString(),
          new StringBuilder().append(metric.isPreparedStatement()).append("").toString(),
          new StringBuilder().append(metric.isRowLimiterActivated()).append("").toString(),
          toLogString(metric.getName()), toLogQuotedString(statement),
          toLogQuotedString(getStackTraceList(metric.getStackTrace())), toLogString(query),
          toLogString("")
      });
    }
  }
  
  /**
   * Joins frames with commas and deletes the trailing comma; null or empty input gives "", which
   * the caller quotes as "".
   */
  private static String getStackTraceList(StackTraceElement[] stackElements) {
    StringBuilder se = new StringBuilder(256);
    if ((stackElements != null) && (stackElements.length > 0)) {
      for (StackTraceElement elements : stackElements) {
        se.append(elements);
        se.append(",");
      }
      se.deleteCharAt(se.length() - 1);
    }
    return se.toString();
  }
  
  public static void jdbcLogTextEvent(short logType, String eventText, String statement, JDBCMetricHolder metric) throws com.valbevan.apm.transit.txn.BaseTransaction.PathException {
    String type = logType == 1 ? "NOTIFICATION" : "REMINDER";
    long now = System.currentTimeMillis();
    BaseTransaction master;
    if (metric.isMasterTransaction()) {
      master = metric;
    }
    else {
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
      // Cuts with plain substring, keeping the first getSQLLimit() characters.
      if ((metric.getConfiguration().isSQLLimitEnabled()) && (statement.length() >= metric.getConfiguration().getSQLLimit())) {
        statement = statement.substring(0, metric.getConfiguration().getSQLLimit());
      }
      // Eight empty fields stand in for the METRIC timing and row columns, so text events keep the
      // same 22-column layout.
      jdbcLogUniversal(new String[] {
          new StringBuilder().append(now).append("").toString(),
          "4",
          new StringBuilder().append(metric.getConfiguration().getServerStartedAt()).append("").toString(),
          toLogString(id),
          toLogQuotedThreadName(Thread.currentThread().getName()),
          toLogString(address),
          toLogString(method),
          toLogString(description),
          type,
          toLogString(""),
          toLogString(""),
          toLogString(""),
          toLogString(""),
          toLogString(""),
          toLogString(""),
          toLogString(""),
          toLogString(""),
          toLogString(metric.getName()),
          toLogQuotedString(statement),
          toLogString(""),
          toLogQuotedString(query),
          toLogQuotedString(eventText)
      });
    }
  }
  
  /**
   * Spaces become '+' only when the first space is past index 0: "a b" gives "a+b", but " ab" is
   * returned as is.
   */
  public static String toLogString(String string) {
    if ((string == null) || (string.length() <= 0)) {
      return "\"\"";
    }
    if (string.indexOf(" ") > 0) {
      return string.replace(' ', '+');
    }
    return string;
  }
  
  /**
   * Quotes the name only if it contains a double quote, keeping its spaces inside the quotes: my
   * "t" becomes "my ""t"""; otherwise spaces become '+'.
   */
  public static String toLogQuotedThreadName(String string) {
    if ((string == null) || (string.length() <= 0)) {
      return "\"\"";
    }
    if (string.indexOf('"') != -1) {
      return new StringBuilder().append("\"").append(escapeQuotes(string)).append("\"").toString();
    }
    return toLogString(string);
  }
  
  /**
   * Always quotes non-empty text, so spaces survive inside one field.
   */
  public static String toLogQuotedString(String string) {
    if ((string == null) || (string.length() <= 0)) {
      return "\"\"";
    }
    return new StringBuilder().append("\"").append(escapeQuotes(string)).append("\"").toString();
  }
  
  /**
   * Numbers print plainly; null becomes "" like an empty string.
   */
  public static String toLogString(Integer value) {
    if (value != null) {
      return value.toString();
    }
    return "\"\"";
  }
  
  public static String toLogString(Long value) {
    if (value != null) {
      return value.toString();
    }
    return "\"\"";
  }
  
  // Doubles every double quote in the string.
  public static String escapeQuotes(String s) {
    if (s == null) {
      return null;
    }
    int sLength = s.length();
    StringBuffer sb = null;
    int c = 0;
    int i = 0;
    int x = 0;
    while ((i = s.indexOf("\"", i)) > -1) {
      i++;
      c++;
    }
    // Strings without quotes are returned as the same object.
    if (c == 0) {
      return s;
    }
    sb = new StringBuffer(sLength + c);
    int j = 0;
    // Copies the text up to each quote, then writes two quotes, and resumes just past it.
    for (; (x = s.indexOf("\"", j)) > -1; j = x + 1) {
      sb.append(s.substring(j, x));
      sb.append("\"\"");
    }
    // Appends whatever follows the last quote.
    sb.append(s.substring(j));
    return sb.toString();
  }
  
  /**
   * Prefixes the thread name and type, e.g. "[main] FusionReactor JDBC: (INFO) done".
   */
  public static String formatForLog(String message, String mtype) {
    StringBuffer output = new StringBuffer(256);
    output.append(new StringBuilder().append("[").append(Thread.currentThread().getName()).append("] ").toString());
    output.append(new StringBuilder().append("FusionReactor JDBC: (").append(mtype).append(") ").append(message).toString());
    return output.toString();
  }
}
