package com.valbevan.fusionreactor.jdbc.mixin;

import com.valbevan.apm.transit.api.ex.TransitException;
import com.valbevan.fusionreactor.capi.log.FusionLoggerServiceHook;
import com.valbevan.fusionreactor.jdbc.JDBCMetricHolder;
import com.valbevan.fusionreactor.jdbc.JDBCUtils;
import com.valbevan.fusionreactor.jdbc.PreparedStatementBinderStateMachine;
import com.valbevan.fusionreactor.jdbc.QueryPlanExecutor;
import com.valbevan.fusionreactor.jdbc.config.BaseConfiguration;
import com.valbevan.fusionreactor.osgi.QueryTagThreadLocal;
import com.valbevan.fusionreactor.toolkit.StringUtils;
import com.valbevan.fusionreactor.toolkit.db.sql.SQLParser;

import java.mixins.fusionreactor.api.jdbc.IFRResultSet;
import java.mixins.fusionreactor.api.jdbc.IFRStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Measures the executions of one JDBC statement: each execution gets a new {@link JDBCMetricHolder}
 * that records the SQL, the timing, the query plan and the parsed table, and is logged through the
 * connection's {@link FRConnectionMetaData} once its result sets (or the statement) are closed.
 * Used both by the statement surrogates of the wrapping driver and by the JDBC mixins.
 */
public class FRStatement implements IFRStatement {

  static final String TRANSIT_REJECTION =
      "[Transit-Rejection] This JDBC element was not accepted by the transaction engine.  The next exception is the rejection.";

  public static final String QUERY_BATCH_STMT_START = "[[";

  public static final String QUERY_BATCH_STMT_END = "]]";

  /** Commands no query plan is run for. */
  private static final Set<String> UN_EXPLAINABLES = new HashSet<String>(Arrays.asList("create", "drop", "call", "other"));

  protected final FRConnectionMetaData metaData;

  /** The rendered bind argument values by parameter position (prepared statements only). */
  protected final Map<Integer, Object> bindArgumentValues = new HashMap<Integer, Object>();

  /** The SQL the statement was created with; null for a plain statement that gets it per execution. */
  private final String sql;

  /** The statements added with addBatch since the last batch execution, each within [[ and ]]. */
  private String batchSql = "";

  private JDBCMetricHolder metric = null;

  private final List<ResultSet> associatedResultSets = Collections.synchronizedList(new ArrayList<ResultSet>());

  public FRStatement(String sql, FRConnectionMetaData metaData) {
    this.sql = sql;
    this.metaData = metaData;
  }

  /**
   * @return the metric of the current (or last) execution, null before the first one
   */
  public JDBCMetricHolder getMetric() {
    return metric;
  }

  public FRConnectionMetaData getMetaData() {
    return metaData;
  }

  /**
   * Records a throwable the execution ended with.
   */
  public void setTrappedThrowable(Throwable t) {
    if (metric != null) {
      metric.setTrappedThrowable(t);
    }
  }

  public void addBatchStatement(String sql) {
    batchSql += QUERY_BATCH_STMT_START + sql + QUERY_BATCH_STMT_END;
  }

  /**
   * Forgets the statements added to the batch, so a later batch execution reports only those added
   * afterwards.
   */
  public void clearBatch() {
    batchSql = "";
  }

  /**
   * Skips removal while this thread holds the list lock, i.e. while close() iterates it.
   */
  public void deregisterResultSet(ResultSet rs) {
    if (rs != null && !Thread.holdsLock(associatedResultSets)) {
      associatedResultSets.remove(rs);
    }
  }

  /**
   * Registers a result set of the current execution, so it is closed with this statement, and
   * returns the object that tracks it: it counts the rows against the connection's row limit and
   * logs the metric when closed.
   *
   * @return the tracking object, or null if there is no execution being measured
   */
  public IFRResultSet registerResultSet(ResultSet resultSet) {
    if (resultSet == null) {
      return null;
    }
    associatedResultSets.add(resultSet);
    return metric == null ? null : new FRResultSet(metaData, metric, this, resultSet);
  }

  /**
   * Closes the result sets of this statement, then logs (if not yet logged) and closes the metric
   * of the last execution.
   */
  public void close() throws SQLException {
    try {
      synchronized (associatedResultSets) {
        Iterator<ResultSet> i = associatedResultSets.iterator();
        while (i.hasNext()) {
          ResultSet rs = i.next();
          rs.close();
          i.remove();
        }
      }
    } catch (Throwable e) {
      finishMetric();
      associatedResultSets.clear();
      throw e;
    }

    finishMetric();
    associatedResultSets.clear();
  }

  /**
   * Logs the metric of the last execution if it has not been logged, and closes it.
   */
  private void finishMetric() {
    try {
      JDBCMetricHolder currentMetric = metric;
      if (currentMetric != null) {
        metaData.handle(currentMetric);
        currentMetric.close();
      }
    } catch (Throwable t) {
      if (FusionLoggerServiceHook.FR_DEBUG) {
        t.printStackTrace();
      }
    }
  }

  /**
   * Starts measuring an execution.
   *
   * @param sql the SQL executed, or null for a prepared statement or a batch
   * @throws SQLException if the transaction engine refuses the metric
   */
  public void commonExecuteStart(String sql) throws SQLException {
    // the metric of the previous execution is logged and closed first
    finishMetric();

    try {
      metric = new JDBCMetricHolder(metaData.getName());
    } catch (TransitException e) {
      metric = null;
      throw new SQLException(TRANSIT_REJECTION, e);
    }

    if (!FRConnectionMetaData.SKIP_CONNECTION_PROPS) {
      metric.setInternalProperty("__txn_host", metaData.getHostName());
      metric.setInternalProperty("__txn_db", metaData.getDatabase());
      metric.setInternalProperty("__txn_protocol", metaData.getSubProtocol());

      String name = metaData.getName();
      if (!name.isEmpty()) {
        metric.setInternalProperty("__txn_dsn", name);
      }

      QueryTagThreadLocal queryTagThreadLocal = QueryTagThreadLocal.QUERY_TAG_DATA.get();
      QueryTagThreadLocal.QUERY_TAG_DATA.remove();

      if (queryTagThreadLocal != null) {
        metric.setInternalProperty("__txn_cf_dsn", queryTagThreadLocal.getDsn());
        metric.setInternalProperty("__txn_cf_query_name", queryTagThreadLocal.getName());
      }
    }

    if (batchSql != null && !batchSql.isEmpty()) {
      metric.setBatch(true);
      metricSignalExecutionStart(batchSql, true);
      // the driver empties its batch when it runs it
      batchSql = "";
    } else {
      metricSignalExecutionStart(sql != null ? sql : this.sql, false);
    }

    // ColdFusion Derby connections, and connections configured so, are switched to manual commit
    if (metaData.isCFDerbyConnection() || !metaData.isAutoCommit()) {
      Connection connection = metaData.getConnection();
      if (connection != null) {
        metaData.settingAutoCommit();
        connection.setAutoCommit(false);
      }
    }
  }

  private void metricSignalExecutionStart(String sql, boolean isBatch) {
    BaseConfiguration configuration = metric.getConfiguration();

    metric.setStatementForQueryPlanner(sql);
    if (!isBatch) {
      metric.setStatement(QUERY_BATCH_STMT_START + sql + QUERY_BATCH_STMT_END);
    } else {
      metric.setStatement(sql);
      metric.setPropertyUnsafe("/jdbc/batch", true);
    }

    // a failure here must not stop the statement from running
    try {
      if (this instanceof FRPreparedStatement) {
        metric.setPreparedStatement(true);
        metric.setUnboundStatement(this.sql);

        // the query planner gets the full bound values
        metric.setStatementForQueryPlanner(replaceBindParams(metric.getUnboundStatement()));

        if (configuration.isQueryParamLimitingEnabled()) {
          int bindLimitValue = configuration.getSQLPsLimit();
          for (Map.Entry<Integer, Object> entry : bindArgumentValues.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof String && ((String) value).length() > bindLimitValue) {
              entry.setValue(StringUtils.substringSafe((String) value, 0, bindLimitValue) + "...");
            }
          }
        }

        if (configuration.isQueryLoggingEnabled()) {
          String replacedStatement = replaceBindParams(metric.getUnboundStatement());
          metric.setStatement(QUERY_BATCH_STMT_START + replacedStatement + QUERY_BATCH_STMT_END);
        } else {
          metric.setStatement(QUERY_BATCH_STMT_START + this.sql + QUERY_BATCH_STMT_END);
        }
      }
    } catch (Throwable t) {
      if (FusionLoggerServiceHook.FR_DEBUG) {
        t.printStackTrace();
      }
    }

    String sqlCommand = SQLParser.detectSqlCommand(metric.getStatementForQueryPlanner());
    metric.setSqlCommand(sqlCommand);
    metric.setSubFlavour(sqlCommand);

    if (configuration.isSQLLimitEnabled()) {
      int sqlLimit = configuration.getSQLLimit();
      String statement = metric.getStatement();
      if ((statement.length() - (QUERY_BATCH_STMT_START.length() + QUERY_BATCH_STMT_END.length())) >= sqlLimit) {
        metric.setStatement(StringUtils.substringSafe(statement, QUERY_BATCH_STMT_START.length(),
            sqlLimit + QUERY_BATCH_STMT_START.length()) + "...");
      }

      String fullUnboundStatement = metric.getUnboundStatement();
      if (fullUnboundStatement != null && fullUnboundStatement.length() > sqlLimit) {
        metric.setUnboundStatement(StringUtils.substringSafe(fullUnboundStatement, 0, sqlLimit) + "...");
      }
    }

    metric.setStartTime(System.currentTimeMillis());
    metric.setOkToReformat(!metaData.isInhibitReformat());
  }

  private String replaceBindParams(String statement) {
    return new PreparedStatementBinderStateMachine(statement, bindArgumentValues).process();
  }

  /**
   * Ends measuring an execution: records the execution time, runs the query plan where enabled and
   * parses the table out of the SQL.
   */
  public void commonExecuteEnd() throws SQLException {
    if (metric == null) {
      return;
    }
    try {
      metricSignalExecutionEnd();

      if (metric.getConfiguration().isExplainEnabled() && metaData.isExplainEnabled() && isExplainable()
          && !metaData.isCursorMode()) {
        // the query plan statements run on the same connection and must not be measured themselves
        boolean tracking = JDBCUtils.isTracking();
        JDBCUtils.trackingOff();
        try {
          new QueryPlanExecutor(metaData, metric).executeQueryPlan();
        } finally {
          if (tracking) {
            JDBCUtils.trackingOn();
          }
        }
      }

      String statementForQueryPlanner = metric.getStatementForQueryPlanner();
      if (!FRConnectionMetaData.SKIP_SQL_PROPS && statementForQueryPlanner != null) {
        metric.setSQLParseResult(SQLParser.parseSql(statementForQueryPlanner, metaData.getResult()));
      }
    } finally {
      metric.clearStatementForQueryPlanner();
    }
  }

  private void metricSignalExecutionEnd() {
    long endTime = System.currentTimeMillis();
    metric.setEndTime(endTime);
    metric.setQueryExecutionElapsedTime(endTime - metric.getJdbcStartTime());
    if (metric.delayTransactionClose() && metric.getTrappedThrowable() == null) {
      // the metric stays open until its result set is closed
      metric.updateExecutionAggragateValues(endTime);
    } else {
      metric.close();
      metric.updateExecutionAggragateValues(metric.getEndTime());
    }

    bindArgumentValues.clear();
  }

  private boolean isExplainable() {
    return !UN_EXPLAINABLES.contains(metric.getSqlCommand());
  }
}
