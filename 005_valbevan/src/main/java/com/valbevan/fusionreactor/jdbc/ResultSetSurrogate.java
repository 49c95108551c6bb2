/*
 * Wraps a driver's JDBC ResultSet so that rows read through it can be counted, limited and
 * reported against a JDBCMetricHolder. Almost every ResultSet method passes straight through to
 * the wrapped driver object. The cursor moves next, first, last, absolute and relative are the
 * exception: once the driver reports success, each of them calls advanceCursorAndLog. That method
 * keeps this class's own row position and high-water mark, applies the Wrapper's row limit and
 * notification thresholds, and throws when the metric or its master transaction is KILL_PENDING.
 * close() closes the driver result set, writes the end time and the high-water mark into the
 * metric, and passes the metric to Wrapper.handle.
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
 * Tracking state is per instance, so each wrapped result set counts its rows from zero, whatever
 * other result sets the same statement or wrapper produced.
 */
public class ResultSetSurrogate implements ResultSet {

    /**
     * The driver result set that every call is forwarded to. It is protected so subclasses can
     * reach it, and it is also what unwrap returns and what isWrapperFor tests against.
     */
    protected ResultSet underlyingImpl;
    /**
     * Source of the rowlimit, notifyAfter and remindAfter thresholds, which are read on every
     * tracked cursor move. It also receives the metric when close runs.
     */
    private Wrapper wrapper;
    /**
     * Per-statement record: advanceCursorAndLog reads its status and master transaction and may
     * set rowLimiterActivated or KILLED on it, and close fills in the row aggregates.
     */
    private JDBCMetricHolder metric;
    /**
     * Largest tracked position reached so far. It only rises through advanceCursorAndLog, except
     * when the row limit trips or setRowHighWaterMark overrides it. close reports it as the row
     * count.
     */
    private long rowHighWaterMark = 0;
    /**
     * Position counted by this class from the cursor moves it sees; it is not read from the
     * driver. 0 means no row has been reached yet, so the first successful next() makes it 1.
     */
    private long row = 0;
    /**
     * Makes close idempotent: the metric is finalised and handed to the wrapper once per instance.
     */
    private boolean closed = false;
    /**
     * Ensures the notifyAfter notification is logged at most once per instance, even when the
     * cursor later moves back and crosses the threshold again.
     */
    private boolean haveNotified = false;
    /**
     * Holds the loaded Class object so the CLASSNAME initialiser can reuse it instead of loading
     * it again.
     */
    static Class resultSetSurrogateClass;
    /**
     * Resolved once at class initialisation, either from the held Class or through loadClass. A
     * lookup failure therefore surfaces as a NoClassDefFoundError while the class is being
     * initialised.
     */
    private static String CLASSNAME = (resultSetSurrogateClass != null ? resultSetSurrogateClass : (resultSetSurrogateClass = loadClass("com.valbevan.fusionreactor.jdbc.ResultSetSurrogate"))).getName();

    /**
     * Blocks construction without the driver result set, wrapper and metric, including through
     * reflection, because every other method dereferences those three fields.
     */
    private ResultSetSurrogate() throws IllegalArgumentException {
        throw new IllegalArgumentException("This constructor is not valid.");
    }

    /**
     * The fields are stored without null checks. A null wrapper or metric is noticed only on the
     * first tracked cursor move or on close.
     */
    public ResultSetSurrogate(ResultSet underlyingImpl, Wrapper wrapper, JDBCMetricHolder metric) {
        this.wrapper = wrapper;
        this.metric = metric;
        this.underlyingImpl = underlyingImpl;
    }

    /**
     * The requested position is used as given, so absolute(25) sets the tracked row to 25. A
     * negative argument, which JDBC counts from the end, is stored as a negative tracked position
     * and leaves the high-water mark where it was.
     */
    public boolean absolute(int row) throws SQLException {
        boolean retval = this.underlyingImpl.absolute(row);
        // The tracker is only consulted after the driver has actually moved, so a failed move
        // leaves the counts untouched.
        if (retval) {
            if(advanceCursorAndLog(row)){
                return retval;
            } else {
                // advanceCursorAndLog returned false because the row limit was hit, so the move is
                // reported to the caller as unsuccessful even though the driver succeeded.
                return false;
            }
        }
        return false;
    }

    /**
     * afterLast and beforeFirst move the driver cursor without touching the tracked row, so the
     * next tracked move continues from the previous tracked value.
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
     * If the driver's close throws, the flag is not set, so a later close call tries the whole
     * sequence again.
     */
    public void close() throws SQLException {
        if (!closed) {
            this.underlyingImpl.close();
            // With delayed transaction close and a metric that is still open, the metric is closed
            // first and its own end time is used as the row timestamp. In every other case the
            // current clock time is recorded instead.
            if (this.metric.delayTransactionClose() && !metric.isFinished()) {
                metric.close();
                this.metric.updateRowAggragateValues(metric.getEndTime(), rowHighWaterMark);
            } else {
                this.metric.updateRowAggragateValues(System.currentTimeMillis(), rowHighWaterMark);
            }
            // Runs once per instance, after the aggregates are written, so the wrapper sees the
            // final row count.
            this.wrapper.handle(this.metric, true);
        }
        // Set after the if block, so a repeated close call only reassigns true and performs no
        // work.
        closed = true;

    }

    /**
     * deleteRow, insertRow and the update methods act on driver rows only. None of them adjusts
     * the tracked row count or the high-water mark.
     */
    public void deleteRow() throws SQLException {
        this.underlyingImpl.deleteRow();
    }

    public int findColumn(String columnName) throws SQLException {
        return this.underlyingImpl.findColumn(columnName);
    }

    /**
     * first() always maps to tracked position 1. It can therefore trip the row limit only when the
     * limit is set below 1, which the nonzero check in advanceCursorAndLog rules out for a limit
     * of 0.
     */
    public boolean first() throws SQLException {
        boolean retval = this.underlyingImpl.first();

        if (retval) {
            if(advanceCursorAndLog(1)){
                return retval;
            } else {
                return false;
            }
        }
        return false;
    }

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

    /**
     * Both getBigDecimal overloads with a scale argument forward the scale unchanged and use the
     * same column addressing as the other getters.
     */
    public BigDecimal getBigDecimal(int columnIndex, int scale) throws SQLException {
        return this.underlyingImpl.getBigDecimal(columnIndex, scale);
    }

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
     * The raw Map is passed straight to the driver, which applies its own type mapping rules.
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
     * Returns the driver's row number, not the tracked row. The two can differ after previous,
     * afterLast, beforeFirst or last, because those moves update the tracked value differently or
     * not at all.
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

    /**
     * The deprecated unicode stream getters are still forwarded so callers of the older API keep
     * working through the wrapper.
     */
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
     * The tracker receives 0 for last(). The high-water mark therefore stays where it was, the row
     * limit cannot trip on this move, and a following next() counts on from 1.
     */
    public boolean last() throws SQLException {
        boolean retval = this.underlyingImpl.last();
        if (retval) {
            if(advanceCursorAndLog(0)){
                return retval;
            } else {
                return false;
            }
        }
        return false;
    }

    public void moveToCurrentRow() throws SQLException {
        this.underlyingImpl.moveToCurrentRow();
    }

    public void moveToInsertRow() throws SQLException {
        this.underlyingImpl.moveToInsertRow();
    }

    /**
     * A false from the driver (end of data) returns at once without touching the tracker. The
     * limit and the notifications are checked only for rows that really exist.
     */
    public boolean next() throws SQLException {
        boolean retval = this.underlyingImpl.next();

        if (retval) {
            // Counts one more than the tracked position. With a rowlimit of 100, the 101st
            // successful next() makes the tracker return false, so a loop like while (rs.next())
            // ends after 100 rows.
            if(advanceCursorAndLog(row + 1)){
                return retval;
            } else {
                return false;
            }
        }
        return false;
    }

    /**
     * The tracked row is not decreased here, so a later next() keeps counting upward from the
     * highest tracked value rather than from the driver's position.
     */
    public boolean previous() throws SQLException {
        return this.underlyingImpl.previous();
    }

    public void refreshRow() throws SQLException {
        this.underlyingImpl.refreshRow();
    }

    /**
     * Offsets the tracked position by the argument. From row 10, relative(5) gives 15 and
     * relative(-3) gives 7, and only an upward move can raise the high-water mark or trip the
     * limit.
     */
    public boolean relative(int rows) throws SQLException {
        boolean retval = this.underlyingImpl.relative(rows);
        if (retval) {
            if(advanceCursorAndLog(row + rows)){
                return retval;
            } else {
                return false;
            }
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

    /**
     * Fetch hints go to the driver unchanged. They affect the driver's round trips, not the rows
     * this class counts.
     */
    public void setFetchDirection(int direction) throws SQLException {
        this.underlyingImpl.setFetchDirection(direction);
    }

    public void setFetchSize(int rows) throws SQLException {
        this.underlyingImpl.setFetchSize(rows);
    }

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

    public boolean wasNull() throws SQLException {
        return this.underlyingImpl.wasNull();
    }

    /**
     * Called only after the driver has confirmed a move. It returns true to let the move stand,
     * returns false to hide a move past the row limit, and throws when the transaction is marked
     * for killing. The position and the mark are updated before the kill check, so they still
     * reflect the attempted move when the exception is thrown.
     */
    private boolean advanceCursorAndLog(long newCursorPos) throws SQLException {
        // Highwater mark
        rowHighWaterMark = newCursorPos > rowHighWaterMark ? newCursorPos : rowHighWaterMark;
        // advance the cursor
        long oldCursorPos = row;
        row = newCursorPos;
        // The move proceeds only if neither this metric nor its master transaction (when there is
        // one) is KILL_PENDING. Either one being pending sends control to the kill branch.
        if (metric.getStatus() != ETransactionStatus.KILL_PENDING &&
                (metric.getMasterTransaction() == null || metric.getMasterTransaction().getStatus() != ETransactionStatus.KILL_PENDING)) {
            // row limit reached?
            if (wrapper.rowlimit != 0 && row > wrapper.rowlimit) {
                // Flags the metric so the limit hit can be seen once the metric is handled at
                // close.
                metric.rowLimiterActivated = true;
                // Rolls the tracked position back to where it was before the move. Repeated next()
                // calls past the limit then keep comparing from the limit value, for example 100
                // plus 1, and keep returning false.
                row = oldCursorPos;
                // The mark is set to the pre-move position rather than kept, so the reported row
                // count equals the position where the cursor was stopped.
                rowHighWaterMark = oldCursorPos;
                // Returning here also skips the notification and reminder checks for the rejected
                // row.
                return false;  // the cursor move is then reported to the client as unsuccessful
            }


            // A notifyAfter of 0 turns off both the notification and the reminders, because the
            // reminder checks sit inside this block.
            if (wrapper.notifyAfter != 0) {
                // Uses >= so the notification fires on the threshold row itself, or on the first
                // row past it when absolute or relative jumps over it.
                if (row >= wrapper.notifyAfter && !haveNotified) {
                    JDBCLogger.logNotification(wrapper.notifyAfter, metric);
                    haveNotified = true;
                }

                if (wrapper.remindAfter != 0) {
                    if (wrapper.notifyAfter != 0) {
                        // Reminders start strictly after the threshold and fire on multiples of
                        // remindAfter. With notifyAfter 1000 and remindAfter 500, rows 1000 logs
                        // the notification only, and rows 1500, 2000 and so on each log a
                        // reminder. A jump by relative or absolute that skips a multiple logs no
                        // reminder for it.
                        if (row > wrapper.notifyAfter && (row % wrapper.remindAfter == 0)) {
                            JDBCLogger.logReminder(wrapper.remindAfter, row, metric);
                        }
                    } else {
                        if (row > 0 && (row % wrapper.remindAfter == 0)) {
                            JDBCLogger.logReminder(wrapper.remindAfter, row, metric);
                        }
                    }
                }
            }
            // The move stands, whether or not anything was logged.
            return true;
        } else {
            // The status moves from pending to KILLED before the exception is raised, so the
            // metric already shows the kill when the caller catches the SQLException.
            metric._setStatus(ETransactionStatus.KILLED);
            // The exception is raised from inside the cursor method, so the application's read
            // loop stops with this SQLException instead of a false return.
            throw Wrapper.generateSQLException(8, "Guard kill pending for this transaction.");
        }
    }

    /**
     * Only the driver object's class is checked. The surrogate's own interfaces are not, so an
     * iface the surrogate implements but the driver class does not yields false.
     */
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        return iface.isAssignableFrom(underlyingImpl.getClass());
    }

    @SuppressWarnings("unchecked")
    public <T> T unwrap(Class<T> iface) throws SQLException {
        // The generic cast is not checked at runtime. A wrong iface therefore shows up as a
        // ClassCastException where the caller uses the result, not inside this method.
        return (T) underlyingImpl;
    }

    public int getHoldability() throws SQLException {
        return underlyingImpl.getHoldability();
    }

    /**
     * Like the methods above, the JDBC 4 getters forward directly and do not affect row tracking.
     */
    public Reader getNCharacterStream(int columnIndex) throws SQLException {
        return underlyingImpl.getNCharacterStream(columnIndex);
    }

    public Reader getNCharacterStream(String columnName) throws SQLException {
        return underlyingImpl.getNCharacterStream(columnName);
    }

    public NClob getNClob(int columnIndex) throws SQLException {
        return underlyingImpl.getNClob(columnIndex);
    }

    public NClob getNClob(String columnName) throws SQLException {
        return underlyingImpl.getNClob(columnName);
    }

    public String getNString(int columnIndex) throws SQLException {
        return underlyingImpl.getNString(columnIndex);
    }

    public String getNString(String columnName) throws SQLException {
        return underlyingImpl.getNString(columnName);
    }

    /**
     * Type conversion to the requested class is done by the driver, and the result is returned
     * without change.
     */
    public <T> T getObject(int columnIndex, Class<T> type) throws SQLException {
        return underlyingImpl.getObject(columnIndex, type);
    }

    public <T> T getObject(String columnName, Class<T> type) throws SQLException {
        return underlyingImpl.getObject(columnName, type);
    }

    public RowId getRowId(int columnIndex) throws SQLException {
        return underlyingImpl.getRowId(columnIndex);
    }

    public RowId getRowId(String columnName) throws SQLException {
        return underlyingImpl.getRowId(columnName);
    }

    public SQLXML getSQLXML(int columnIndex) throws SQLException {
        return underlyingImpl.getSQLXML(columnIndex);
    }

    public SQLXML getSQLXML(String columnName) throws SQLException {
        return underlyingImpl.getSQLXML(columnName);
    }

    /**
     * Reports the driver's state, not the closed flag. If the driver's close threw, this can
     * differ from what the surrogate's close has finished.
     */
    public boolean isClosed() throws SQLException {
        return underlyingImpl.isClosed();
    }

    /**
     * The JDBC 4 update overloads without a length, or with a long length, forward to the driver's
     * matching signatures. The int-length versions above go to the older overloads.
     */
    public void updateAsciiStream(int columnIndex, InputStream x) throws SQLException {
        underlyingImpl.updateAsciiStream(columnIndex, x);
    }

    public void updateAsciiStream(String columnName, InputStream x) throws SQLException {
        underlyingImpl.updateAsciiStream(columnName, x);
    }

    public void updateAsciiStream(int columnIndex, InputStream x, long length) throws SQLException {
        underlyingImpl.updateAsciiStream(columnIndex, x, length);
    }

    public void updateAsciiStream(String columnName, InputStream x, long length) throws SQLException {
        underlyingImpl.updateAsciiStream(columnName, x, length);
    }

    public void updateBinaryStream(int columnIndex, InputStream x) throws SQLException {
        underlyingImpl.updateBinaryStream(columnIndex, x);
    }

    public void updateBinaryStream(String columnName, InputStream x) throws SQLException {
        underlyingImpl.updateBinaryStream(columnName, x);
    }

    public void updateBinaryStream(int columnIndex, InputStream x, long length) throws SQLException {
        underlyingImpl.updateBinaryStream(columnIndex, x, length);
    }

    public void updateBinaryStream(String columnName, InputStream x, long length) throws SQLException {
        underlyingImpl.updateBinaryStream(columnName, x, length);
    }

    public void updateBlob(int columnIndex, InputStream x) throws SQLException {
        underlyingImpl.updateBlob(columnIndex, x);
    }

    public void updateBlob(String columnName, InputStream x) throws SQLException {
        underlyingImpl.updateBlob(columnName, x);
    }

    public void updateBlob(int columnIndex, InputStream x, long length) throws SQLException {
        underlyingImpl.updateBlob(columnIndex, x, length);
    }

    public void updateBlob(String columnName, InputStream x, long length) throws SQLException {
        underlyingImpl.updateBlob(columnName, x, length);
    }

    public void updateCharacterStream(int columnIndex, Reader x) throws SQLException {
        underlyingImpl.updateCharacterStream(columnIndex, x);
    }

    public void updateCharacterStream(String columnName, Reader x) throws SQLException {
        underlyingImpl.updateCharacterStream(columnName, x);
    }

    public void updateCharacterStream(int columnIndex, Reader x, long length) throws SQLException {
        underlyingImpl.updateCharacterStream(columnIndex, x, length);
    }

    public void updateCharacterStream(String columnName, Reader x, long length) throws SQLException {
        underlyingImpl.updateCharacterStream(columnName, x, length);
    }

    public void updateClob(int columnIndex, Reader x) throws SQLException {
        underlyingImpl.updateClob(columnIndex, x);
    }

    public void updateClob(String columnName, Reader x) throws SQLException {
        underlyingImpl.updateClob(columnName, x);
    }

    public void updateClob(int columnIndex, Reader x, long length) throws SQLException {
        underlyingImpl.updateClob(columnIndex, x, length);
    }

    public void updateClob(String columnName, Reader x, long length) throws SQLException {
        underlyingImpl.updateClob(columnName, x, length);
    }

    public void updateNCharacterStream(int columnIndex, Reader x) throws SQLException {
        underlyingImpl.updateNCharacterStream(columnIndex, x);
    }

    public void updateNCharacterStream(String columnName, Reader x) throws SQLException {
        underlyingImpl.updateNCharacterStream(columnName, x);
    }

    public void updateNCharacterStream(int columnIndex, Reader x, long length) throws SQLException {
        underlyingImpl.updateNCharacterStream(columnIndex, x, length);
    }

    public void updateNCharacterStream(String columnName, Reader x, long length) throws SQLException {
        underlyingImpl.updateNCharacterStream(columnName, x, length);
    }

    /**
     * There are two updateNClob families: one takes an NClob object and the other takes a Reader,
     * with or without a long length. All of them go to the driver's matching overload.
     */
    public void updateNClob(int columnIndex, NClob x) throws SQLException {
        underlyingImpl.updateNClob(columnIndex, x);
    }

    public void updateNClob(String columnName, NClob x) throws SQLException {
        underlyingImpl.updateNClob(columnName, x);
    }

    public void updateNClob(int columnIndex, Reader x) throws SQLException {
        underlyingImpl.updateNClob(columnIndex, x);
    }

    public void updateNClob(String columnName, Reader x) throws SQLException {
        underlyingImpl.updateNClob(columnName, x);
    }

    public void updateNClob(int columnIndex, Reader x, long length) throws SQLException {
        underlyingImpl.updateNClob(columnIndex, x, length);
    }

    public void updateNClob(String columnName, Reader x, long length) throws SQLException {
        underlyingImpl.updateNClob(columnName, x, length);
    }

    public void updateNString(int columnIndex, String x) throws SQLException {
        underlyingImpl.updateNString(columnIndex, x);
    }

    public void updateNString(String columnName, String x) throws SQLException {
        underlyingImpl.updateNString(columnName, x);
    }

    public void updateRowId(int columnIndex, RowId x) throws SQLException {
        underlyingImpl.updateRowId(columnIndex, x);
    }

    public void updateRowId(String columnName, RowId x) throws SQLException {
        underlyingImpl.updateRowId(columnName, x);
    }

    public void updateSQLXML(int columnIndex, SQLXML x) throws SQLException {
        underlyingImpl.updateSQLXML(columnIndex, x);
    }

    public void updateSQLXML(String columnName, SQLXML x) throws SQLException {
        underlyingImpl.updateSQLXML(columnName, x);
    }

    /**
     * Replaces the mark outright, so it can lower it as well as raise it. Later tracked moves only
     * raise it from this value, and close reports whatever the value is at that time.
     */
    public void setRowHighWaterMark(long mark) {
        this.rowHighWaterMark = mark;
    }

    /**
     * Used by the CLASSNAME initialiser to resolve the class by name through the calling class's
     * loader.
     */
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            // The checked ClassNotFoundException is turned into an Error with the original
            // exception kept as its cause, so static initialisation can throw it without a checked
            // exception clause.
            NoClassDefFoundError error = new NoClassDefFoundError();
            error.initCause(e);
            throw error;
        }
    }
}
