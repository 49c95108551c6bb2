package com.valbevan.fusionreactor.jdbc;

import com.valbevan.apm.transit.api.gate.GateException;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.apm.transit.txn.TrackedTransaction;
import com.valbevan.fusionreactor.jdbc.Config.BaseConfiguration;
import com.valbevan.fusionreactor.jdbc.Config.Configuration;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Vector;

/**
 * Represents a JDBC driver statement execution.
 * Retains summary information about a particular jdbc database call.
 */
public class JDBCMetricHolder extends TrackedTransaction implements Serializable {

    /**
     * The raw statement as compared to the precompiled
     */
    String statement = new String();

    /**
     * The startup time for the statement execution.
     */
    long startTime;

    /**
     * The end time for the statement execution.
     */
    long endTime;

    /**
     * The elapsed time for the statement execution.
     */
    long queryExecutionElapsedTime;

    /**
     * The highest count marker on rows returned
     */
    int rowHighWatermark = 0;

    /**
     * Does this symbolize a precompiled statement?
     */
    boolean isPreparedStatement = false;

    /**
     * Has the row limiter been activated - may not preserve all meta if the
     * is truncated.
     */
    boolean rowLimiterActivated = false;

    /**
     * The ok to reformat.
     */
    boolean okToReformat = true;

    /**
     * The has been logged.
     */
    boolean hasLogged = false;


    /**
     * The hold on to the unbound prepared statement for possible filtering
     */
    private String unboundStatement = new String();

    /**
     * The statement count.
     */
    int statementCount = 0;

    /**
     * The resultset close time
     */
    long rsCloseTime = -1L;

    /**
     * The total resultset query elapsed that contains this SQL statement
     */
    long rsTotalElapsedTime = 0L;


    /**
     * The id for this statement
     */
    long id;
    /**
     * Shared id counter for every holder in the JVM; it is only read or advanced while holding the
     * class lock, so two constructors never take the same value.
     */
    private static long nextId = 0L;
    /**
     * The name or target JDBC resource name.<P>
     * <P/>
     * Could be ejb, datasource, etc
     */
    String name;

    /**
     * The configuration object for jdbc statments
     */
    private BaseConfiguration configuration;

    /**
     * The property that represents the concept that the jdbc statement should prolong
     * the transaction until resultset close
     */
    private static final String PROP_CLOSE_ON_FIRST_RESULTSET = "_txn_jdbcrequest_close_on_first_resultset";


    /**
     * Constructs a JDBC statement metric gatherer as a copy of another one.
     *
     * @param orig the metric to copy
     */
    public JDBCMetricHolder(JDBCMetricHolder orig) throws GateException {
        super("JDBCRequest", false);
        setFlat(true);
        this.name = orig.name;

        synchronized (JDBCMetricHolder.class) {
            // Once the counter reaches Long.MAX_VALUE it stops advancing, so every later holder
            // gets id 0 instead of wrapping to a negative value.
            if (JDBCMetricHolder.nextId == Long.MAX_VALUE) {
                this.id = 0L;
            }
            else {
                this.id = ((long) JDBCMetricHolder.nextId++);
            }
        }

        // The copy takes the statement text, timing, prepared flag and configuration, but row,
        // limiter and result set figures restart, so the copy carries no row totals from the
        // original.
        this.statement = orig.statement;
        this.startTime = orig.startTime;
        this.endTime = orig.endTime;
        this.queryExecutionElapsedTime = orig.queryExecutionElapsedTime;
        this.rowHighWatermark = 0;
        this.isPreparedStatement = orig.isPreparedStatement;
        this.rowLimiterActivated = false;
        this.okToReformat = orig.okToReformat;
        this.unboundStatement = orig.unboundStatement;
        // statementCount starts at 0, so this is the same as copying the original's count.
        this.statementCount += orig.statementCount;
        this.rsCloseTime = -1L;
        this.rsTotalElapsedTime = 0L;
        this.configuration = orig.configuration;
        setStackTraceRecordingThreshold(orig.getStackTraceRecordingThreshold());
        // Unlike the name-only constructor, the copy does not call setTransactionProperties, so it
        // relies on whatever master transaction properties already exist.
        start();
    }

    /**
     * Constructs a JDBC statement metric gatherer.
     *
     * @param name the table or ds identifier
     */
    public JDBCMetricHolder(String name) throws GateException {
        super("JDBCRequest", false);
        setFlat(true);
        this.name = name;
        synchronized (JDBCMetricHolder.class) {
            if (JDBCMetricHolder.nextId == Long.MAX_VALUE) {
                this.id = 0L;
            }
            else {
                this.id = ((long) JDBCMetricHolder.nextId++);
            }
        }
        // The configuration is read once here, and the stack trace threshold and the delay-close
        // setting below are both taken from this snapshot.
        configuration = Configuration.getConfiguration();
        setStackTraceRecordingThreshold(configuration.getStackTraceRecordingThreshold());
        start();
        // Must run after start(), because it asks whether this transaction is a master or looks up
        // its master transaction.
        setTransactionProperties();
    }

    public BaseConfiguration getConfiguration() {
        return configuration;
    }

    /**
     * Returns a property thta quacks like a getter method
     * from jdbc resource.
     *
     * @param name
     * @return
     * @throws com.valbevan.apm.transit.txn.BaseTransaction.PathException
     */
    public Object getProperty(String name) throws BaseTransaction.PathException {
        try {
            Object target = this;
            Object[] params = null;
            Class[] paramTypes = null;

            Method getter = null;
            // Holds a copy of the name for the parent lookup when neither a getter nor an "is"
            // method exists.
            String path = new String(name);
            try {
                getter = target.getClass().getMethod("get" + name, paramTypes);
                Object returnObject = getter.invoke(target, params);
                return returnObject;
            } catch (NoSuchMethodException nsme) {
                try {
                    getter = target.getClass().getMethod("is" + name, paramTypes);
                    return getter.invoke(target, params);
                } catch (NoSuchMethodException ee) {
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
     * set the id
     *
     * @param id
     */
    public void setId(int id) {
        this.id = id;
    }

    /**
     * get the id
     *
     * @return
     */
    public long getId() {
        return id;
    }

    /**
     * The name.
     *
     * @return
     */
    public String getName() {
        return name;
    }


    /**
     * Gives a comma delimited string., only doing this to break out separate concerns
     * for metric processing.
     *
     * @return
     */
    public String toMetricString() {
        // Field order is name, start, end, execution time, close time, total time, rows, prepared,
        // limiter, then the statement. The statement goes last because it may itself contain
        // commas.
        return name + ": " + startTime + "," + endTime + "," + queryExecutionElapsedTime + "," + rsCloseTime + "," +
                rsTotalElapsedTime + "," + rowHighWatermark + "," + isPreparedStatement + "," +
                rowLimiterActivated + "," + statement;
    }

    /**
     * Checks for prepared statement.
     *
     * @return
     */
    public boolean isPreparedStatement() {
        return isPreparedStatement;
    }

    /**
     * Gives a positive long value if elapsed, 0 or -1 if datas source not capabale or
     * does not support.
     *
     * @return
     */
    public long getExecutionElapsedTime() {
        return queryExecutionElapsedTime;
    }

    /**
     * Highest value of row count.
     *
     * @return
     */
    public int getRowHighWatermark() {
        return rowHighWatermark;
    }

    /**
     * Have rows been suppressed by row limiter operation?
     *
     * @return
     */
    public boolean isRowLimiterActivated() {
        return rowLimiterActivated;
    }

    /**
     * The sql statement that has been executed.
     *
     * @return
     */
    public String getStatement() {
        return statement;
    }

    /**
     * The resultset close time in millis.
     *
     * @return
     */
    public long getResultSetCloseTime() {
        return rsCloseTime;
    }

    /**
     * Would it be ok to try to reformat in text browser?
     *
     * @return
     */
    public boolean isOkToReformat() {
        return okToReformat;
    }

    /**
     * The total time between statement open call and close of the resultset call.
     *
     * @return
     */
    public long getTotalResultSetElapsedTime() {
        return rsTotalElapsedTime;
    }

    /**
     * format the statement.
     *
     * @param statementToFlatten
     * @param reformat
     * @return
     */
    public static String formatStatement(String statementToFlatten, boolean reformat) {
        // When reformat is set, every run of whitespace becomes one space. If the original holds
        // "]][[", meaning two or more bracketed statements, the markers are kept so the statements
        // stay apart. Otherwise the single "[[...]]" wrapper is removed, so "[[select 1]]" becomes
        // "select 1".
        String compressedStatement;
        if (reformat) {
            compressedStatement = statementToFlatten.replaceAll("\\s+", " ");
        }
        else {
            compressedStatement = statementToFlatten;
        }
        if (statementToFlatten.indexOf("]][[") > -1) return compressedStatement;

        return compressedStatement.replaceAll("\\[\\[", "").replaceAll("\\]\\]", "");
    }

    /**
     * Sets the total resultset time.
     *
     * @param l
     */
    void setRsTotalElapsedTime(long l) {
        rsTotalElapsedTime = l;
    }

    /**
     * Return the statement to print.  If the statement is batched, and configuration allows, we can
     * reformat the statement to print on one line
     *
     * @return
     */
    public String getPrintableStatement() {
        return JDBCMetricHolder.formatStatement(statement, okToReformat);
    }

    /**
     * Qualify for delivery, does this statement exceed the minimum recorder limit
     *
     * @return
     */
    public boolean qualifiesForStore() {
        try {
            int jdbcRecorderTimeBar = configuration.getRuntimeLimit();

            // A limit of -1 records every statement. Otherwise the total result set time must
            // reach the limit, e.g. 120 >= 100 qualifies. Any failure reading the configuration
            // counts as not qualifying.
            if (jdbcRecorderTimeBar == -1 || getTotalResultSetElapsedTime() >= jdbcRecorderTimeBar)
                return true;
        }
        catch (Throwable t) {
            // may occur on startup; treated as not qualifying
        }
        return false;
    }

    /**
     * Qualify for logging, does this statement exceed the minimum logging limit?
     *
     * @return
     */
    public boolean qualifiesForLog() {
        try {
            int jdbcLogTimeBar = configuration.getLogMinimumLimit();

            // Uses the same rule as qualifiesForStore, but compares against the logging limit.
            if (jdbcLogTimeBar == -1 || getTotalResultSetElapsedTime() >= jdbcLogTimeBar)
                return true;
        }
        catch (Throwable t) {
            // may occur on startup; treated as not qualifying
        }
        return false;
    }

    /**
     * Update the row aggregate values as we have to wait until close() get called to get
     * total resultset metrics, but this is where the row high water and totals come.
     *
     * @param closeTimeMillies
     * @param rowHighWaterMark the high water mark for the current rowSet
     */
    public void updateRowAggragateValues(long closeTimeMillies, long rowHighWaterMark) {
        this.rsCloseTime = closeTimeMillies;
        this.rowHighWatermark += rowHighWaterMark;
        this.addAggregate("jdbc.row.count", rowHighWaterMark);
        // after elapsed time is known for query, remove it to get true row fetching time.
        if (this.getAggregate("jdbc.result.time") == null) {
            this.addAggregate("jdbc.result.time",
                    (closeTimeMillies - startTime) - getExecutionElapsedTime());
            this.addAggregate("jdbc.firstresult.time", (closeTimeMillies - startTime));
        }
        else {
            this.addAggregate("jdbc.result.time",
                    (closeTimeMillies - startTime) - getTotalResultSetElapsedTime());
        }
        // Must come after the aggregates above, because the else branch reads the previous total
        // before it is overwritten here.
        this.setRsTotalElapsedTime(closeTimeMillies - startTime);
    }

    /**
     * Updates exeuction aggregate values.
     *
     * @param closeTimeMillies - execution time
     */
    public void updateExecutionAggragateValues(long closeTimeMillies) {
        this.rsCloseTime = closeTimeMillies;
        // rsCloseTime is overwritten with the execution end time, so the total covers execution
        // only until a result set close updates it.
        this.setRsTotalElapsedTime(rsCloseTime - startTime);
        this.addAggregate("jdbc.exec.time",
                getExecutionElapsedTime());
    }

    /**
     * sets the properties on this' parent transaction
     */
    public void setTransactionProperties() {
        // The delay-close flag is set once on the master transaction and never overwritten. A
        // child copies the master's value, so every statement under one master shares the first
        // setting.
        if (isMasterTransaction()) {
            if (getInternalProperty(JDBCMetricHolder.PROP_CLOSE_ON_FIRST_RESULTSET) == null) {
                setInternalProperty(JDBCMetricHolder.PROP_CLOSE_ON_FIRST_RESULTSET,
                        new Boolean(configuration.delayTransactionClose()));
            }
        }
        else {
            if (getMasterTransaction().getInternalProperty(JDBCMetricHolder.PROP_CLOSE_ON_FIRST_RESULTSET) == null) {
                getMasterTransaction().setInternalProperty(JDBCMetricHolder.PROP_CLOSE_ON_FIRST_RESULTSET,
                        new Boolean(configuration.delayTransactionClose()));
            }
            setInternalProperty(JDBCMetricHolder.PROP_CLOSE_ON_FIRST_RESULTSET,
                    getMasterTransaction().getInternalProperty(JDBCMetricHolder.PROP_CLOSE_ON_FIRST_RESULTSET));

        }
    }

    /**
     * Dictates to transaction gate whether when a transaction tracker decides it is complete,
     * it should indeed finish off the transaction or wait till some more conditions are met to
     * end the concern.  The general rule is to let the transaction continue until first resultset
     * is closed.
     *
     * @return
     */
    public boolean delayTransactionClose() {
        // A missing property, or one that is not a Boolean, gives false, so the transaction is not
        // delayed.
        try {
            if (isMasterTransaction()) {
                return ((Boolean) getInternalProperty(PROP_CLOSE_ON_FIRST_RESULTSET)).booleanValue();
            }
            else {
                return ((Boolean) getMasterTransaction().getInternalProperty(
                        PROP_CLOSE_ON_FIRST_RESULTSET)).booleanValue();
            }
        }
        catch (Exception e) {
            return false;
        }
    }

    /**
     * the has been logged flag
     *
     * @return
     */
    public boolean hasLogged() {
        return hasLogged;
    }

    /**
     * sets has been logged
     *
     * @param value
     */
    public void setHasLogged(boolean value) {
        hasLogged = value;
    }

    /**
     * Requires stem trace if the framework has not satisfied this.
     *
     * @return
     */
    public boolean requiresStackTrace() {
        // Reads the configuration live rather than the snapshot held in this holder.
        return !hasStackTrace() && Configuration.getConfiguration().isStackRecorderActive()
                && super.requiresStackTrace();
    }

    /**
     * returns the filter list for the JDBC recorder.
     *
     * @return
     */
    public Vector<String> getStackTraceFilters() {
        return Configuration.getConfiguration().getJdbcPatterns();
    }

    /**
     * Return the description of the jdbc statement - the actual SQQL statement with formatting
     * removed.
     *
     * @return
     */
    public String getDescription() {
        return JDBCMetricHolder.formatStatement(getStatement(), isOkToReformat());
    }

    /**
     * @param rowLimiterActivated the rowLimiterActivated to set
     */
    public void setRowLimiterActivated(boolean rowLimiterActivated) {
        this.rowLimiterActivated = rowLimiterActivated;
    }

    /**
     * Store the SQL statement with the unbound bind parameters (if applicable)
     * @param sql
     */
    public void setUnboundStatement(String sql) {
        unboundStatement = sql;
    }

    /**
     * The SQL statement with the unbound bind paramers (if applicable)
     * @return
     */
    public String getUnboundStatement() {
        return unboundStatement;
    }
}
