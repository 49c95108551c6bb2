/*
 * Wraps a JDBC ResultSet so that fetching rows is counted, capped and can be stopped, while every
 * other ResultSet call goes straight to the driver's result set. The counted cursor moves (next,
 * first, last, absolute, relative) move the driver cursor first. Only when the driver lands on a
 * row do they run advanceCursorAndLog, which updates the tracked position and the highest position
 * reached, throws once the metric or its master transaction has a kill pending, hides rows past
 * the wrapper's row limit by returning false, and logs a one-time notification and periodic
 * reminders. close() closes the driver result set once, writes the end time and high-water mark to
 * the metric, hands the metric to the wrapper and deregisters from the owning statement. The row
 * counters, the notification flag and the closed flag are plain instance fields shared by the
 * cursor methods and close.
 */
package com.valbevan.fusionreactor.jdbc.jdbc42;

import com.valbevan.apm.transit.api.ETransactionStatus;
import com.valbevan.fusionreactor.jdbc.JDBCLogger;
import com.valbevan.fusionreactor.jdbc.JDBCMetricHolder;
import com.valbevan.fusionreactor.jdbc.JDBCUtils;
import com.valbevan.fusionreactor.jdbc.MeasurableStatement;
import com.valbevan.fusionreactor.jdbc.Wrapper;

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
import java.sql.SQLType;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

/**
 * Holds one driver result set, one wrapper, one metric and one owner for its whole life; this
 * class never replaces them after construction, and it clears only owner, on close.
 */
public class ResultSetSurrogate2 implements ResultSet {

    /**
     * The driver result set that every call is forwarded to; protected, so subclasses and classes
     * in this package can reach it directly.
     */
    protected ResultSet underlyingImpl;
    /**
     * Statement told through deregisterResultSet when this result set closes, then set to null so
     * a repeated close does not deregister twice; close also accepts a null owner and skips that
     * step.
     */
    private MeasurableStatement owner;
    /**
     * Supplies the row limit and the notify and remind thresholds, read afresh on each counted
     * cursor move, and receives the finished metric on close.
     */
    private Wrapper wrapper;
    /**
     * Metric for this query: checked for a pending kill on each counted move, flagged when the row
     * limit trips, and given its row totals and end time on close.
     */
    private JDBCMetricHolder metric;
    /**
     * Highest tracked position reached so far; normal moves only raise it, a row-limit trip resets
     * it, and close passes it to the metric as the row total.
     */
    private long rowHighWaterMark = 0;
    /**
     * Tracked 1-based position as computed by this class, starting at 0 before the first row; it
     * can drift from the driver's getRow after moves this class does not track.
     */
    private long row = 0;
    /**
     * Set in close's finally block even when the driver close throws, so the close work runs at
     * most once per instance.
     */
    private boolean closed = false;

    /**
     * unused.
     */
    private ResultSetSurrogate2() throws IllegalArgumentException {
        // Always throws, so an instance can only be built with a driver result set, wrapper,
        // metric and owner.
        throw new IllegalArgumentException("This constructor is not valid.");
    }

    public ResultSetSurrogate2(final ResultSet underlyingImpl, final Wrapper wrapper, final JDBCMetricHolder metric,
                               final MeasurableStatement owner) {
        // Stores the collaborators without checks; wrapper and metric are dereferenced later on
        // every counted move and in close, while only owner is tested for null.
        this.wrapper = wrapper;
        this.metric = metric;
        this.underlyingImpl = underlyingImpl;
        this.owner = owner;
    }

    public boolean absolute(final int row) throws SQLException {
        // The driver moves first; if it reports no row, the short-circuit in the test below skips
        // advanceCursorAndLog, so the counters, kill check and row limit are left untouched.
        boolean retval = underlyingImpl.absolute(row);

        // The requested index is recorded unchanged as the new position, so a negative JDBC index
        // (counted from the end) makes row negative and leaves the mark as it was. Example:
        // absolute(50) with a row limit of 40 returns false even though the driver moved, and the
        // earlier position is restored.
        if (retval && advanceCursorAndLog(row)) {
            return retval;
        }
        return false;
    }

    /**
     * Moves only the driver cursor; row and rowHighWaterMark keep their values, so a later counted
     * move is computed from the last tracked position rather than the driver's.
     */
    public void afterLast() throws SQLException {
        underlyingImpl.afterLast();
    }

    /**
     * Not tracked either: row is not reset to 0 here. Example: after 30 rows, beforeFirst() then
     * next() records row 31, so a second pass reaches the row limit after fewer rows.
     */
    public void beforeFirst() throws SQLException {
        underlyingImpl.beforeFirst();
    }

    public void cancelRowUpdates() throws SQLException {
        underlyingImpl.cancelRowUpdates();
    }

    public void clearWarnings() throws SQLException {
        underlyingImpl.clearWarnings();
    }

    /**
     * Closes the driver result set first; if that throws, the metric is neither updated nor handed
     * to the wrapper, yet the finally block still deregisters and marks this surrogate closed, so
     * a second close does nothing.
     */
    public void close() throws SQLException {
        try {
            if (!closed) {
                underlyingImpl.close();

                // When the metric reports delayTransactionClose and is not yet finished, it is
                // closed here and its own end time is used; otherwise the current time in
                // milliseconds marks the end of row fetching.
                if (metric.delayTransactionClose() && !metric.isFinished()) {
                    metric.close();
                    // getEndTime is read after metric.close(), so any end time set by that close
                    // is the value passed on with the high-water mark.
                    metric.updateRowAggragateValues(metric.getEndTime(), rowHighWaterMark);
                } else {
                    metric.updateRowAggragateValues(System.currentTimeMillis(), rowHighWaterMark);
                }

                // The wrapper gets the metric only after the row totals are written, and only on
                // the first close.
                wrapper.handle(metric);
            }
        } finally {
            // Runs whether or not the driver close or the metric handling threw; clearing owner
            // makes the statement hear about this result set once.
            if (owner != null) {
                owner.deregisterResultSet(this);
                owner = null;
            }
            closed = true;
        }
    }

    /**
     * Row edits such as deleteRow, insertRow, updateRow and refreshRow go only to the driver and
     * never change the tracked position or the metric.
     */
    public void deleteRow() throws SQLException {
        underlyingImpl.deleteRow();
    }

    public int findColumn(final String columnName) throws SQLException {
        return underlyingImpl.findColumn(columnName);
    }

    public boolean first() throws SQLException {
        boolean retval = underlyingImpl.first();

        // Records position 1; with a positive row limit the limit test cannot trip, but the kill
        // check still runs and can throw, and the mark rises to 1 if it was lower.
        if (retval && advanceCursorAndLog(1) ) {
            return retval;
        }
        return false;
    }

    /**
     * Column getters from here on read the driver's current row directly and never touch the
     * counters, so reading columns is neither counted nor limited.
     */
    public Array getArray(final int columnIndex) throws SQLException {
        return underlyingImpl.getArray(columnIndex);
    }

    public Array getArray(final String colName) throws SQLException {
        return underlyingImpl.getArray(colName);
    }

    public InputStream getAsciiStream(final int columnIndex) throws SQLException {
        return underlyingImpl.getAsciiStream(columnIndex);
    }

    public InputStream getAsciiStream(final String columnName) throws SQLException {
        return underlyingImpl.getAsciiStream(columnName);
    }

    public BigDecimal getBigDecimal(final int columnIndex, final int scale) throws SQLException {
        return underlyingImpl.getBigDecimal(columnIndex, scale);
    }

    public BigDecimal getBigDecimal(final int columnIndex) throws SQLException {
        return underlyingImpl.getBigDecimal(columnIndex);
    }

    public BigDecimal getBigDecimal(final String columnName, final int scale) throws SQLException {
        return underlyingImpl.getBigDecimal(columnName, scale);
    }

    public BigDecimal getBigDecimal(final String columnName) throws SQLException {
        return underlyingImpl.getBigDecimal(columnName);
    }

    public InputStream getBinaryStream(final int columnIndex) throws SQLException {
        return underlyingImpl.getBinaryStream(columnIndex);
    }

    public InputStream getBinaryStream(final String columnName) throws SQLException {
        return underlyingImpl.getBinaryStream(columnName);
    }

    public Blob getBlob(final int columnIndex) throws SQLException {
        return underlyingImpl.getBlob(columnIndex);
    }

    public Blob getBlob(final String colName) throws SQLException {
        return underlyingImpl.getBlob(colName);
    }

    public boolean getBoolean(final int columnIndex) throws SQLException {
        return underlyingImpl.getBoolean(columnIndex);
    }

    public boolean getBoolean(final String columnName) throws SQLException {
        return underlyingImpl.getBoolean(columnName);
    }

    public byte getByte(final int columnIndex) throws SQLException {
        return underlyingImpl.getByte(columnIndex);
    }

    public byte getByte(final String columnName) throws SQLException {
        return underlyingImpl.getByte(columnName);
    }

    public byte[] getBytes(final int columnIndex) throws SQLException {
        return underlyingImpl.getBytes(columnIndex);
    }

    public byte[] getBytes(final String columnName) throws SQLException {
        return underlyingImpl.getBytes(columnName);
    }

    public Reader getCharacterStream(final int columnIndex) throws SQLException {
        return underlyingImpl.getCharacterStream(columnIndex);
    }

    public Reader getCharacterStream(final String columnName) throws SQLException {
        return underlyingImpl.getCharacterStream(columnName);
    }

    public Clob getClob(final int columnIndex) throws SQLException {
        return underlyingImpl.getClob(columnIndex);
    }

    public Clob getClob(final String colName) throws SQLException {
        return underlyingImpl.getClob(colName);
    }

    public int getConcurrency() throws SQLException {
        return underlyingImpl.getConcurrency();
    }

    public String getCursorName() throws SQLException {
        return underlyingImpl.getCursorName();
    }

    public Date getDate(final int columnIndex, final Calendar cal) throws SQLException {
        return underlyingImpl.getDate(columnIndex, cal);
    }

    public Date getDate(final int columnIndex) throws SQLException {
        return underlyingImpl.getDate(columnIndex);
    }

    public Date getDate(final String columnName, final Calendar cal) throws SQLException {
        return underlyingImpl.getDate(columnName, cal);
    }

    public Date getDate(final String columnName) throws SQLException {
        return underlyingImpl.getDate(columnName);
    }

    public double getDouble(final int columnIndex) throws SQLException {
        return underlyingImpl.getDouble(columnIndex);
    }

    public double getDouble(final String columnName) throws SQLException {
        return underlyingImpl.getDouble(columnName);
    }

    public int getFetchDirection() throws SQLException {
        return underlyingImpl.getFetchDirection();
    }

    public int getFetchSize() throws SQLException {
        return underlyingImpl.getFetchSize();
    }

    public float getFloat(final int columnIndex) throws SQLException {
        return underlyingImpl.getFloat(columnIndex);
    }

    public float getFloat(final String columnName) throws SQLException {
        return underlyingImpl.getFloat(columnName);
    }

    public int getInt(final int columnIndex) throws SQLException {
        return underlyingImpl.getInt(columnIndex);
    }

    public int getInt(final String columnName) throws SQLException {
        return underlyingImpl.getInt(columnName);
    }

    public long getLong(final int columnIndex) throws SQLException {
        return underlyingImpl.getLong(columnIndex);
    }

    public long getLong(final String columnName) throws SQLException {
        return underlyingImpl.getLong(columnName);
    }

    public ResultSetMetaData getMetaData() throws SQLException {
        return underlyingImpl.getMetaData();
    }

    public Object getObject(final int columnIndex, final Map map) throws SQLException {
        return underlyingImpl.getObject(columnIndex, map);
    }

    public Object getObject(final int columnIndex) throws SQLException {
        return underlyingImpl.getObject(columnIndex);
    }

    public Object getObject(final String columnName, final Map map) throws SQLException {
        return underlyingImpl.getObject(columnName, map);
    }

    public Object getObject(final String columnName) throws SQLException {
        return underlyingImpl.getObject(columnName);
    }

    public Ref getRef(final int columnIndex) throws SQLException {
        return underlyingImpl.getRef(columnIndex);
    }

    public Ref getRef(final String colName) throws SQLException {
        return underlyingImpl.getRef(colName);
    }

    /**
     * Reports the driver's position, not the tracked row field; they differ after untracked moves
     * such as previous(), and after a row-limit trip, where the driver has moved past the limit
     * but row was restored.
     */
    public int getRow() throws SQLException {
        return underlyingImpl.getRow();
    }

    public short getShort(final int columnIndex) throws SQLException {
        return underlyingImpl.getShort(columnIndex);
    }

    public short getShort(final String columnName) throws SQLException {
        return underlyingImpl.getShort(columnName);
    }

    /**
     * Returns whatever the driver result set reports as its statement, not the owner passed to the
     * constructor.
     */
    public Statement getStatement() throws SQLException {
        return underlyingImpl.getStatement();
    }

    public String getString(final int columnIndex) throws SQLException {
        return underlyingImpl.getString(columnIndex);
    }

    public String getString(final String columnName) throws SQLException {
        return underlyingImpl.getString(columnName);
    }

    public Time getTime(final int columnIndex, final Calendar cal) throws SQLException {
        return underlyingImpl.getTime(columnIndex, cal);
    }

    public Time getTime(final int columnIndex) throws SQLException {
        return underlyingImpl.getTime(columnIndex);
    }

    public Time getTime(final String columnName, final Calendar cal) throws SQLException {
        return underlyingImpl.getTime(columnName, cal);
    }

    public Time getTime(final String columnName) throws SQLException {
        return underlyingImpl.getTime(columnName);
    }

    public Timestamp getTimestamp(final int columnIndex, final Calendar cal) throws SQLException {
        return underlyingImpl.getTimestamp(columnIndex, cal);
    }

    public Timestamp getTimestamp(final int columnIndex) throws SQLException {
        return underlyingImpl.getTimestamp(columnIndex);
    }

    public Timestamp getTimestamp(final String columnName, final Calendar cal) throws SQLException {
        return underlyingImpl.getTimestamp(columnName, cal);
    }

    public Timestamp getTimestamp(final String columnName) throws SQLException {
        return underlyingImpl.getTimestamp(columnName);
    }

    public int getType() throws SQLException {
        return underlyingImpl.getType();
    }

    public InputStream getUnicodeStream(final int columnIndex) throws SQLException {
        return underlyingImpl.getUnicodeStream(columnIndex);
    }

    public InputStream getUnicodeStream(final String columnName) throws SQLException {
        return underlyingImpl.getUnicodeStream(columnName);
    }

    public URL getURL(final int columnIndex) throws SQLException {
        return underlyingImpl.getURL(columnIndex);
    }

    public URL getURL(final String columnName) throws SQLException {
        return underlyingImpl.getURL(columnName);
    }

    public SQLWarning getWarnings() throws SQLException {
        return underlyingImpl.getWarnings();
    }

    public void insertRow() throws SQLException {
        underlyingImpl.insertRow();
    }

    public boolean isAfterLast() throws SQLException {
        return underlyingImpl.isAfterLast();
    }

    public boolean isBeforeFirst() throws SQLException {
        return underlyingImpl.isBeforeFirst();
    }

    public boolean isFirst() throws SQLException {
        return underlyingImpl.isFirst();
    }

    public boolean isLast() throws SQLException {
        return underlyingImpl.isLast();
    }

    public boolean last() throws SQLException {
        boolean retval = underlyingImpl.last();
        // Passes 0 as the new position, so row becomes 0 and the mark keeps its value; with
        // positive thresholds the limit, notify and remind tests cannot fire, leaving the kill
        // check as the only effect.
        if (retval && advanceCursorAndLog(0)) {
            return retval;
        }
        return false;
    }

    public void moveToCurrentRow() throws SQLException {
        underlyingImpl.moveToCurrentRow();
    }

    /**
     * Moving to the insert row and back with moveToCurrentRow goes only to the driver; neither
     * changes row or the mark.
     */
    public void moveToInsertRow() throws SQLException {
        underlyingImpl.moveToInsertRow();
    }

    public boolean next() throws SQLException {

        boolean retval = underlyingImpl.next();

        // The usual iteration path, adding one to row per driver row. Example: with a row limit of
        // 100 and row at 100, the driver moves to row 101, advanceCursorAndLog(101) trips the
        // limit, row and the mark go back to 100, and false is returned so a while (next()) loop
        // ends as if the data ran out.
        if (retval && advanceCursorAndLog(row + 1)) {
            return retval;
        }
        return false;
    }

    public boolean previous() throws SQLException {
        // Not tracked: row keeps its value. Example: after reading rows 1 to 5, previous() moves
        // the driver to row 4 and a following next() back to row 5 records tracked row 6.
        return underlyingImpl.previous();
    }

    public void refreshRow() throws SQLException {
        underlyingImpl.refreshRow();
    }

    public boolean relative(final int rows) throws SQLException {
        boolean retval = underlyingImpl.relative(rows);
        // rows may be negative, which lowers row without lowering the mark. Example: from row 10,
        // relative(-3) records 7, and relative(5) then records 12 and raises the mark to 12 if it
        // was below.
        if (retval && advanceCursorAndLog(row + rows) ) {
            return retval;
        }
        return false;
    }

    public boolean rowDeleted() throws SQLException {
        return underlyingImpl.rowDeleted();
    }

    public boolean rowInserted() throws SQLException {
        return underlyingImpl.rowInserted();
    }

    public boolean rowUpdated() throws SQLException {
        return underlyingImpl.rowUpdated();
    }

    public void setFetchDirection(final int direction) throws SQLException {
        underlyingImpl.setFetchDirection(direction);
    }

    public void setFetchSize(final int rows) throws SQLException {
        // The fetch size is passed to the driver only; the row limit here applies to rows as
        // counted by the cursor methods, not to what the driver fetches per round trip.
        underlyingImpl.setFetchSize(rows);
    }

    /**
     * Update methods forward unchanged; they change column values on the driver's current or
     * insert row, not the tracked position.
     */
    public void updateArray(final int columnIndex, final Array x) throws SQLException {
        underlyingImpl.updateArray(columnIndex, x);
    }

    public void updateArray(final String columnName, final Array x) throws SQLException {
        underlyingImpl.updateArray(columnName, x);
    }

    public void updateAsciiStream(final int columnIndex, final InputStream x, final int length) throws SQLException {
        underlyingImpl.updateAsciiStream(columnIndex, x, length);
    }

    public void updateAsciiStream(final String columnName, final InputStream x, final int length) throws SQLException {
        underlyingImpl.updateAsciiStream(columnName, x, length);
    }

    public void updateBigDecimal(final int columnIndex, final BigDecimal x) throws SQLException {
        underlyingImpl.updateBigDecimal(columnIndex, x);
    }

    public void updateBigDecimal(final String columnName, final BigDecimal x) throws SQLException {
        underlyingImpl.updateBigDecimal(columnName, x);
    }

    public void updateBinaryStream(final int columnIndex, final InputStream x, final int length) throws SQLException {
        underlyingImpl.updateBinaryStream(columnIndex, x, length);
    }

    public void updateBinaryStream(final String columnName, final InputStream x, final int length) throws SQLException {
        underlyingImpl.updateBinaryStream(columnName, x, length);
    }

    public void updateBlob(final int columnIndex, final Blob x) throws SQLException {
        underlyingImpl.updateBlob(columnIndex, x);
    }

    public void updateBlob(final String columnName, final Blob x) throws SQLException {
        underlyingImpl.updateBlob(columnName, x);
    }

    public void updateBoolean(final int columnIndex, final boolean x) throws SQLException {
        underlyingImpl.updateBoolean(columnIndex, x);
    }

    public void updateBoolean(final String columnName, final boolean x) throws SQLException {
        underlyingImpl.updateBoolean(columnName, x);
    }

    public void updateByte(final int columnIndex, final byte x) throws SQLException {
        underlyingImpl.updateByte(columnIndex, x);
    }

    public void updateByte(final String columnName, final byte x) throws SQLException {
        underlyingImpl.updateByte(columnName, x);
    }

    public void updateBytes(final int columnIndex, final byte[] x) throws SQLException {
        underlyingImpl.updateBytes(columnIndex, x);
    }

    public void updateBytes(final String columnName, final byte[] x) throws SQLException {
        underlyingImpl.updateBytes(columnName, x);
    }

    public void updateCharacterStream(final int columnIndex, final Reader reader, final int length) throws SQLException {
        underlyingImpl.updateCharacterStream(columnIndex, reader, length);
    }

    public void updateCharacterStream(final String columnName, final Reader reader, final int length) throws SQLException {
        underlyingImpl.updateCharacterStream(columnName, reader, length);
    }

    public void updateClob(final int columnIndex, final Clob x) throws SQLException {
        underlyingImpl.updateClob(columnIndex, x);
    }

    public void updateClob(final String columnName, final Clob x) throws SQLException {
        underlyingImpl.updateClob(columnName, x);
    }

    public void updateDate(final int columnIndex, final Date x) throws SQLException {
        underlyingImpl.updateDate(columnIndex, x);
    }

    public void updateDate(final String columnName, final Date x) throws SQLException {
        underlyingImpl.updateDate(columnName, x);
    }

    public void updateDouble(final int columnIndex, final double x) throws SQLException {
        underlyingImpl.updateDouble(columnIndex, x);
    }

    public void updateDouble(final String columnName, final double x) throws SQLException {
        underlyingImpl.updateDouble(columnName, x);
    }

    public void updateFloat(final int columnIndex, final float x) throws SQLException {
        underlyingImpl.updateFloat(columnIndex, x);
    }

    public void updateFloat(final String columnName, final float x) throws SQLException {
        underlyingImpl.updateFloat(columnName, x);
    }

    public void updateInt(final int columnIndex, final int x) throws SQLException {
        underlyingImpl.updateInt(columnIndex, x);
    }

    public void updateInt(final String columnName, final int x) throws SQLException {
        underlyingImpl.updateInt(columnName, x);
    }

    public void updateLong(final int columnIndex, final long x) throws SQLException {
        underlyingImpl.updateLong(columnIndex, x);
    }

    public void updateLong(final String columnName, final long x) throws SQLException {
        underlyingImpl.updateLong(columnName, x);
    }

    public void updateNull(final int columnIndex) throws SQLException {
        underlyingImpl.updateNull(columnIndex);
    }

    public void updateNull(final String columnName) throws SQLException {
        underlyingImpl.updateNull(columnName);
    }

    public void updateObject(final int columnIndex, final Object x, final int scale) throws SQLException {
        underlyingImpl.updateObject(columnIndex, x, scale);
    }

    public void updateObject(final int columnIndex, final Object x) throws SQLException {
        underlyingImpl.updateObject(columnIndex, x);
    }

    public void updateObject(final String columnName, final Object x, final int scale) throws SQLException {
        underlyingImpl.updateObject(columnName, x, scale);
    }

    public void updateObject(final String columnName, final Object x) throws SQLException {
        underlyingImpl.updateObject(columnName, x);
    }

    public void updateRef(final int columnIndex, final Ref x) throws SQLException {
        underlyingImpl.updateRef(columnIndex, x);
    }

    public void updateRef(final String columnName, final Ref x) throws SQLException {
        underlyingImpl.updateRef(columnName, x);
    }

    public void updateRow() throws SQLException {
        underlyingImpl.updateRow();
    }

    public void updateShort(final int columnIndex, final short x) throws SQLException {
        underlyingImpl.updateShort(columnIndex, x);
    }

    public void updateShort(final String columnName, final short x) throws SQLException {
        underlyingImpl.updateShort(columnName, x);
    }

    public void updateString(final int columnIndex, final String x) throws SQLException {
        underlyingImpl.updateString(columnIndex, x);
    }

    public void updateString(final String columnName, final String x) throws SQLException {
        underlyingImpl.updateString(columnName, x);
    }

    public void updateTime(final int columnIndex, final Time x) throws SQLException {
        underlyingImpl.updateTime(columnIndex, x);
    }

    public void updateTime(final String columnName, final Time x) throws SQLException {
        underlyingImpl.updateTime(columnName, x);
    }

    public void updateTimestamp(final int columnIndex, final Timestamp x) throws SQLException {
        underlyingImpl.updateTimestamp(columnIndex, x);
    }

    public void updateTimestamp(final String columnName, final Timestamp x) throws SQLException {
        underlyingImpl.updateTimestamp(columnName, x);
    }

    public boolean wasNull() throws SQLException {
        // Refers to the last column read through the driver; every getter here reaches the driver
        // directly, so this matches reads made through the surrogate.
        return underlyingImpl.wasNull();
    }

    /**
     * Never reset, so the first notification is logged at most once per result set, even if row
     * drops below the threshold and climbs past it again.
     */
    private boolean haveNotified = false; //flag so we know if we have alerted the user

    /**
     * Shared by all counted cursor moves and called only after the driver reported a row;
     * returning true lets the caller report the row, false hides it, and the thrown exception
     * aborts fetching.
     */
    private boolean advanceCursorAndLog(long newCursorPos) throws SQLException {
        // Counters change before any check, so the kill exception leaves row at the new position,
        // while the row-limit branch undoes the change. A move to a lower position leaves the mark
        // unchanged.
        rowHighWaterMark = newCursorPos > rowHighWaterMark ? newCursorPos : rowHighWaterMark; //increment the row count only if we go forward
        // Kept so the row-limit branch can put the position back.
        long oldCursorPos = row;
        row = newCursorPos;

        // The kill check runs ahead of the row limit and looks at this metric and, when one is
        // set, its master transaction; either one pending marks this metric KILLED and throws an
        // SQLException built with code argument 8.
        if (metric.getStatus() == ETransactionStatus.KILL_PENDING ||
                (metric.getMasterTransaction() != null && metric.getMasterTransaction().getStatus() == ETransactionStatus.KILL_PENDING)) {
            metric._setStatus(ETransactionStatus.KILLED);
            throw JDBCUtils.generateSQLException(8, "Guard kill pending for this transaction.");
        } else if (wrapper.getRowlimit() != 0 && row > wrapper.getRowlimit()) {
            // The flag stays on the metric, so the trip is still visible when close hands the
            // metric to the wrapper.
            metric.setRowLimiterActivated(true);
            row = oldCursorPos;
            // Both counters go back to the position before this move, so a plain next() loop
            // reports at most rowlimit rows to the metric on close.
            rowHighWaterMark = oldCursorPos;
            return false;
        } else {
            // A zero notifyAfter disables both the notification and the reminders, because the
            // reminder test sits inside this branch.
            if (wrapper.getNotifyAfter() != 0) {
                // Uses >= so a jump that skips the exact threshold still triggers it. Example:
                // notifyAfter 1000 and absolute(1500) logs the notification at row 1500.
                if (row >= wrapper.getNotifyAfter() && !haveNotified) {
                    //do first notification
                    JDBCLogger.logNotification(wrapper.getNotifyAfter(), metric);
                    haveNotified = true;
                }

                //handle the reminder
                if (wrapper.getRemindAfter() != 0) {
                    if (wrapper.getNotifyAfter() != 0) {
                        // Reminders fire on multiples of remindAfter strictly above notifyAfter.
                        // Example: notifyAfter 1000 and remindAfter 500 give the notification at
                        // row 1000 and reminders at 1500, 2000 and so on; a jump past a multiple
                        // skips that reminder.
                        if (row > wrapper.getNotifyAfter() && (row % wrapper.getRemindAfter()) == 0) {
                            JDBCLogger.logReminder(wrapper.getRemindAfter(), row, metric);
                        }
                    } else {
                        if (row > 0 && (row % wrapper.getRemindAfter()) == 0) {
                            JDBCLogger.logReminder(wrapper.getRemindAfter(), row, metric);
                        }
                    }
                }
            }
        }
        // Reached on every path except the kill exception and the row-limit trip, including when
        // notification is turned off.
        return true;
    }

    /* (non-Javadoc)
     * @see java.sql.Wrapper#isWrapperFor(java.lang.Class)
     */
    public boolean isWrapperFor(final Class<?> iface) throws SQLException {
        // Answered entirely by the wrapped result set; the surrogate adds nothing to the wrapper
        // chain.
        return underlyingImpl.isWrapperFor(iface);
    }

    /* (non-Javadoc)
     * @see java.sql.Wrapper#unwrap(java.lang.Class)
     */
    public <T> T unwrap(final Class<T> iface) throws SQLException {
        // Hands back the driver's object for iface; calls made on it bypass the counters, the row
        // limit and the kill check here.
        return underlyingImpl.unwrap(iface);
    }

    /* (non-Javadoc)
     * @see java.sql.ResultSet#getHoldability()
     */
    public int getHoldability() throws SQLException {
        return underlyingImpl.getHoldability();
    }

    /* (non-Javadoc)
     * @see java.sql.ResultSet#getNCharacterStream(int)
     */
    public Reader getNCharacterStream(final int columnIndex) throws SQLException {
        return underlyingImpl.getNCharacterStream(columnIndex);
    }

    /* (non-Javadoc)
     * @see java.sql.ResultSet#getNCharacterStream(java.lang.String)
     */
    public Reader getNCharacterStream(final String columnName) throws SQLException {
        return underlyingImpl.getNCharacterStream(columnName);
    }

    /* (non-Javadoc)
     * @see java.sql.ResultSet#getNClob(int)
     */
    public NClob getNClob(final int columnIndex) throws SQLException {
        return underlyingImpl.getNClob(columnIndex);
    }

    /* (non-Javadoc)
     * @see java.sql.ResultSet#getNClob(java.lang.String)
     */
    public NClob getNClob(final String columnName) throws SQLException {
        return underlyingImpl.getNClob(columnName);
    }

    /* (non-Javadoc)
     * @see java.sql.ResultSet#getNString(int)
     */
    public String getNString(final int columnIndex) throws SQLException {
        return underlyingImpl.getNString(columnIndex);
    }

    /* (non-Javadoc)
     * @see java.sql.ResultSet#getNString(java.lang.String)
     */
    public String getNString(final String columnName) throws SQLException {
        return underlyingImpl.getNString(columnName);
    }

    /* (non-Javadoc)
     * @see java.sql.ResultSet#getObject(int, java.lang.Class)
     */
    public <T> T getObject(final int columnIndex, final Class<T> type) throws SQLException {
        // The typed getObject overloads forward like the other getters, so type conversion is left
        // to the driver.
        return underlyingImpl.getObject(columnIndex, type);
    }

    /* (non-Javadoc)
     * @see java.sql.ResultSet#getObject(java.lang.String, java.lang.Class)
     */
    public <T> T getObject(final String columnName, final Class<T> type) throws SQLException {
        return underlyingImpl.getObject(columnName, type);
    }

    /* (non-Javadoc)
     * @see java.sql.ResultSet#getRowId(int)
     */
    public RowId getRowId(final int columnIndex) throws SQLException {
        return underlyingImpl.getRowId(columnIndex);
    }

    /* (non-Javadoc)
     * @see java.sql.ResultSet#getRowId(java.lang.String)
     */
    public RowId getRowId(final String columnName) throws SQLException {
        return underlyingImpl.getRowId(columnName);
    }

    /* (non-Javadoc)
     * @see java.sql.ResultSet#getSQLXML(int)
     */
    public SQLXML getSQLXML(final int columnIndex) throws SQLException {
        return underlyingImpl.getSQLXML(columnIndex);
    }

    /* (non-Javadoc)
     * @see java.sql.ResultSet#getSQLXML(java.lang.String)
     */
    public SQLXML getSQLXML(final String columnName) throws SQLException {
        return underlyingImpl.getSQLXML(columnName);
    }

    /* (non-Javadoc)
     * @see java.sql.ResultSet#isClosed()
     */
    public boolean isClosed() throws SQLException {
        // Asks the driver rather than reading the closed field set by close().
        return underlyingImpl.isClosed();
    }

    /* (non-Javadoc)
     * @see java.sql.ResultSet#updateAsciiStream(int, java.io.InputStream)
     */
    public void updateAsciiStream(final int columnIndex, final InputStream x) throws SQLException {
        // The stream and reader updates without a length or with a long length forward unchanged,
        // like the int-length forms above.
        underlyingImpl.updateAsciiStream(columnIndex, x);
    }

    /* (non-Javadoc)
     * @see java.sql.ResultSet#updateAsciiStream(java.lang.String, java.io.InputStream)
     */
    public void updateAsciiStream(final String columnName, final InputStream x) throws SQLException {
        underlyingImpl.updateAsciiStream(columnName, x);
    }

    /* (non-Javadoc)
     * @see java.sql.ResultSet#updateAsciiStream(int, java.io.InputStream, long)
     */
    public void updateAsciiStream(final int columnIndex, final InputStream x, final long length) throws SQLException {
        underlyingImpl.updateAsciiStream(columnIndex, x, length);
    }

    /* (non-Javadoc)
     * @see java.sql.ResultSet#updateAsciiStream(java.lang.String, java.io.InputStream, long)
     */
    public void updateAsciiStream(final String columnName, final InputStream x, final long length) throws SQLException {
        underlyingImpl.updateAsciiStream(columnName, x, length);
    }

    /* (non-Javadoc)
     * @see java.sql.ResultSet#updateBinaryStream(int, java.io.InputStream)
     */
    public void updateBinaryStream(final int columnIndex, final InputStream x) throws SQLException {
        underlyingImpl.updateBinaryStream(columnIndex, x);
    }

    /* (non-Javadoc)
     * @see java.sql.ResultSet#updateBinaryStream(java.lang.String, java.io.InputStream)
     */
    public void updateBinaryStream(final String columnName, final InputStream x) throws SQLException {
        underlyingImpl.updateBinaryStream(columnName, x);
    }

    /* (non-Javadoc)
     * @see java.sql.ResultSet#updateBinaryStream(int, java.io.InputStream, long)
     */
    public void updateBinaryStream(final int columnIndex, final InputStream x, final long length) throws SQLException {
        underlyingImpl.updateBinaryStream(columnIndex, x, length);
    }

    /* (non-Javadoc)
     * @see java.sql.ResultSet#updateBinaryStream(java.lang.String, java.io.InputStream, long)
     */
    public void updateBinaryStream(final String columnName, final InputStream x, final long length) throws SQLException {
        underlyingImpl.updateBinaryStream(columnName, x, length);
    }

    /* (non-Javadoc)
     * @see java.sql.ResultSet#updateBlob(int, java.io.InputStream)
     */
    public void updateBlob(final int columnIndex, final InputStream x) throws SQLException {
        underlyingImpl.updateBlob(columnIndex, x);
    }

    /* (non-Javadoc)
     * @see java.sql.ResultSet#updateBlob(java.lang.String, java.io.InputStream)
     */
    public void updateBlob(final String columnName, final InputStream x) throws SQLException {
        underlyingImpl.updateBlob(columnName, x);
    }

    /* (non-Javadoc)
     * @see java.sql.ResultSet#updateBlob(int, java.io.InputStream, long)
     */
    public void updateBlob(final int columnIndex, final InputStream x, final long length) throws SQLException {
        underlyingImpl.updateBlob(columnIndex, x, length);
    }

    /* (non-Javadoc)
     * @see java.sql.ResultSet#updateBlob(java.lang.String, java.io.InputStream, long)
     */
    public void updateBlob(final String columnName, final InputStream x, final long length) throws SQLException {
        underlyingImpl.updateBlob(columnName, x, length);
    }

    /* (non-Javadoc)
     * @see java.sql.ResultSet#updateCharacterStream(int, java.io.Reader)
     */
    public void updateCharacterStream(final int columnIndex, final Reader reader) throws SQLException {
        underlyingImpl.updateCharacterStream(columnIndex, reader);
    }

    /* (non-Javadoc)
     * @see java.sql.ResultSet#updateCharacterStream(java.lang.String, java.io.Reader)
     */
    public void updateCharacterStream(final String columnName, final Reader reader) throws SQLException {
        underlyingImpl.updateCharacterStream(columnName, reader);
    }

    /* (non-Javadoc)
     * @see java.sql.ResultSet#updateCharacterStream(int, java.io.Reader, long)
     */
    public void updateCharacterStream(final int columnIndex, final Reader reader, final long length) throws SQLException {
        underlyingImpl.updateCharacterStream(columnIndex, reader, length);
    }

    /* (non-Javadoc)
     * @see java.sql.ResultSet#updateCharacterStream(java.lang.String, java.io.Reader, long)
     */
    public void updateCharacterStream(final String columnName, final Reader reader, final long length) throws SQLException {
        underlyingImpl.updateCharacterStream(columnName, reader, length);
    }

    /* (non-Javadoc)
     * @see java.sql.ResultSet#updateClob(int, java.io.Reader)
     */
    public void updateClob(final int columnIndex, final Reader reader) throws SQLException {
        underlyingImpl.updateClob(columnIndex, reader);
    }

    /* (non-Javadoc)
     * @see java.sql.ResultSet#updateClob(java.lang.String, java.io.Reader)
     */
    public void updateClob(final String columnName, final Reader reader) throws SQLException {
        underlyingImpl.updateClob(columnName, reader);
    }

    /* (non-Javadoc)
     * @see java.sql.ResultSet#updateClob(int, java.io.Reader, long)
     */
    public void updateClob(final int columnIndex, final Reader reader, final long length) throws SQLException {
        underlyingImpl.updateClob(columnIndex, reader, length);
    }

    /* (non-Javadoc)
     * @see java.sql.ResultSet#updateClob(java.lang.String, java.io.Reader, long)
     */
    public void updateClob(final String columnName, final Reader reader, final long length) throws SQLException {
        underlyingImpl.updateClob(columnName, reader, length);
    }

    /* (non-Javadoc)
     * @see java.sql.ResultSet#updateNCharacterStream(int, java.io.Reader)
     */
    public void updateNCharacterStream(final int columnIndex, final Reader reader) throws SQLException {
        underlyingImpl.updateNCharacterStream(columnIndex, reader);
    }

    /* (non-Javadoc)
     * @see java.sql.ResultSet#updateNCharacterStream(java.lang.String, java.io.Reader)
     */
    public void updateNCharacterStream(final String columnName, final Reader reader) throws SQLException {
        underlyingImpl.updateNCharacterStream(columnName, reader);
    }

    /* (non-Javadoc)
     * @see java.sql.ResultSet#updateNCharacterStream(int, java.io.Reader, long)
     */
    public void updateNCharacterStream(final int columnIndex, final Reader reader, final long length) throws SQLException {
        underlyingImpl.updateNCharacterStream(columnIndex, reader, length);
    }

    /* (non-Javadoc)
     * @see java.sql.ResultSet#updateNCharacterStream(java.lang.String, java.io.Reader, long)
     */
    public void updateNCharacterStream(final String columnName, final Reader reader, final long length) throws SQLException {
        underlyingImpl.updateNCharacterStream(columnName, reader, length);
    }

    /* (non-Javadoc)
     * @see java.sql.ResultSet#updateNClob(int, java.sql.NClob)
     */
    public void updateNClob(final int columnIndex, final NClob x) throws SQLException {
        // NClob, NString, RowId and SQLXML updates also go straight to the driver and do not
        // affect row counting.
        underlyingImpl.updateNClob(columnIndex, x);
    }

    /* (non-Javadoc)
     * @see java.sql.ResultSet#updateNClob(java.lang.String, java.sql.NClob)
     */
    public void updateNClob(final String columnName, final NClob x) throws SQLException {
        underlyingImpl.updateNClob(columnName, x);
    }

    /* (non-Javadoc)
     * @see java.sql.ResultSet#updateNClob(int, java.io.Reader)
     */
    public void updateNClob(final int columnIndex, final Reader reader) throws SQLException {
        underlyingImpl.updateNClob(columnIndex, reader);
    }

    /* (non-Javadoc)
     * @see java.sql.ResultSet#updateNClob(java.lang.String, java.io.Reader)
     */
    public void updateNClob(final String columnName, final Reader reader) throws SQLException {
        underlyingImpl.updateNClob(columnName, reader);
    }

    /* (non-Javadoc)
     * @see java.sql.ResultSet#updateNClob(int, java.io.Reader, long)
     */
    public void updateNClob(final int columnIndex, final Reader reader, final long length) throws SQLException {
        underlyingImpl.updateNClob(columnIndex, reader, length);
    }

    /* (non-Javadoc)
     * @see java.sql.ResultSet#updateNClob(java.lang.String, java.io.Reader, long)
     */
    public void updateNClob(final String columnName, final Reader reader, final long length) throws SQLException {
        underlyingImpl.updateNClob(columnName, reader, length);
    }

    /* (non-Javadoc)
     * @see java.sql.ResultSet#updateNString(int, java.lang.String)
     */
    public void updateNString(final int columnIndex, final String x) throws SQLException {
        underlyingImpl.updateNString(columnIndex, x);
    }

    /* (non-Javadoc)
     * @see java.sql.ResultSet#updateNString(java.lang.String, java.lang.String)
     */
    public void updateNString(final String columnName, final String x) throws SQLException {
        underlyingImpl.updateNString(columnName, x);
    }

    /* (non-Javadoc)
     * @see java.sql.ResultSet#updateRowId(int, java.sql.RowId)
     */
    public void updateRowId(final int columnIndex, final RowId x) throws SQLException {
        underlyingImpl.updateRowId(columnIndex, x);
    }

    /* (non-Javadoc)
     * @see java.sql.ResultSet#updateRowId(java.lang.String, java.sql.RowId)
     */
    public void updateRowId(final String columnName, final RowId x) throws SQLException {
        underlyingImpl.updateRowId(columnName, x);
    }

    /* (non-Javadoc)
     * @see java.sql.ResultSet#updateSQLXML(int, java.sql.SQLXML)
     */
    public void updateSQLXML(final int columnIndex, final SQLXML x) throws SQLException {
        underlyingImpl.updateSQLXML(columnIndex, x);
    }

    /* (non-Javadoc)
     * @see java.sql.ResultSet#updateSQLXML(java.lang.String, java.sql.SQLXML)
     */
    public void updateSQLXML(final String columnName, final SQLXML x) throws SQLException {
        underlyingImpl.updateSQLXML(columnName, x);
    }

    public void setRowHighWaterMark(final long mark) {
        // Overwrites the mark rather than taking the maximum, so it can lower it; later counted
        // moves only raise it from here, and close reports whatever value it then holds.
        rowHighWaterMark = mark;
    }

    @Override
    public void updateObject(int columnIndex, Object x, SQLType targetSqlType, int scaleOrLength) throws SQLException {
        // The SQLType variants forward unchanged with their scale or length argument, so whether
        // they are supported depends on the driver.
        underlyingImpl.updateObject(columnIndex, x, targetSqlType, scaleOrLength);
    }

    @Override
    public void updateObject(String columnLabel, Object x, SQLType targetSqlType, int scaleOrLength) throws SQLException {
        underlyingImpl.updateObject(columnLabel, x, targetSqlType, scaleOrLength);
    }

    @Override
    public void updateObject(int columnIndex, Object x, SQLType targetSqlType) throws SQLException {
        underlyingImpl.updateObject(columnIndex, x, targetSqlType);
    }

    @Override
    public void updateObject(String columnLabel, Object x, SQLType targetSqlType) throws SQLException {
        // Like every pass-through, this leaves row, the mark and the metric untouched.
        underlyingImpl.updateObject(columnLabel, x, targetSqlType);
    }
}
