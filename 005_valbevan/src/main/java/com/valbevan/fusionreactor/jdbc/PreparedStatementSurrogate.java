/*
 * Wraps a driver PreparedStatement so that every JDBC call is forwarded to it, while keeping a
 * readable text form of each bound parameter and timing each execution through the inherited
 * MeasurableStatement state. Each parameter setter records a display string with
 * setBindArgumentValue first and then delegates. Each execute method calls commonExecuteStart,
 * delegates, stores any throwable on the current metric, and always ends with commonExecuteEnd.
 * Result sets coming back from the driver are wrapped by SurrogateFactory with this statement's
 * metric and registered. Both close and commonExecuteStart hand the pending metric to
 * metricSignalCanBeHandled while its hasLogged flag is still false.
 */
package com.valbevan.fusionreactor.jdbc;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;

/**
 * Proxy object substituted in place of the original object returned when asking for a
 * {@link java.sql.PreparedStatement} from a {@link java.sql.Connection} that is
 * being monitored.
 *
 * @see com.valbevan.fusionreactor.jdbc.SurrogateFactory
 * @see java.sql.Connection
 * @see java.sql.PreparedStatement
 */
public class PreparedStatementSurrogate extends MeasurableStatement implements PreparedStatement {

    /**
     * The real driver statement; every JDBC call ends up here, and unwrap returns it.
     */
    protected PreparedStatement underlyingStatement;
    private static String CLASSNAME = PreparedStatementSurrogate.class.getName();
    /**
     * Shared wrapper; its interpretObjectBindings flag picks how setObject values are shown, and
     * it is passed on to SurrogateFactory when result sets are wrapped.
     */
    Wrapper wrapper;
    /**
     * Maximum number of bytes that setBytes writes into the display string; a 300-byte array shows
     * its first 256 values followed by " ...}".
     */
    public static final int ARRAY_LIMIT = 256;
    /**
     * Marker recorded in place of a bound value when the value is SQL NULL or a null reference.
     */
    public static final String NULL = "{NULL}";

    /**
     * The superclass gets the wrapper and the prepared key; the wrapper is also kept here because
     * this class reads its flag and passes it to SurrogateFactory.
     */
    public PreparedStatementSurrogate(PreparedStatement underlyingImpl, String preparedMetaKey,
                                      Wrapper wrapper) throws SQLException {
        super(wrapper, preparedMetaKey);
        this.wrapper = wrapper;
        underlyingStatement = underlyingImpl;
    }

    /**
     * Builds the display text for setObject. With interpretObjectBindings on, the String "abc"
     * becomes 'abc' and Integer 5 becomes 5. With it off, Integer 5 becomes {OBJECT
     * java.lang.Integer, 5}. Null gives {NULL} in both modes.
     */
    protected void interpretAndSetBindArgumentValue(int parameterIndex, Object x) {
        if (wrapper.interpretObjectBindings) {
            if (x == null) {
                setBindArgumentValue(parameterIndex, NULL);
            } else if ((x instanceof String) || (x instanceof StringBuffer)) {
                setBindArgumentValue(parameterIndex, "\'" + x.toString() + "\'");
            } else {
                setBindArgumentValue(parameterIndex, x.toString());
            }
        } else {
            if (x == null) {
                setBindArgumentValue(parameterIndex, NULL);
            } else {
                setBindArgumentValue(parameterIndex,
                        "{OBJECT " + x.getClass().getName() + ", " + x.toString() + "}");
            }
        }
    }

    /**
     * Batch, cancel, clear and warning calls are passed straight through, with no bind recording
     * and no timing.
     */
    public void addBatch() throws SQLException {
        underlyingStatement.addBatch();
    }

    public void addBatch(String arg0) throws SQLException {
        underlyingStatement.addBatch(arg0);
    }

    public void cancel() throws SQLException {
        underlyingStatement.cancel();
    }

    public void clearBatch() throws SQLException {
        underlyingStatement.clearBatch();
    }

    public void clearParameters() throws SQLException {
        underlyingStatement.clearParameters();
    }

    public void clearWarnings() throws SQLException {
        underlyingStatement.clearWarnings();
    }

    /**
     * The driver statement is closed first. If that throws, the metric check and super.close are
     * skipped.
     */
    public void close() throws SQLException {
        underlyingStatement.close();
        checkAndLogMetric();
        super.close();
    }

    /**
     * Passes any metric that has not yet logged to metricSignalCanBeHandled, then runs the
     * superclass start logic with the SQL text. Parameterless executions pass null.
     */
    protected void commonExecuteStart(String executeString) throws SQLException {
        checkAndLogMetric();
        super.commonExecuteStart(executeString);
    }

    /**
     * getMetric may return null before any execution, so the null test comes before the hasLogged
     * read.
     */
    private void checkAndLogMetric() {
        if ((getMetric() != null) && (!getMetric().hasLogged)) {
            metricSignalCanBeHandled();
        }
    }

    /**
     * Every execute-style method follows this pattern. Start the measurement, delegate, store a
     * throwable on the metric, rethrow it unchanged, and close the measurement in finally on both
     * success and failure.
     */
    public boolean execute() throws SQLException {
        commonExecuteStart(null);
        boolean retval;

        try {
            retval = underlyingStatement.execute();
        } catch (Throwable t) {
            // The nested try means that a failure while recording, such as a null metric, cannot
            // hide the driver's exception.
            try {
                getMetric().setTrappedThrowable(t);
            } catch (Throwable ans) {
            }

            // Rethrowing the caught Throwable compiles without wrapping because the try body can
            // only throw SQLException or unchecked exceptions.
            throw t;
        } finally {
            // This runs after both the return value and the exception paths, so each start is
            // paired with an end.
            commonExecuteEnd();
        }

        return retval;
    }

    /**
     * The variants taking SQL pass that text to commonExecuteStart instead of null. The
     * measurement is then tied to the statement actually run.
     */
    public boolean execute(String sql, int autoGeneratedKeys) throws SQLException {
        commonExecuteStart(sql);
        boolean retval;

        try {
            retval = underlyingStatement.execute(sql, autoGeneratedKeys);
        } catch (Throwable t) {
            try {
                getMetric().setTrappedThrowable(t);
            } catch (Throwable ans) {
            }

            throw t;
        } finally {
            commonExecuteEnd();
        }

        return retval;
    }

    public boolean execute(String arg0, int[] arg1) throws SQLException {
        commonExecuteStart(arg0);
        boolean retval;

        try {
            retval = underlyingStatement.execute(arg0, arg1);
        } catch (Throwable t) {
            try {
                getMetric().setTrappedThrowable(t);
            } catch (Throwable ans) {
            }

            throw t;
        } finally {
            commonExecuteEnd();
        }

        return retval;
    }

    public boolean execute(String arg0, String[] arg1) throws SQLException {
        commonExecuteStart(arg0);
        boolean retval;

        try {
            retval = underlyingStatement.execute(arg0, arg1);
        } catch (Throwable t) {
            try {
                getMetric().setTrappedThrowable(t);
            } catch (Throwable ans) {
            }

            throw t;
        } finally {
            commonExecuteEnd();
        }

        return retval;
    }

    public boolean execute(String arg0) throws SQLException {
        commonExecuteStart(arg0);
        boolean retval;

        try {
            retval = underlyingStatement.execute(arg0);
        } catch (Throwable t) {
            try {
                getMetric().setTrappedThrowable(t);
            } catch (Throwable ans) {
            }

            throw t;
        } finally {
            commonExecuteEnd();
        }

        return retval;
    }

    /**
     * The whole batch is measured as one span, with null as the SQL text.
     */
    public int[] executeBatch() throws SQLException {
        commonExecuteStart(null);
        int[] retval;

        try {
            retval = underlyingStatement.executeBatch();
        } catch (Throwable t) {
            try {
                getMetric().setTrappedThrowable(t);
            } catch (Throwable ans) {
            }

            throw t;
        } finally {
            commonExecuteEnd();
        }

        return retval;
    }

    /**
     * The result set is wrapped only after commonExecuteEnd, so wrapping is not part of the timed
     * span. The surrogate shares this statement's metric.
     */
    public ResultSet executeQuery() throws SQLException {
        commonExecuteStart(null);
        ResultSet rs;

        try {
            rs = underlyingStatement.executeQuery();
        } catch (Throwable t) {
            try {
                getMetric().setTrappedThrowable(t);
            } catch (Throwable ans) {
            }

            throw t;
        } finally {
            commonExecuteEnd();
        }

        // When the driver returns null, null is returned and is still handed to registerResultSet.
        ResultSet retval = (rs != null)
                ? SurrogateFactory.getResultSetSurrogate(rs, wrapper, this.getMetric())
                : null;
        registerResultSet(retval);
        return retval;
    }

    /**
     * Same flow as executeQuery() above, with the supplied SQL text recorded at start.
     */
    public ResultSet executeQuery(String sql) throws SQLException {
        commonExecuteStart(sql);
        ResultSet rs;

        try {
            rs = underlyingStatement.executeQuery(sql);
        } catch (Throwable t) {
            try {
                getMetric().setTrappedThrowable(t);
            } catch (Throwable ans) {
            }

            throw t;
        } finally {
            commonExecuteEnd();
        }

        ResultSet retval = (rs != null)
                ? SurrogateFactory.getResultSetSurrogate(rs, wrapper, this.getMetric())
                : null;
        registerResultSet(retval);
        return retval;
    }

    /**
     * Update variants return the driver's count unchanged, with the same timing and error capture
     * as execute.
     */
    public int executeUpdate() throws SQLException {
        commonExecuteStart(null);
        int retval;

        try {
            retval = underlyingStatement.executeUpdate();
        } catch (Throwable t) {
            try {
                getMetric().setTrappedThrowable(t);
            } catch (Throwable ans) {
            }

            throw t;
        } finally {
            commonExecuteEnd();
        }

        return retval;
    }

    public int executeUpdate(String sql, int autoGeneratedKeys) throws SQLException {
        commonExecuteStart(sql);
        int retval;

        try {
            retval = underlyingStatement.executeUpdate(sql, autoGeneratedKeys);
        } catch (Throwable t) {
            try {
                getMetric().setTrappedThrowable(t);
            } catch (Throwable ans) {
            }

            throw t;
        } finally {
            commonExecuteEnd();
        }

        return retval;
    }

    public int executeUpdate(String arg0, int[] arg1) throws SQLException {
        commonExecuteStart(arg0);
        int retval;

        try {
            retval = underlyingStatement.executeUpdate(arg0, arg1);
        } catch (Throwable t) {
            try {
                getMetric().setTrappedThrowable(t);
            } catch (Throwable ans) {
            }

            throw t;
        } finally {
            commonExecuteEnd();
        }

        return retval;
    }

    public int executeUpdate(String arg0, String[] arg1) throws SQLException {
        commonExecuteStart(arg0);
        int retval;

        try {
            retval = underlyingStatement.executeUpdate(arg0, arg1);
        } catch (Throwable t) {
            try {
                getMetric().setTrappedThrowable(t);
            } catch (Throwable ans) {
            }

            throw t;
        } finally {
            commonExecuteEnd();
        }

        return retval;
    }

    public int executeUpdate(String arg0) throws SQLException {
        commonExecuteStart(arg0);
        int retval;

        try {
            retval = underlyingStatement.executeUpdate(arg0);
        } catch (Throwable t) {
            try {
                getMetric().setTrappedThrowable(t);
            } catch (Throwable ans) {
            }

            throw t;
        } finally {
            commonExecuteEnd();
        }

        return retval;
    }

    public Connection getConnection() throws SQLException {
        return underlyingStatement.getConnection();
    }

    public int getFetchDirection() throws SQLException {
        return underlyingStatement.getFetchDirection();
    }

    public int getFetchSize() throws SQLException {
        return underlyingStatement.getFetchSize();
    }

    /**
     * Generated keys are wrapped and registered like query results, but their retrieval is not
     * timed.
     */
    public ResultSet getGeneratedKeys() throws SQLException {
        ResultSet rs = underlyingStatement.getGeneratedKeys();
        ResultSet rss = (rs != null)
                ? SurrogateFactory.getResultSetSurrogate(rs, wrapper, this.getMetric())
                : null;
        registerResultSet(rss);
        return rss;
    }

    public int getMaxFieldSize() throws SQLException {
        return underlyingStatement.getMaxFieldSize();
    }

    public int getMaxRows() throws SQLException {
        return underlyingStatement.getMaxRows();
    }

    /**
     * Metadata and property getters are passed through without wrapping; the ResultSetMetaData
     * returned is the driver's own object.
     */
    public ResultSetMetaData getMetaData() throws SQLException {
        return underlyingStatement.getMetaData();
    }

    public boolean getMoreResults() throws SQLException {
        return underlyingStatement.getMoreResults();
    }

    public boolean getMoreResults(int arg0) throws SQLException {
        return underlyingStatement.getMoreResults(arg0);
    }

    public ParameterMetaData getParameterMetaData() throws SQLException {
        return underlyingStatement.getParameterMetaData();
    }

    public int getQueryTimeout() throws SQLException {
        return underlyingStatement.getQueryTimeout();
    }

    /**
     * Each call wraps whatever the driver returns right now, so a null result (no current result
     * set) returns null.
     */
    public ResultSet getResultSet() throws SQLException {
        ResultSet rs = underlyingStatement.getResultSet();
        ResultSet rss = (rs != null)
                ? SurrogateFactory.getResultSetSurrogate(rs, wrapper, this.getMetric())
                : null;
        registerResultSet(rss);
        return rss;
    }

    public int getResultSetConcurrency() throws SQLException {
        return underlyingStatement.getResultSetConcurrency();
    }

    public int getResultSetHoldability() throws SQLException {
        return underlyingStatement.getResultSetHoldability();
    }

    public int getResultSetType() throws SQLException {
        return underlyingStatement.getResultSetType();
    }

    public int getUpdateCount() throws SQLException {
        return underlyingStatement.getUpdateCount();
    }

    public SQLWarning getWarnings() throws SQLException {
        return underlyingStatement.getWarnings();
    }

    /**
     * Only a type marker is recorded for arrays; their elements are not rendered.
     */
    public void setArray(int i, Array x) throws SQLException {
        setBindArgumentValue(i, (x == null ? NULL : "{SQL ARRAY}"));
        underlyingStatement.setArray(i, x);
    }

    /**
     * Stream contents are never read for display, since reading would consume the stream before
     * the driver sees it; only a marker, or NULL for a null stream, is recorded.
     */
    public void setAsciiStream(int parameterIndex, InputStream x, int length) throws SQLException {
        setBindArgumentValue(parameterIndex, (x == null ? NULL : "{ASCII STREAM}"));
        underlyingStatement.setAsciiStream(parameterIndex, x, length);
    }

    public void setBigDecimal(int parameterIndex, BigDecimal x) throws SQLException {
        setBindArgumentValue(parameterIndex, (x == null ? NULL : x.toString()));
        underlyingStatement.setBigDecimal(parameterIndex, x);
    }

    public void setBinaryStream(int parameterIndex, InputStream x, int length) throws SQLException {
        setBindArgumentValue(parameterIndex, (x == null ? NULL : "{BINARY STREAM}"));
        underlyingStatement.setBinaryStream(parameterIndex, x, length);
    }

    public void setBlob(int i, Blob x) throws SQLException {
        setBindArgumentValue(i, (x == null ? NULL : "{BLOB}"));
        underlyingStatement.setBlob(i, x);
    }

    /**
     * Primitive setters record String.valueOf, so true shows as true and 3.5 as 3.5.
     */
    public void setBoolean(int parameterIndex, boolean x) throws SQLException {
        setBindArgumentValue(parameterIndex, String.valueOf(x));
        underlyingStatement.setBoolean(parameterIndex, x);
    }

    public void setByte(int parameterIndex, byte x) throws SQLException {
        setBindArgumentValue(parameterIndex, String.valueOf(x));
        underlyingStatement.setByte(parameterIndex, x);
    }

    /**
     * Renders up to ARRAY_LIMIT bytes as signed decimals in braces. For example, {1, 2, 3} gives
     * "{1, 2, 3}", an empty array gives "{}", and byte values above 127 appear negative.
     */
    public void setBytes(int parameterIndex, byte[] x) throws SQLException {
        String val;

        if (x == null) {
            val = NULL;
        } else {
            // The initial capacity is only a sizing hint; the buffer grows if 256 values need more
            // room.
            StringBuffer sb = new StringBuffer(2048);
            sb.append("{");
            int maxSubscript = Math.min(ARRAY_LIMIT, x.length);
            for (int i = 0; i < maxSubscript; i++) {
                sb.append(String.valueOf(x[i]));
                // This leaves out the separator after the last value that is rendered.
                if (i < (maxSubscript - 1)) {
                    sb.append(", ");
                }
            }
            // The " ...}" ending appears only when bytes were cut off, so it shows the display is
            // incomplete.
            if (maxSubscript < x.length) {
                sb.append(" ...}");
            } else {
                sb.append("}");
            }
            val = sb.toString();
        }

        setBindArgumentValue(parameterIndex, val);
        underlyingStatement.setBytes(parameterIndex, x);
    }

    public void setCharacterStream(int parameterIndex, Reader reader, int length) throws SQLException {
        setBindArgumentValue(parameterIndex, (reader == null ? NULL : "{CHARACTER STREAM}"));
        underlyingStatement.setCharacterStream(parameterIndex, reader, length);
    }

    public void setClob(int i, Clob x) throws SQLException {
        setBindArgumentValue(i, (x == null ? NULL : "{CLOB}"));
        underlyingStatement.setClob(i, x);
    }

    public void setCursorName(String name) throws SQLException {
        underlyingStatement.setCursorName(name);
    }

    /**
     * The Calendar is not part of the display text; only Date.toString is recorded.
     */
    public void setDate(int parameterIndex, Date x, Calendar cal) throws SQLException {
        setBindArgumentValue(parameterIndex, (x == null ? NULL : x.toString()));
        underlyingStatement.setDate(parameterIndex, x, cal);
    }

    public void setDate(int parameterIndex, Date x) throws SQLException {
        setBindArgumentValue(parameterIndex, (x == null ? NULL : x.toString()));
        underlyingStatement.setDate(parameterIndex, x);
    }

    public void setDouble(int parameterIndex, double x) throws SQLException {
        setBindArgumentValue(parameterIndex, String.valueOf(x));
        underlyingStatement.setDouble(parameterIndex, x);
    }

    public void setEscapeProcessing(boolean enable) throws SQLException {
        underlyingStatement.setEscapeProcessing(enable);
    }

    public void setFetchDirection(int direction) throws SQLException {
        underlyingStatement.setFetchDirection(direction);
    }

    public void setFetchSize(int rows) throws SQLException {
        underlyingStatement.setFetchSize(rows);
    }

    public void setFloat(int parameterIndex, float x) throws SQLException {
        setBindArgumentValue(parameterIndex, String.valueOf(x));
        underlyingStatement.setFloat(parameterIndex, x);
    }

    public void setInt(int parameterIndex, int x) throws SQLException {
        setBindArgumentValue(parameterIndex, String.valueOf(x));
        underlyingStatement.setInt(parameterIndex, x);
    }

    public void setLong(int parameterIndex, long x) throws SQLException {
        setBindArgumentValue(parameterIndex, String.valueOf(x));
        underlyingStatement.setLong(parameterIndex, x);
    }

    public void setMaxFieldSize(int max) throws SQLException {
        underlyingStatement.setMaxFieldSize(max);
    }

    public void setMaxRows(int max) throws SQLException {
        underlyingStatement.setMaxRows(max);
    }

    /**
     * The SQL type code and type name are not part of the display; only the NULL marker is
     * recorded.
     */
    public void setNull(int paramIndex, int sqlType, String typeName) throws SQLException {
        setBindArgumentValue(paramIndex, NULL);
        underlyingStatement.setNull(paramIndex, sqlType, typeName);
    }

    public void setNull(int parameterIndex, int sqlType) throws SQLException {
        setBindArgumentValue(parameterIndex, NULL);
        underlyingStatement.setNull(parameterIndex, sqlType);
    }

    /**
     * Target type and scale only affect the driver call; the display text comes from
     * interpretAndSetBindArgumentValue alone.
     */
    public void setObject(int parameterIndex, Object x, int targetSqlType, int scale)
            throws SQLException {
        interpretAndSetBindArgumentValue(parameterIndex, x);
        underlyingStatement.setObject(parameterIndex, x, targetSqlType, scale);
    }

    public void setObject(int parameterIndex, Object x, int targetSqlType) throws SQLException {
        interpretAndSetBindArgumentValue(parameterIndex, x);
        underlyingStatement.setObject(parameterIndex, x, targetSqlType);
    }

    public void setObject(int parameterIndex, Object x) throws SQLException {
        interpretAndSetBindArgumentValue(parameterIndex, x);
        underlyingStatement.setObject(parameterIndex, x);
    }

    public void setQueryTimeout(int seconds) throws SQLException {
        underlyingStatement.setQueryTimeout(seconds);
    }

    /**
     * Records "{REF}" even when x is null, unlike the null checks in setArray and setBlob.
     */
    public void setRef(int i, Ref x) throws SQLException {
        setBindArgumentValue(i, "{REF}");
        underlyingStatement.setRef(i, x);
    }

    public void setShort(int parameterIndex, short x) throws SQLException {
        setBindArgumentValue(parameterIndex, String.valueOf(x));
        underlyingStatement.setShort(parameterIndex, x);
    }

    /**
     * The string is recorded without quotes and as it is, so a null argument reaches
     * setBindArgumentValue as null rather than as the NULL marker.
     */
    public void setString(int parameterIndex, String x) throws SQLException {
        setBindArgumentValue(parameterIndex, x);
        underlyingStatement.setString(parameterIndex, x);
    }

    /**
     * The Time object itself is handed to setBindArgumentValue, so its text form is left to that
     * overload.
     */
    public void setTime(int parameterIndex, Time x, Calendar cal) throws SQLException {
        setBindArgumentValue(parameterIndex, x);
        underlyingStatement.setTime(parameterIndex, x, cal);
    }

    public void setTime(int parameterIndex, Time x) throws SQLException {
        setBindArgumentValue(parameterIndex, x);
        underlyingStatement.setTime(parameterIndex, x);
    }

    /**
     * Timestamps are passed to setBindArgumentValue as objects, like setTime; the Calendar is not
     * recorded.
     */
    public void setTimestamp(int parameterIndex, Timestamp x, Calendar cal) throws SQLException {
        setBindArgumentValue(parameterIndex, x);
        underlyingStatement.setTimestamp(parameterIndex, x, cal);
    }

    public void setTimestamp(int parameterIndex, Timestamp x) throws SQLException {
        setBindArgumentValue(parameterIndex, x);
        underlyingStatement.setTimestamp(parameterIndex, x);
    }

    /**
     * Records the marker whether or not x is null.
     */
    public void setUnicodeStream(int parameterIndex, InputStream x, int length)
            throws SQLException {
        setBindArgumentValue(parameterIndex, "{UNICODE STREAM}");
        underlyingStatement.setUnicodeStream(parameterIndex, x, length);
    }

    /**
     * The URL object is handed to setBindArgumentValue as is, like setTime and setTimestamp.
     */
    public void setURL(int parameterIndex, URL x) throws SQLException {
        setBindArgumentValue(parameterIndex, x);
        underlyingStatement.setURL(parameterIndex, x);
    }

    /**
     * Lifecycle and pooling flags belong to the driver statement; the surrogate keeps no copy of
     * them.
     */
    public void closeOnCompletion() throws SQLException {
        underlyingStatement.closeOnCompletion();

    }

    public boolean isCloseOnCompletion() throws SQLException {
        return underlyingStatement.isCloseOnCompletion();
    }

    public boolean isClosed() throws SQLException {
        return underlyingStatement.isClosed();
    }

    public boolean isPoolable() throws SQLException {
        return underlyingStatement.isPoolable();
    }

    public void setPoolable(boolean poolable) throws SQLException {
        underlyingStatement.setPoolable(poolable);
    }

    /**
     * Returns the driver statement for any iface, without checking it against iface.
     */
    public <T> T unwrap(Class<T> iface) throws SQLException {
        return (T) underlyingStatement;
    }

    /**
     * True when the driver statement's runtime class is iface or a subtype of it.
     */
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        return iface.isAssignableFrom(underlyingStatement.getClass());
    }

    /**
     * These JDBC 4 stream setters record their marker even for a null stream, unlike the
     * int-length versions above that record NULL.
     */
    public void setAsciiStream(int arg0, InputStream arg1) throws SQLException {
        setBindArgumentValue(arg0, "{ASCII STREAM}");
        underlyingStatement.setAsciiStream(arg0, arg1);
    }

    public void setAsciiStream(int arg0, InputStream arg1, long arg2) throws SQLException {
        setBindArgumentValue(arg0, "{ASCII STREAM}");
        underlyingStatement.setAsciiStream(arg0, arg1, arg2);
    }

    public void setBinaryStream(int arg0, InputStream arg1) throws SQLException {
        setBindArgumentValue(arg0, "{BINARY STREAM}");
        underlyingStatement.setBinaryStream(arg0, arg1);
    }

    public void setBinaryStream(int arg0, InputStream arg1, long arg2) throws SQLException {
        setBindArgumentValue(arg0, "{BINARY STREAM}");
        underlyingStatement.setBinaryStream(arg0, arg1, arg2);
    }

    /**
     * An InputStream given as a blob is labelled "{BLOB STREAM}" to tell it apart from a Blob
     * object, which is labelled "{BLOB}".
     */
    public void setBlob(int arg0, InputStream arg1) throws SQLException {
        setBindArgumentValue(arg0, "{BLOB STREAM}");
        underlyingStatement.setBlob(arg0, arg1);
    }

    public void setBlob(int arg0, InputStream arg1, long arg2) throws SQLException {
        setBindArgumentValue(arg0, "{BLOB STREAM}");
        underlyingStatement.setBlob(arg0, arg1, arg2);
    }

    public void setCharacterStream(int arg0, Reader arg1) throws SQLException {
        setBindArgumentValue(arg0, "{CHARACTER STREAM}");
        underlyingStatement.setCharacterStream(arg0, arg1);
    }

    public void setCharacterStream(int arg0, Reader arg1, long arg2) throws SQLException {
        setBindArgumentValue(arg0, "{CHARACTER STREAM}");
        underlyingStatement.setCharacterStream(arg0, arg1, arg2);
    }

    /**
     * A Reader given as a clob is labelled "{CLOB STREAM}", while the Clob object form records
     * "{CLOB}".
     */
    public void setClob(int arg0, Reader arg1) throws SQLException {
        setBindArgumentValue(arg0, "{CLOB STREAM}");
        underlyingStatement.setClob(arg0, arg1);
    }

    public void setClob(int arg0, Reader arg1, long arg2) throws SQLException {
        setBindArgumentValue(arg0, "{CLOB STREAM}");
        underlyingStatement.setClob(arg0, arg1, arg2);
    }

    public void setNCharacterStream(int arg0, Reader arg1) throws SQLException {
        setBindArgumentValue(arg0, "{NCHAR STREAM}");
        underlyingStatement.setNCharacterStream(arg0, arg1);
    }

    public void setNCharacterStream(int arg0, Reader arg1, long arg2) throws SQLException {
        setBindArgumentValue(arg0, "{NCHAR STREAM}");
        underlyingStatement.setNCharacterStream(arg0, arg1, arg2);
    }

    /**
     * The NClob object form uses the same "{NCLOB STREAM}" label as the Reader forms.
     */
    public void setNClob(int arg0, NClob arg1) throws SQLException {
        setBindArgumentValue(arg0, "{NCLOB STREAM}");
        underlyingStatement.setNClob(arg0, arg1);
    }

    public void setNClob(int arg0, Reader arg1) throws SQLException {
        setBindArgumentValue(arg0, "{NCLOB STREAM}");
        underlyingStatement.setNClob(arg0, arg1);
    }

    public void setNClob(int arg0, Reader arg1, long arg2) throws SQLException {
        setBindArgumentValue(arg0, "{NCLOB STREAM}");
        underlyingStatement.setNClob(arg0, arg1, arg2);
    }

    /**
     * Only a marker is recorded, so NString values never show in the display, unlike setString.
     */
    public void setNString(int arg0, String arg1) throws SQLException {
        setBindArgumentValue(arg0, "{NSTRING}");
        underlyingStatement.setNString(arg0, arg1);
    }

    /**
     * Includes the driver's RowId.toString when present; a null RowId records "{ROWID}" rather
     * than the NULL marker.
     */
    public void setRowId(int arg0, RowId arg1) throws SQLException {
        if (arg1 != null) {
            setBindArgumentValue(arg0, "{ROWID " + arg1.toString() + "}");
        } else {
            setBindArgumentValue(arg0, "{ROWID}");
        }
        underlyingStatement.setRowId(arg0, arg1);
    }

    /**
     * Includes SQLXML.toString when present; a null value records "{SQLXML}" rather than the NULL
     * marker.
     */
    public void setSQLXML(int arg0, SQLXML arg1) throws SQLException {
        if (arg1 != null) {
            setBindArgumentValue(arg0, "{SQLXML " + arg1.toString() + "}");
        } else {
            setBindArgumentValue(arg0, "{SQLXML}");
        }
        underlyingStatement.setSQLXML(arg0, arg1);
    }

}
