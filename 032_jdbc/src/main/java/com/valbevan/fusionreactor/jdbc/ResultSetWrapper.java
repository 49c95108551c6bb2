/*
 * Wraps a JDBC driver ResultSet so that the rows application code steps through are counted and
 * can be capped for monitoring. All ResultSet calls forward to the driver result set. Only
 * absolute, first, last, next and relative also pass the row they land on to checkRowLimits. That
 * method keeps currentRow and maxRow, can throw when the stats' master transaction is pending a
 * kill, refuses rows past the wrapper's row limit, and logs notify and remind messages. The
 * wrapper and stats objects come from the constructor's caller, and stats receives maxRow on the
 * first close() that succeeds. Calls made straight on the driver result set skip all of this.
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
 * Wraps a driver ResultSet and passes every call through to it. Cursor moves that land on a row
 * also go through checkRowLimits, which can stop iteration early, throw on a soft kill, or log
 * the notify and remind thresholds of the wrapper. close() adds the highest row reached to stats.
 */
public class ResultSetWrapper implements ResultSet {
    /**
     * Driver result set that receives every call; the wrapper adds nothing to reads, updates or
     * metadata.
     */
    private ResultSet resultSet;
    /**
     * Source of the row limit and the notify and remind thresholds. They are read on each
     * checkRowLimits call rather than copied at construction, and 0 in any of them turns that
     * check off.
     */
    private Wrapper wrapper;
    /**
     * Metric for the execution that produced the rows. Its master transaction decides the soft
     * kill. It receives the KILLED status, the row-limiter flag and, on close, the time and
     * maxRow.
     */
    private JDBCMetricHolder stats;
    /**
     * Highest row number passed to checkRowLimits. It never drops while moving backwards, except
     * when the wrapper's row limit is hit. close() adds it to the rows of stats once.
     */
    private long maxRow = 0;
    /**
     * Row number of the last row accepted by checkRowLimits, starting at 0 before any move. next()
     * and relative() compute their row from it. It is restored to the previous value when the
     * limit rejects a row, and set to 0 by last().
     */
    private long currentRow = 0;
    /**
     * Guards close() so that stats is updated only on the first successful close.
     */
    private boolean closed = false;
    /**
     * Becomes true when the notify threshold is first logged and is never reset, so the
     * notification appears at most once for this wrapper, even if the cursor goes back below the
     * threshold and up again.
     */
    private boolean thresholdReported = false;
    private static String className = ResultSetWrapper.class.getName();

    /**
     * The wrapper supplies the row limit and the notify and remind thresholds; stats is the metric
     * of the execution that produced the result set.
     */
    public ResultSetWrapper(ResultSet resultSet, Wrapper wrapper, JDBCMetricHolder stats) {
        this.wrapper = wrapper;
        this.stats = stats;
        this.resultSet = resultSet;
    }

    /**
     * The requested row is passed to checkRowLimits as given. In JDBC a negative argument counts
     * from the end, so absolute(-1) sets currentRow to -1 and leaves maxRow unchanged. When
     * checkRowLimits refuses the row, false is returned although the driver has already moved to
     * it.
     */
    public boolean absolute(int row) throws SQLException {
        boolean result = this.resultSet.absolute(row);
        if (result && checkRowLimits(row)) {
            return result;
        }
        return false;
    }

    /**
     * Positions after the last row or before the first are not rows, so checkRowLimits is skipped
     * and currentRow keeps its last value.
     */
    public void afterLast() throws SQLException {
        this.resultSet.afterLast();
    }

    /**
     * currentRow is not reset here, so the row number the next call to next() checks carries on
     * from the last accepted row rather than starting at 1.
     */
    public void beforeFirst() throws SQLException {
        this.resultSet.beforeFirst();
    }

    public void cancelRowUpdates() throws SQLException {
        this.resultSet.cancelRowUpdates();
    }

    public void clearWarnings() throws SQLException {
        this.resultSet.clearWarnings();
    }

    /**
     * Only the first call closes the driver result set and records timing and row counts, so
     * repeated close() calls do not add maxRow to stats twice. If the driver close throws,
     * nothing is recorded and closed stays false, so a later close() tries again.
     */
    public void close() throws SQLException {
        // Checked before the driver close, so a second call does nothing and cannot add maxRow to
        // stats again.
        if (!closed) {
            this.resultSet.close();
            // The time is taken after the driver close returns. maxRow counts only rows reached
            // through the checked cursor moves; for example, 100 calls to next() followed by
            // previous() pass 100. If this call throws, closed is not set either, and a later
            // close() repeats both the driver close and this update.
            this.stats.updateRowAggragateValues(System.currentTimeMillis(), maxRow);
        }
        // Reached only when the block above did not throw, or when the wrapper was already closed.
        closed = true;
    }

    public void deleteRow() throws SQLException {
        this.resultSet.deleteRow();
    }

    public int findColumn(String columnName) throws SQLException {
        return this.resultSet.findColumn(columnName);
    }

    /**
     * Passes 1, so currentRow returns to 1 and a following next() checks row 2. maxRow keeps any
     * higher row reached earlier.
     */
    public boolean first() throws SQLException {
        boolean result = this.resultSet.first();
        if (result && checkRowLimits(1)) {
            return result;
        }
        return false;
    }

    public Array getArray(int i) throws SQLException {
        return this.resultSet.getArray(i);
    }

    public Array getArray(String string) throws SQLException {
        return this.resultSet.getArray(string);
    }

    public InputStream getAsciiStream(int i) throws SQLException {
        return this.resultSet.getAsciiStream(i);
    }

    public InputStream getAsciiStream(String string) throws SQLException {
        return this.resultSet.getAsciiStream(string);
    }

    /**
     * Scale form of getBigDecimal, deprecated in JDBC, forwarded unchanged like its three
     * siblings.
     */
    public BigDecimal getBigDecimal(int i, int i1) throws SQLException {
        return this.resultSet.getBigDecimal(i, i1);
    }

    public BigDecimal getBigDecimal(int i) throws SQLException {
        return this.resultSet.getBigDecimal(i);
    }

    public BigDecimal getBigDecimal(String string, int i) throws SQLException {
        return this.resultSet.getBigDecimal(string, i);
    }

    public BigDecimal getBigDecimal(String string) throws SQLException {
        return this.resultSet.getBigDecimal(string);
    }

    public InputStream getBinaryStream(int i) throws SQLException {
        return this.resultSet.getBinaryStream(i);
    }

    public InputStream getBinaryStream(String string) throws SQLException {
        return this.resultSet.getBinaryStream(string);
    }

    public Blob getBlob(int i) throws SQLException {
        return this.resultSet.getBlob(i);
    }

    public Blob getBlob(String string) throws SQLException {
        return this.resultSet.getBlob(string);
    }

    public boolean getBoolean(int i) throws SQLException {
        return this.resultSet.getBoolean(i);
    }

    public boolean getBoolean(String string) throws SQLException {
        return this.resultSet.getBoolean(string);
    }

    public byte getByte(int i) throws SQLException {
        return this.resultSet.getByte(i);
    }

    public byte getByte(String string) throws SQLException {
        return this.resultSet.getByte(string);
    }

    public byte[] getBytes(int i) throws SQLException {
        return this.resultSet.getBytes(i);
    }

    public byte[] getBytes(String string) throws SQLException {
        return this.resultSet.getBytes(string);
    }

    public Reader getCharacterStream(int i) throws SQLException {
        return this.resultSet.getCharacterStream(i);
    }

    public Reader getCharacterStream(String string) throws SQLException {
        return this.resultSet.getCharacterStream(string);
    }

    public Clob getClob(int i) throws SQLException {
        return this.resultSet.getClob(i);
    }

    public Clob getClob(String string) throws SQLException {
        return this.resultSet.getClob(string);
    }

    /**
     * Reports the driver's concurrency mode; the update methods further down only succeed when the
     * driver result set allows updates.
     */
    public int getConcurrency() throws SQLException {
        return this.resultSet.getConcurrency();
    }

    public String getCursorName() throws SQLException {
        return this.resultSet.getCursorName();
    }

    public Date getDate(int i, Calendar calendar) throws SQLException {
        return this.resultSet.getDate(i, calendar);
    }

    public Date getDate(int i) throws SQLException {
        return this.resultSet.getDate(i);
    }

    public Date getDate(String string, Calendar calendar) throws SQLException {
        return this.resultSet.getDate(string, calendar);
    }

    public Date getDate(String string) throws SQLException {
        return this.resultSet.getDate(string);
    }

    public double getDouble(int i) throws SQLException {
        return this.resultSet.getDouble(i);
    }

    public double getDouble(String string) throws SQLException {
        return this.resultSet.getDouble(string);
    }

    public int getFetchDirection() throws SQLException {
        return this.resultSet.getFetchDirection();
    }

    public int getFetchSize() throws SQLException {
        return this.resultSet.getFetchSize();
    }

    public float getFloat(int i) throws SQLException {
        return this.resultSet.getFloat(i);
    }

    public float getFloat(String string) throws SQLException {
        return this.resultSet.getFloat(string);
    }

    public int getInt(int i) throws SQLException {
        return this.resultSet.getInt(i);
    }

    public int getInt(String string) throws SQLException {
        return this.resultSet.getInt(string);
    }

    public long getLong(int i) throws SQLException {
        return this.resultSet.getLong(i);
    }

    public long getLong(String string) throws SQLException {
        return this.resultSet.getLong(string);
    }

    public ResultSetMetaData getMetaData() throws SQLException {
        return this.resultSet.getMetaData();
    }

    /**
     * The type map is passed through raw, so the driver applies its own mapping of SQL types to
     * classes.
     */
    public Object getObject(int i, Map map) throws SQLException {
        return this.resultSet.getObject(i, map);
    }

    public Object getObject(int i) throws SQLException {
        return this.resultSet.getObject(i);
    }

    public Object getObject(String string, Map map) throws SQLException {
        return this.resultSet.getObject(string, map);
    }

    public Object getObject(String string) throws SQLException {
        return this.resultSet.getObject(string);
    }

    public Ref getRef(int i) throws SQLException {
        return this.resultSet.getRef(i);
    }

    public Ref getRef(String string) throws SQLException {
        return this.resultSet.getRef(string);
    }

    /**
     * Returns the driver's row number, which can differ from currentRow. For example, after last()
     * currentRow is 0 while the driver reports the real last row.
     */
    public int getRow() throws SQLException {
        return this.resultSet.getRow();
    }

    public short getShort(int i) throws SQLException {
        return this.resultSet.getShort(i);
    }

    public short getShort(String string) throws SQLException {
        return this.resultSet.getShort(string);
    }

    /**
     * Returns the statement the driver result set reports.
     */
    public Statement getStatement() throws SQLException {
        return this.resultSet.getStatement();
    }

    public String getString(int i) throws SQLException {
        return this.resultSet.getString(i);
    }

    public String getString(String string) throws SQLException {
        return this.resultSet.getString(string);
    }

    public Time getTime(int i, Calendar calendar) throws SQLException {
        return this.resultSet.getTime(i, calendar);
    }

    public Time getTime(int i) throws SQLException {
        return this.resultSet.getTime(i);
    }

    public Time getTime(String string, Calendar calendar) throws SQLException {
        return this.resultSet.getTime(string, calendar);
    }

    public Time getTime(String string) throws SQLException {
        return this.resultSet.getTime(string);
    }

    public Timestamp getTimestamp(int i, Calendar calendar) throws SQLException {
        return this.resultSet.getTimestamp(i, calendar);
    }

    public Timestamp getTimestamp(int i) throws SQLException {
        return this.resultSet.getTimestamp(i);
    }

    public Timestamp getTimestamp(String string, Calendar calendar) throws SQLException {
        return this.resultSet.getTimestamp(string, calendar);
    }

    public Timestamp getTimestamp(String string) throws SQLException {
        return this.resultSet.getTimestamp(string);
    }

    public int getType() throws SQLException {
        return this.resultSet.getType();
    }

    /**
     * Deprecated JDBC stream getter, forwarded like the others; no read method touches the row
     * counters.
     */
    public InputStream getUnicodeStream(int i) throws SQLException {
        return this.resultSet.getUnicodeStream(i);
    }

    public InputStream getUnicodeStream(String string) throws SQLException {
        return this.resultSet.getUnicodeStream(string);
    }

    public URL getURL(int i) throws SQLException {
        return this.resultSet.getURL(i);
    }

    public URL getURL(String string) throws SQLException {
        return this.resultSet.getURL(string);
    }

    public SQLWarning getWarnings() throws SQLException {
        return this.resultSet.getWarnings();
    }

    /**
     * Inserting, updating and deleting rows leave currentRow and maxRow unchanged; only the
     * checked cursor moves count rows.
     */
    public void insertRow() throws SQLException {
        this.resultSet.insertRow();
    }

    public boolean isAfterLast() throws SQLException {
        return this.resultSet.isAfterLast();
    }

    public boolean isBeforeFirst() throws SQLException {
        return this.resultSet.isBeforeFirst();
    }

    public boolean isFirst() throws SQLException {
        return this.resultSet.isFirst();
    }

    public boolean isLast() throws SQLException {
        return this.resultSet.isLast();
    }

    public boolean last() throws SQLException {
        boolean result = this.resultSet.last();
        // Passes 0 rather than a real row number, so maxRow is unchanged and currentRow becomes 0.
        // With a positive row limit, the limit test never refuses here, and a following relative()
        // counts from 0.
        if (result && checkRowLimits(0)) {
            return result;
        }
        return false;
    }

    /**
     * Returns from the insert row to the remembered position without a row check, so currentRow is
     * not touched.
     */
    public void moveToCurrentRow() throws SQLException {
        this.resultSet.moveToCurrentRow();
    }

    /**
     * The insert row is a buffer, not a result row, so moving to it does not go through
     * checkRowLimits.
     */
    public void moveToInsertRow() throws SQLException {
        this.resultSet.moveToInsertRow();
    }

    /**
     * The row number is derived from currentRow, not read from the driver. For example, after
     * three accepted rows currentRow is 3 and this call checks row 4. A false return ends the
     * caller's loop whether the driver ran out of rows or the limit in wrapper.getRowlimit() was reached.
     */
    public boolean next() throws SQLException {
        boolean result = this.resultSet.next();
        // The driver result is tested first, so once the driver has no more rows no check, log or
        // kill test takes place. A soft-kill SQLException from checkRowLimits propagates to the
        // caller of next().
        if (result && checkRowLimits(currentRow + 1)) {
            return result;
        }
        return false;
    }

    /**
     * Not checked, so currentRow keeps the higher value and a later next() checks currentRow + 1
     * rather than the driver's actual row.
     */
    public boolean previous() throws SQLException {
        return this.resultSet.previous();
    }

    public void refreshRow() throws SQLException {
        this.resultSet.refreshRow();
    }

    public boolean relative(int i) throws SQLException {
        boolean result = this.resultSet.relative(i);
        // The row is computed in long arithmetic from currentRow. For example, on row 5
        // relative(3) checks 8 and relative(-2) checks 3. relative(0) checks the same row again
        // and can log the same reminder a second time.
        if (result && checkRowLimits(currentRow + i)) {
            return result;
        }
        return false;
    }

    public boolean rowDeleted() throws SQLException {
        return this.resultSet.rowDeleted();
    }

    public boolean rowInserted() throws SQLException {
        return this.resultSet.rowInserted();
    }

    public boolean rowUpdated() throws SQLException {
        return this.resultSet.rowUpdated();
    }

    /**
     * Fetch direction and fetch size only shape how the driver buffers rows. The row limit counts
     * rows handed out by the checked moves, not rows fetched.
     */
    public void setFetchDirection(int i) throws SQLException {
        this.resultSet.setFetchDirection(i);
    }

    public void setFetchSize(int i) throws SQLException {
        this.resultSet.setFetchSize(i);
    }

    public void updateArray(int i, Array array) throws SQLException {
        this.resultSet.updateArray(i, array);
    }

    public void updateArray(String string, Array array) throws SQLException {
        this.resultSet.updateArray(string, array);
    }

    public void updateAsciiStream(int i, InputStream inputStream, int i1) throws SQLException {
        this.resultSet.updateAsciiStream(i, inputStream, i1);
    }

    public void updateAsciiStream(String string, InputStream inputStream, int i) throws SQLException {
        this.resultSet.updateAsciiStream(string, inputStream, i);
    }

    public void updateBigDecimal(int i, BigDecimal bigDecimal) throws SQLException {
        this.resultSet.updateBigDecimal(i, bigDecimal);
    }

    public void updateBigDecimal(String string, BigDecimal bigDecimal) throws SQLException {
        this.resultSet.updateBigDecimal(string, bigDecimal);
    }

    public void updateBinaryStream(int i, InputStream inputStream, int i1) throws SQLException {
        this.resultSet.updateBinaryStream(i, inputStream, i1);
    }

    public void updateBinaryStream(String string, InputStream inputStream, int i) throws SQLException {
        this.resultSet.updateBinaryStream(string, inputStream, i);
    }

    public void updateBlob(int i, Blob blob) throws SQLException {
        this.resultSet.updateBlob(i, blob);
    }

    public void updateBlob(String string, Blob blob) throws SQLException {
        this.resultSet.updateBlob(string, blob);
    }

    public void updateBoolean(int i, boolean b) throws SQLException {
        this.resultSet.updateBoolean(i, b);
    }

    public void updateBoolean(String string, boolean b) throws SQLException {
        this.resultSet.updateBoolean(string, b);
    }

    public void updateByte(int i, byte b) throws SQLException {
        this.resultSet.updateByte(i, b);
    }

    public void updateByte(String string, byte b) throws SQLException {
        this.resultSet.updateByte(string, b);
    }

    public void updateBytes(int i, byte[] bytes) throws SQLException {
        this.resultSet.updateBytes(i, bytes);
    }

    public void updateBytes(String string, byte[] bytes) throws SQLException {
        this.resultSet.updateBytes(string, bytes);
    }

    public void updateCharacterStream(int i, Reader reader, int i1) throws SQLException {
        this.resultSet.updateCharacterStream(i, reader, i1);
    }

    public void updateCharacterStream(String string, Reader reader, int i) throws SQLException {
        this.resultSet.updateCharacterStream(string, reader, i);
    }

    public void updateClob(int i, Clob clob) throws SQLException {
        this.resultSet.updateClob(i, clob);
    }

    public void updateClob(String string, Clob clob) throws SQLException {
        this.resultSet.updateClob(string, clob);
    }

    public void updateDate(int i, Date date) throws SQLException {
        this.resultSet.updateDate(i, date);
    }

    public void updateDate(String string, Date date) throws SQLException {
        this.resultSet.updateDate(string, date);
    }

    public void updateDouble(int i, double v) throws SQLException {
        this.resultSet.updateDouble(i, v);
    }

    public void updateDouble(String string, double v) throws SQLException {
        this.resultSet.updateDouble(string, v);
    }

    public void updateFloat(int i, float v) throws SQLException {
        this.resultSet.updateFloat(i, v);
    }

    public void updateFloat(String string, float v) throws SQLException {
        this.resultSet.updateFloat(string, v);
    }

    public void updateInt(int i, int i1) throws SQLException {
        this.resultSet.updateInt(i, i1);
    }

    public void updateInt(String string, int i) throws SQLException {
        this.resultSet.updateInt(string, i);
    }

    public void updateLong(int i, long l) throws SQLException {
        this.resultSet.updateLong(i, l);
    }

    public void updateLong(String string, long l) throws SQLException {
        this.resultSet.updateLong(string, l);
    }

    /**
     * Null updates, like every update method, affect only the driver's row buffer until updateRow
     * or insertRow is called.
     */
    public void updateNull(int i) throws SQLException {
        this.resultSet.updateNull(i);
    }

    public void updateNull(String string) throws SQLException {
        this.resultSet.updateNull(string);
    }

    public void updateObject(int i, Object o, int i1) throws SQLException {
        this.resultSet.updateObject(i, o, i1);
    }

    public void updateObject(int i, Object o) throws SQLException {
        this.resultSet.updateObject(i, o);
    }

    public void updateObject(String string, Object o, int i) throws SQLException {
        this.resultSet.updateObject(string, o, i);
    }

    public void updateObject(String string, Object o) throws SQLException {
        this.resultSet.updateObject(string, o);
    }

    public void updateRef(int i, Ref ref) throws SQLException {
        this.resultSet.updateRef(i, ref);
    }

    public void updateRef(String string, Ref ref) throws SQLException {
        this.resultSet.updateRef(string, ref);
    }

    /**
     * Writes the pending column updates through the driver; the wrapper's row counters are
     * unaffected.
     */
    public void updateRow() throws SQLException {
        this.resultSet.updateRow();
    }

    public void updateShort(int i, short i1) throws SQLException {
        this.resultSet.updateShort(i, i1);
    }

    public void updateShort(String string, short i) throws SQLException {
        this.resultSet.updateShort(string, i);
    }

    public void updateString(int i, String string) throws SQLException {
        this.resultSet.updateString(i, string);
    }

    public void updateString(String string, String string1) throws SQLException {
        this.resultSet.updateString(string, string1);
    }

    public void updateTime(int i, Time time) throws SQLException {
        this.resultSet.updateTime(i, time);
    }

    public void updateTime(String string, Time time) throws SQLException {
        this.resultSet.updateTime(string, time);
    }

    public void updateTimestamp(int i, Timestamp timestamp) throws SQLException {
        this.resultSet.updateTimestamp(i, timestamp);
    }

    public void updateTimestamp(String string, Timestamp timestamp) throws SQLException {
        this.resultSet.updateTimestamp(string, timestamp);
    }

    /**
     * Refers to the last getter call made on the driver result set, which is the same object every
     * getter here uses.
     */
    public boolean wasNull() throws SQLException {
        return this.resultSet.wasNull();
    }

    /**
     * Records the row, then may throw on a soft kill, reject the row against the wrapper's row
     * limit, log the one-time notification at its notify threshold, or log a reminder every
     * remind-after rows. A value of 0 in any of the three turns that check off. Returns true when
     * the caller may use the row.
     */
    private boolean checkRowLimits(long row) throws SQLException {
        //used for determining the max rows processed (regardless of limit reached).  Makes no difference here what direction we are moving
        maxRow = (row > maxRow) ? row : maxRow;

        //used for determining if this row can be returned to the causing code
        long previous = currentRow;
        // Updated before the kill, limit and log checks so that they all see the new row; only the
        // limit branch restores the old value.
        currentRow = row;

        //soft terminate only based on the attached request (the metric's master transaction)!
        if (stats.getMasterTransaction() != null
                && stats.getMasterTransaction().getStatus() == ETransactionStatus.KILL_PENDING) {
            // The status is written to the metric before the throw so that the kill is recorded
            // even though the row never reaches the caller. currentRow and maxRow keep the new
            // row.
            stats._setStatus(ETransactionStatus.KILLED);
            // The exception leaves through the cursor method that called this one, so that method
            // returns no result.
            throw JDBCUtils.generateSQLException(8, "Soft kill active for this thread.");
        }

        // The row limit is checked after the soft kill, so a killed thread throws even on a row
        // that would be over the limit. For example, with a row limit of 100, row 100 is returned
        // and row 101 returns false.
        if (wrapper.getRowlimit() != 0 && currentRow > wrapper.getRowlimit()) {
            // Only ever set to true here. It stays set on the metric once any row has been
            // refused.
            stats.setRowLimiterActivated(true);
            // Restoring both counters to the last accepted row means repeated next() calls keep
            // checking the same row and keep returning false. For example, with a limit of 100
            // they check 101 each time, and close() adds 100 to stats.
            currentRow = previous;
            maxRow = previous;
            return false;
        }

        // Fires the first time currentRow reaches the notify threshold or goes past it. For
        // example, with a threshold of 500 and absolute(800), it fires at 800.
        if (wrapper.getNotifyAfter() != 0 && currentRow >= wrapper.getNotifyAfter() && !thresholdReported) {
            // The configured threshold is logged, not the row reached, so absolute(800) with a
            // threshold of 500 reports 500.
            JDBCLogger.logNotification(wrapper.getNotifyAfter(), stats);
            // Set after the log call, so if logNotification throws, a later row tries the
            // notification again.
            thresholdReported = true;
        }

        // Fires on every row that is a multiple of remind-after. When the notify threshold is set,
        // only rows strictly above it count: with a threshold of 500 and remind-after 100 it fires
        // at 600, 700 and so on, but not at 500. With no threshold it fires at 100, 200 and so on.
        if (wrapper.getRemindAfter() != 0) {
            if (wrapper.getNotifyAfter() != 0) {
                if (currentRow > wrapper.getNotifyAfter()) {
                    if (currentRow % wrapper.getRemindAfter() == 0) {
                        // Receives the actual row along with the interval, so each reminder names
                        // the row it fired on.
                        JDBCLogger.logReminder(wrapper.getRemindAfter(), currentRow, stats);
                    }
                }
            } else {
                // Row 0 (after last()) and negative rows are excluded here, since 0 % n is 0 and
                // would otherwise log a reminder.
                if (currentRow > 0) {
                    if (currentRow % wrapper.getRemindAfter() == 0) {
                        JDBCLogger.logReminder(wrapper.getRemindAfter(), currentRow, stats);
                    }
                }
            }
        }
        // Reached only when the row passed the kill and limit checks; logging never refuses a row.
        return true;
    }

    /*
     * JDBC 4 methods, forwarded unchanged to the driver result set; none of them moves the cursor.
     */
    public <T> T getObject(String columnLabel, Class<T> type) throws SQLException {
        // Typed getObject forwarded to the driver, which does any conversion to the requested
        // class.
        return this.resultSet.getObject(columnLabel, type);
    }

    public <T> T getObject(int columnIndex, Class<T> type) throws SQLException {
        return this.resultSet.getObject(columnIndex, type);
    }

    /**
     * The long-length stream updates pass the length unchanged; the driver decides how much of the
     * stream it reads.
     */
    public void updateAsciiStream(String columnLabel, InputStream x, long length) throws SQLException {
        this.resultSet.updateAsciiStream(columnLabel, x, length);
    }

    public void updateAsciiStream(int columnIndex, InputStream x, long length) throws SQLException {
        this.resultSet.updateAsciiStream(columnIndex, x, length);
    }

    public void updateAsciiStream(int columnIndex, InputStream x) throws SQLException {
        this.resultSet.updateAsciiStream(columnIndex, x);
    }

    public void updateAsciiStream(String columnLabel, InputStream x) throws SQLException {
        this.resultSet.updateAsciiStream(columnLabel, x);
    }

    public void updateBinaryStream(int columnIndex, InputStream x, long length) throws SQLException {
        this.resultSet.updateBinaryStream(columnIndex, x, length);
    }

    public void updateBinaryStream(String columnLabel, InputStream x) throws SQLException {
        this.resultSet.updateBinaryStream(columnLabel, x);
    }

    public void updateBinaryStream(String columnLabel, InputStream x, long length) throws SQLException {
        this.resultSet.updateBinaryStream(columnLabel, x, length);
    }

    public void updateBinaryStream(int columnIndex, InputStream x) throws SQLException {
        this.resultSet.updateBinaryStream(columnIndex, x);
    }

    public void updateCharacterStream(int columnIndex, Reader reader, long length) throws SQLException {
        this.resultSet.updateCharacterStream(columnIndex, reader, length);
    }

    public void updateCharacterStream(String columnLabel, Reader reader, long length) throws SQLException {
        this.resultSet.updateCharacterStream(columnLabel, reader, length);
    }

    public void updateCharacterStream(String columnLabel, Reader reader) throws SQLException {
        this.resultSet.updateCharacterStream(columnLabel, reader);
    }

    public void updateCharacterStream(int columnIndex, Reader reader) throws SQLException {
        this.resultSet.updateCharacterStream(columnIndex, reader);
    }

    public void updateBlob(String columnLabel, InputStream x, long length) throws SQLException {
        this.resultSet.updateBlob(columnLabel, x, length);
    }

    public void updateBlob(String columnLabel, InputStream x) throws SQLException {
        this.resultSet.updateBlob(columnLabel, x);
    }

    public void updateBlob(int columnIndex, InputStream x) throws SQLException {
        this.resultSet.updateBlob(columnIndex, x);
    }

    public void updateBlob(int columnIndex, InputStream x, long length) throws SQLException {
        this.resultSet.updateBlob(columnIndex, x, length);
    }

    public void updateClob(int columnIndex, Reader reader, long length) throws SQLException {
        this.resultSet.updateClob(columnIndex, reader, length);
    }

    public void updateClob(int columnIndex, Reader reader) throws SQLException {
        this.resultSet.updateClob(columnIndex, reader);
    }

    public void updateClob(String columnLabel, Reader reader) throws SQLException {
        this.resultSet.updateClob(columnLabel, reader);
    }

    public void updateClob(String columnLabel, Reader reader, long length) throws SQLException {
        this.resultSet.updateClob(columnLabel, reader, length);
    }

    /**
     * RowId values come from the driver and are returned without any row check.
     */
    public RowId getRowId(String columnLabel) throws SQLException {
        return this.resultSet.getRowId(columnLabel);
    }

    public RowId getRowId(int columnIndex) throws SQLException {
        return this.resultSet.getRowId(columnIndex);
    }

    public void updateRowId(int columnIndex, RowId x) throws SQLException {
        this.resultSet.updateRowId(columnIndex, x);
    }

    public void updateRowId(String columnLabel, RowId x) throws SQLException {
        this.resultSet.updateRowId(columnLabel, x);
    }

    /**
     * Holdability is reported by the driver result set and does not change what close() records.
     */
    public int getHoldability() throws SQLException {
        return this.resultSet.getHoldability();
    }

    /**
     * Asks the driver, not the closed flag. After a failed close() both can report open, and a
     * close made directly on the driver shows here as closed while stats still has not been
     * updated.
     */
    public boolean isClosed() throws SQLException {
        return this.resultSet.isClosed();
    }

    /**
     * National-character updates, like the other update methods, leave the row counters alone.
     */
    public void updateNString(String columnLabel, String value) throws SQLException {
        this.resultSet.updateNString(columnLabel, value);
    }

    public void updateNString(int columnIndex, String value) throws SQLException {
        this.resultSet.updateNString(columnIndex, value);
    }

    public void updateNClob(String columnLabel, Reader reader) throws SQLException {
        this.resultSet.updateNClob(columnLabel, reader);
    }

    public void updateNClob(int columnIndex, Reader reader) throws SQLException {
        this.resultSet.updateNClob(columnIndex, reader);
    }

    public void updateNClob(int columnIndex, NClob x) throws SQLException {
        this.resultSet.updateNClob(columnIndex, x);
    }

    public void updateNClob(String columnLabel, Reader reader, long length) throws SQLException {
        this.resultSet.updateNClob(columnLabel, reader, length);
    }

    public void updateNClob(String columnLabel, NClob x) throws SQLException {
        this.resultSet.updateNClob(columnLabel, x);
    }

    public void updateNClob(int columnIndex, Reader reader, long length) throws SQLException {
        this.resultSet.updateNClob(columnIndex, reader, length);
    }

    /**
     * NClob and SQLXML getters return driver objects unchanged.
     */
    public NClob getNClob(int columnIndex) throws SQLException {
        return this.resultSet.getNClob(columnIndex);
    }

    public NClob getNClob(String columnLabel) throws SQLException {
        return this.resultSet.getNClob(columnLabel);
    }

    public SQLXML getSQLXML(String columnLabel) throws SQLException {
        return this.resultSet.getSQLXML(columnLabel);
    }

    public SQLXML getSQLXML(int columnIndex) throws SQLException {
        return this.resultSet.getSQLXML(columnIndex);
    }

    public void updateSQLXML(String columnLabel, SQLXML x) throws SQLException {
        this.resultSet.updateSQLXML(columnLabel, x);
    }

    public void updateSQLXML(int columnIndex, SQLXML x) throws SQLException {
        this.resultSet.updateSQLXML(columnIndex, x);
    }

    public String getNString(String columnLabel) throws SQLException {
        return this.resultSet.getNString(columnLabel);
    }

    public String getNString(int columnIndex) throws SQLException {
        return this.resultSet.getNString(columnIndex);
    }

    /**
     * Readers come straight from the driver; reading them does not move the cursor or count rows.
     */
    public Reader getNCharacterStream(int columnIndex) throws SQLException {
        return this.resultSet.getNCharacterStream(columnIndex);
    }

    public Reader getNCharacterStream(String columnLabel) throws SQLException {
        return this.resultSet.getNCharacterStream(columnLabel);
    }

    public void updateNCharacterStream(int columnIndex, Reader reader) throws SQLException {
        this.resultSet.updateNCharacterStream(columnIndex, reader);
    }

    public void updateNCharacterStream(String columnLabel, Reader reader) throws SQLException {
        this.resultSet.updateNCharacterStream(columnLabel, reader);
    }

    public void updateNCharacterStream(String columnLabel, Reader reader, long length) throws SQLException {
        this.resultSet.updateNCharacterStream(columnLabel, reader, length);
    }

    public void updateNCharacterStream(int columnIndex, Reader reader, long length) throws SQLException {
        this.resultSet.updateNCharacterStream(columnIndex, reader, length);
    }

    /**
     * The object returned comes from the driver, so cursor calls made on it skip checkRowLimits,
     * the row limit and the close() accounting here.
     */
    public <T> T unwrap(Class<T> iface) throws SQLException {
        return this.resultSet.unwrap(iface);
    }

    /**
     * Answered by the driver result set alone, with the same consequence as unwrap for any object
     * it leads to.
     */
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        return this.resultSet.isWrapperFor(iface);
    }
}
