/*
 * Records one JDBC statement execution as a tracked transaction: statement text, start, end and
 * execution times, result-set timing and row counts. The statement wrapper fills the
 * package-visible fields and setters during execution, then reports timings through
 * updateExecutionAggragateValues and updateRowAggragateValues; both store rsTotalElapsedTime and
 * publish named aggregates. qualifiesForStore and qualifiesForLog compare that total against
 * configured limits, where -1 means no limit. Statement text is kept with [[ ]] markers, which
 * getDescription strips through formatStatement, and the planner statement and parse result supply
 * the SQL command and table name.
 */
package com.valbevan.fusionreactor.jdbc;

import com.valbevan.apm.transit.api.IDatabaseTransaction;
import com.valbevan.apm.transit.api.gate.GateException;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.apm.transit.txn.TrackedTransaction;
import com.valbevan.fusionreactor.api.FRAPI;
import com.valbevan.fusionreactor.jdbc.config.BaseConfiguration;
import com.valbevan.fusionreactor.jdbc.config.Configuration;
import com.valbevan.fusionreactor.toolkit.SQLObfuscation;
import com.valbevan.fusionreactor.toolkit.db.sql.SQLParseResult;

import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.regex.Pattern;

public class JDBCMetricHolder extends TrackedTransaction implements Serializable, IDatabaseTransaction {

  private String statement = "";
  long startTime;
  long endTime;
  long queryExecutionElapsedTime;
  /**
   * -1 means no result-set rows have been counted yet; updateRowAggragateValues turns it into 0
   * before adding, so the first count is not off by one.
   */
  int rowHighWatermark = -1;
  boolean isPreparedStatement = false;
  boolean rowLimiterActivated = false;
  boolean okToReformat = true;
  boolean hasLogged = false;
  boolean batch = false;
  private String unboundStatement = new String();
  int statementCount = 0;
  /**
   * Stays -1 until an aggregate update records a close time.
   */
  long rsCloseTime = -1;
  long rsTotalElapsedTime = 0;
  long id;
  /**
   * Shared counter read under the class lock in both constructors; each holder takes the current
   * value, so ids run 0, 1, 2 and so on.
   */
  private static long nextId = 0;
  String name;
  String sqlCommand;
  private BaseConfiguration configuration;

  private static final String PROP_CLOSE_ON_FIRST_RESULTSET =
      "_txn_jdbcrequest_close_on_first_resultset";
  private static final FRAPI frapi = FRAPI.getInstance();
  /**
   * The result of the sql parse, used for the table name
   */
  private SQLParseResult ssqlParseResult = null;

  /**
   * Copies the statement, timings and configuration of another holder into a new transaction with
   * its own id, but resets the row count to 0, the limiter flag and the result-set timings so the
   * copy starts its result-set accounting afresh; unlike the name constructor it does not call
   * setTransactionProperties.
   */
  public JDBCMetricHolder(final JDBCMetricHolder orig) throws GateException {
    super("JDBCRequest", false);
    setFlat(true);
    name = orig.name;

    synchronized (JDBCMetricHolder.class) {
      id = nextId == Long.MAX_VALUE ? 0 : nextId++;
    }

    this.statement = orig.statement;
    this.startTime = orig.startTime;
    this.endTime = orig.endTime;
    this.queryExecutionElapsedTime = orig.queryExecutionElapsedTime;
    this.rowHighWatermark = 0;
    this.isPreparedStatement = orig.isPreparedStatement;
    this.rowLimiterActivated = false;
    this.okToReformat = orig.okToReformat;
    this.unboundStatement = orig.unboundStatement;

    statementCount += orig.statementCount;
    this.rsCloseTime = -1;
    this.rsTotalElapsedTime = 0;
    this.configuration = orig.configuration;

    setStackTraceRecordingThreshold(orig.getStackTraceRecordingThreshold());
    start();
  }

  /**
   * Takes the current Configuration and stores the close-on-first-result-set flag right after
   * starting, which delayTransactionClose later reads.
   */
  public JDBCMetricHolder(final String name) throws GateException {
    super("JDBCRequest", false);
    setFlat(true);
    this.name = name;
    synchronized (JDBCMetricHolder.class) {
      id = nextId == Long.MAX_VALUE ? 0 : nextId++;
    }

    configuration = Configuration.getConfiguration();
    setStackTraceRecordingThreshold(configuration.getStackTraceRecordingThreshold());
    start();
    setTransactionProperties();
  }

  public BaseConfiguration getConfiguration() {
    return configuration;
  }

  @Override
  public Object getProperty(String name) throws BaseTransaction.PathException {
    try {
      Method method;
      Object target = this;
      Object[] params = null;
      Class[] paramTypes = null;
      Object returnObject;
      String path = new String(name);
      try {
        method = target.getClass().getMethod("get" + name, paramTypes);
        returnObject = method.invoke(target, params);
        return returnObject;
      } catch (NoSuchMethodException e) {
        try {
          method = target.getClass().getMethod("is" + name, paramTypes);
          returnObject = method.invoke(target, params);
          return returnObject;
        } catch (NoSuchMethodException nsme) {
          return super.getProperty(path);
        }
      }
    } catch (SecurityException e) {
      e.printStackTrace();
    } catch (IllegalArgumentException e) {
      e.printStackTrace();
    } catch (IllegalAccessException e) {
      e.printStackTrace();
    } catch (InvocationTargetException e) {
      e.printStackTrace();
    }
    return null;
  }

  /**
   * @return the id
   */
  public long getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  /**
   * Name, then the timing fields, row count, the two flags and finally the raw statement, e.g.
   * "ds: 1000,1200,50,1200,200,3,true,false,[[select 1]]".
   */
  public String toMetricString() {
    return name + ": " + startTime + "," + endTime + "," + queryExecutionElapsedTime + ","
        + rsCloseTime + "," + rsTotalElapsedTime + "," + rowHighWatermark + ","
        + isPreparedStatement + "," + rowLimiterActivated + "," + statement;
  }

  public boolean isPreparedStatement() {
    return isPreparedStatement;
  }

  public long getExecutionElapsedTime() {
    return queryExecutionElapsedTime;
  }

  public int getRowHighWatermark() {
    return rowHighWatermark;
  }

  public boolean isRowLimiterActivated() {
    return rowLimiterActivated;
  }

  public String getStatement() {
    return statement;
  }

  public long getResultSetCloseTime() {
    return rsCloseTime;
  }

  public boolean isOkToReformat() {
    return okToReformat;
  }

  public long getTotalResultSetElapsedTime() {
    return rsTotalElapsedTime;
  }

  private static final Pattern WHITE_SPACE = Pattern.compile("\\s+");
  private static final Pattern BRACKETS_OPEN = Pattern.compile("\\[\\[");
  private static final Pattern BRACKETS_CLOSE = Pattern.compile("\\]\\]");

  /**
   * Optionally collapses each whitespace run to one space, then removes every [[ and ]] marker
   * unless the original text holds "]][[", meaning several batch entries, which keep their
   * markers; e.g. "[[select  *\n from t]]" with reformat gives "select * from t".
   */
  public static String formatStatement(String statementToFlatten, boolean reformat) {
    String compressedStatement;
    if (reformat) {
      compressedStatement = WHITE_SPACE.matcher(statementToFlatten).replaceAll(" ");
    } else {
      compressedStatement = statementToFlatten;
    }

    if (statementToFlatten.contains("]][[")) {
      return compressedStatement;
    }

    String intermidiate = BRACKETS_OPEN.matcher(compressedStatement).replaceAll("");
    return BRACKETS_CLOSE.matcher(intermidiate).replaceAll("");
  }

  void setRsTotalElapsedTime(long time) {
    rsTotalElapsedTime = time;
  }

  public String getPrintableStatement() {
    return getDescription();
  }

  /**
   * Qualifies when the limit is -1 or the total result-set time reaches it; e.g. limit 100 and
   * total 150 qualifies. Any throwable while reading the limit yields false.
   */
  public boolean qualifiesForStore() {
    try {
      int jdbcRecorderTimeBar = configuration.getRuntimeLimit();
      if (jdbcRecorderTimeBar == -1 || getTotalResultSetElapsedTime() >= jdbcRecorderTimeBar) {
        return true;
      }
    } catch (Throwable t) {
    }
    return false;
  }

  /**
   * Same rule as qualifiesForStore, applied to the log minimum limit.
   */
  public boolean qualifiesForLog() {
    try {
      int jdbcLogTimeBar = configuration.getLogMinimumLimit();
      if (jdbcLogTimeBar == -1 || getTotalResultSetElapsedTime() >= jdbcLogTimeBar) {
        return true;
      }
    } catch (Throwable t) {
    }
    return false;
  }

  /**
   * Adds the rows of one closed result set and charges times relative to startTime. The first call
   * charges close minus start minus execution time and also records time to first result; later
   * calls charge only the time since the previous total. E.g. start 1000, execution 50, closes at
   * 1200 then 1300: result times 150 then 100, first-result 200, total ends at 300.
   */
  public void updateRowAggragateValues(long closeTimeMillies, long rowHighWaterMark) {
    if (this.rowHighWatermark == -1) {
      this.rowHighWatermark = 0;
    }
    rsCloseTime = closeTimeMillies;
    this.rowHighWatermark += rowHighWaterMark;
    addAggregate("jdbc.row.count", rowHighWaterMark);

    if (getAggregate("jdbc.result.time") == null) {
      addAggregate("jdbc.result.time",
          closeTimeMillies - startTime - getExecutionElapsedTime() /* result set time only */);
      addAggregate("jdbc.firstresult.time", closeTimeMillies - startTime /* including statement */);
    } else {
      addAggregate("jdbc.result.time",
          closeTimeMillies - startTime - getTotalResultSetElapsedTime());
    }
    setRsTotalElapsedTime(closeTimeMillies - startTime);
  }

  /**
   * Called at execution end by MeasurableStatement; sets the total from startTime and publishes
   * the execution time.
   */
  public void updateExecutionAggragateValues(long closeTimeMillies) {
    rsCloseTime = closeTimeMillies;
    setRsTotalElapsedTime(rsCloseTime - startTime);
    addAggregate("jdbc.exec.time", getExecutionElapsedTime());
  }

  public void setTransactionProperties() {
    setInternalProperty(PROP_CLOSE_ON_FIRST_RESULTSET,
        Boolean.valueOf(configuration.delayTransactionClose()));
  }

  /**
   * Reads the flag stored by setTransactionProperties; the cast expects that property to be
   * present.
   */
  public boolean delayTransactionClose() {
    return ((Boolean) getInternalProperty(PROP_CLOSE_ON_FIRST_RESULTSET)).booleanValue();
  }

  public boolean hasLogged() {
    return hasLogged;
  }

  public void setHasLogged(boolean val) {
    hasLogged = val;
  }

  @Override
  public boolean requiresStackTrace() {
    // Captures a stack at most once per holder, and only while the recorder is enabled in the
    // current configuration.
    return !hasStackTrace() && Configuration.getConfiguration().isStackRecorderActive()
        && super.requiresStackTrace();
  }

  @Override
  public Vector<String> getStackTraceFilters() {
    return Configuration.getConfiguration().getJdbcPatterns();
  }

  @Override
  public String getDescription() {
    return formatStatement(getStatement(), isOkToReformat());
  }

  public String getSqlCommand() {
    return sqlCommand;
  }

  /**
   * The secure statement works on the raw bracketed text, while the secure description below works
   * on the formatted text.
   */
  public String getSecureStatement() {
    String sqlString = getStatement();
    return obfuscateSqlString(sqlString);
  }

  @Override
  public String getSecureDescription() {
    String sqlString = getDescription();
    return obfuscateSqlString(sqlString);
  }

  /**
   * Renders the throwable's stack trace into the message and logs it at WARN under "reactor";
   * nothing is logged when no FRAPI instance exists.
   */
  private static void warn(String message, Throwable t) {
    StringWriter stackWriter = new StringWriter();
    PrintWriter out = new PrintWriter(stackWriter);
    t.printStackTrace(out);

    if (frapi != null) {
      frapi.log("reactor", "WARN", message + "\n" + stackWriter.toString());
    }
  }

  public static String obfuscateSqlString(String sqlString) {
    return SQLObfuscation.obfuscateSqlString(sqlString);
  }

  public void setRowLimiterActivated(boolean rowLimiterActivated) {
    this.rowLimiterActivated = rowLimiterActivated;
  }

  public void setStatement(String statement) {
    this.statement = statement;
  }

  public void setUnboundStatement(String sql) {
    unboundStatement = sql;
  }

  public String getUnboundStatement() {
    return unboundStatement;
  }

  private String queryPlannerStatement;

  public String getStatementForQueryPlanner() {
    return queryPlannerStatement;
  }

  public void clearStatementForQueryPlanner() {
    this.queryPlannerStatement = null;
  }

  /**
   * In batch mode the text is a chain of [[...]] entries and only the first entry is kept for the
   * planner, so "[[a]][[b]]" gives "a"; otherwise the value is stored unchanged, null included.
   */
  public void setStatementForQueryPlanner(String statement) {
    if (statement != null && isBatch()) {
      this.queryPlannerStatement = statement.substring(2, statement.indexOf("]]"));
    } else {
      this.queryPlannerStatement = statement;
    }
  }

  public boolean isBatch() {
    return batch;
  }

  public void setBatch(boolean batch) {
    this.batch = batch;
  }

  @Override
  public String getTableName() {
    // Returns "unknown" until setSQLParseResult supplies a parse result.
    if (ssqlParseResult == null) {
      return "unknown";
    }
    return ssqlParseResult.getTableName();
  }

  public void setSQLParseResult(SQLParseResult ssqlParseResult) {
    this.ssqlParseResult = ssqlParseResult;

  }

}
