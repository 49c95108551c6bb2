/*
 * Wraps a JDBC prepared statement so that its work can be measured while every call still reaches
 * the real driver statement. Each bind setter first stores a printable form of the argument
 * through the base class's setBindArgumentValue, then passes the call through unchanged. Each
 * execute overload wraps the driver call between commonExecuteStart and commonExecuteEnd, records
 * any throwable on the current metric and rethrows it. Result sets that come back are wrapped by
 * SurrogateFactory and registered with the base class. A metric that has not yet logged is
 * signalled before the next execution starts and again on close.
 */
package com.valbevan.fusionreactor.jdbc.jdbc42;

import com.valbevan.fusionreactor.jdbc.MeasurableStatement;
import com.valbevan.fusionreactor.jdbc.SurrogateFactory;
import com.valbevan.fusionreactor.jdbc.Wrapper;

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
import java.sql.SQLType;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;

/**
 * A surrogate for the java.sql.PreparedStatement class. This surrogate measures
 * and counts the activity on Statements using the wrapper class methods for the
 * JavaSql PreparedStatement objects
 * 
 */
public class PreparedStatementSurrogate2 extends MeasurableStatement implements
		PreparedStatement {

	/**
	 * Driver statement that receives every call; the surrogate keeps no JDBC state of its own
	 * beyond what the base class records.
	 */
	private PreparedStatement underlyingStatement;
	/**
	 * Supplies the getInterpretObjectBindings switch for setObject rendering and is handed to
	 * every result set surrogate this statement creates.
	 */
	private Wrapper wrapper;

	/**
	 * Upper bound on how many elements setBytes renders. With a 300-byte array, only the first 256
	 * values are written, followed by " ...}".
	 */
	public static final int ARRAY_LIMIT = 256;
	/**
	 * Marker recorded in place of a null bind value. The setNull overloads write the same literal
	 * text directly.
	 */
	public static final String NULL = "{NULL}";

	/**
	 * Constructor.
	 * 
	 * @param wrapper
	 *        the wrapper to be used by this surrogate
	 */
	public PreparedStatementSurrogate2(PreparedStatement underlyingImpl,
			String query, Wrapper wrapper) throws SQLException {
		// The base class receives the prepared SQL text here; the parameterless execute overloads
		// pass null to commonExecuteStart instead of a command string.
		super(wrapper, query);
		this.wrapper = wrapper;
		this.underlyingStatement = underlyingImpl;
	}

	/**
	 * Renders setObject arguments in one of two modes chosen by the wrapper. Interpreted, Integer
	 * 42 becomes "42" and the string abc becomes "'abc'". Uninterpreted, Integer 42 becomes
	 * "{OBJECT java.lang.Integer, 42}". A null argument becomes the NULL marker in both modes.
	 */
	protected void interpretAndSetBindArgumentValue(int parameterIndex,
			Object x) {
		if (wrapper.getInterpretObjectBindings()) {

			if (x == null) {
				setBindArgumentValue(parameterIndex, NULL);
			} else {
				// Only String and StringBuffer get quotes, so a StringBuilder or any other
				// CharSequence is rendered through toString without them.
				if (x instanceof String || x instanceof StringBuffer) {
					setBindArgumentValue(parameterIndex, "'" + x.toString()
							+ "'");
				} else {
					setBindArgumentValue(parameterIndex, x.toString());
				}

			}
		} else {
			if (x == null) {
				setBindArgumentValue(parameterIndex, NULL);
			} else {
				// The class name in this form records the runtime type, which the interpreted form
				// leaves out.
				setBindArgumentValue(parameterIndex, "{OBJECT "
						+ x.getClass().getName() + ", " + x.toString() + "}");
			}
		}
	}

	/**
	 * Batch building is forwarded without any measurement; only executeBatch and executeLargeBatch
	 * are timed.
	 */
	@Override
	public void addBatch() throws SQLException {
		underlyingStatement.addBatch();

	}

	@Override
	public void addBatch(String sql) throws SQLException {
		// The added SQL text is passed to the driver only and is not recorded by the surrogate.
		underlyingStatement.addBatch(sql);

	}

	@Override
	public void cancel() throws SQLException {
		// Cancellation bypasses the metric entirely, so a cancelled execution is recorded only
		// through whatever throwable its execute call raises.
		underlyingStatement.cancel();

	}

	@Override
	public void clearBatch() throws SQLException {
		underlyingStatement.clearBatch();

	}

	@Override
	public void clearParameters() throws SQLException {
		// Only the driver's parameters are cleared; bind values already recorded in the base class
		// are not touched here.
		underlyingStatement.clearParameters();
	}

	@Override
	public void clearWarnings() throws SQLException {
		underlyingStatement.clearWarnings();

	}

	@Override
	public void close() throws SQLException {
		// The driver statement is closed first, then any pending metric is logged, then the base
		// class closes. An exception from the driver's close propagates before either of the later
		// steps runs.
		underlyingStatement.close();
		checkAndLogMetric();
		super.close();
	}

	@Override
	protected void commonExecuteStart(String commandString)
			throws SQLException {
		// Runs before the base class starts the new execution, so a metric left unlogged by an
		// earlier execution is signalled first.
		checkAndLogMetric();
		super.commonExecuteStart(commandString);
	}

	/**
	 * Checks and log the metric for the statement if it hasn't already been logged.
	 */
	private void checkAndLogMetric() {
		// The null check covers a statement with no metric yet, for example on its first
		// execution. hasLogged keeps close from signalling a metric a second time after an
		// execution has already logged it.
		if ((getMetric() != null) && !getMetric().hasLogged()) {
			metricSignalCanBeHandled();
		}
	}

	@Override
	public boolean execute() throws SQLException {
		// Passing null means no command string is supplied for this execution; the SQL is the one
		// given at construction.
		commonExecuteStart(null);
		boolean retval;
		// Catching Throwable still compiles with only SQLException declared, because the rethrow
		// of an effectively final catch parameter is checked against what the try body can throw.
		// Errors and runtime exceptions therefore pass through as well.
		try {
			retval = underlyingStatement.execute();
		} catch (Throwable t) {
			// Recording is guarded on its own so that a failure inside it, such as getMetric
			// returning null, never replaces the driver's exception; t is rethrown either way.
			try {
				getMetric().setTrappedThrowable(t);
			} catch (Throwable ta) {
				throw t;
			}
			throw t;
		} finally {
			// Runs on success and on failure, after the throwable has been recorded, so every
			// execution that was started is also ended.
			commonExecuteEnd();
		}
		return retval;
	}

	@Override
	public boolean execute(String commandString, int autoGeneratedKeys)
			throws SQLException {
		// Same timing pattern as execute(); the explicit command string is handed to the base
		// class for this execution.
		commonExecuteStart(commandString);
		boolean retval;
		try {
			retval = underlyingStatement.execute(commandString,
					autoGeneratedKeys);
		} catch (Throwable t) {
			try {
				getMetric().setTrappedThrowable(t);
			} catch (Throwable ta) {
				throw t;
			}
			throw t;
		} finally {
			commonExecuteEnd();
		}
		return retval;

	}

	@Override
	public boolean execute(String commandString, int[] columnIndexes)
			throws SQLException {
		// The column indexes reach only the driver; the metric sees just the command string.
		commonExecuteStart(commandString);
		boolean retval;
		try {
			retval = underlyingStatement.execute(commandString, columnIndexes);
		} catch (Throwable t) {
			try {
				getMetric().setTrappedThrowable(t);
			} catch (Throwable ta) {
				throw t;
			}
			throw t;
		} finally {
			commonExecuteEnd();
		}
		return retval;

	}

	@Override
	public boolean execute(String commandString, String[] columnNames)
			throws SQLException {
		// The column names reach only the driver; the metric sees just the command string.
		commonExecuteStart(commandString);
		boolean retval;
		try {
			retval = underlyingStatement.execute(commandString, columnNames);
		} catch (Throwable t) {
			try {
				getMetric().setTrappedThrowable(t);
			} catch (Throwable ta) {
				throw t;
			}
			throw t;
		} finally {
			commonExecuteEnd();
		}
		return retval;

	}

	@Override
	public boolean execute(String commandString) throws SQLException {
		// Plain text execution on a prepared statement, measured with the given command string.
		commonExecuteStart(commandString);
		boolean retval;
		try {
			retval = underlyingStatement.execute(commandString);
		} catch (Throwable t) {
			try {
				getMetric().setTrappedThrowable(t);
			} catch (Throwable ta) {
				throw t;
			}
			throw t;
		} finally {
			commonExecuteEnd();
		}
		return retval;

	}

	@Override
	public int[] executeBatch() throws SQLException {
		// The whole batch is timed as one execution with no command string.
		commonExecuteStart(null);
		int[] retval;
		try {
			retval = underlyingStatement.executeBatch();
		} catch (Throwable t) {
			try {
				getMetric().setTrappedThrowable(t);
			} catch (Throwable ta) {
				throw t;
			}
			throw t;
		} finally {
			commonExecuteEnd();
		}
		return retval;
	}

	@Override
	public ResultSet executeQuery() throws SQLException {
		// The query itself is timed; wrapping the result set happens after commonExecuteEnd,
		// outside the timed span.
		commonExecuteStart(null);
		ResultSet rs;
		try {
			rs = underlyingStatement.executeQuery();
		} catch (Throwable t) {
			try {
				getMetric().setTrappedThrowable(t);
			} catch (Throwable ta) {
				throw t;
			}
			throw t;
		} finally {
			commonExecuteEnd();
		}
		// The surrogate is tied to the current metric and to this statement. A null driver result
		// stays null and is still passed to registerResultSet.
		ResultSet retval = ((rs != null) ? SurrogateFactory
				.getResultSetSurrogate(rs, wrapper, getMetric(), this) : null);
		registerResultSet(retval);
		return retval;
	}

	@Override
	public ResultSet executeQuery(String commandString) throws SQLException {
		commonExecuteStart(commandString);
		ResultSet rs;
		try {
			rs = underlyingStatement.executeQuery(commandString);
		} catch (Throwable t) {
			try {
				getMetric().setTrappedThrowable(t);
			} catch (Throwable ta) {
				throw t;
			}
			throw t;
		} finally {
			commonExecuteEnd();
		}

		// Same wrapping and registration as executeQuery(), after the timed span.
		ResultSet retval = ((rs != null) ? SurrogateFactory
				.getResultSetSurrogate(rs, wrapper, getMetric(), this) : null);
		registerResultSet(retval);
		return retval;

	}

	@Override
	public int executeUpdate() throws SQLException {
		// Update counts are returned to the caller exactly as the driver produced them.
		commonExecuteStart(null);
		int retval;
		try {
			retval = underlyingStatement.executeUpdate();
		} catch (Throwable t) {
			try {
				getMetric().setTrappedThrowable(t);
			} catch (Throwable ta) {
				throw t;
			}
			throw t;
		} finally {
			commonExecuteEnd();
		}

		return retval;
	}

	@Override
	public int executeUpdate(String commandString, int autoGeneratedKeys)
			throws SQLException {
		commonExecuteStart(commandString);
		int retval;
		try {
			retval = underlyingStatement.executeUpdate(commandString,
					autoGeneratedKeys);
		} catch (Throwable t) {
			try {
				getMetric().setTrappedThrowable(t);
			} catch (Throwable ta) {
				throw t;
			}
			throw t;
		} finally {
			commonExecuteEnd();
		}
		return retval;
	}

	@Override
	public int executeUpdate(String commandString, int[] columnIndexes)
			throws SQLException {
		commonExecuteStart(commandString);
		int retval;
		try {
			retval = underlyingStatement.executeUpdate(commandString,
					columnIndexes);
		} catch (Throwable t) {
			try {
				getMetric().setTrappedThrowable(t);
			} catch (Throwable ta) {
				throw t;
			}
			throw t;
		} finally {
			commonExecuteEnd();
		}
		return retval;
	}

	@Override
	public int executeUpdate(String commandString, String[] columnNames)
			throws SQLException {
		commonExecuteStart(commandString);
		int retval;
		try {
			retval = underlyingStatement.executeUpdate(commandString,
					columnNames);
		} catch (Throwable t) {
			try {
				getMetric().setTrappedThrowable(t);
			} catch (Throwable ta) {
				throw t;
			}
			throw t;
		} finally {
			commonExecuteEnd();
		}
		return retval;
	}

	@Override
	public int executeUpdate(String commandString) throws SQLException {
		commonExecuteStart(commandString);
		int retval;
		try {
			retval = underlyingStatement.executeUpdate(commandString);
		} catch (Throwable t) {
			try {
				getMetric().setTrappedThrowable(t);
			} catch (Throwable ta) {
				throw t;
			}
			throw t;
		} finally {
			commonExecuteEnd();
		}
		return retval;
	}

	@Override
	public Connection getConnection() throws SQLException {
		// Returns the driver's connection, not a surrogate.
		return underlyingStatement.getConnection();
	}

	@Override
	public int getFetchDirection() throws SQLException {
		return underlyingStatement.getFetchDirection();
	}

	@Override
	public int getFetchSize() throws SQLException {
		return underlyingStatement.getFetchSize();
	}

	@Override
	public ResultSet getGeneratedKeys() throws SQLException {
		// Not timed, but the keys come back wrapped and registered exactly like a query result, so
		// reading them is measured against the current metric.
		ResultSet rs = underlyingStatement.getGeneratedKeys();
		ResultSet rss = rs != null ? SurrogateFactory
				.getResultSetSurrogate(rs, wrapper, getMetric(), this) : null;
		registerResultSet(rss);
		return rss;
	}

	@Override
	public int getMaxFieldSize() throws SQLException {
		return underlyingStatement.getMaxFieldSize();
	}

	@Override
	public int getMaxRows() throws SQLException {
		return underlyingStatement.getMaxRows();
	}

	@Override
	public ResultSetMetaData getMetaData() throws SQLException {
		// Metadata is returned from the driver without wrapping.
		return underlyingStatement.getMetaData();
	}

	@Override
	public boolean getMoreResults() throws SQLException {
		// Only the driver's cursor moves; the next result is wrapped only when the caller fetches
		// it through getResultSet.
		return underlyingStatement.getMoreResults();
	}

	@Override
	public boolean getMoreResults(int curr) throws SQLException {
		return underlyingStatement.getMoreResults(curr);
	}

	@Override
	public ParameterMetaData getParameterMetaData() throws SQLException {
		return underlyingStatement.getParameterMetaData();
	}

	@Override
	public int getQueryTimeout() throws SQLException {
		return underlyingStatement.getQueryTimeout();
	}

	@Override
	public ResultSet getResultSet() throws SQLException {
		// Wrapped and registered in the same way as executeQuery results, through
		// SurrogateFactory.
		ResultSet rs = underlyingStatement.getResultSet();
		ResultSet rss = rs != null ? SurrogateFactory
				.getResultSetSurrogate(rs, wrapper, getMetric(), this) : null;
		registerResultSet(rss);
		return rss;
	}

	@Override
	public int getResultSetConcurrency() throws SQLException {
		return underlyingStatement.getResultSetConcurrency();
	}

	@Override
	public int getResultSetHoldability() throws SQLException {
		return underlyingStatement.getResultSetHoldability();
	}

	@Override
	public int getResultSetType() throws SQLException {
		return underlyingStatement.getResultSetType();
	}

	@Override
	public int getUpdateCount() throws SQLException {
		// Forwarded without touching the metric; the count reflects the driver's last execution.
		return underlyingStatement.getUpdateCount();
	}

	@Override
	public SQLWarning getWarnings() throws SQLException {
		return underlyingStatement.getWarnings();
	}

	@Override
	public void setArray(int i, Array x) throws SQLException {
		// Only a placeholder is recorded; the array's elements never appear in the bind text.
		setBindArgumentValue(i, (x == null) ? NULL : "{SQL ARRAY}");
		underlyingStatement.setArray(i, x);
	}

	@Override
	public void setAsciiStream(int parameterIndex, InputStream x,
			int length) throws SQLException {
		// Null is checked in this overload; the long-length and no-length stream overloads further
		// down record the placeholder regardless.
		setBindArgumentValue(parameterIndex, (x == null) ? NULL
				: "{ASCII STREAM}");
		underlyingStatement.setAsciiStream(parameterIndex, x, length);
	}

	@Override
	public void setBigDecimal(int parameterIndex, BigDecimal x)
			throws SQLException {
		// BigDecimal.toString can use exponent notation, so a value built as 1E+3 is recorded as
		// "1E+3", not "1000".
		setBindArgumentValue(parameterIndex, (x == null) ? NULL : x.toString());
		underlyingStatement.setBigDecimal(parameterIndex, x);
	}

	@Override
	public void setBinaryStream(int parameterIndex,
			InputStream x, int length) throws SQLException {
		setBindArgumentValue(parameterIndex, (x == null) ? NULL
				: "{BINARY STREAM}");
		underlyingStatement.setBinaryStream(parameterIndex, x, length);
	}

	@Override
	public void setBlob(int i, Blob x) throws SQLException {
		setBindArgumentValue(i, (x == null) ? NULL : "{BLOB}");
		underlyingStatement.setBlob(i, x);
	}

	@Override
	public void setBoolean(int parameterIndex, boolean x)
			throws SQLException {
		// Primitive setters record String.valueOf of the value, for example "true" or "-5".
		setBindArgumentValue(parameterIndex, String.valueOf(x));
		underlyingStatement.setBoolean(parameterIndex, x);
	}

	@Override
	public void setByte(int parameterIndex, byte x) throws SQLException {
		setBindArgumentValue(parameterIndex, String.valueOf(x));
		underlyingStatement.setByte(parameterIndex, x);
	}

	@Override
	public void setBytes(int parameterIndex, byte[] x) throws SQLException {
		// Builds a brace-enclosed list of signed byte values: {1, 2, 3} is recorded as "{1, 2,
		// 3}", 0xFF appears as -1, and an empty array as "{}".
		String val;
		if (x == null) {
			val = NULL;
		} else {
			// With 256 values of at most four characters each plus ", " separators, the text stays
			// under about 1536 characters, so this capacity is not exceeded.
			StringBuffer sb = new StringBuffer(2048);
			sb.append("{");
			int maxSubscript = Math.min(PreparedStatementSurrogate2.ARRAY_LIMIT,
					x.length);
			for (int i = 0; i < maxSubscript; i++) {
				sb.append(String.valueOf(x[i]));
				// The separator is skipped after the last rendered value, so a truncated list ends
				// like "..., 7 ...}".
				if (i < maxSubscript - 1) {
					sb.append(", ");
				}
			}
			// Truncation is detected by comparing the rendered count with the real length; with
			// exactly 256 bytes no ellipsis is added.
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

	@Override
	public void setCharacterStream(int parameterIndex, Reader reader,
			int length) throws SQLException {
		// The reader is never read here, so recording does not consume the stream the driver will
		// read.
		setBindArgumentValue(parameterIndex, (reader == null) ? NULL
				: "{CHARACTER STREAM}");
		underlyingStatement.setCharacterStream(parameterIndex, reader, length);
	}

	@Override
	public void setClob(int i, Clob x) throws SQLException {
		setBindArgumentValue(i, (x == null) ? NULL : "{CLOB}");
		underlyingStatement.setClob(i, x);
	}

	@Override
	public void setCursorName(String name) throws SQLException {
		// The cursor name goes to the driver only.
		underlyingStatement.setCursorName(name);

	}

	@Override
	public void setDate(int parameterIndex, Date x, Calendar cal)
			throws SQLException {
		// cal ignored
		setBindArgumentValue(parameterIndex, (x == null) ? NULL : x.toString());
		underlyingStatement.setDate(parameterIndex, x, cal);

	}

	@Override
	public void setDate(int parameterIndex, Date x) throws SQLException {
		// Date.toString gives the yyyy-mm-dd form, for example "2020-01-31".
		setBindArgumentValue(parameterIndex, (x == null) ? NULL : x.toString());
		underlyingStatement.setDate(parameterIndex, x);

	}

	@Override
	public void setDouble(int parameterIndex, double x) throws SQLException {
		// String.valueOf on a double switches to exponent form for large values, so 1e10 is
		// recorded as "1.0E10".
		setBindArgumentValue(parameterIndex, String.valueOf(x));
		underlyingStatement.setDouble(parameterIndex, x);
	}

	@Override
	public void setEscapeProcessing(boolean enable) throws SQLException {
		// Statement settings are forwarded and have no effect on the recorded bind values.
		underlyingStatement.setEscapeProcessing(enable);
	}

	@Override
	public void setFetchDirection(int direction) throws SQLException {
		underlyingStatement.setFetchDirection(direction);
	}

	@Override
	public void setFetchSize(int n) throws SQLException {
		underlyingStatement.setFetchSize(n);

	}

	@Override
	public void setFloat(int parameterIndex, float x) throws SQLException {
		setBindArgumentValue(parameterIndex, String.valueOf(x));
		underlyingStatement.setFloat(parameterIndex, x);
	}

	@Override
	public void setInt(int parameterIndex, int x) throws SQLException {
		setBindArgumentValue(parameterIndex, String.valueOf(x));
		underlyingStatement.setInt(parameterIndex, x);
	}

	@Override
	public void setLong(int parameterIndex, long x) throws SQLException {
		setBindArgumentValue(parameterIndex, String.valueOf(x));
		underlyingStatement.setLong(parameterIndex, x);
	}

	@Override
	public void setMaxFieldSize(int max) throws SQLException {
		underlyingStatement.setMaxFieldSize(max);

	}

	@Override
	public void setMaxRows(int max) throws SQLException {
		underlyingStatement.setMaxRows(max);
	}

	@Override
	public void setNull(int paramIndex, int sqlType, String typeName)
			throws SQLException {
		// Neither the SQL type nor the type name is recorded, only the null marker.
		setBindArgumentValue(paramIndex, "{NULL}");
		underlyingStatement.setNull(paramIndex, sqlType, typeName);
	}

	@Override
	public void setNull(int parameterIndex, int sqlType) throws SQLException {
		setBindArgumentValue(parameterIndex, "{NULL}");
		underlyingStatement.setNull(parameterIndex, sqlType);
	}

	@Override
	public void setObject(int parameterIndex, Object x, int targetSqlType,
			int scale) throws SQLException {
		// The target SQL type and scale reach only the driver; the recorded text depends solely on
		// x and the wrapper's interpretation switch.
		this.interpretAndSetBindArgumentValue(parameterIndex, x);
		underlyingStatement.setObject(parameterIndex, x, targetSqlType, scale);
	}

	@Override
	public void setObject(int parameterIndex, Object x, int targetSqlType)
			throws SQLException {
		this.interpretAndSetBindArgumentValue(parameterIndex, x);
		underlyingStatement.setObject(parameterIndex, x, targetSqlType);
	}

	@Override
	public void setObject(int parameterIndex, Object x)
			throws SQLException {
		this.interpretAndSetBindArgumentValue(parameterIndex, x);
		underlyingStatement.setObject(parameterIndex, x);
	}

	@Override
	public void setQueryTimeout(int seconds) throws SQLException {
		this.underlyingStatement.setQueryTimeout(seconds);
	}

	@Override
	public void setRef(int i, Ref x) throws SQLException {
		this.setBindArgumentValue(i, "{REF}");
		underlyingStatement.setRef(i, x);

	}

	@Override
	public void setShort(int parameterIndex, short x) throws SQLException {
		this.setBindArgumentValue(parameterIndex, String.valueOf(x));
		underlyingStatement.setShort(parameterIndex, x);

	}

	@Override
	public void setString(int parameterIndex, String x) throws SQLException {
		// String concatenation turns a null x into 'null' in quotes, and embedded quotes are not
		// escaped, so O'Brien is recorded as 'O'Brien'.
		this.setBindArgumentValue(parameterIndex, "'" + x + "'");
		underlyingStatement.setString(parameterIndex, x);
	}

	@Override
	public void setTime(int parameterIndex, Time x, Calendar cal)
			throws SQLException {
		// The Time object is handed to the base class's object-taking setBindArgumentValue
		// overload without being formatted here; the calendar reaches only the driver.
		this.setBindArgumentValue(parameterIndex, x);
		underlyingStatement.setTime(parameterIndex, x, cal);

	}

	@Override
	public void setTime(int parameterIndex, Time x) throws SQLException {
		this.setBindArgumentValue(parameterIndex, x);
		underlyingStatement.setTime(parameterIndex, x);

	}

	@Override
	public void setTimestamp(int parameterIndex, Timestamp x, Calendar cal)
			throws SQLException {
		// Like setTime, the Timestamp object goes to the base class unformatted; the calendar goes
		// only to the driver.
		this.setBindArgumentValue(parameterIndex, x);
		underlyingStatement.setTimestamp(parameterIndex, x, cal);

	}

	@Override
	public void setTimestamp(int parameterIndex, Timestamp x)
			throws SQLException {
		this.setBindArgumentValue(parameterIndex, x);
		underlyingStatement.setTimestamp(parameterIndex, x);
	}

	@Override
	public void setUnicodeStream(int parameterIndex, InputStream x,
			int length) throws SQLException {
		// The placeholder is recorded whether or not the stream is null.
		this.setBindArgumentValue(parameterIndex, "{UNICODE STREAM}");
		underlyingStatement.setUnicodeStream(parameterIndex, x, length);

	}

	@Override
	public void setURL(int parameterIndex, URL url) throws SQLException {
		// The URL object is passed to the base class as it is, like the time values.
		this.setBindArgumentValue(parameterIndex, url);
		underlyingStatement.setURL(parameterIndex, url);
	}

	@Override
	public void closeOnCompletion() throws SQLException {
		// Closing on completion is left to the driver, so a driver-initiated close does not pass
		// through this surrogate's close or its metric logging.
		underlyingStatement.closeOnCompletion();
	}

	@Override
	public boolean isCloseOnCompletion() throws SQLException {
		return underlyingStatement.isCloseOnCompletion();
	}

	@Override
	public boolean isClosed() throws SQLException {
		// Reports the driver statement's state, which is what close changes.
		return underlyingStatement.isClosed();
	}

	@Override
	public boolean isPoolable() throws SQLException {
		return underlyingStatement.isPoolable();
	}

	@Override
	public void setPoolable(boolean poolable) throws SQLException {
		underlyingStatement.setPoolable(poolable);
	}

	@Override
	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		// Both wrapper queries are answered by the driver statement, so callers reach
		// driver-specific interfaces directly.
		return underlyingStatement.isWrapperFor(iface);
	}

	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException {
		return underlyingStatement.unwrap(iface);
	}

	@Override
	public void setAsciiStream(int parameterIndex, InputStream x)
			throws SQLException {
		// Overloads without a length, or with a long length, record the placeholder whether or not
		// the stream is null.
		setBindArgumentValue(parameterIndex, "{ASCII STREAM}");
		underlyingStatement.setAsciiStream(parameterIndex, x);
	}

	@Override
	public void setAsciiStream(int parameterIndex, InputStream x,
			long length) throws SQLException {
		setBindArgumentValue(parameterIndex, "{ASCII STREAM}");
		underlyingStatement.setAsciiStream(parameterIndex, x, length);
	}

	@Override
	public void setBinaryStream(int parameterIndex, InputStream x)
			throws SQLException {
		setBindArgumentValue(parameterIndex, "{BINARY STREAM}");
		underlyingStatement.setBinaryStream(parameterIndex, x);
	}

	@Override
	public void setBinaryStream(int parameterIndex, InputStream x,
			long length) throws SQLException {
		setBindArgumentValue(parameterIndex, "{BINARY STREAM}");
		underlyingStatement.setBinaryStream(parameterIndex, x, length);
	}

	@Override
	public void setBlob(int parameterIndex, InputStream x)
			throws SQLException {
		// Stream-based BLOB and CLOB setters use a distinct "STREAM" placeholder so they can be
		// told apart from setBlob and setClob with object arguments.
		setBindArgumentValue(parameterIndex, "{BLOB STREAM}");
		underlyingStatement.setBlob(parameterIndex, x);
	}

	@Override
	public void setBlob(int parameterIndex, InputStream x, long length)
			throws SQLException {
		setBindArgumentValue(parameterIndex, "{BLOB STREAM}");
		underlyingStatement.setBlob(parameterIndex, x, length);
	}

	@Override
	public void setCharacterStream(int parameterIndex, Reader reader)
			throws SQLException {
		setBindArgumentValue(parameterIndex, "{CHARACTER STREAM}");
		underlyingStatement.setCharacterStream(parameterIndex, reader);
	}

	@Override
	public void setCharacterStream(int parameterIndex, Reader reader,
			long length) throws SQLException {
		setBindArgumentValue(parameterIndex, "{CHARACTER STREAM}");
		underlyingStatement.setCharacterStream(parameterIndex, reader, length);
	}

	@Override
	public void setClob(int parameterIndex, Reader reader)
			throws SQLException {
		setBindArgumentValue(parameterIndex, "{CLOB STREAM}");
		underlyingStatement.setClob(parameterIndex, reader);
	}

	@Override
	public void setClob(int parameterIndex, Reader reader, long length)
			throws SQLException {
		setBindArgumentValue(parameterIndex, "{CLOB STREAM}");
		underlyingStatement.setClob(parameterIndex, reader, length);

	}

	@Override
	public void setNCharacterStream(int parameterIndex, Reader value)
			throws SQLException {
		setBindArgumentValue(parameterIndex, "{NCHAR STREAM}");
		underlyingStatement.setNCharacterStream(parameterIndex, value);

	}

	@Override
	public void setNCharacterStream(int parameterIndex, Reader value,
			long length) throws SQLException {
		setBindArgumentValue(parameterIndex, "{NCHAR STREAM}");
		underlyingStatement.setNCharacterStream(parameterIndex, value, length);
	}

	@Override
	public void setNClob(int parameterIndex, NClob value) throws SQLException {
		// The NClob object is recorded with the same placeholder as the reader overloads, and a
		// null value is not marked with NULL.
		setBindArgumentValue(parameterIndex, "{NCLOB STREAM}");
		underlyingStatement.setNClob(parameterIndex, value);
	}

	@Override
	public void setNClob(int parameterIndex, Reader reader)
			throws SQLException {
		setBindArgumentValue(parameterIndex, "{NCLOB STREAM}");
		underlyingStatement.setNClob(parameterIndex, reader);

	}

	@Override
	public void setNClob(int parameterIndex, Reader reader,
			long length) throws SQLException {
		setBindArgumentValue(parameterIndex, "{NCLOB STREAM}");
		underlyingStatement.setNClob(parameterIndex, reader, length);

	}

	@Override
	public void setNString(int parameterIndex, String value)
			throws SQLException {
		// Unlike setString, the value itself is not recorded, only the placeholder.
		setBindArgumentValue(parameterIndex, "{NSTRING}");
		underlyingStatement.setNString(parameterIndex, value);

	}

	@Override
	public void setRowId(int parameterIndex, RowId x) throws SQLException {
		// A null RowId records "{ROWID}" rather than the NULL marker; otherwise the driver's
		// toString text is embedded.
		if (x != null) {
			setBindArgumentValue(parameterIndex, "{ROWID " + x.toString()
					+ "}");
		} else {
			setBindArgumentValue(parameterIndex, "{ROWID}");
		}

		underlyingStatement.setRowId(parameterIndex, x);

	}

	@Override
	public void setSQLXML(int parameterIndex, SQLXML value)
			throws SQLException {
		// The SQLXML object's toString is embedded as given; a null value records "{SQLXML}".
		if (value != null) {
			setBindArgumentValue(parameterIndex, "{SQLXML " + value.toString()
					+ "}");
		} else {
			setBindArgumentValue(parameterIndex, "{SQLXML}");
		}

		underlyingStatement.setSQLXML(parameterIndex, value);
	}

	@Override
	public void setObject(int parameterIndex, Object x,
			SQLType targetSqlType, int scaleOrLength) throws SQLException {
		// The SQLType overloads render x exactly like the int-typed setObject overloads.
		this.interpretAndSetBindArgumentValue(parameterIndex, x);
		this.underlyingStatement.setObject(parameterIndex, x, targetSqlType,
				scaleOrLength);
	}

	@Override
	public void setObject(int parameterIndex, Object x,
			SQLType targetSqlType) throws SQLException {
		this.interpretAndSetBindArgumentValue(parameterIndex, x);
		this.underlyingStatement.setObject(parameterIndex, x, targetSqlType);

	}

	@Override
	public long executeLargeUpdate() throws SQLException {
		// This overload is measured like executeUpdate(), with a null command string.
		commonExecuteStart(null);
		long retval;
		try {
			// Same timing and error recording as executeUpdate(), with a long result for counts
			// beyond the int range.
			retval = this.underlyingStatement.executeLargeUpdate();
		} catch (Throwable t) {
			try {
				getMetric().setTrappedThrowable(t);
			} catch (Throwable ta) {
				throw t;
			}
			throw t;
		} finally {
			commonExecuteEnd();
		}
		return retval;
	}

	@Override
	public long getLargeUpdateCount() throws SQLException {
		// Read directly from the driver with no timing.
		return this.underlyingStatement.getLargeUpdateCount();
	}

	@Override
	public void setLargeMaxRows(long max) throws SQLException {
		this.underlyingStatement.setLargeMaxRows(max);
	}

	@Override
	public long getLargeMaxRows() throws SQLException {
		return this.underlyingStatement.getLargeMaxRows();
	}

	@Override
	public long[] executeLargeBatch() throws SQLException {
		// Timed as one execution with no command string, like executeBatch.
		commonExecuteStart(null);
		long[] retval;
		try {
			retval = underlyingStatement.executeLargeBatch();
		} catch (Throwable t) {
			try {
				getMetric().setTrappedThrowable(t);
			} catch (Throwable ta) {
				throw t;
			}
			throw t;
		} finally {
			commonExecuteEnd();
		}
		return retval;
	}

	@Override
	public long executeLargeUpdate(String sql) throws SQLException {
		// Large-count counterpart of executeUpdate(String), measured with the given SQL text.
		commonExecuteStart(sql);
		long retval;
		try {
			retval = this.underlyingStatement.executeLargeUpdate(sql);
		} catch (Throwable t) {
			try {
				getMetric().setTrappedThrowable(t);
			} catch (Throwable ta) {
				throw t;
			}
			throw t;
		} finally {
			commonExecuteEnd();
		}
		return retval;
	}

	@Override
	public long executeLargeUpdate(String sql, int autoGeneratedKeys)
			throws SQLException {
		// The keys flag goes to the driver; the SQL text goes to the metric.
		commonExecuteStart(sql);
		long retval;
		try {
			retval = this.underlyingStatement.executeLargeUpdate(sql, autoGeneratedKeys);
		} catch (Throwable t) {
			try {
				getMetric().setTrappedThrowable(t);
			} catch (Throwable ta) {
				throw t;
			}
			throw t;
		} finally {
			commonExecuteEnd();
		}
		return retval;
	}

	@Override
	public long executeLargeUpdate(String sql, int[] columnIndexes)
			throws SQLException {
		// Column indexes reach only the driver; the metric records the SQL text.
		commonExecuteStart(sql);
		long retval;
		try {
			retval = this.underlyingStatement.executeLargeUpdate(sql, columnIndexes);
		} catch (Throwable t) {
			try {
				getMetric().setTrappedThrowable(t);
			} catch (Throwable ta) {
				throw t;
			}
			throw t;
		} finally {
			commonExecuteEnd();
		}
		return retval;
	}

	@Override
	public long executeLargeUpdate(String sql, String[] columnNames)
			throws SQLException {
		// Column names reach only the driver; the metric records the SQL text.
		commonExecuteStart(sql);
		long retval;
		try {
			retval = this.underlyingStatement.executeLargeUpdate(sql, columnNames);
		} catch (Throwable t) {
			try {
				getMetric().setTrappedThrowable(t);
			} catch (Throwable ta) {
				throw t;
			}
			throw t;
		} finally {
			commonExecuteEnd();
		}
		return retval;
	}

}
