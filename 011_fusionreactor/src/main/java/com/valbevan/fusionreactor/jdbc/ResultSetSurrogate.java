/*
 * Wraps a driver ResultSet so that reading rows can be measured and limited, and forwards most
 * calls unchanged to the wrapped object. The cursor moves absolute, first, last, next and relative
 * go through advanceCursorAndLog when the driver reports a row. That method updates the tracked
 * row counter and high-water mark, throws SQLException when the metric or its master transaction
 * has a kill pending, enforces the wrapper's row limit and logs notify and remind thresholds.
 * close() finishes the JDBCMetricHolder with the high-water mark, hands it to the Wrapper and
 * deregisters from the owning MeasurableStatement.
 */
package com.valbevan.fusionreactor.jdbc;

import com.valbevan.apm.transit.api.ETransactionStatus;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

/**
 * This is a surrogate Result that will look like the Result Being surrogate, but will be able to intercept certain properties as
 * needed.
 *
 */
public class ResultSetSurrogate implements ResultSet {
	/**
	 * Driver result set that receives the forwarded calls; it is set once in the constructor and
	 * never replaced here.
	 */
	protected ResultSet underlyingImpl;
	/**
	 * Statement that registered this result set; close() calls deregisterResultSet on it and then
	 * sets it to null, so a repeated close does not deregister again.
	 */
	private MeasurableStatement owner;
	private static String CLASSNAME = ResultSetSurrogate.class.getName();
	/**
	 * Supplies the row limit and the notify and remind thresholds read on each counted cursor
	 * move, and receives the finished metric in close().
	 */
	private Wrapper wrapper;
	/**
	 * Measurement for this query: its status and its master transaction's status are checked on
	 * each counted move, and it is finished and handed over in close().
	 */
	private JDBCMetricHolder metric;
	/**
	 * Largest cursor position recorded so far, passed to updateRowAggragateValues in close(); it
	 * starts at 0 for a result set that has not been read and can be overwritten through
	 * setRowHighWaterMark.
	 */
	private long rowHighWaterMark = 0;
	/**
	 * Cursor position as counted here, 0 before the first row; it follows only moves routed
	 * through advanceCursorAndLog, not the driver's own row number.
	 */
	private long row = 0;
	/**
	 * Set in close()'s finally block, so the metric is reported at most once, even when close() is
	 * called again or the driver close throws.
	 */
	private boolean closed = false;

	/**
	 * Blocks no-argument construction; any call fails with IllegalArgumentException, so an
	 * instance always has its delegate, wrapper and metric supplied through the public
	 * constructor.
	 */
	private ResultSetSurrogate() throws IllegalArgumentException {
		throw new IllegalArgumentException("This constructor is not valid.");
	}

	/**
	 * Stores the collaborators without checks; underlyingImpl, wrapper and metric are later used
	 * without null tests, while owner may be null because close() tests it.
	 */
	public ResultSetSurrogate(ResultSet underlyingImpl, Wrapper wrapper, JDBCMetricHolder metric,
	                          MeasurableStatement owner) {
		this.wrapper = wrapper;
		this.metric = metric;
		this.underlyingImpl = underlyingImpl;
		this.owner = owner;
	}

	/**
	 * The requested row number is recorded as the new counted position exactly as given. If the
	 * driver finds no row there, the counter is left alone and false is returned. A true driver
	 * result can still turn into false when the row limit is exceeded, even though the driver
	 * cursor has already moved.
	 */
	public boolean absolute(int row) throws SQLException {
		boolean retval = this.underlyingImpl.absolute(row);
		if (retval && advanceCursorAndLog(row)) {
			return retval;
		}
		return false;

	}

	/**
	 * Moves that land on no row are forwarded without touching row, so after afterLast() or
	 * beforeFirst() a later next() counts on from the old tracked position.
	 */
	public void afterLast() throws SQLException {
		this.underlyingImpl.afterLast();
	}

	public void beforeFirst() throws SQLException {
		this.underlyingImpl.beforeFirst();
	}

	public void cancelRowUpdates() throws SQLException {
		this.underlyingImpl.cancelRowUpdates();
	}

	public void clearWarnings() throws SQLException {
		this.underlyingImpl.clearWarnings();
	}

	/**
	 * The metric handling runs only on the first call; later calls fall straight through to the
	 * finally block.
	 */
	public void close() throws SQLException {
		try {
			if (!closed) {
				this.underlyingImpl.close();
				// When closing of the transaction is delayed and the metric is still open, the
				// metric is closed here and its own end time stamps the row aggregates.
				if (this.metric.delayTransactionClose() && !this.metric.isFinished()) {
					this.metric.close();
					this.metric.updateRowAggragateValues(this.metric.getEndTime(), rowHighWaterMark);
				}
				else {
					// Without a delayed close, or when the metric has already finished, the
					// aggregates are stamped with the clock time at close.
					this.metric.updateRowAggragateValues(System.currentTimeMillis(), rowHighWaterMark);
				}
				// The metric is handed over only after its aggregates are set, so the value passed
				// on already includes rowHighWaterMark.
				wrapper.handle(this.metric);
			}
		}
		finally {
			// Runs even if the driver close or the metric handling threw, so the owner still drops
			// this result set and the closed flag is set.
			if (owner != null) {
				owner.deregisterResultSet(this);
				owner = null;
			}
			closed = true;
		}
	}

	public void deleteRow() throws SQLException {
		this.underlyingImpl.deleteRow();
	}

	public int findColumn(String columnName) throws SQLException {
		return this.underlyingImpl.findColumn(columnName);
	}

	/**
	 * Records position 1, so after first() counting restarts from row 1; the high-water mark keeps
	 * any larger earlier value because it is only raised by taking the maximum.
	 */
	public boolean first() throws SQLException {
		boolean retval = this.underlyingImpl.first();
		if (retval && advanceCursorAndLog(1)) {
			return retval;
		}
		return false;

	}

	/**
	 * Column readers from here on only forward to the driver; reading values never changes row,
	 * the high-water mark or the metric.
	 */
	public Array getArray(int columnIndex) throws SQLException {
		return this.underlyingImpl.getArray(columnIndex);
	}

	public Array getArray(String columnName) throws SQLException {
		return this.underlyingImpl.getArray(columnName);
	}

	public InputStream getAsciiStream(int columnIndex) throws SQLException {
		return this.underlyingImpl.getAsciiStream(columnIndex);
	}

	public InputStream getAsciiStream(String columnName) throws SQLException {
		return this.underlyingImpl.getAsciiStream(columnName);
	}

	public BigDecimal getBigDecimal(int columnIndex, int scale) throws SQLException {
		return this.underlyingImpl.getBigDecimal(columnIndex, scale);
	}

	/** Columns are numbered from 1. */
	public BigDecimal getBigDecimal(int columnIndex) throws SQLException {
		return this.underlyingImpl.getBigDecimal(columnIndex);
	}

	public BigDecimal getBigDecimal(String columnName, int scale) throws SQLException {
		return this.underlyingImpl.getBigDecimal(columnName, scale);
	}

	public BigDecimal getBigDecimal(String columnName) throws SQLException {
		return this.underlyingImpl.getBigDecimal(columnName);
	}

	public InputStream getBinaryStream(int columnIndex) throws SQLException {
		return this.underlyingImpl.getBinaryStream(columnIndex);
	}

	public InputStream getBinaryStream(String columnName) throws SQLException {
		return this.underlyingImpl.getBinaryStream(columnName);
	}

	public Blob getBlob(int columnIndex) throws SQLException {
		return this.underlyingImpl.getBlob(columnIndex);
	}

	public Blob getBlob(String columnName) throws SQLException {
		return this.underlyingImpl.getBlob(columnName);
	}

	public boolean getBoolean(int columnIndex) throws SQLException {
		return this.underlyingImpl.getBoolean(columnIndex);
	}

	public boolean getBoolean(String columnName) throws SQLException {
		return this.underlyingImpl.getBoolean(columnName);
	}

	public byte getByte(int columnIndex) throws SQLException {
		return this.underlyingImpl.getByte(columnIndex);
	}

	public byte getByte(String columnName) throws SQLException {
		return this.underlyingImpl.getByte(columnName);
	}

	public byte[] getBytes(int columnIndex) throws SQLException {
		return this.underlyingImpl.getBytes(columnIndex);
	}

	public byte[] getBytes(String columnName) throws SQLException {
		return this.underlyingImpl.getBytes(columnName);
	}

	public Reader getCharacterStream(int columnIndex) throws SQLException {
		return this.underlyingImpl.getCharacterStream(columnIndex);
	}

	public Reader getCharacterStream(String columnName) throws SQLException {
		return this.underlyingImpl.getCharacterStream(columnName);
	}

	public Clob getClob(int columnIndex) throws SQLException {
		return this.underlyingImpl.getClob(columnIndex);
	}

	public Clob getClob(String columnName) throws SQLException {
		return this.underlyingImpl.getClob(columnName);
	}

	public int getConcurrency() throws SQLException {
		return this.underlyingImpl.getConcurrency();
	}

	public String getCursorName() throws SQLException {
		return this.underlyingImpl.getCursorName();
	}

	public Date getDate(int columnIndex, Calendar cal) throws SQLException {
		return this.underlyingImpl.getDate(columnIndex, cal);
	}

	public Date getDate(int columnIndex) throws SQLException {
		return this.underlyingImpl.getDate(columnIndex);
	}

	public Date getDate(String columnName, Calendar cal) throws SQLException {
		return this.underlyingImpl.getDate(columnName, cal);
	}

	public Date getDate(String columnName) throws SQLException {
		return this.underlyingImpl.getDate(columnName);
	}

	public double getDouble(int columnIndex) throws SQLException {
		return this.underlyingImpl.getDouble(columnIndex);
	}

	public double getDouble(String columnName) throws SQLException {
		return this.underlyingImpl.getDouble(columnName);
	}

	public int getFetchDirection() throws SQLException {
		return this.underlyingImpl.getFetchDirection();
	}

	public int getFetchSize() throws SQLException {
		return this.underlyingImpl.getFetchSize();
	}

	public float getFloat(int columnIndex) throws SQLException {
		return this.underlyingImpl.getFloat(columnIndex);
	}

	public float getFloat(String columnName) throws SQLException {
		return this.underlyingImpl.getFloat(columnName);
	}

	public int getInt(int columnIndex) throws SQLException {
		return this.underlyingImpl.getInt(columnIndex);
	}

	public int getInt(String columnName) throws SQLException {
		return this.underlyingImpl.getInt(columnName);
	}

	public long getLong(int columnIndex) throws SQLException {
		return this.underlyingImpl.getLong(columnIndex);
	}

	public long getLong(String columnName) throws SQLException {
		return this.underlyingImpl.getLong(columnName);
	}

	public ResultSetMetaData getMetaData() throws SQLException {
		return this.underlyingImpl.getMetaData();
	}

	/**
	 * The raw Map of type mappings is passed through as is, and the driver applies it.
	 */
	public Object getObject(int columnIndex, Map map) throws SQLException {
		return this.underlyingImpl.getObject(columnIndex, map);
	}

	public Object getObject(int columnIndex) throws SQLException {
		return this.underlyingImpl.getObject(columnIndex);
	}

	public Object getObject(String columnName, Map map) throws SQLException {
		return this.underlyingImpl.getObject(columnName, map);
	}

	public Object getObject(String columnName) throws SQLException {
		return this.underlyingImpl.getObject(columnName);
	}

	public Ref getRef(int columnIndex) throws SQLException {
		return this.underlyingImpl.getRef(columnIndex);
	}

	public Ref getRef(String columnName) throws SQLException {
		return this.underlyingImpl.getRef(columnName);
	}

	/**
	 * Returns the driver's row number, which can differ from the row field, for example after
	 * previous() or after a move refused by the row limit.
	 */
	public int getRow() throws SQLException {
		return this.underlyingImpl.getRow();
	}

	public short getShort(int columnIndex) throws SQLException {
		return this.underlyingImpl.getShort(columnIndex);
	}

	public short getShort(String columnName) throws SQLException {
		return this.underlyingImpl.getShort(columnName);
	}

	/**
	 * Returns whatever the driver reports as its statement, not the owner field this surrogate
	 * deregisters from.
	 */
	public Statement getStatement() throws SQLException {
		return this.underlyingImpl.getStatement();
	}

	public String getString(int columnIndex) throws SQLException {
		return this.underlyingImpl.getString(columnIndex);
	}

	public String getString(String columnName) throws SQLException {
		return this.underlyingImpl.getString(columnName);
	}

	public Time getTime(int columnIndex, Calendar cal) throws SQLException {
		return this.underlyingImpl.getTime(columnIndex, cal);
	}

	public Time getTime(int columnIndex) throws SQLException {
		return this.underlyingImpl.getTime(columnIndex);
	}

	public Time getTime(String columnName, Calendar cal) throws SQLException {
		return this.underlyingImpl.getTime(columnName, cal);
	}

	public Time getTime(String columnName) throws SQLException {
		return this.underlyingImpl.getTime(columnName);
	}

	public Timestamp getTimestamp(int columnIndex, Calendar cal) throws SQLException {
		return this.underlyingImpl.getTimestamp(columnIndex, cal);
	}

	public Timestamp getTimestamp(int columnIndex) throws SQLException {
		return this.underlyingImpl.getTimestamp(columnIndex);
	}

	public Timestamp getTimestamp(String columnName, Calendar cal) throws SQLException {
		return this.underlyingImpl.getTimestamp(columnName, cal);
	}

	public Timestamp getTimestamp(String columnName) throws SQLException {
		return this.underlyingImpl.getTimestamp(columnName);
	}

	public int getType() throws SQLException {
		return this.underlyingImpl.getType();
	}

	public InputStream getUnicodeStream(int columnIndex) throws SQLException {
		return this.underlyingImpl.getUnicodeStream(columnIndex);
	}

	public InputStream getUnicodeStream(String columnName) throws SQLException {
		return this.underlyingImpl.getUnicodeStream(columnName);
	}

	public URL getURL(int columnIndex) throws SQLException {
		return this.underlyingImpl.getURL(columnIndex);
	}

	public URL getURL(String columnName) throws SQLException {
		return this.underlyingImpl.getURL(columnName);
	}

	public SQLWarning getWarnings() throws SQLException {
		return this.underlyingImpl.getWarnings();
	}

	public void insertRow() throws SQLException {
		this.underlyingImpl.insertRow();
	}

	public boolean isAfterLast() throws SQLException {
		return this.underlyingImpl.isAfterLast();
	}

	public boolean isBeforeFirst() throws SQLException {
		return this.underlyingImpl.isBeforeFirst();
	}

	public boolean isFirst() throws SQLException {
		return this.underlyingImpl.isFirst();
	}

	public boolean isLast() throws SQLException {
		return this.underlyingImpl.isLast();
	}

	/**
	 * Records position 0 as the new counted row, so a following next() counts from 1 again; the
	 * high-water mark is only raised by taking the maximum, so it keeps any larger earlier value.
	 */
	public boolean last() throws SQLException {
		boolean retval = this.underlyingImpl.last();
		if (retval && advanceCursorAndLog(0)) {
			return retval;
		}
		return false;
	}

	/**
	 * Insert-row navigation bypasses the counter, so row keeps the position it had before the
	 * insert row was entered.
	 */
	public void moveToCurrentRow() throws SQLException {
		this.underlyingImpl.moveToCurrentRow();
	}

	public void moveToInsertRow() throws SQLException {
		this.underlyingImpl.moveToInsertRow();
	}

	/**
	 * Each successful driver advance adds one to the counted row: from row 4 the call records 5.
	 * With a row limit of 4, the limiter flag is set, row and the high-water mark return to 4, and
	 * next() returns false, which ends a while (rs.next()) loop at the limit.
	 */
	public boolean next() throws SQLException {
		boolean retval = this.underlyingImpl.next();
		if (retval && advanceCursorAndLog(row + 1)) {
			return retval;
		}
		return false;
	}

	/**
	 * Not routed through advanceCursorAndLog, so moving back leaves row and rowHighWaterMark as
	 * they were and runs no kill or limit check.
	 */
	public boolean previous() throws SQLException {
		return this.underlyingImpl.previous();
	}

	public void refreshRow() throws SQLException {
		this.underlyingImpl.refreshRow();
	}

	/**
	 * The offset is added to the counted row: at row 10, relative(-3) records 7 and relative(5)
	 * records 15; moving back never lowers the high-water mark.
	 */
	public boolean relative(int rows) throws SQLException {
		boolean retval = this.underlyingImpl.relative(rows);
		if (retval && advanceCursorAndLog(row + rows)) {
			return retval;
		}
		return false;
	}

	public boolean rowDeleted() throws SQLException {
		return this.underlyingImpl.rowDeleted();
	}

	public boolean rowInserted() throws SQLException {
		return this.underlyingImpl.rowInserted();
	}

	public boolean rowUpdated() throws SQLException {
		return this.underlyingImpl.rowUpdated();
	}

	public void setFetchDirection(int direction) throws SQLException {
		this.underlyingImpl.setFetchDirection(direction);
	}

	/**
	 * Fetch size only sets the driver's batching; the counter here still moves by one per
	 * successful next().
	 */
	public void setFetchSize(int rows) throws SQLException {
		this.underlyingImpl.setFetchSize(rows);
	}

	/**
	 * Row updates are forwarded untouched; insertRow, updateRow and deleteRow likewise leave the
	 * counted row and the high-water mark unchanged.
	 */
	public void updateArray(int columnIndex, Array x) throws SQLException {
		this.underlyingImpl.updateArray(columnIndex, x);
	}

	public void updateArray(String columnName, Array x) throws SQLException {
		this.underlyingImpl.updateArray(columnName, x);
	}

	public void updateAsciiStream(int columnIndex, InputStream x, int length) throws SQLException {
		this.underlyingImpl.updateAsciiStream(columnIndex, x, length);
	}

	public void updateAsciiStream(String columnName, InputStream x, int length) throws SQLException {
		this.underlyingImpl.updateAsciiStream(columnName, x, length);
	}

	public void updateBigDecimal(int columnIndex, BigDecimal x) throws SQLException {
		this.underlyingImpl.updateBigDecimal(columnIndex, x);
	}

	public void updateBigDecimal(String columnName, BigDecimal x) throws SQLException {
		this.underlyingImpl.updateBigDecimal(columnName, x);
	}

	public void updateBinaryStream(int columnIndex, InputStream x, int length) throws SQLException {
		this.underlyingImpl.updateBinaryStream(columnIndex, x, length);
	}

	public void updateBinaryStream(String columnName, InputStream x, int length) throws SQLException {
		this.underlyingImpl.updateBinaryStream(columnName, x, length);
	}

	public void updateBlob(int columnIndex, Blob x) throws SQLException {
		this.underlyingImpl.updateBlob(columnIndex, x);
	}

	public void updateBlob(String columnName, Blob x) throws SQLException {
		this.underlyingImpl.updateBlob(columnName, x);
	}

	public void updateBoolean(int columnIndex, boolean x) throws SQLException {
		this.underlyingImpl.updateBoolean(columnIndex, x);
	}

	public void updateBoolean(String columnName, boolean x) throws SQLException {
		this.underlyingImpl.updateBoolean(columnName, x);
	}

	public void updateByte(int columnIndex, byte x) throws SQLException {
		this.underlyingImpl.updateByte(columnIndex, x);
	}

	public void updateByte(String columnName, byte x) throws SQLException {
		this.underlyingImpl.updateByte(columnName, x);
	}

	public void updateBytes(int columnIndex, byte[] x) throws SQLException {
		this.underlyingImpl.updateBytes(columnIndex, x);
	}

	public void updateBytes(String columnName, byte[] x) throws SQLException {
		this.underlyingImpl.updateBytes(columnName, x);
	}

	public void updateCharacterStream(int columnIndex, Reader x, int length) throws SQLException {
		this.underlyingImpl.updateCharacterStream(columnIndex, x, length);
	}

	public void updateCharacterStream(String columnName, Reader reader, int length) throws SQLException {
		this.underlyingImpl.updateCharacterStream(columnName, reader, length);
	}

	public void updateClob(int columnIndex, Clob x) throws SQLException {
		this.underlyingImpl.updateClob(columnIndex, x);
	}

	public void updateClob(String columnName, Clob x) throws SQLException {
		this.underlyingImpl.updateClob(columnName, x);
	}

	public void updateDate(int columnIndex, Date x) throws SQLException {
		this.underlyingImpl.updateDate(columnIndex, x);
	}

	public void updateDate(String columnName, Date x) throws SQLException {
		this.underlyingImpl.updateDate(columnName, x);
	}

	public void updateDouble(int columnIndex, double x) throws SQLException {
		this.underlyingImpl.updateDouble(columnIndex, x);
	}

	public void updateDouble(String columnName, double x) throws SQLException {
		this.underlyingImpl.updateDouble(columnName, x);
	}

	public void updateFloat(int columnIndex, float x) throws SQLException {
		this.underlyingImpl.updateFloat(columnIndex, x);
	}

	public void updateFloat(String columnName, float x) throws SQLException {
		this.underlyingImpl.updateFloat(columnName, x);
	}

	public void updateInt(int columnIndex, int x) throws SQLException {
		this.underlyingImpl.updateInt(columnIndex, x);
	}

	public void updateInt(String columnName, int x) throws SQLException {
		this.underlyingImpl.updateInt(columnName, x);
	}

	public void updateLong(int columnIndex, long x) throws SQLException {
		this.underlyingImpl.updateLong(columnIndex, x);
	}

	public void updateLong(String columnName, long x) throws SQLException {
		this.underlyingImpl.updateLong(columnName, x);
	}

	public void updateNull(int columnIndex) throws SQLException {
		this.underlyingImpl.updateNull(columnIndex);
	}

	public void updateNull(String columnName) throws SQLException {
		this.underlyingImpl.updateNull(columnName);
	}

	public void updateObject(int columnIndex, Object x, int scale) throws SQLException {
		this.underlyingImpl.updateObject(columnIndex, x, scale);
	}

	public void updateObject(int columnIndex, Object x) throws SQLException {
		this.underlyingImpl.updateObject(columnIndex, x);
	}

	public void updateObject(String columnName, Object x, int scale) throws SQLException {
		this.underlyingImpl.updateObject(columnName, x, scale);
	}

	public void updateObject(String columnName, Object x) throws SQLException {
		this.underlyingImpl.updateObject(columnName, x);
	}

	public void updateRef(int columnIndex, Ref x) throws SQLException {
		this.underlyingImpl.updateRef(columnIndex, x);
	}

	public void updateRef(String columnName, Ref x) throws SQLException {
		this.underlyingImpl.updateRef(columnName, x);
	}

	public void updateRow() throws SQLException {
		this.underlyingImpl.updateRow();
	}

	public void updateShort(int columnIndex, short x) throws SQLException {
		this.underlyingImpl.updateShort(columnIndex, x);
	}

	public void updateShort(String columnName, short x) throws SQLException {
		this.underlyingImpl.updateShort(columnName, x);
	}

	public void updateString(int columnIndex, String x) throws SQLException {
		this.underlyingImpl.updateString(columnIndex, x);
	}

	public void updateString(String columnName, String x) throws SQLException {
		this.underlyingImpl.updateString(columnName, x);
	}

	public void updateTime(int columnIndex, Time x) throws SQLException {
		this.underlyingImpl.updateTime(columnIndex, x);
	}

	public void updateTime(String columnName, Time x) throws SQLException {
		this.underlyingImpl.updateTime(columnName, x);
	}

	public void updateTimestamp(int columnIndex, Timestamp x) throws SQLException {
		this.underlyingImpl.updateTimestamp(columnIndex, x);
	}

	public void updateTimestamp(String columnName, Timestamp x) throws SQLException {
		this.underlyingImpl.updateTimestamp(columnName, x);
	}

	/**
	 * Answers about the last value the driver returned; the getters forward directly, so no call
	 * from this class comes in between.
	 */
	public boolean wasNull() throws SQLException {
		return this.underlyingImpl.wasNull();
	}

	/**
	 * Limits the notify-after log entry to one per result set, however often the cursor crosses
	 * the threshold.
	 */
	private boolean haveNotified = false;

	/**
	 * Decides whether the action should occur and whether we need to log that we were hit
	 *
	 * @return true if should occur, false otherwise
	 */
	private boolean advanceCursorAndLog(long newCursorPos) throws SQLException {

		// The high-water mark is raised before any check, so a move refused further down has to
		// reset it explicitly.
		rowHighWaterMark = (newCursorPos > rowHighWaterMark) ? newCursorPos : rowHighWaterMark;

		// Kept so that a move past the row limit can restore the previous position.
		long oldCursorPos = row;

		row = newCursorPos;
		//If the metric is dead, then kill instead.
		if (metric.getStatus() == ETransactionStatus.KILL_PENDING) {
			// Marks the metric KILLED before throwing, so the status moves from pending to killed
			// on the first counted move after the request; row and the high-water mark already
			// hold the new position by this point.
			metric._setStatus(ETransactionStatus.KILLED);
			// Error code 8 is passed through to JDBCUtils.generateSQLException unchanged.
			throw JDBCUtils.generateSQLException(8, "Guard kill pending for this transaction.");
		}
		// A kill pending on the master transaction also stops this result set, but only this
		// metric is marked KILLED; the master's status is left as it is.
		if (metric.getMasterTransaction() != null && metric.getMasterTransaction().getStatus() == ETransactionStatus.KILL_PENDING) {
			metric._setStatus(ETransactionStatus.KILLED);
			throw JDBCUtils.generateSQLException(8, "Guard kill pending for this transaction.");
		}
		// A row limit of 0 means no limit. With a limit of 100, row 100 is allowed and the move to
		// 101 is refused: the limiter flag is set, row and the high-water mark go back to the
		// previous position, and false is returned even though the driver cursor has moved.
		if ((wrapper.getRowlimit() != 0) && (row > wrapper.getRowlimit())) {
			metric.setRowLimiterActivated(true);
			row = oldCursorPos;
			rowHighWaterMark = oldCursorPos;
			return false;
		}
		// A notify-after value of 0 turns off both the notification and the reminders, because the
		// reminder block sits inside this test.
		if (wrapper.getNotifyAfter() != 0) {
			// With notify-after 50, the first move to row 50 or beyond logs once; a jump such as
			// absolute(80) also triggers it, and the threshold, not the row, is the value logged.
			if (row >= wrapper.getNotifyAfter() && !haveNotified) {
				JDBCLogger.logNotification(wrapper.getNotifyAfter(), metric);
				haveNotified = true;
			}
			// With remind-after 25 and notify-after 50, reminders are logged on rows 75, 100, 125
			// and so on, while row 50 gets only the notification because this test is strictly
			// greater; jumps that never land on a multiple of 25 log no reminder.
			if (wrapper.getRemindAfter() != 0) {
				if (wrapper.getNotifyAfter() != 0) {
					if (row > wrapper.getNotifyAfter()) {
						if ((row % wrapper.getRemindAfter()) == 0) {
							JDBCLogger.logReminder(wrapper.getRemindAfter(), row, metric);
						}
					}
				}
				else {
					if (row > 0) {
						if ((row % wrapper.getRemindAfter()) == 0) {
							JDBCLogger.logReminder(wrapper.getRemindAfter(), row, metric);
						}
					}
				}
			}
		}
		// Reaching here means the move stands, and the calling cursor method returns the driver's
		// true result.
		return true;
	}

	/**
	 * isWrapperFor and unwrap ask only the driver object, and cursor moves made on an object
	 * returned by unwrap do not pass through this class's counting.
	 */
	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		return this.underlyingImpl.isWrapperFor(iface);
	}

	public <T> T unwrap(Class<T> iface) throws SQLException {
		return this.underlyingImpl.unwrap(iface);
	}

	public int getHoldability() throws SQLException {
		return this.underlyingImpl.getHoldability();
	}

	/**
	 * National-character getters are forwarded with no counting, like the other column readers.
	 */
	public Reader getNCharacterStream(int columnIndex) throws SQLException {
		return this.underlyingImpl.getNCharacterStream(columnIndex);
	}

	public Reader getNCharacterStream(String columnName) throws SQLException {
		return this.underlyingImpl.getNCharacterStream(columnName);
	}

	public NClob getNClob(int columnIndex) throws SQLException {
		return this.underlyingImpl.getNClob(columnIndex);
	}

	public NClob getNClob(String columnName) throws SQLException {
		return this.underlyingImpl.getNClob(columnName);
	}

	public String getNString(int columnIndex) throws SQLException {
		return this.underlyingImpl.getNString(columnIndex);
	}

	public String getNString(String columnName) throws SQLException {
		return this.underlyingImpl.getNString(columnName);
	}

	/**
	 * Typed conversion is left to the driver, and any SQLException it raises reaches the caller
	 * unchanged.
	 */
	public <T> T getObject(int columnIndex, Class<T> type) throws SQLException {
		return this.underlyingImpl.getObject(columnIndex, type);
	}

	public <T> T getObject(String columnName, Class<T> type) throws SQLException {
		return this.underlyingImpl.getObject(columnName, type);
	}

	public RowId getRowId(int columnIndex) throws SQLException {
		return this.underlyingImpl.getRowId(columnIndex);
	}

	public RowId getRowId(String columnName) throws SQLException {
		return this.underlyingImpl.getRowId(columnName);
	}

	public SQLXML getSQLXML(int columnIndex) throws SQLException {
		return this.underlyingImpl.getSQLXML(columnIndex);
	}

	public SQLXML getSQLXML(String columnName) throws SQLException {
		return this.underlyingImpl.getSQLXML(columnName);
	}

	/**
	 * Reports the driver's own state, not the closed field that close() uses.
	 */
	public boolean isClosed() throws SQLException {
		return this.underlyingImpl.isClosed();
	}

	/**
	 * The stream-based updaters, with and without length, through to updateNClob and updateSQLXML,
	 * only forward to the driver; this class neither reads the streams nor keeps them.
	 */
	public void updateAsciiStream(int columnIndex, InputStream x) throws SQLException {
		this.underlyingImpl.updateAsciiStream(columnIndex, x);
	}

	public void updateAsciiStream(String columnName, InputStream x) throws SQLException {
		this.underlyingImpl.updateAsciiStream(columnName, x);
	}

	public void updateAsciiStream(int columnIndex, InputStream x, long length) throws SQLException {
		this.underlyingImpl.updateAsciiStream(columnIndex, x, length);
	}

	public void updateAsciiStream(String columnName, InputStream x, long length) throws SQLException {
		this.underlyingImpl.updateAsciiStream(columnName, x, length);
	}

	public void updateBinaryStream(int columnIndex, InputStream x) throws SQLException {
		this.underlyingImpl.updateBinaryStream(columnIndex, x);
	}

	public void updateBinaryStream(String columnName, InputStream x) throws SQLException {
		this.underlyingImpl.updateBinaryStream(columnName, x);
	}

	public void updateBinaryStream(int columnIndex, InputStream x, long length) throws SQLException {
		this.underlyingImpl.updateBinaryStream(columnIndex, x, length);
	}

	public void updateBinaryStream(String columnName, InputStream x, long length) throws SQLException {
		this.underlyingImpl.updateBinaryStream(columnName, x, length);
	}

	public void updateBlob(int columnIndex, InputStream x) throws SQLException {
		this.underlyingImpl.updateBlob(columnIndex, x);
	}

	public void updateBlob(String columnName, InputStream x) throws SQLException {
		this.underlyingImpl.updateBlob(columnName, x);
	}

	public void updateBlob(int columnIndex, InputStream x, long length) throws SQLException {
		this.underlyingImpl.updateBlob(columnIndex, x, length);
	}

	public void updateBlob(String columnName, InputStream x, long length) throws SQLException {
		this.underlyingImpl.updateBlob(columnName, x, length);
	}

	public void updateCharacterStream(int columnIndex, Reader x) throws SQLException {
		this.underlyingImpl.updateCharacterStream(columnIndex, x);
	}

	public void updateCharacterStream(String columnName, Reader x) throws SQLException {
		this.underlyingImpl.updateCharacterStream(columnName, x);
	}

	public void updateCharacterStream(int columnIndex, Reader x, long length) throws SQLException {
		this.underlyingImpl.updateCharacterStream(columnIndex, x, length);
	}

	public void updateCharacterStream(String columnName, Reader x, long length) throws SQLException {
		this.underlyingImpl.updateCharacterStream(columnName, x, length);
	}

	public void updateClob(int columnIndex, Reader x) throws SQLException {
		this.underlyingImpl.updateClob(columnIndex, x);
	}

	public void updateClob(String columnName, Reader x) throws SQLException {
		this.underlyingImpl.updateClob(columnName, x);
	}

	public void updateClob(int columnIndex, Reader x, long length) throws SQLException {
		this.underlyingImpl.updateClob(columnIndex, x, length);
	}

	public void updateClob(String columnName, Reader x, long length) throws SQLException {
		this.underlyingImpl.updateClob(columnName, x, length);
	}

	public void updateNCharacterStream(int columnIndex, Reader x) throws SQLException {
		this.underlyingImpl.updateNCharacterStream(columnIndex, x);
	}

	public void updateNCharacterStream(String columnName, Reader x) throws SQLException {
		this.underlyingImpl.updateNCharacterStream(columnName, x);
	}

	public void updateNCharacterStream(int columnIndex, Reader x, long length) throws SQLException {
		this.underlyingImpl.updateNCharacterStream(columnIndex, x, length);
	}

	public void updateNCharacterStream(String columnName, Reader x, long length) throws SQLException {
		this.underlyingImpl.updateNCharacterStream(columnName, x, length);
	}

	public void updateNClob(int columnIndex, NClob x) throws SQLException {
		this.underlyingImpl.updateNClob(columnIndex, x);
	}

	public void updateNClob(String columnName, NClob x) throws SQLException {
		this.underlyingImpl.updateNClob(columnName, x);
	}

	public void updateNClob(int columnIndex, Reader x) throws SQLException {
		this.underlyingImpl.updateNClob(columnIndex, x);
	}

	public void updateNClob(String columnName, Reader x) throws SQLException {
		this.underlyingImpl.updateNClob(columnName, x);
	}

	public void updateNClob(int columnIndex, Reader x, long length) throws SQLException {
		this.underlyingImpl.updateNClob(columnIndex, x, length);
	}

	public void updateNClob(String columnName, Reader x, long length) throws SQLException {
		this.underlyingImpl.updateNClob(columnName, x, length);
	}

	public void updateNString(int columnIndex, String x) throws SQLException {
		this.underlyingImpl.updateNString(columnIndex, x);
	}

	public void updateNString(String columnName, String x) throws SQLException {
		this.underlyingImpl.updateNString(columnName, x);
	}

	public void updateRowId(int columnIndex, RowId x) throws SQLException {
		this.underlyingImpl.updateRowId(columnIndex, x);
	}

	public void updateRowId(String columnName, RowId x) throws SQLException {
		this.underlyingImpl.updateRowId(columnName, x);
	}

	public void updateSQLXML(int columnIndex, SQLXML x) throws SQLException {
		this.underlyingImpl.updateSQLXML(columnIndex,x);
	}
	public void updateSQLXML(String columnName, SQLXML x) throws SQLException {
		this.underlyingImpl.updateSQLXML(columnName, x);
	}

	/**
	 * Overwrites the high-water mark with no comparison, so close() reports this value even if it
	 * is lower than the rows already read; later counted moves raise it again only when they pass
	 * it.
	 */
	public void setRowHighWaterMark(long mark){
		this.rowHighWaterMark = mark;
	}
}
