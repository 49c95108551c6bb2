package com.valbevan.fusionreactor.jdbc;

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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Instance class to run a query plan after a query has finished executing.
 */
public class QueryPlanExecutor {

    /** Map of platform template that we can use to run a query plan. */
    static final Map<String, String> DATABASE_QUERY_PLAN_TEMPLATE_MAP = new HashMap<>();
    /** Oracle template. */
    private static final String ORACLE_TEMPLATE = "EXPLAIN PLAN SET STATEMENT_ID = ''{1}'' FOR {0};"
            + "SELECT * FROM TABLE(DBMS_XPLAN.DISPLAY(''PLAN_TABLE'', ''{1}'',''ALL''));"
            + "DELETE FROM PLAN_TABLE WHERE STATEMENT_ID = ''{1}'';";
    /** SQL Server template. */
    private static final String SQLSERVER_TEMPLATE = "SET SHOWPLAN_TEXT ON; {0}; SET SHOWPLAN_TEXT OFF;";

    /** Postgres DB name. */
    public static final String POSTGRESQL = "postgresql";
    /** MariaDB name. */
    public static final String MARIADB = "mariadb";
    /** MySQL db name. */
    public static final String MYSQL = "mysql";
    /** Oracle DB name. */
    public static final String ORACLE = "oracle";
    /** SQLServer DB name. */
    public static final String SQLSERVER = "sqlserver";

    /** JTDS driver. */
    public static final String JTDS = "jtds";

    static {
        // Keys must match the JDBC subprotocol exactly, including case. jtds shares the SQL Server
        // template, and mysql and mariadb share one form.
        DATABASE_QUERY_PLAN_TEMPLATE_MAP.put(POSTGRESQL, "EXPLAIN VERBOSE {0}");
        DATABASE_QUERY_PLAN_TEMPLATE_MAP.put(MARIADB, "EXPLAIN EXTENDED {0}");
        DATABASE_QUERY_PLAN_TEMPLATE_MAP.put(MYSQL, "EXPLAIN EXTENDED {0}");
        DATABASE_QUERY_PLAN_TEMPLATE_MAP.put(ORACLE, ORACLE_TEMPLATE);
        DATABASE_QUERY_PLAN_TEMPLATE_MAP.put(SQLSERVER, SQLSERVER_TEMPLATE);
        DATABASE_QUERY_PLAN_TEMPLATE_MAP.put(JTDS, SQLSERVER_TEMPLATE);
    }

    private final Wrapper wrapper;
    private final JDBCMetricHolder metric;
    private final Connection connection;

    /**
     * Create a query plan collection instance.
     *
     * @param wrapper
     *            the wrapper being instrumented
     * @param metric
     *            the metric holder this will collect the plan data against
     * @param connection
     *            the connection to use to run the explain plan on.
     */
    public QueryPlanExecutor(Wrapper wrapper, JDBCMetricHolder metric, Connection connection) {
        this.wrapper = wrapper;
        this.metric = metric;
        this.connection = connection;
    }

    /**
     * Generate the query plan based on the statement passed in. This checks to see if we can use the configured
     * template or the default platform template.
     *
     * @param sql
     *            the sql statement
     * @return a list of statements to run in order for a query plan.
     * @throws SQLException
     *             if the connection details cannot be read.
     */
    protected List<String> generateQueryPlanSqlStatements(String sql) throws SQLException {
        // get the sub-protocol of the connection
        final String subprotocol = wrapper.getJdbcSubprotocol();
        // If null, we can't find the subprotocol, return
        if (subprotocol == null) {
            return null;
        }
        // get the explain SQL template
        String template = wrapper.explainTemplate;
        if (template == null) {
            template = DATABASE_QUERY_PLAN_TEMPLATE_MAP.get(subprotocol);
        } else {
            try {
                // A configured template is URL-decoded first, so "%3B" becomes a statement
                // separator and "+" becomes a space. UTF-8 is always supported, so the catch is
                // not reached in practice.
                template = URLDecoder.decode(template, "UTF-8");
            } catch (UnsupportedEncodingException uee) {
                // DO nothing;
            }
        }
        // check for the emulated MacroMedia Direct database
        if (template == null && subprotocol.equals("macromedia_direct")) {
            String url = wrapper.getConnectionUrl();
            if (url != null) {
                final Pattern macromediaRegex = Pattern.compile("jdbc:macromedia_direct:([^:]*):(.*)");
                Matcher m = macromediaRegex.matcher(url);
                if (m.matches()) {
                    String macromediaDB = m.group(1);
                    template = DATABASE_QUERY_PLAN_TEMPLATE_MAP.get(macromediaDB);
                }
            }
        }
        // If we have a template then use it.
        if (template != null) {
            // if it is empty we can't run it, return null
            if (template.isEmpty()) {
                return null;
            }
            // make a list of statements to run
            final List<String> queryPlanStatements = new ArrayList<>();
            // generate a Unique id for the plan statement
            String UID = generateRandomString(30);
            // Split the templates and format each block. some platforms require multiple statements to be run
            if (template.contains(";")) {
                // Splitting happens on the template before the SQL is substituted, so semicolons
                // inside the monitored SQL never cause a split. String.split drops trailing empty
                // pieces: the SQL Server template yields three statements (SHOWPLAN ON, the query,
                // SHOWPLAN OFF), not four.
                final String[] sqlStatements = template.split(";");
                for (String sqlStatement : sqlStatements) {
                    queryPlanStatements.add(formatQueryPlanTemplate(sqlStatement, sql, UID));
                }
            } else {
                queryPlanStatements.add(formatQueryPlanTemplate(template, sql, UID));
            }

            return queryPlanStatements;
        } else {
            // if we can't find a template return
            return null;
        }
    }

    /** Characters that can be used in generating UIDs. */
    private static final String characters = "AzByCxDwEvFuGtHsIrJqKpLoMnNmOlPkQjRiShTgUfVeWdXcYbZa1234567890";

    /**
     * Generates a printable random id of a given length.
     *
     * @param length
     *            the length of the id.
     * @return the id
     */
    public static final String generateRandomString(int length) {
        final Random rnd = new Random();
        final String charsToUse = characters;
        final int chars = charsToUse.length();
        // A negative length throws NegativeArraySizeException. A length of zero returns an empty
        // string.
        final char[] rndChars = new char[length];
        for (int i = 0; i < length; i++) {
            int r = rnd.nextInt(chars - 1);
            char c = charsToUse.charAt(r);
            rndChars[i] = c;
        }
        return new String(rndChars);
    }

    /**
     * Using the given template and SQL, format the statement to run.
     *
     * @param template
     *            the platform template to format.
     * @param sql
     *            the sql statement to run.
     * @param guid
     *            the statement id to supply
     * @return the formatted statement.
     */
    public static final String formatQueryPlanTemplate(String template, String sql, String guid) {
        // Trim the template
        if (template.contains("{1}")) {
            // MessageFormat turns each doubled quote into one literal quote, so the Oracle pattern
            // ''{1}'' becomes 'UID'. The SQL and UID are arguments, not pattern text, so quotes
            // inside them are inserted as they are.
            return MessageFormat.format(template.trim(), sql, guid);
        } else {
            return MessageFormat.format(template.trim(), sql);
        }
    }

    /**
     * Run the explain against the given SQL, then add the result to the metric.
     */
    public void executeQueryPlan() {
        // No plan is run for a query that already failed.
        if (metric.getTrappedThrowable() != null) {
            return;
        }
        int threshold = 0;
        threshold = wrapper.explainThreshold;
        // A per-wrapper threshold of zero or less falls back to the global configuration value.
        if (threshold <= 0) {
            threshold = metric.getConfiguration().getExplainThreshold();
        }
        // if we haven't passed the threshold, don't explain
        if (metric.queryExecutionElapsedTime < (threshold * 1000)) {
            return;
        }
        final Map<Object, Object> jsonResult = new HashMap<>();
        StringBuilder errorMessages = new StringBuilder();
        int tableId = 0;

        Savepoint savepoint = null;
        try {
            try {
                // A savepoint exists only for PostgreSQL with explainSavePoint set and autocommit
                // off. Otherwise it is null and the rollback in finally does nothing. In
                // PostgreSQL a failed statement aborts the whole transaction, so rolling back to
                // the savepoint gives the caller's transaction back in a usable state.
                savepoint = createSavePoint(connection);
            } catch (SQLException sql) {
                errorMessages.append("Cannot create SavePoint for connection: ").append(connection.toString());
                errorMessages.append("Unsafe to run Query Plan on this connection.");
                throw sql;
            }
            // generate the query plan
            final List<String> explainSqlStatements = generateQueryPlanSqlStatements(metric.getStatementForQueryPlanner());
            // If we have statements
            if (explainSqlStatements != null) {
                long start = System.nanoTime();
                // collect all the statements ran for reporting
                StringBuilder executedStatements = new StringBuilder();
                // run each statement
                for (String explainSqlStatement : explainSqlStatements) {
                    // Each plan statement gets its own Statement, and its errors are only
                    // recorded. The loop keeps going, so a later cleanup step such as the Oracle
                    // DELETE still runs after an earlier failure.
                    Statement statement = connection.createStatement();
                    try {
                        executedStatements.append(explainSqlStatement).append(";\n");
                        statement.execute(explainSqlStatement);
                        ResultSet rs = statement.getResultSet();

                        while (rs != null) {
                            // build a table
                            final ResultSetMetaData metaData = rs.getMetaData();
                            final int cols = metaData.getColumnCount();
                            // get the header
                            final List<Object> columnNames = new ArrayList<>();
                            for (int col = 0; col < cols; col++) {
                                // JDBC column indexes start at 1.
                                columnNames.add(metaData.getColumnName(col + 1));
                            }
                            // start the list with the header
                            final List<List<Object>> rows = new ArrayList<>();
                            // Row 0 of each table is always the column header, followed by the
                            // data rows.
                            rows.add(columnNames);

                            // add the rows to the list
                            while (rs.next()) {
                                final List<Object> row = new ArrayList<>();
                                for (int col = 0; col < cols; col++) {
                                    Object object = rs.getObject(col + 1);
                                    if (object instanceof SQLXML) {
                                        SQLXML xml = (SQLXML) object;
                                        try {
                                            // The string is read before free() in the finally,
                                            // which releases the XML value's resources.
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
                            // add the table to the list of results
                            jsonResult.put("table" + tableId, rows);
                            tableId++;
                            // getMoreResults also returns false when the next result is an update
                            // count, which ends the scan for this statement.
                            if (statement.getMoreResults()) {
                                rs = statement.getResultSet();
                            } else {
                                rs = null;
                            }
                        }
                    } catch (Exception e) {
                        if (e instanceof InterruptedException) {
                            Thread.currentThread().interrupt();
                            continue;
                        }
                        StringWriter stringWriter = new StringWriter();
                        e.printStackTrace(new PrintWriter(stringWriter));
                        errorMessages.append(explainSqlStatement).append("\n").append(stringWriter.toString()).append("\n");
                    } finally {
                        try {
                            statement.close();
                        } catch (SQLException se) {
                            // ignore - can't recover.
                        }
                    }
                }
                // add the SQL statement that was run
                final String sql;
                // The executed SQL is cut and given "..." only when limiting is enabled and the
                // text is longer than the limit.
                if (metric.getConfiguration().isSQLLimitEnabled()
                        && executedStatements.length() > metric.getConfiguration().getSQLLimit()) {
                    sql = Wrapper.substringSafe(executedStatements, 0, metric.getConfiguration().getSQLLimit() - 1) + "...";
                } else {
                    sql = executedStatements.toString();
                }
                jsonResult.put("sql", sql);
                // Duration is in nanoseconds and covers all plan statements together.
                jsonResult.put("duration", System.nanoTime() - start);
            }
        } catch (Exception e) {
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
                return;
            }
            StringWriter stringWriter = new StringWriter();
            e.printStackTrace(new PrintWriter(stringWriter));
            errorMessages.append(stringWriter.toString()).append("\n");
        } finally {
            // Rollback runs before the result is published, so any rollback error is included
            // under "exception".
            rollback(savepoint, connection, errorMessages);
            // add any errors to the result
            if (errorMessages.length() > 0) {
                jsonResult.put("exception", errorMessages.toString());
            }
            // add the result
            if (!jsonResult.isEmpty()) {
                metric.setExplanation(jsonResult);
            }
        }
    }

    private void rollback(Savepoint savepoint, Connection connection, StringBuilder errorMessages) {
        if (savepoint == null) {
            return;
        }
        try {
            connection.rollback(savepoint);
        } catch (SQLException e) {
            errorMessages.append("Unable to rollback savepoint.").append(e.getMessage()).append("\n");
        }
    }

    private Savepoint createSavePoint(Connection connection) throws SQLException {
        final String jdbcSubprotocol = wrapper.getJdbcSubprotocol();
        if (!POSTGRESQL.equals(jdbcSubprotocol)) {
            return null;
        }
        if (!wrapper.explainSavePoint) {
            return null;
        }
        if (connection.getAutoCommit()) {
            return null;
        }
        // The caller rolls back to this savepoint after the plan. Returning null means no rollback
        // is attempted.
        return connection.setSavepoint();
    }

    /**
     * Convert the SQLXML to a String.
     *
     * @param xml
     *            the XML value to convert
     * @return String representation
     * @throws SQLException
     *             if the value cannot be read
     */
    public static final String xmlToString(SQLXML xml) throws SQLException {
        // The caller frees the SQLXML after this returns.
        return xml.getString();
    }
}
