package com.valbevan.fusionreactor.jdbc;

import com.valbevan.fusionreactor.jdbc.mixin.FRConnectionMetaData;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * Executes Query Plan for SQL statement.
 */
public class QueryPlanExecutor {
  /**
   * Represents Query Plan template for each supported database.<br> Supported database engines are: <lu> <li>PostgreSQL</li> <li>MySQL</li> <li>MariaDB</li>
   * <li>Oracle</li> <li>Microsoft Sql Server</li> <li>Jtds implementation of SQL Server</li> </lu>
   */
  static final Map<String, String> DATABASE_QUERY_PLAN_TEMPLATE_MAP = new HashMap<String, String>();

  /**
   * Template to execute Query Plan on Oracle using EXPLAIN PLAN command <table><tbody><tr><td><strong>0</strong></td><td>JDBC statement SQL to be executed</td>
   * </tr> <tr><td><strong>1</strong></td><td>statement id, should be a random generated string so Query Plan can be executed concurrently</td></tr></tbody></table>
   */
  private static final String ORACLE_TEMPLATE = "EXPLAIN PLAN SET STATEMENT_ID = ''{1}'' FOR {0};"
      + "SELECT * FROM TABLE(DBMS_XPLAN.DISPLAY(''PLAN_TABLE'', ''{1}'',''ALL''));"
      + "DELETE FROM PLAN_TABLE WHERE STATEMENT_ID = ''{1}'';";

  /**
   * Template to execute Query Plan on Microsoft Sql Server using SET SHOWPLAN_TEXT command <table><tbody><tr><td><strong>0</strong></td><td>JDBC statement
   * SQL to be executed</td></tr></tbody></table>
   */
  private static final String SQLSERVER_TEMPLATE = "SET SHOWPLAN_TEXT ON; {0}; SET SHOWPLAN_TEXT OFF;";

  public static final String POSTGRESQL = "postgresql";
  public static final String MARIADB = "mariadb";
  public static final String MYSQL = "mysql";
  public static final String ORACLE = "oracle";
  public static final String SQLSERVER = "sqlserver";
  public static final String JTDS = "jtds";

  private final JDBCMetricHolder metric;
  private final Connection connection;
  private final FRConnectionMetaData metadata;

  static {
    // Keys are JDBC subprotocols, and values use MessageFormat syntax. {0} is the SQL being
    // explained and {1} is a per-run statement id. A doubled single quote becomes one literal
    // quote, so ''{1}'' renders as 'ABC…'. Each ';' later separates the template into statements
    // that run one by one.
    DATABASE_QUERY_PLAN_TEMPLATE_MAP.put(POSTGRESQL, "EXPLAIN VERBOSE {0}");
    DATABASE_QUERY_PLAN_TEMPLATE_MAP.put(MARIADB, "EXPLAIN EXTENDED {0}");
    DATABASE_QUERY_PLAN_TEMPLATE_MAP.put(MYSQL, "EXPLAIN EXTENDED {0}");
    DATABASE_QUERY_PLAN_TEMPLATE_MAP.put(ORACLE,
        "EXPLAIN PLAN SET STATEMENT_ID = ''{1}'' FOR {0};" + "SELECT * FROM TABLE(DBMS_XPLAN.DISPLAY(''PLAN_TABLE'', ''{1}'',''ALL''));"
            + "DELETE FROM PLAN_TABLE WHERE STATEMENT_ID = ''{1}'';");
    DATABASE_QUERY_PLAN_TEMPLATE_MAP.put(SQLSERVER, "SET SHOWPLAN_TEXT ON; {0}; SET SHOWPLAN_TEXT OFF;");
    DATABASE_QUERY_PLAN_TEMPLATE_MAP.put(JTDS, "SET SHOWPLAN_TEXT ON; {0}; SET SHOWPLAN_TEXT OFF;");
  }

  /**
   * Default constructor.
   *
   * @param metaData   connection metadata, also supplying the connection to run the Query Plan on
   * @param metric     metric which holds the actual JDBC statement to be executed and stores Query Plan result
   */
  public QueryPlanExecutor(FRConnectionMetaData metaData, JDBCMetricHolder metric) {
    this.connection = metaData.getConnection();
    this.metric = metric;
    this.metadata = metaData;
  }

  /**
   * Generates EXPLAIN SQL statements given JDBC connection and statement
   *
   * @param sql JDBC statement
   * @return EXPLAIN statement for Query Plan or null if not supported
   */
  protected List<String> generateQueryPlanSqlStatements(String sql) throws SQLException {
    // With no subprotocol there is no way to pick a template, so no Query Plan is run.
    String subprotocol = getJdbcSubprotocol();

    if (subprotocol == null) {
      return null;
    }

    String template = getExplainTemplate();

    if (template == null) {
      template = DATABASE_QUERY_PLAN_TEMPLATE_MAP.get(subprotocol);
    } else {
      try {
        // A configured template is stored URL-encoded and is decoded here, so "%3B" becomes ";"
        // and "+" becomes a space. If decoding fails, the raw value is used as it stands.
        template = URLDecoder.decode(template, "UTF-8");
      } catch (UnsupportedEncodingException uee) {
        /*
         * keep the template as configured
         */
      }
    }

    if (template == null) {
      // For these wrapper subprotocols the real engine is unknown, so the first subprotocol
      // reported by the metadata result is used to look up a template. An empty set leaves the
      // template null.
      if (subprotocol.equals("macromedia_direct") || subprotocol.equals("macromedia")) {
        Set<String> subprotocols = metadata.getResult().getSubprotocols();
        if (subprotocols.size() >= 1) {
          String macromediaSubprot = subprotocols.iterator().next();
          template = DATABASE_QUERY_PLAN_TEMPLATE_MAP.get(macromediaSubprot);
        }
      }
    }

    if (template != null) {
      // A configured empty template switches Query Plans off for this connection.
      if (template.isEmpty()) {
        return null;
      }
      List<String> queryPlanStatements = new ArrayList<String>();
      // One id is shared by every statement of the template, so the Oracle EXPLAIN, DISPLAY and
      // DELETE all address the same PLAN_TABLE rows and concurrent runs do not collide.
      String UID = generateRandomString(30);
      if (template.contains(";")) {
        // The split happens on the template before the SQL is inserted, so semicolons inside the
        // user's SQL do not split it. String.split drops trailing empty pieces, so a final ';'
        // adds no blank statement. For example, "SET SHOWPLAN_TEXT ON; {0}; SET SHOWPLAN_TEXT
        // OFF;" yields three statements.
        String[] sqlStatements = template.split(";");
        for (String sqlStatement : sqlStatements) {
          queryPlanStatements.add(formatQueryPlanTemplate(sqlStatement, sql, UID));
        }
      } else {
        queryPlanStatements.add(formatQueryPlanTemplate(template, sql, UID));
      }
      return queryPlanStatements;
    }
    return null;
  }

  /**
   * Returns the configured explain sql template
   */
  private String getExplainTemplate() {
    return metadata.getExplainTemplate();
  }

  /**
   * @return returns the connection URL used by the connection
   */
  private String getConnectionUrl() {
    return metadata.getConnectionUrl();
  }

  /**
   * Returns alphanumerical string
   *
   * @param length length of the random string
   * @return returns random generated alphanumerical string used as a statement id for Query Plan
   */
  public static final String generateRandomString(int length) {
    // Each call builds a new Random; the result is an identifier, not a secret.
    Random rnd = new Random();
    String charsToUse = "AzByCxDwEvFuGtHsIrJqKpLoMnNmOlPkQjRiShTgUfVeWdXcYbZa1234567890";
    int chars = charsToUse.length();
    char[] rndChars = new char[length];
    for (int i = 0; i < length; i++) {
      int r = rnd.nextInt(chars - 1);
      char c = charsToUse.charAt(r);
      rndChars[i] = c;
    }
    return new String(rndChars);
  }

  /**
   * Returns Query Plan sql statement given template, sql and a random generated string
   *
   * @param template Query Plan template in MessageFormat syntax, for example:
   *                 <lu>
   *                 <li>PostgreSQL: EXPLAIN VERBOSE {0}</li>
   *                 <li>MySQL: EXPLAIN EXTENDED {0}</li>
   *                 <li>MariaDB: EXPLAIN EXTENDED {0}</li>
   *                 <li>Oracle: EXPLAIN PLAN SET STATEMENT_ID = ''{1}'' FOR {0}</li>
   *                 <li>Microsoft Sql Server: SET SHOWPLAN_TEXT ON; {0}; SET SHOWPLAN_TEXT OFF;</li>
   *                 </ul>
   * @param sql      JDBC sql that should be fed to the template
   * @param guid     random generated string
   * @see QueryPlanExecutor#ORACLE_TEMPLATE
   * @see QueryPlanExecutor#SQLSERVER_TEMPLATE
   */
  public static final String formatQueryPlanTemplate(String template, String sql, String guid) {
    // The id is passed only when the template refers to it. The template is trimmed first so that
    // pieces split around ';' lose their surrounding whitespace. The SQL is an argument, so quotes
    // or braces in it are not parsed as format syntax.
    if (template.contains("{1}")) {
      return MessageFormat.format(template.trim(), sql, guid);
    } else {
      return MessageFormat.format(template.trim(), sql);
    }
  }

  /**
   * Executes Query Plan and attaches result to measured statement
   *
   * @see JDBCMetricHolder
   */
  public void executeQueryPlan() {
    // A failed original statement is not explained, so the plan never masks or adds to that error.
    final Throwable trappedThrowable = metric.getTrappedThrowable();
    if (trappedThrowable != null) {
      return; // don't run query plan because we already have an exception from the original SQL
    }

    // A per-connection threshold of zero or less falls back to the global configuration. The
    // threshold is in seconds and is scaled by 1000 to compare with the elapsed time, so 2 means
    // 2000.
    int threshold = getExplainThreshold();
    if (threshold <= 0) {
      threshold = metric.getConfiguration().getExplainThreshold();
    }
    if (metric.getExecutionElapsedTimeComputed() < (threshold* 1000)) {
      return;// This ran faster than the required threshold
    }
    Map<Object, Object> jsonResult = new HashMap<Object, Object>();
    StringBuilder errorMessages = new StringBuilder();
    int tableId = 0;
    Savepoint savepoint = null;
    try {
      try {
        // The savepoint is taken before any explain statement runs, so the finally block can undo
        // their effects within the user's transaction. If it cannot be created, nothing is run and
        // the message is reported instead.
        savepoint = createSavePoint(connection);
      } catch (SQLException sql) {
        errorMessages.append("Cannot create SavePoint for connection: ").append(connection.toString());
        errorMessages.append("Unsafe to run Query Plan on this connection.");
        throw sql;
      }

      List<String> explainSqlStatements = generateQueryPlanSqlStatements(metric.getStatementForQueryPlanner());
      if (explainSqlStatements != null) {
        long start = System.nanoTime();
        final StringBuilder executedStatements = new StringBuilder();
        for (String explainSqlStatement : explainSqlStatements) {
          // Each explain statement gets its own Statement, which is closed in the finally block
          // even when execution fails.
          Statement statement = connection.createStatement();
          try {
            executedStatements.append(explainSqlStatement).append(";\n");
            statement.execute(explainSqlStatement);
            ResultSet rs = statement.getResultSet();
            // This loop walks every result set a statement returns. Tables are numbered across all
            // statements as table0, table1 and so on, and the first row of each holds the column
            // names.
            while (rs != null) {
              ResultSetMetaData metaData = rs.getMetaData();
              final int cols = metaData.getColumnCount();
              List<Object> columnNames = new ArrayList<Object>();
              for (int col = 0; col < cols; col++) {
                columnNames.add(metaData.getColumnName(col + 1));
              }
              List<List<Object>> rows = new ArrayList<List<Object>>();
              rows.add(columnNames);
              while (rs.next()) {
                List<Object> row = new ArrayList<Object>();
                for (int col = 0; col < cols; col++) {
                  Object object = rs.getObject(col + 1);
                  // XML values are turned into strings and freed straight away, so the stored
                  // result holds no driver resources.
                  if (object instanceof SQLXML) {
                    SQLXML xml = (SQLXML) object;
                    try {
                      row.add(xmlToString(xml));
                    } finally {
                      xml.free();
                    }
                  } else {
                    row.add(object);
                  }
                }
                rows.add(row);
              }
              jsonResult.put("table" + tableId, rows);
              tableId++;
              if (statement.getMoreResults()) {
                rs = statement.getResultSet();
              } else {
                rs = null;
              }
            }
          } catch (Exception e) {
            // The interrupt flag is restored and the remaining statements still run. The rollback
            // in the outer finally block then happens as usual.
            if (e instanceof InterruptedException) {
              Thread.currentThread().interrupt();
              continue;
            }
            final StringWriter stringWriter = new StringWriter();
            e.printStackTrace(new PrintWriter(stringWriter));
            errorMessages.append(explainSqlStatement).append("\n");
            errorMessages.append(stringWriter.toString()).append("\n");
          } finally {
            try {
              statement.close();
            } catch (SQLException sql) {
              // no big deal
            }
          }
        }
        final String sql;
        // When the SQL limit is on, the text recording the executed statements is cut to the limit
        // minus one and "..." is appended. A limit of 100 keeps 99 characters.
        if (metric.getConfiguration().isSQLLimitEnabled() && executedStatements.length() > metric.getConfiguration()
            .getSQLLimit()) {
          sql = Wrapper.substringSafe(executedStatements, 0, metric.getConfiguration().getSQLLimit() - 1) + "...";
        } else {
          sql = executedStatements.toString();
        }
        jsonResult.put("sql", sql);
        // The duration covers only the explain statements, measured in nanoseconds.
        jsonResult.put("duration", System.nanoTime() - start);
      }
    } catch (Exception e) {
      // Failures in generating or running the plan are collected as text rather than thrown, so
      // the user's statement is never affected.
      if (e instanceof InterruptedException) {
        Thread.currentThread().interrupt();
        return;
      }
      final StringWriter stringWriter = new StringWriter();
      e.printStackTrace(new PrintWriter(stringWriter));
      errorMessages.append(stringWriter.toString()).append("\n");
    } finally {
      // The rollback always runs before the result is stored, so any rollback error is included in
      // "exception".
      rollback(savepoint, connection, errorMessages);
      if (errorMessages.length() > 0) {
        jsonResult.put("exception", errorMessages.toString());
      }
      // Nothing is attached when no plan, SQL or error was produced, for example when no template
      // applies.
      if (!jsonResult.isEmpty()) {
        metric.setExplanation(jsonResult);
      }
    }
  }

  /**
   * Return threshold specified for configuration
   *
   * @return the minimum execution time, in seconds, a statement needs before its Query Plan is run
   */
  private int getExplainThreshold() {
    return metadata.getExplainThreshold();
  }

  /**
   * Roll back to the save point created before running the explain statements
   *
   * @param savepoint        the savepoint object to rollback to
   * @param connection       the connection used to run the explain statements
   * @param errorMessageList a buffer to write errors to
   */
  private void rollback(Savepoint savepoint, Connection connection, StringBuilder errorMessageList) {
    // A null savepoint means none was needed or none could be created, so there is nothing to
    // undo.
    if (savepoint == null) {
      return;
    }
    try {
      //roll back to the save point, removing the effects of all statements after it
      connection.rollback(savepoint);
    } catch (SQLException e) {
      errorMessageList.append("Unable to rollback savepoint.").append(e.getMessage()).append("\n");
    }
  }

  /**
   * Try to create a save point. Only need to create save point if User config allows it and we support the connection
   * type
   *
   * @param connection the connection to create save point on
   * @return save point object if we need to roll back, {@code null} otherwise
   * @throws SQLException if there is an error creating the save point.
   */
  private Savepoint createSavePoint(Connection connection) throws SQLException {
    // A savepoint is taken only for PostgreSQL connections with the save-point option enabled and
    // auto-commit off. In every other case null is returned and no rollback happens.
    String jdbcSubprotocol = getJdbcSubprotocol();
    if (!POSTGRESQL.equals(jdbcSubprotocol)) {
      return null;
    }
    if (!getExplainSavePoint()) {
      return null;
    }
    if (connection.getAutoCommit()) {
      // Don't need to set save point for auto commit true
      return null;
    }
    // this will make explains use same transaction as users statements
    return connection.setSavepoint();
  }

  /**
   * Get JDBC connection type for the connection that is currently being ran against
   *
   * @return the Sub protocol for the connection
   */
  private String getJdbcSubprotocol() {
    return metadata.getSubProtocol();
  }

  /**
   * Should we create a save point. This reads the explain save point configuration
   *
   * @return {@code true} if we are to create a savepoint, {@code false otherwise}
   */
  private boolean getExplainSavePoint() {
    return metadata.isExplainSavePoint();
  }

  /**
   * The caller is responsible for freeing the SQLXML.
   */
  public final static String xmlToString(SQLXML xml) throws SQLException {
    return xml.getString();
  }
}
