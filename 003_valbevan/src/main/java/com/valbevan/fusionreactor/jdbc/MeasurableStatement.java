/*
 * Base for JDBC statement wrappers that measure each execution into a JDBCMetricHolder. Subclasses
 * call commonExecuteStart before running SQL; it closes any previous metric, creates a new one,
 * tags it with connection details and prepares its statement text. They then call
 * commonExecuteEnd, which records timings, may run an explain plan and attaches an SQL parse
 * result. Bound values and queued batch SQL build up between executions and are used by the next
 * start, and close() closes registered result sets before the current metric.
 */
package com.valbevan.fusionreactor.jdbc;

import com.valbevan.apm.transit.api.ex.TransitException;
import com.valbevan.fusionreactor.osgi.QueryTagThreadLocal;
import com.valbevan.fusionreactor.toolkit.db.sql.SQLParser;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public abstract class MeasurableStatement implements Statement {

  /**
   * Message of the SQLException thrown when the transaction engine rejects a new metric; the
   * rejection becomes its cause.
   */
  static final String TRANSIT_REJECTION =
      "[Transit-Rejection] This JDBC element was not accepted by the transaction engine.  The next exception is the rejection.";

  protected Wrapper wrapper;

  private JDBCMetricHolder metric = null;
  /**
   * Map of param values
   */
  private HashMap bindArgumentValues = new HashMap();

  public static final String QUERY_BATCH_STMT_START = "[[";

  public static final String QUERY_BATCH_STMT_END = "]]";
  /**
   * The batch sql.
   */
  private String batchSql = "";
  /**
   * PreparedStatement sql string
   */
  private String preparedSql = "";
  /**
   * Running inside ColdFusion
   */
  private static boolean isColdFusion = System.getProperty("coldfusion.libPath") != null;
  /**
   * The skip derby fixup.
   */
  private static boolean skipCFDerbyFixup = System.getProperty("fr.nocfderbyfixup") != null;

  private static boolean SKIP_CONNECTION_PROPS = Boolean.getBoolean("fr.no.connection.props");
  private static boolean SKIP_SQL_PROPS = Boolean.getBoolean("fr.no.sql.props");

  /**
   * Creates a new instance of MeasurableStatement
   */
  protected MeasurableStatement(Wrapper wrapper, String sql) throws SQLException {
    this.wrapper = wrapper;
    this.preparedSql = sql;
  }

  /**
   * Fills the metric's statement texts just before execution: a single statement is wrapped in [[
   * ]], while batch text is already wrapped. The planner copy is set first so the SQL command can
   * be detected from it, and startTime is taken only at the end, so this preparation is not
   * counted as execution time.
   */
  protected void metricSignalExecutionStart(String sql, boolean isBatch) {
    metric.setStatementForQueryPlanner(sql);
    if (!isBatch) {
      metric.setStatement(QUERY_BATCH_STMT_START + sql + QUERY_BATCH_STMT_END);
    } else {
      metric.setStatement(sql);
    }
    if (isBatch) {
      metric.setPropertyUnsafe("/jdbc/batch", true);
    }
    // chew stuff up here, we dont want flow affected by a safeTransaction exception..
    try {
      if (this instanceof PreparedStatement) {

        metric.isPreparedStatement = true;
        metric.setUnboundStatement(preparedSql);
        boolean bindLimit = metric.getConfiguration().isQueryParamLimitingEnabled();
        int bindLimitValue = metric.getConfiguration().getSQLPsLimit();
        // The planner gets values substituted before any truncation, so it sees the full bound
        // values.
        String replacedStatement = replaceBindParams(metric.getUnboundStatement(), bindArgumentValues);
        // set for query planner
        metric.setStatementForQueryPlanner(replacedStatement);
        // Each bound value longer than the limit is cut to that many characters plus "...", e.g.
        // limit 5 turns "abcdefgh" into "abcde..."; this rewrites bindArgumentValues itself, and
        // the Integer[] cast relies on the Integer keys from setBindArgumentValue.
        if (bindLimit) {
          Object vals[] = new Integer[bindArgumentValues.size()];

          vals = bindArgumentValues.keySet().toArray(vals);

          for (Integer i : (Integer[]) vals) {

            String value = (String) bindArgumentValues.get(i);
            if (value != null && value.length() > bindLimitValue) {
              bindArgumentValues.put(i,
                  new String(value.substring(0, bindLimitValue)) + "...");
            }
          }
        }

        replacedStatement = replaceBindParams(metric.getUnboundStatement(), bindArgumentValues);
        // With query logging off, the stored text keeps the placeholders of the prepared SQL
        // instead of the values.
        if (metric.getConfiguration().isQueryLoggingEnabled()) {
          metric.setStatement(QUERY_BATCH_STMT_START + replacedStatement + QUERY_BATCH_STMT_END);
        } else {
          metric.setStatement(QUERY_BATCH_STMT_START + preparedSql + QUERY_BATCH_STMT_END);
        }

      }
    } catch (Throwable t) {
      t.printStackTrace();
    }

    // The command comes from the planner statement, which for a batch is its first entry.
    metric.sqlCommand = detectSqlCommand(metric.getStatementForQueryPlanner());
    metric.setSubFlavour(metric.sqlCommand);
    // The limit is checked on the text minus its four marker characters; once reached, the text
    // from index 2 up to limit + 2 is kept plus "...", which also drops the markers, e.g. limit 10
    // turns "[[select * from table_x]]" into "select * f...". The unbound SQL is cut to the limit
    // the same way.
    if (metric.getConfiguration().isSQLLimitEnabled()) {
      if ((metric.getStatement().length()
          - (QUERY_BATCH_STMT_START.length() + QUERY_BATCH_STMT_END.length())) >= metric
          .getConfiguration().getSQLLimit()) {
        metric.setStatement(
            Wrapper.substringSafe(metric.getStatement(), QUERY_BATCH_STMT_START.length(),
                metric.getConfiguration().getSQLLimit() + QUERY_BATCH_STMT_START.length()) + "...");
      }

      String fullUnboundStatement = metric.getUnboundStatement();
      if (fullUnboundStatement != null && fullUnboundStatement.length() > metric
          .getConfiguration().getSQLLimit()) {
        metric.setUnboundStatement(
            Wrapper.substringSafe(fullUnboundStatement, 0, metric.getConfiguration().getSQLLimit())
                + "...");
      }

    }
    metric.startTime = System.currentTimeMillis();
    metric.okToReformat = !wrapper.inhibitReformat;
  }

  public String getStatementText() {
    return metric.getStatement();
  }

  public String getStatementDatasource() {
    return metric.name;
  }

  public String getSqlCommand() {
    return metric.sqlCommand;
  }

  /**
   * Null is recorded as "{NULL}"; a later call for the same position overwrites the earlier value.
   */
  protected void setBindArgumentValue(int position, Object value) {

    bindArgumentValues.put(new Integer(position), value == null ? "{NULL}" : value.toString());

  }

  /**
   * Sets the end time and execution time. If the configuration delays close and nothing was
   * trapped, the metric stays open and only aggregates are updated; otherwise it is closed first
   * and aggregates use its own end time. Bind values are cleared, so the next execution starts
   * with none.
   */
  protected void metricSignalExecutionEnd() {
    metric.endTime = System.currentTimeMillis();
    metric.queryExecutionElapsedTime = metric.endTime - metric.startTime;
    if (metric.delayTransactionClose() && metric.getTrappedThrowable() == null) {
      // only add here if we dont close it
      metric.updateExecutionAggragateValues(metric.endTime);
    } else {
      metric.close();
      metric.updateExecutionAggragateValues(metric.getEndTime());
    }

    bindArgumentValues.clear();
  }

  private String replaceBindParams(String inStatement, HashMap bindings) {
    StringBuffer outString = new StringBuffer();

    PreparedStatementBinderStateMachine sm =
        new PreparedStatementBinderStateMachine(inStatement, bindings);

    return sm.process();

  }

  protected void metricSignalCanBeHandled() {
    metricSignalCanBeHandled(false);
  }

  /**
   * Hands the current metric to the wrapper, passing isUpdate through.
   */
  protected void metricSignalCanBeHandled(boolean isUpdate) {
    wrapper.handle(metric, isUpdate);
  }

  protected void clearMetricStatement() {
    metric.setStatement("");
  }

  /**
   * Two calls give "[[a]][[b]]", the form that formatStatement and setStatementForQueryPlanner
   * expect.
   */
  protected void metricAddBatchStatement(String sql) {
    batchSql += QUERY_BATCH_STMT_START + sql + QUERY_BATCH_STMT_END;
  }

  protected JDBCMetricHolder getMetric() {
    return metric;
  }

  /**
   * A synchronized list; close() holds its lock for the whole iteration.
   */
  private List associatedResultSets = Collections.synchronizedList(new ArrayList());

  protected void registerResultSet(ResultSet rss) {
    if (rss != null) {
      associatedResultSets.add(rss);
    }
  }

  /**
   * Skips removal while this thread holds the list lock, i.e. while close() iterates it.
   *
   * @param rss
   */
  public void deregisterResultSet(ResultSet rss) {
    // close() removes entries through its iterator, so a removal here during that iteration would
    // invalidate the iterator.
    if (rss != null && !Thread.holdsLock(associatedResultSets)) {
      associatedResultSets.remove(rss);
    }
  }

  @Override
  public void close() throws SQLException {
    // close result sets, then the metric
    try {
      synchronized (associatedResultSets) {
        Iterator i = associatedResultSets.iterator();
        while (i.hasNext()) {
          ResultSet rss = (ResultSet) i.next();
          rss.close();
          i.remove();
        }
      }
    } catch (Throwable e) {
      try {
        JDBCMetricHolder currentMetric = getMetric();
        if (currentMetric != null) {
          currentMetric.close();
        }
      } catch (Throwable t) {
        if (System.getProperty("_FR_DEBUG") != null) {
          t.printStackTrace();
        }
      } finally {
        associatedResultSets.clear();
      }
      throw e;
    }

    try {
      JDBCMetricHolder currentMetric = getMetric();
      if (currentMetric != null) {
        currentMetric.close();
      }
    } catch (Throwable t) {
      if (System.getProperty("_FR_DEBUG") != null) {
        t.printStackTrace();
      }
    } finally {
      associatedResultSets.clear();
    }

  }

  /**
   * Closes the previous metric before creating its replacement, so each statement has one open
   * metric at a time.
   */
  protected void commonExecuteStart(String sql) throws SQLException {
    // try to close any existing metrics
    try {
      JDBCMetricHolder currentMetric = getMetric();
      if (currentMetric != null) {
        currentMetric.close();
      }
    } catch (Throwable t) {
      if (System.getProperty("_FR_DEBUG") != null) {
        t.printStackTrace();
      }
    }

    try {
      // A transaction-engine rejection surfaces as an SQLException carrying TRANSIT_REJECTION.
      metric = new JDBCMetricHolder(wrapper.getName());
    } catch (TransitException e) {
      throw new SQLException(TRANSIT_REJECTION, e);
    }

    if (!SKIP_CONNECTION_PROPS) {
      metric.setInternalProperty("__txn_host", wrapper.getHostName());
      metric.setInternalProperty("__txn_db", wrapper.getDatabase());
      metric.setInternalProperty("__txn_protocol", wrapper.getJdbcSubprotocol());

      if (!wrapper.getName().isEmpty()) {
        metric.setInternalProperty("__txn_dsn", wrapper.getName());
      }

      // The tag is removed from the thread local right after reading, so it applies only to this
      // execution on this thread.
      QueryTagThreadLocal queryTagThreadLocal = QueryTagThreadLocal.QUERY_TAG_DATA.get();
      QueryTagThreadLocal.QUERY_TAG_DATA.remove();

      if (queryTagThreadLocal != null) {
        String dsn = queryTagThreadLocal.getDsn();
        String name = queryTagThreadLocal.getName();
        metric.setInternalProperty("__txn_cf_dsn", dsn);
        metric.setInternalProperty("__txn_cf_query_name", name);
      }
    }

    // Queued batch SQL takes precedence over the sql argument; setBatch comes before signalling so
    // that setStatementForQueryPlanner keeps only the first batch entry.
    if (batchSql != null && !batchSql.equals("")) {
      metric.setBatch(true);
      metricSignalExecutionStart(batchSql, true);
      batchSql = "";
    } else {
      metricSignalExecutionStart(sql, false);
    }

    // ColdFusion Derby connections are switched to manual commit
    if (isCFDerbyConnection()) {
      getConnection().setAutoCommit(false);
    }

    // The connection's auto-commit is switched off whenever the wrapper's autoCommit flag is
    // false.
    if (!wrapper.autoCommit) {
      getConnection().setAutoCommit(false);
    }

  }

  /**
   * The fast path checks exact lower- or upper-case prefixes; otherwise the first word, with
   * whitespace skipped and lower-cased, is compared, so "  Select x" yields "select". null gives
   * "other" and text starting with [[ gives "batch".
   */
  protected String detectSqlCommand(String sql) {
    if (sql == null) {
      return "other";
    }
    if (sql.startsWith("[[")) {
      return "batch";
    }
    if (sql.startsWith("select") || sql.startsWith("SELECT")) {
      return "select";
    }
    if (sql.startsWith("insert") || sql.startsWith("INSERT")) {
      return "insert";
    }
    if (sql.startsWith("update") || sql.startsWith("UPDATE")) {
      return "update";
    }
    if (sql.startsWith("delete") || sql.startsWith("DELETE")) {
      return "delete";
    }
    if (sql.startsWith("create") || sql.startsWith("CREATE")) {
      return "create";
    }
    if (sql.startsWith("drop") || sql.startsWith("DROP")) {
      return "drop";
    }
    if (sql.startsWith("alter") || sql.startsWith("ALTER")) {
      return "alter";
    }
    String command = trimCommand(sql).toLowerCase();
    if (command.startsWith("select")) {
      return "select";
    }
    if (command.startsWith("insert")) {
      return "insert";
    }
    if (command.startsWith("update")) {
      return "update";
    }
    if (command.startsWith("delete")) {
      return "delete";
    }
    if (command.startsWith("create")) {
      return "create";
    }
    if (command.startsWith("drop")) {
      return "drop";
    }
    if (command.startsWith("alter")) {
      return "alter";
    }
    return "other";
  }

  /**
   * Returns the first word of the command, skipping leading whitespace, at most 6 characters.
   *
   * @param s the sql
   * @return the string
   */
  protected final String trimCommand(String s) {
    // E.g. "\n  insert into t" skips 3 whitespace characters and stops after 6 more, giving
    // "insert"; an all-whitespace string gives "".
    int i;
    i = 0;
    for (; i < s.length() && Character.isWhitespace(s.charAt(i)); i++) {

    }

    int j;
    j = i;
    for (; j < s.length() && j < i + 6 && !Character.isWhitespace(s.charAt(j)); j++) {

    }

    return s.substring(i, j);
  }

  /**
   * Common execute ends for automatic aggregation
   */
  protected void commonExecuteEnd() throws SQLException {
    try {
      metricSignalExecutionEnd();


      // The explain runs only when both the configuration and the wrapper allow it, the command is
      // explainable and the wrapper is not in cursor mode.
      if (metric.getConfiguration().isExplainEnabled() && wrapper.explainEnabled && isExplainable()
          && !wrapper.cursorMode) {
        QueryPlanExecutor qpe = new QueryPlanExecutor(wrapper, metric, getConnection());
        qpe.executeQueryPlan();
      }

      String statementForQueryPlanner = metric.getStatementForQueryPlanner();
      // The planner statement is read here, before the finally block clears it, and parsed against
      // the wrapper's parsed connection.
      if (!SKIP_SQL_PROPS && statementForQueryPlanner != null) {
        metric.setSQLParseResult(SQLParser.parseSql(statementForQueryPlanner, wrapper.getParsedConnection()));
      }
    } finally {

      // Cleared even when the explain or the parse throws.
      metric.clearStatementForQueryPlanner();
    }

  }

  /**
   * The commands create, drop and other never get an explain plan.
   */
  private static Set<String> UN_EXPLAINABLES = new HashSet<String>(Arrays.asList("create", "drop", "other"));

  private boolean isExplainable() {
    final String sqlCommand = getSqlCommand();

    return !UN_EXPLAINABLES.contains(sqlCommand);
  }

  /**
   * Determines if we are an active CF query that has derby
   *
   * @return boolean
   */
  private boolean isCFDerbyConnection() {
    // True only under ColdFusion (coldfusion.libPath set) on a Derby connection, unless
    // fr.nocfderbyfixup is set.
    if (!skipCFDerbyFixup && isColdFusion && wrapper.isDerbyConnection()) {
      return true;
    }
    return false;
  }

  /**
   * Gets the bind arguments
   *
   * @return the bind argument list
   */
  public HashMap getBindArguments() {
    // Returns the field itself, so callers see and can change the live bindings.
    return bindArgumentValues;
  }

}
