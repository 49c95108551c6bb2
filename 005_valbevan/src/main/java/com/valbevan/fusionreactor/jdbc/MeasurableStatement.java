package com.valbevan.fusionreactor.jdbc;

import com.valbevan.apm.transit.api.ex.TransitException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

/**
 * Statement wrapper for invasive OM injection.
 */
public abstract class MeasurableStatement implements Statement {
    /**
     * Used as the SQLException message when building a metric fails with a TransitException; the
     * cause carries the rejection.
     */
    static final String TRANSIT_REJECTION = "[Transit-Rejection] This JDBC element was not accepted by the transaction engine.  The next exception is the rejection.";
    /**
     * The Wrapper
     */
    protected Wrapper wrapper;
    private JDBCMetricHolder metric = null;
    private HashMap bindArgumentValues = new HashMap();

    public static final String QUERY_BATCH_STMT_START = "[[";
    public static final String QUERY_BATCH_STMT_END = "]]";
    private String batchSql = "";
    private String preparedSql = "";

    /**
     * Both flags are read once, when the class loads; later changes to these system properties
     * have no effect.
     */
    private static boolean isColdFusion = System.getProperty("coldfusion.libPath") != null;
    private static boolean skipCFDerbyFixup = System.getProperty("fr.nocfderbyfixup") != null;

    /**
     * The instance of the statement
     *
     * @param wrapper
     * @param sql
     * @throws SQLException
     */
    protected MeasurableStatement(Wrapper wrapper, String sql) throws SQLException {
        this.wrapper = wrapper;
        this.preparedSql = sql;
    }

    /**
     * Blitz over the statement details stored in the metric.
     *
     * @param sql
     * @param isBatch
     */
    protected void metricSignalExecutionStart(String sql, boolean isBatch) {

        // Single statements are appended inside [[ ]] markers, so text from earlier statements
        // stays in front. A batch replaces the text, because batchSql already carries its own
        // markers.
        if (!isBatch) {
            metric.statement = metric.statement + QUERY_BATCH_STMT_START + sql + QUERY_BATCH_STMT_END;
        }
        else {
            metric.statement = sql;
        }

        if (isBatch) {
            metric.setPropertyUnsafe("/jdbc/batch", new Boolean(true));
        }

        try {
            // For prepared statements, the bound text or the raw prepared SQL replaces whatever
            // was set above.
            if (this instanceof PreparedStatement) {
                metric.isPreparedStatement = true;
                metric.setUnboundStatement(preparedSql);
                if (metric.getConfiguration().isQueryLoggingEnabled()) {
                    String replacedStatement = replaceBindParams(metric.getUnboundStatement(), bindArgumentValues);
                    metric.statement = QUERY_BATCH_STMT_START + replacedStatement + QUERY_BATCH_STMT_END;
                }
                else {
                    metric.statement = QUERY_BATCH_STMT_START + preparedSql + QUERY_BATCH_STMT_END;
                }
            }
        }
        catch (Throwable t) {
            t.printStackTrace();
        }

        if (metric.getConfiguration().isSQLLimitEnabled()) {
            // The 4 discounts the "[[" and "]]" markers. Taking the substring from 2 drops the
            // leading "[[" and keeps exactly the limit number of characters. For example, a limit
            // of 10 keeps characters 2 to 11.
            if ((metric.statement.length() - 4) >= metric.getConfiguration().getSQLLimit()) {
                metric.statement = metric.statement.substring(2, metric.getConfiguration().getSQLLimit() + 2);
            }
            String fullUnboundStatement = metric.getUnboundStatement();
            if ((fullUnboundStatement != null) &&
                    (fullUnboundStatement.length() > metric.getConfiguration().getSQLLimit())) {
                metric.setUnboundStatement(fullUnboundStatement.substring(0,
                        metric.getConfiguration().getSQLLimit()));
            }
        }

        metric.startTime = System.currentTimeMillis();
        // The start time is taken after the text preparation, so the formatting work is not
        // counted as query time.
        metric.okToReformat = !wrapper.inhibitReformat;
    }

    public String getStatementText() {
        return metric.statement;
    }


    public String getStatementDatasource() {
        return metric.name;
    }
    /**
     * Sets the bind argument value.
     *
     * @param position
     * @param value
     */
    protected void setBindArgumentValue(int position, Object value) {
        // Positions are 1-based, matching replaceBindParams. A null value is stored as the text
        // "{NULL}".
        bindArgumentValues.put(new Integer(position), value == null ? "{NULL}" : value.toString());
    }

    /**
     * Called when execution has ended.
     */
    protected void metricSignalExecutionEnd() {
        metric.endTime = System.currentTimeMillis();
        metric.queryExecutionElapsedTime = (metric.endTime - metric.startTime);

        // When close is delayed and nothing was trapped, the metric stays open so result set
        // timings can extend it. Otherwise it is closed now.
        if (metric.delayTransactionClose() && metric.getTrappedThrowable() == null) {
            metric.updateExecutionAggragateValues(metric.endTime);
        }
        else {
            metric.close();
            metric.updateExecutionAggragateValues(metric.getEndTime());
        }
        // Values are cleared after every execution, so each run only substitutes parameters bound
        // since the previous one.
        bindArgumentValues.clear();
    }

    /**
     * Replace the bind parameters given a statement and the bind values
     *
     * @param inStatement
     * @param bindings
     * @return
     */
    private String replaceBindParams(String inStatement, HashMap bindings) {

        StringBuffer replacement = new StringBuffer();

        int currentBinding = 1;
        int quoteCount = 0;

        // A '?' after an odd number of single quotes is inside a string literal and is kept as
        // written. Otherwise the next binding is inserted, e.g. "a=? and b='?'" uses only binding
        // 1. An unbound position appends "null".
        for (int i = 0; i < inStatement.length(); i++) {
            if (inStatement.charAt(i) == '?') {
                if (quoteCount % 2 == 0) {
                    replacement.append((String) bindings.get(new Integer(currentBinding++)));
                }
                else {
                    replacement.append(inStatement.charAt(i));
                }
            }
            else {
                if (inStatement.charAt(i) == '\'') {
                    quoteCount++;
                }
                replacement.append(inStatement.charAt(i));
            }
        }

        return replacement.toString();
    }

    /**
     * Completes processing, close logic if in waterfall method that allows close immediately
     */
    protected void metricSignalCanBeHandled() {
        metricSignalCanBeHandled(false);
    }

    /**
     * Completes processing on the given statement execution.
     */
    protected void metricSignalCanBeHandled(boolean isUpdate) {
        wrapper.handle(metric, isUpdate);
    }

    /**
     * Clears the statement text of the current metric.
     */
    protected void clearMetricStatement() {
        metric.statement = "";
    }

    /**
     * Adds a batch statement.
     *
     * @param sql The statement to add
     */
    protected void metricAddBatchStatement(String sql) {
        batchSql = batchSql + QUERY_BATCH_STMT_START + sql + QUERY_BATCH_STMT_END;
    }

    /**
     * Gets the current metric
     *
     * @return jdbc metric
     */
    protected JDBCMetricHolder getMetric() {
        return metric;
    }

    private Vector associatedResultSets = new Vector();

    /**
     * Register result set.
     *
     * @param rss the rss
     */
    protected void registerResultSet(ResultSet rss) {
        if (rss != null)
            associatedResultSets.add(rss);
    }

    /**
     * Closes the associated result sets and the current metric.
     */
    public void close() throws SQLException {
        try {
            Iterator i = associatedResultSets.iterator();
            while (i.hasNext()) {
                ResultSet rss = (ResultSet) i.next();
                rss.close();
            }
        }
        finally {
            try {
                JDBCMetricHolder currentMetric = getMetric();
                // Result sets are closed first. The metric is closed in finally even if one of
                // them throws, and a failure closing the metric is printed only when _FR_DEBUG is
                // set.
                if (currentMetric != null)
                    currentMetric.close();
            }
            catch (Throwable t) {
                if (System.getProperty("_FR_DEBUG") != null)
                    t.printStackTrace();
            }
        }
    }

    /**
     * Though must implementations can come from this common code, there are occassions where we need to prematurely
     * close transactions, but also be able to continue capturing close timings for resultsets, etc.
     *
     * @param sql The statement to be executed
     * @throws SQLException
     */
    protected void commonExecuteStart(String sql) throws SQLException {
        // Any metric left from the previous execution is closed before a new one replaces it.
        try {
            JDBCMetricHolder currentMetric = getMetric();
            if (currentMetric != null)
                currentMetric.close();
        }
        catch (Throwable t) {
            if (System.getProperty("_FR_DEBUG") != null)
                t.printStackTrace();
        }

        //start a new metric
        try {
            metric = new JDBCMetricHolder(wrapper.getName());
        }
        catch (TransitException e) {
            throw new SQLException(TRANSIT_REJECTION, e);
        }

        // Pending batch text takes precedence over the sql argument. batchSql is reset once used.
        if (batchSql != null && !batchSql.equals("")) {
            metricSignalExecutionStart(batchSql, true);
            batchSql = "";
        }
        else {
            metricSignalExecutionStart(sql, false);
        }

        // Both checks may call setAutoCommit(false) on the same connection.
        if (isCFDerbyConnection()) {
            getConnection().setAutoCommit(false);
        }

        if (!wrapper.autoCommit) {
            getConnection().setAutoCommit(false);
        }
    }

    /**
     * Called when statement execution has ended.
     */
    protected void commonExecuteEnd() {
        metricSignalExecutionEnd();

    }

    private boolean isCFDerbyConnection() {
        if (!skipCFDerbyFixup && isColdFusion && wrapper.isDerbyConnection()) {
            return true;
        }
        return false;
    }

}
