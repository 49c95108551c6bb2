/*
 * Presents a ColdFusion QueryTable that forwards each overridden ResultSet operation to a
 * ResultSetSurrogate built over the same underlying table, and reports a JDBC metric when it is
 * closed. The constructor casts the given ResultSet to QueryTable, calls the inherited
 * makeShallowCopy on it, and keeps the wrapper and metric for use in close(). Every overridden
 * call other than close() goes to rss. Most of the older JDBC methods catch SQLException and
 * return false, 0 or null, or simply return. updateArray, unwrap and the methods from
 * getHoldability onward let the exception propagate. close() closes the underlying table, stamps
 * the metric with an end time and row count and hands it to the wrapper, at most once per object.
 */
package com.valbevan.fusionreactor.jdbc.coldfusion;

import coldfusion.sql.QueryTable;

import com.valbevan.fusionreactor.jdbc.JDBCMetricHolder;
import com.valbevan.fusionreactor.jdbc.MeasurableStatement;
import com.valbevan.fusionreactor.jdbc.ResultSetSurrogate;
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
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

/**
 * Because this extends QueryTable, an instance can be passed wherever ColdFusion code expects a
 * QueryTable, while the overrides below route the calls through rss.
 */
public class CFQueryTableResultSetSurrogate extends QueryTable {

	/**
	 * Receives every overridden call except close(). It is built from the same ResultSet, wrapper
	 * and metric as this object, plus the owning statement, which is kept only there.
	 */
	private ResultSetSurrogate rss;
	/**
	 * The same object as the constructor argument, held under its QueryTable type so that close()
	 * can call close() and getRowCount() on it directly.
	 */
	private QueryTable underlyingImpl; 
	/**
	 * Timing and row-count record for this result. It is shared with rss, and close() finishes it
	 * and reports it.
	 */
	private JDBCMetricHolder metric;
	/**
	 * Set to true in the finally block of close() whether or not the closing steps succeeded, so
	 * the metric is handed to the wrapper at most once. isClosed() does not read it.
	 */
	private boolean closed;
	/**
	 * Target of handle(metric) at the end of close().
	 */
	private Wrapper wrapper;
	
	/**
	 * The argument must be a QueryTable at run time. Otherwise the cast in the first statement
	 * throws ClassCastException before any field is assigned. owner goes only to rss.
	 */
	public CFQueryTableResultSetSurrogate(ResultSet underlyingImpl, Wrapper wrapper, JDBCMetricHolder metric, MeasurableStatement owner) {
		
		// Runs before any field of this class is assigned, so nothing here can depend on rss or
		// metric during the call. Inherited methods not overridden below act on the state this
		// call leaves behind.
		makeShallowCopy((QueryTable)underlyingImpl, -1);
		
		this.underlyingImpl = (QueryTable)underlyingImpl;
		this.wrapper = wrapper;
		this.metric = metric;
		rss = new ResultSetSurrogate(underlyingImpl, wrapper, metric, owner);
		// close() does its work only while this is false.
		closed = false;
	}
	
	/**
	 * This is the pattern for most methods below: forward to rss and turn a SQLException into a
	 * plain return value. Here the caller sees false both when rss answers false and when it
	 * throws.
	 */
	@Override
	public boolean absolute(int row) {
		try {
			return rss.absolute(row);
		} catch (SQLException e) {
			return false;
		}
	}

	/**
	 * Void cursor moves swallow the SQLException, so the caller returns normally whether or not
	 * the move happened.
	 */
	@Override
	public void afterLast() {
		try {
			rss.afterLast();
		} catch (SQLException e) {
			//no-op
		}
	}

	@Override
	public void beforeFirst()  {
		try {
			rss.beforeFirst();
		} catch (SQLException e) {
			//no-op
		}
	}

	@Override
	public void cancelRowUpdates() {
		try {
			rss.cancelRowUpdates();
		} catch (SQLException e) {
			//no-op
		}
	}

	@Override
	public void clearWarnings() {
		try {
			rss.clearWarnings();
		} catch (SQLException e) {
			//no-op
		}
	}

	/**
	 * Only the first call does any work. Later calls fall straight through to finally. Because
	 * every Throwable, Errors included, is caught, close() never throws to its caller.
	 */
	@Override
	public void close() {
		try {
			if (!closed) {
				// Closes the underlying table directly rather than through rss. If this throws,
				// the metric steps below are skipped, and since finally still sets closed, a later
				// close() will not retry them.
				underlyingImpl.close();
				// When the metric delays its close and has not finished, it is closed here and its
				// own end time is used. Otherwise the current clock is used. Example: with delay
				// off and 3 rows in the table, the aggregates receive System.currentTimeMillis()
				// and 3.
				if(metric.delayTransactionClose() && !metric.isFinished()) {
					metric.close();
					// getEndTime() is read only after metric.close() above has run.
					metric.updateRowAggragateValues(metric.getEndTime(), underlyingImpl.getRowCount());
				}
				else {
					metric.updateRowAggragateValues(System.currentTimeMillis(), underlyingImpl.getRowCount());
				}
				// Reached on both branches. It is skipped only if an earlier step threw.
				wrapper.handle(metric);
			}
		} catch (Throwable t) {
			//no-op
		} finally {
			// Being in finally, this marks the object closed even when a step above failed.
			closed = true;
		}
	}

	/**
	 * Unlike the other void forwards, a failure here is printed to standard error with
	 * printStackTrace and then dropped.
	 */
	@Override
	public void deleteRow() {
		try {
			rss.deleteRow();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns 0 on failure. JDBC column indexes start at 1, so 0 never names a real column, and
	 * passing it to an index getter asks rss for a column that does not exist.
	 */
	@Override
	public int findColumn(String columnName) {
		try {
			return rss.findColumn(columnName);
		} catch (SQLException e) {
			return 0;
		}
	}

	/**
	 * Absolute moves such as first() and last() report failure as false, the same answer as for a
	 * result with no rows.
	 */
	@Override
	public boolean first() {
		try {
			return rss.first();
		} catch (SQLException e) {
			return false;
		}
	}

	/**
	 * Object-valued getters return null on failure, the same value JDBC uses for SQL NULL.
	 * wasNull() is the only way to tell the two apart, and only if rss answers it.
	 */
	@Override
	public Array getArray(int i) {
		try {
			return rss.getArray(i);
		} catch (SQLException e) {
			return null;
		}
	}

	@Override
	public Array getArray(String colName) {
		try {
			return rss.getArray(colName);
		} catch (SQLException e) {
			return null;
		}
	}

	@Override
	public InputStream getAsciiStream(int columnIndex) {
		try {
			return rss.getAsciiStream(columnIndex);
		} catch (SQLException e) {
			return null;
		}
	}

	@Override
	public InputStream getAsciiStream(String columnName) {
		try {
			return rss.getAsciiStream(columnName);
		} catch (SQLException e) {
			return null;
		}
	}

	/**
	 * Both scale overloads pass the scale through unchanged. This class does no rounding of its
	 * own.
	 */
	@Override
	public BigDecimal getBigDecimal(int columnIndex, int scale) {
		try {
			return rss.getBigDecimal(columnIndex, scale);
		} catch (SQLException e) {
			return null;
		}
	}

	@Override
	public BigDecimal getBigDecimal(int columnIndex) {
		try {
			return rss.getBigDecimal(columnIndex);
		} catch (SQLException e) {
			return null;
		}
	}

	@Override
	public BigDecimal getBigDecimal(String columnName, int scale) {
		try {
			return rss.getBigDecimal(columnName, scale);
		} catch (SQLException e) {
			return null;
		}
	}

	@Override
	public BigDecimal getBigDecimal(String columnName) {
		try {
			return rss.getBigDecimal(columnName);
		} catch (SQLException e) {
			return  null;
		}
	}

	@Override
	public InputStream getBinaryStream(int columnIndex) {
		try {
			return rss.getBinaryStream(columnIndex);
		} catch (SQLException e) {
			return null;
		}
	}

	@Override
	public InputStream getBinaryStream(String columnName) {
		try {
			return rss.getBinaryStream(columnName);
		} catch (SQLException e) {
			return null;
		}
	}

	/**
	 * A null Blob may mean SQL NULL or a swallowed SQLException.
	 */
	@Override
	public Blob getBlob(int i) {
		try {
			return rss.getBlob(i);
		} catch (SQLException e) {
			return null;
		}
	}

	@Override
	public Blob getBlob(String colName) {
		try {
			return rss.getBlob(colName);
		} catch (SQLException e) {
			return null;
		}
	}

	/**
	 * Primitive getters return false or zero on failure, the same values JDBC gives for SQL NULL.
	 * Callers need wasNull() to distinguish them from real data.
	 */
	@Override
	public boolean getBoolean(int columnIndex) {
		try {
			return rss.getBoolean(columnIndex);
		} catch (SQLException e) {
			return false;
		}
	}

	@Override
	public boolean getBoolean(String columnName) {
		try {
			return rss.getBoolean(columnName);
		} catch (SQLException e) {
			return false;
		}
	}

	@Override
	public byte getByte(int columnIndex) {
		try {
			return rss.getByte(columnIndex);
		} catch (SQLException e) {
			return 0;
		}
	}

	@Override
	public byte getByte(String columnName) {
		try {
			return rss.getByte(columnName);
		} catch (SQLException e) {
			return 0;
		}
	}

	@Override
	public byte[] getBytes(int columnIndex) {
		try {
			return rss.getBytes(columnIndex);
		} catch (SQLException e) {
			return null;
		}
	}

	@Override
	public byte[] getBytes(String columnName) {
		try {
			return rss.getBytes(columnName);
		} catch (SQLException e) {
			return null;
		}
	}

	/**
	 * The Reader comes from rss as is. Closing it is left to the caller.
	 */
	@Override
	public Reader getCharacterStream(int columnIndex) {
		try {
			return rss.getCharacterStream(columnIndex);
		} catch (SQLException e) {
			return null;
		}
	}

	@Override
	public Reader getCharacterStream(String columnName) {
		try {
			return rss.getCharacterStream(columnName);
		} catch (SQLException e) {
			return null;
		}
	}

	@Override
	public Clob getClob(int i) {
		try {
			return rss.getClob(i);
		} catch (SQLException e) {
			return null;
		}
	}

	@Override
	public Clob getClob(String colName) {
		try {
			return rss.getClob(colName);
		} catch (SQLException e) {
			return null;
		}
	}

	/**
	 * 0 on failure matches none of the ResultSet.CONCUR_* constants, so a caller comparing against
	 * them sees neither read-only nor updatable.
	 */
	@Override
	public int getConcurrency() {
		try {
			return rss.getConcurrency();
		} catch (SQLException e) {
			return 0;
		}
	}

	@Override
	public String getCursorName() {
		try {
			return rss.getCursorName();
		} catch (SQLException e) {
			return null;
		}
	}

	/**
	 * The Calendar goes to rss as given. This class neither checks it for null nor applies it
	 * itself.
	 */
	@Override
	public Date getDate(int columnIndex, Calendar cal){
		try {
			return rss.getDate(columnIndex, cal);
		} catch (SQLException e) {
			return null;
		}
	}

	@Override
	public Date getDate(int columnIndex) {
		try {
			return rss.getDate(columnIndex);
		} catch (SQLException e) {
			return null;
		}
	}

	@Override
	public Date getDate(String columnName, Calendar cal){
		try {
			return rss.getDate(columnName, cal);
		} catch (SQLException e) {
			return null;
		}
	}

	@Override
	public Date getDate(String columnName){
		try {
			return rss.getDate(columnName);
		} catch (SQLException e) {
			return null;
		}
	}

	@Override
	public double getDouble(int columnIndex) {
		try {
			return rss.getDouble(columnIndex);
		} catch (SQLException e) {
			return 0D;
		}
	}

	@Override
	public double getDouble(String columnName) {
		try {
			return rss.getDouble(columnName);
		} catch (SQLException e) {
			return 0D;
		}
	}

	/**
	 * 0 on failure matches none of the ResultSet.FETCH_* constants.
	 */
	@Override
	public int getFetchDirection() {
		try {
			return rss.getFetchDirection();
		} catch (SQLException e) {
			return 0;
		}
	}

	/**
	 * 0 on failure is also the JDBC hint that means no preferred fetch size, so a failure reads as
	 * an unset size.
	 */
	@Override
	public int getFetchSize() {
		try {
			return rss.getFetchSize();
		} catch (SQLException e) {
			return 0;
		}
	}

	@Override
	public float getFloat(int columnIndex) {
		try {
			return rss.getFloat(columnIndex);
		} catch (SQLException e) {
			return 0F;
		}
	}

	@Override
	public float getFloat(String columnName) {
		try {
			return rss.getFloat(columnName);
		} catch (SQLException e) {
			return 0F;
		}
	}

	@Override
	public int getInt(int columnIndex) {
		try {
			return rss.getInt(columnIndex);
		} catch (SQLException e) {
			return 0;
		}
	}

	@Override
	public int getInt(String columnName) {
		try {
			return rss.getInt(columnName);
		} catch (SQLException e) {
			return 0;
		}
	}

	@Override
	public long getLong(int columnIndex) {
		try {
			return rss.getLong(columnIndex);
		} catch (SQLException e) {
			return 0L;
		}
	}

	@Override
	public long getLong(String columnName) {
		try {
			return rss.getLong(columnName);
		} catch (SQLException e) {
			return 0L;
		}
	}
	
	/**
	 * A null here means rss threw. Callers that read column names or types from the metadata must
	 * handle it.
	 */
	@Override
	public ResultSetMetaData getMetaData() {
		try {
			return rss.getMetaData();
		} catch (SQLException e) {
			return null;
		}
	}

	/**
	 * The raw Map of SQL-type mappings is passed to rss without checking or copying.
	 */
	@Override
	public Object getObject(int columnIndex, Map map){
		try {
			return rss.getObject(columnIndex, map);
		} catch (SQLException e) {
			return null;
		}
	}

	@Override
	public Object getObject(int columnIndex) {
		try {
			return rss.getObject(columnIndex);
		} catch (SQLException e) {
			return null;
		}
	}

	@Override
	public Object getObject(String columnName, Map map){
		try {
			return rss.getObject(columnName, map);
		} catch (SQLException e) {
			return null;
		}
	}

	@Override
	public Object getObject(String columnName){
		try {
			return rss.getObject(columnName);
		} catch (SQLException e) {
			return null;
		}
	}

	@Override
	public Ref getRef(int i) {
		try {
			return rss.getRef(i);
		} catch (SQLException e) {
			return null;
		}
	}

	@Override
	public Ref getRef(String colName) {
		try {
			return rss.getRef(colName);
		} catch (SQLException e) {
			return null;
		}
	}

	/**
	 * 0 on failure is also the JDBC answer when there is no current row, so a failure looks like a
	 * cursor outside the rows.
	 */
	@Override
	public int getRow() {
		try {
			return rss.getRow();
		} catch (SQLException e) {
			return 0;
		}
	}

	@Override
	public short getShort(int columnIndex) {
		try {
			return rss.getShort(columnIndex);
		} catch (SQLException e) {
			return (short)0;
		}
	}

	@Override
	public short getShort(String columnName) {
		try {
			return rss.getShort(columnName);
		} catch (SQLException e) {
			return (short)0;
		}
	}

	/**
	 * null on failure is also what JDBC returns for a result set not produced by a Statement.
	 */
	@Override
	public Statement getStatement(){
		try {
			return rss.getStatement();
		} catch (SQLException e) {
			return null;
		}
	}

	/**
	 * A null String may come from a SQL NULL column, a bad column index or name, or any other
	 * SQLException in rss.
	 */
	@Override
	public String getString(int columnIndex){
		try {
			return rss.getString(columnIndex);
		} catch (SQLException e) {
			return null;
		}
	}

	@Override
	public String getString(String columnName){
		try {
			return rss.getString(columnName);
		} catch (SQLException e) {
			return null;
		}
	}

	@Override
	public Time getTime(int columnIndex, Calendar cal){
		try {
			return rss.getTime(columnIndex, cal);
		} catch (SQLException e) {
			return null;
		}
	}

	@Override
	public Time getTime(int columnIndex){
		try {
			return rss.getTime(columnIndex);
		} catch (SQLException e) {
			return null;
		}
	}

	@Override
	public Time getTime(String columnName, Calendar cal){
		try {
			return rss.getTime(columnName, cal);
		} catch (SQLException e) {
			return null;
		}
	}

	@Override
	public Time getTime(String columnName){
		try {
			return rss.getTime(columnName);
		} catch (SQLException e) {
			return null;
		}
	}

	/**
	 * The Calendar overloads of getTimestamp, like getDate and getTime, hand the Calendar to rss
	 * unchanged.
	 */
	@Override
	public Timestamp getTimestamp(int columnIndex, Calendar cal){
		try {
			return rss.getTimestamp(columnIndex, cal);
		} catch (SQLException e) {
			return null;
		}
	}

	@Override
	public Timestamp getTimestamp(int columnIndex){
		try {
			return rss.getTimestamp(columnIndex);
		} catch (SQLException e) {
			return null;
		}
	}

	@Override
	public Timestamp getTimestamp(String columnName, Calendar cal){
		try {
			return rss.getTimestamp(columnName, cal);
		} catch (SQLException e) {
			return null;
		}
	}

	@Override
	public Timestamp getTimestamp(String columnName){
		try {
			return rss.getTimestamp(columnName);
		} catch (SQLException e) {
			return null;
		}
	}

	/**
	 * 0 on failure matches none of the ResultSet.TYPE_* constants.
	 */
	@Override
	public int getType() {
		try {
			return rss.getType();
		} catch (SQLException e) {
			return 0;
		}
	}

	@Override
	public InputStream getUnicodeStream(int columnIndex){
		try {
			return rss.getUnicodeStream(columnIndex);
		} catch (SQLException e) {
			return null;
		}
	}

	@Override
	public InputStream getUnicodeStream(String columnName){
		try {
			return rss.getUnicodeStream(columnName);
		} catch (SQLException e) {
			return null;
		}
	}

	@Override
	public URL getURL(int columnIndex){
		try {
			return rss.getURL(columnIndex);
		} catch (SQLException e) {
			return null;
		}
	}

	@Override
	public URL getURL(String columnName){
		try {
			return rss.getURL(columnName);
		} catch (SQLException e) {
			return null;
		}
	}

	/**
	 * null on failure is also the JDBC answer when no warnings are pending.
	 */
	@Override
	public SQLWarning getWarnings(){
		try {
			return rss.getWarnings();
		} catch (SQLException e) {
			return null;
		}
	}

	/**
	 * A failed insert is dropped without any signal, and the caller returns normally.
	 */
	@Override
	public void insertRow() {
		try {
			rss.insertRow();
		} catch (SQLException e) {
			//no-op
		}
	}

	/**
	 * Position tests answer false on failure, so a failure reads as the cursor being in none of
	 * the tested positions.
	 */
	@Override
	public boolean isAfterLast() {
		try {
			return rss.isAfterLast();
		} catch (SQLException e) {
			return false;
		}
	}

	@Override
	public boolean isBeforeFirst(){
		try {
			return rss.isBeforeFirst();
		} catch (SQLException e) {
			return false;
		}
	}

	@Override
	public boolean isFirst(){
		try {
			return rss.isFirst();
		} catch (SQLException e) {
			return false;
		}
	}

	@Override
	public boolean isLast(){
		try {
			return rss.isLast();
		} catch (SQLException e) {
			return false;
		}
	}

	@Override
	public boolean last(){
		try {
			return rss.last();
		} catch (SQLException e) {
			return false;
		}
	}

	/**
	 * moveToCurrentRow and moveToInsertRow both drop failures. A later insertRow or update call
	 * then runs against wherever rss left the cursor.
	 */
	@Override
	public void moveToCurrentRow() {
		try {
			rss.moveToCurrentRow();
		} catch (SQLException e) {
			//no-op
		}
	}

	@Override
	public void moveToInsertRow(){
		try {
			rss.moveToInsertRow();
		} catch (SQLException e) {
			//no-op
		}
	}

	/**
	 * false on failure is the same value that ends a row loop. An error during iteration therefore
	 * stops a while (next()) loop as if the rows had run out.
	 */
	@Override
	public boolean next(){
		try {
			return rss.next();
		} catch (SQLException e) {
			return false;
		}
	}

	@Override
	public boolean previous() {
		try {
			return rss.previous();
		} catch (SQLException e) {
			return false;
		}
	}

	@Override
	public void refreshRow() {
		try {
			rss.refreshRow();
		} catch (SQLException e) {
			//no-op
		}
	}

	/**
	 * rows may be negative, zero or positive. It reaches rss unchanged, and any failure comes back
	 * as false.
	 */
	@Override
	public boolean relative(int rows){
		try {
			return rss.relative(rows);
		} catch (SQLException e) {
			return false;
		}
	}

	@Override
	public boolean rowDeleted(){
		try {
			return rss.rowDeleted();
		} catch (SQLException e) {
			return false;
		}
	}

	@Override
	public boolean rowInserted(){
		try {
			return rss.rowInserted();
		} catch (SQLException e) {
			return false;
		}
	}

	@Override
	public boolean rowUpdated(){
		try {
			return rss.rowUpdated();
		} catch (SQLException e) {
			return false;
		}
	}

	/**
	 * A direction that rss rejects is dropped without signal, and the caller returns normally.
	 */
	@Override
	public void setFetchDirection(int direction) {
		try {
			rss.setFetchDirection(direction);
		} catch (SQLException e) {
			//no-op
		}
	}

	@Override
	public void setFetchSize(int rows) {
		try {
			rss.setFetchSize(rows);
		} catch (SQLException e) {
			//no-op
		}
	}

	/**
	 * Unlike the other older update methods, this one declares SQLException and lets it reach the
	 * caller.
	 */
	@Override
	public void updateArray(int columnIndex, Array x) throws SQLException{
		rss.updateArray(columnIndex, x);
	}

	@Override
	public void updateArray(String columnName, Array x) throws SQLException{
		rss.updateArray(columnName, x);
	}

	/**
	 * This int-length overload swallows SQLException, while the long-length and no-length
	 * overloads further down propagate it. The behaviour depends on the overload chosen at compile
	 * time. Example: a length of 10 selects this method, while 10L selects the throwing one.
	 */
	@Override
	public void updateAsciiStream(int columnIndex, InputStream x, int length){
		try {
			rss.updateAsciiStream(columnIndex, x, length);
		} catch (SQLException e) {
			//no-op
		}
	}

	@Override
	public void updateAsciiStream(String columnName, InputStream x, int length){
		try {
			rss.updateAsciiStream(columnName, x, length);
		} catch (SQLException e) {
			//no-op
		}
	}

	/**
	 * Column update methods with old JDBC signatures all swallow failures, so a rejected value
	 * leaves no trace for the caller.
	 */
	@Override
	public void updateBigDecimal(int columnIndex, BigDecimal x) {
		try {
			rss.updateBigDecimal(columnIndex, x);
		} catch (SQLException e) {
			//no-op
		}
	}

	@Override
	public void updateBigDecimal(String columnName, BigDecimal x) {
		try {
			rss.updateBigDecimal(columnName, x);
		} catch (SQLException e) {
			//no-op
		}
	}

	@Override
	public void updateBinaryStream(int columnIndex, InputStream x, int length){
		try {
			rss.updateBinaryStream(columnIndex, x, length);
		} catch (SQLException e) {
			//no-op
		}
	}

	@Override
	public void updateBinaryStream(String columnName, InputStream x, int length){
		try {
			rss.updateBinaryStream(columnName, x, length);
		} catch (SQLException e) {
			//no-op
		}
	}

	@Override
	public void updateBlob(int columnIndex, Blob x) {
		try {
			rss.updateBlob(columnIndex, x);
		} catch (SQLException e) {
			//no-op
		}
	}

	@Override
	public void updateBlob(String columnName, Blob x) {
		try {
			rss.updateBlob(columnName, x);
		} catch (SQLException e) {
			//no-op
		}
	}

	@Override
	public void updateBoolean(int columnIndex, boolean x) {
		try {
			rss.updateBoolean(columnIndex, x);
		} catch (SQLException e) {
			//no-op
		}
	}

	@Override
	public void updateBoolean(String columnName, boolean x) {
		try {
			rss.updateBoolean(columnName, x);
		} catch (SQLException e) {
			//no-op
		}
	}

	@Override
	public void updateByte(int columnIndex, byte x) {
		try {
			rss.updateByte(columnIndex, x);
		} catch (SQLException e) {
			//no-op
		}
	}

	@Override
	public void updateByte(String columnName, byte x) {
		try {
			rss.updateByte(columnName, x);
		} catch (SQLException e) {
			//no-op
		}
	}

	@Override
	public void updateBytes(int columnIndex, byte[] x) {
		try {
			rss.updateBytes(columnIndex, x);
		} catch (SQLException e) {
			//no-op
		}
	}

	@Override
	public void updateBytes(String columnName, byte[] x) {
		try {
			rss.updateBytes(columnName, x);
		} catch (SQLException e) {
			//no-op
		}
	}

	@Override
	public void updateCharacterStream(int columnIndex, Reader x, int length){
		try {
			rss.updateCharacterStream(columnIndex, x, length);
		} catch (SQLException e) {
			//no-op
		}
	}

	@Override
	public void updateCharacterStream(String columnName, Reader reader, int length){
		try {
			rss.updateCharacterStream(columnName, reader, length);
		} catch (SQLException e) {
			//no-op
		}
	}

	@Override
	public void updateClob(int columnIndex, Clob x){
		try {
			rss.updateClob(columnIndex, x);
		} catch (SQLException e) {
			//no-op
		}
	}

	@Override
	public void updateClob(String columnName, Clob x){
		try {
			rss.updateClob(columnName, x);
		} catch (SQLException e) {
			//no-op
		}
	}

	@Override
	public void updateDate(int columnIndex, Date x) {
		try {
			rss.updateDate(columnIndex, x);
		} catch (SQLException e) {
			//no-op
		}
	}

	@Override
	public void updateDate(String columnName, Date x) {
		try {
			rss.updateDate(columnName, x);
		} catch (SQLException e) {
			//no-op
		}
	}

	@Override
	public void updateDouble(int columnIndex, double x) {
		try {
			rss.updateDouble(columnIndex, x);
		} catch (SQLException e) {
			//no-op
		}
	}

	@Override
	public void updateDouble(String columnName, double x) {
		try {
			rss.updateDouble(columnName, x);
		} catch (SQLException e) {
			//no-op
		}
	}

	@Override
	public void updateFloat(int columnIndex, float x) {
		try {
			rss.updateFloat(columnIndex, x);
		} catch (SQLException e) {
			//no-op
		}
	}

	@Override
	public void updateFloat(String columnName, float x) {
		try {
			rss.updateFloat(columnName, x);
		} catch (SQLException e) {
			//no-op
		}
	}

	@Override
	public void updateInt(int columnIndex, int x) {
		try {
			rss.updateInt(columnIndex, x);
		} catch (SQLException e) {
			//no-op
		}
	}

	@Override
	public void updateInt(String columnName, int x) {
		try {
			rss.updateInt(columnName, x);
		} catch (SQLException e) {
			//no-op
		}
	}

	@Override
	public void updateLong(int columnIndex, long x) {
		try {
			rss.updateLong(columnIndex, x);
		} catch (SQLException e) {
			//no-op
		}
	}

	@Override
	public void updateLong(String columnName, long x) {
		try {
			rss.updateLong(columnName, x);
		} catch (SQLException e) {
			//no-op
		}
	}

	/**
	 * Forwards the request to set the column to SQL NULL. A failure is dropped.
	 */
	@Override
	public void updateNull(int columnIndex) {
		try {
			rss.updateNull(columnIndex);
		} catch (SQLException e) {
			//no-op
		}
	}

	@Override
	public void updateNull(String columnName) {
		try {
			rss.updateNull(columnName);
		} catch (SQLException e) {
			//no-op
		}
	}

	/**
	 * scale goes to rss unchanged. The scale-less overloads do not supply one.
	 */
	@Override
	public void updateObject(int columnIndex, Object x, int scale){
		try {
			rss.updateObject(columnIndex, x, scale);
		} catch (SQLException e) {
			//no-op
		}
	}

	@Override
	public void updateObject(int columnIndex, Object x){
		try {
			rss.updateObject(columnIndex, x);
		} catch (SQLException e) {
			//no-op
		}
	}

	@Override
	public void updateObject(String columnName, Object x, int scale){
		try {
			rss.updateObject(columnName, x, scale);
		} catch (SQLException e) {
			//no-op
		}
	}

	@Override
	public void updateObject(String columnName, Object x){
		try {
			rss.updateObject(columnName, x);
		} catch (SQLException e) {
			//no-op
		}
	}

	@Override
	public void updateRef(int columnIndex, Ref x){
		try {
			rss.updateRef(columnIndex, x);
		} catch (SQLException e) {
			//no-op
		}
	}

	@Override
	public void updateRef(String columnName, Ref x){
		try {
			rss.updateRef(columnName, x);
		} catch (SQLException e) {
			//no-op
		}
	}

	/**
	 * A failure to write the changed row is swallowed like the column updates before it, and the
	 * caller returns normally.
	 */
	@Override
	public void updateRow(){
		try {
			rss.updateRow();
		} catch (SQLException e) {
			//no-op
		}
	}

	@Override
	public void updateShort(int columnIndex, short x) {
		try {
			rss.updateShort(columnIndex, x);
		} catch (SQLException e) {
			//no-op
		}
	}

	@Override
	public void updateShort(String columnName, short x) {
		try {
			rss.updateShort(columnName, x);
		} catch (SQLException e) {
			//no-op
		}
	}

	/**
	 * A null x is forwarded as is. How it is treated is up to rss.
	 */
	@Override
	public void updateString(int columnIndex, String x) {
		try {
			rss.updateString(columnIndex, x);
		} catch (SQLException e) {
			//no-op
		}
	}

	@Override
	public void updateString(String columnName, String x) {
		try {
			rss.updateString(columnName, x);
		} catch (SQLException e) {
			//no-op
		}
	}

	@Override
	public void updateTime(int columnIndex, Time x) {
		try {
			rss.updateTime(columnIndex, x);
		} catch (SQLException e) {
			//no-op
		}
	}

	@Override
	public void updateTime(String columnName, Time x) {
		try {
			rss.updateTime(columnName, x);
		} catch (SQLException e) {
			//no-op
		}
	}

	@Override
	public void updateTimestamp(int columnIndex, Timestamp x) {
		try {
			rss.updateTimestamp(columnIndex, x);
		} catch (SQLException e) {
			//no-op
		}
	}

	@Override
	public void updateTimestamp(String columnName, Timestamp x) {
		try {
			rss.updateTimestamp(columnName, x);
		} catch (SQLException e) {
			//no-op
		}
	}

	/**
	 * false on failure makes a null or zero from the preceding getter read as a real value.
	 */
	@Override
	public boolean wasNull() {
		try {
			return rss.wasNull();
		} catch (SQLException e) {
			return false;
		}
	}

	/**
	 * Returns false on failure, while unwrap below propagates its SQLException.
	 */
	@Override
	public boolean isWrapperFor(Class<?> iface) {
		try {
			return rss.isWrapperFor(iface);
		} catch (SQLException e) {
			return false;
		}
	}
	
	/**
	 * The exception from rss reaches the caller. Which interfaces can be unwrapped is decided by
	 * rss.
	 */
	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException {
		return rss.unwrap(iface);
	}

	/**
	 * From here to the end, every method declares SQLException and forwards it uncaught, unlike
	 * the older methods above.
	 */
	@Override
	public int getHoldability() throws SQLException {
		return rss.getHoldability();
	}

	@Override
	public Reader getNCharacterStream(int columnIndex) throws SQLException {
		return rss.getNCharacterStream(columnIndex);
	}

	@Override
	public Reader getNCharacterStream(String columnName) throws SQLException {
		return rss.getNCharacterStream(columnName);
	}

	@Override
	public NClob getNClob(int columnIndex) throws SQLException {
		return rss.getNClob(columnIndex);
	}

	@Override
	public NClob getNClob(String columnName) throws SQLException {
		return rss.getNClob(columnName);
	}

	@Override
	public String getNString(int columnIndex) throws SQLException {
		return rss.getNString(columnIndex);
	}

	@Override
	public String getNString(String columnName) throws SQLException {
		return rss.getNString(columnName);
	}

	/**
	 * The type argument selects the conversion in rss. This method adds none.
	 */
	@Override
	public <T> T getObject(int columnIndex, Class<T> type) throws SQLException {
		return rss.getObject(columnIndex, type);
	}

	@Override
	public <T> T getObject(String columnName, Class<T> type) throws SQLException {
		return rss.getObject(columnName, type);
	}

	@Override
	public RowId getRowId(int columnIndex) throws SQLException {
		return rss.getRowId(columnIndex);
	}

	@Override
	public RowId getRowId(String columnName) throws SQLException {
		return rss.getRowId(columnName);
	}

	@Override
	public SQLXML getSQLXML(int columnIndex) throws SQLException  {
		return rss.getSQLXML(columnIndex);
	}

	@Override
	public SQLXML getSQLXML(String columnName) throws SQLException {
		return rss.getSQLXML(columnName);
	}

	/**
	 * Answers from rss, not from the closed field. close() closes the underlying table without
	 * calling rss.
	 */
	@Override
	public boolean isClosed() throws SQLException {
		return rss.isClosed();
	}

	@Override
	public void updateAsciiStream(int columnIndex, InputStream x) throws SQLException {
		rss.updateAsciiStream(columnIndex, x);
	}

	@Override
	public void updateAsciiStream(String columnName, InputStream x) throws SQLException {
		rss.updateAsciiStream(columnName, x);
	}

	/**
	 * The long-length overload. The int-length version above swallows SQLException, but this one
	 * propagates it.
	 */
	@Override
	public void updateAsciiStream(int columnIndex, InputStream x, long length) throws SQLException {
		rss.updateAsciiStream(columnIndex, x, length);
	}

	@Override
	public void updateAsciiStream(String columnName, InputStream x, long length) throws SQLException {
		rss.updateAsciiStream(columnName, x, length);
	}

	@Override
	public void updateBinaryStream(int columnIndex, InputStream x) throws SQLException {
		rss.updateBinaryStream(columnIndex, x);
	}

	@Override
	public void updateBinaryStream(String columnName, InputStream x) throws SQLException {
		rss.updateBinaryStream(columnName, x);
	}

	@Override
	public void updateBinaryStream(int columnIndex, InputStream x, long length) throws SQLException {
		rss.updateBinaryStream(columnIndex, x, length);
	}

	@Override
	public void updateBinaryStream(String columnName, InputStream x, long length) throws SQLException {
		rss.updateBinaryStream(columnName, x, length);
	}

	@Override
	public void updateBlob(int columnIndex, InputStream x) throws SQLException {
		rss.updateBlob(columnIndex, x);
	}

	@Override
	public void updateBlob(String columnName, InputStream x) throws SQLException {
		rss.updateBlob(columnName, x);
	}

	@Override
	public void updateBlob(int columnIndex, InputStream x, long length) throws SQLException {
		rss.updateBlob(columnIndex, x, length);
	}

	@Override
	public void updateBlob(String columnName, InputStream x, long length) throws SQLException {
		rss.updateBlob(columnName, x, length);
	}

	/**
	 * The Reader is handed to rss without being read or closed here.
	 */
	@Override
	public void updateCharacterStream(int columnIndex, Reader x) throws SQLException {
		rss.updateCharacterStream(columnIndex, x);
	}

	@Override
	public void updateCharacterStream(String columnName, Reader x) throws SQLException {
		rss.updateCharacterStream(columnName, x);
	}

	@Override
	public void updateCharacterStream(int columnIndex, Reader x, long length) throws SQLException {
		rss.updateCharacterStream(columnIndex, x, length);
	}

	@Override
	public void updateCharacterStream(String columnName, Reader x, long length) throws SQLException {
		rss.updateCharacterStream(columnName, x, length);
	}

	@Override
	public void updateClob(int columnIndex, Reader x) throws SQLException {
		rss.updateClob(columnIndex, x);
	}

	@Override
	public void updateClob(String columnName, Reader x) throws SQLException {
		rss.updateClob(columnName, x);
	}

	@Override
	public void updateClob(int columnIndex, Reader x, long length) throws SQLException {
		rss.updateClob(columnIndex, x, length);
	}

	@Override
	public void updateClob(String columnName, Reader x, long length) throws SQLException {
		rss.updateClob(columnName, x, length);
	}

	/**
	 * National-character stream updates follow the same no-length and long-length overload pattern
	 * as the character stream updates above.
	 */
	@Override
	public void updateNCharacterStream(int columnIndex, Reader x) throws SQLException {
		rss.updateNCharacterStream(columnIndex, x);
	}

	@Override
	public void updateNCharacterStream(String columnName, Reader x) throws SQLException {
		rss.updateNCharacterStream(columnName, x);
	}

	@Override
	public void updateNCharacterStream(int columnIndex, Reader x, long length) throws SQLException {
		rss.updateNCharacterStream(columnIndex, x, length);
	}

	@Override
	public void updateNCharacterStream(String columnName, Reader x, long length) throws SQLException {
		rss.updateNCharacterStream(columnName, x, length);
	}

	/**
	 * Two overloads take an NClob and four take a Reader, with or without a long length. All six
	 * pass straight to rss.
	 */
	@Override
	public void updateNClob(int columnIndex, NClob x) throws SQLException {
		rss.updateNClob(columnIndex, x);
	}

	@Override
	public void updateNClob(String columnName, NClob x) throws SQLException {
		rss.updateNClob(columnName, x);
	}

	@Override
	public void updateNClob(int columnIndex, Reader x) throws SQLException {
		rss.updateNClob(columnIndex, x);
	}

	@Override
	public void updateNClob(String columnName, Reader x) throws SQLException {
		rss.updateNClob(columnName, x);
	}

	@Override
	public void updateNClob(int columnIndex, Reader x, long length) throws SQLException {
		rss.updateNClob(columnIndex, x, length);
	}

	@Override
	public void updateNClob(String columnName, Reader x, long length) throws SQLException {
		rss.updateNClob(columnName, x, length);
	}

	/**
	 * The national-string value goes to rss unchanged, and failures propagate.
	 */
	@Override
	public void updateNString(int columnIndex, String x) throws SQLException {
		rss.updateNString(columnIndex, x);
	}

	@Override
	public void updateNString(String columnName, String x) throws SQLException {
		rss.updateNString(columnName, x);
	}

	@Override
	public void updateRowId(int columnIndex, RowId x) throws SQLException {
		rss.updateRowId(columnIndex, x);
	}

	@Override
	public void updateRowId(String columnName, RowId x) throws SQLException {
		rss.updateRowId(columnName, x);
	}

	/**
	 * Like the rest of the methods from getHoldability on, the two SQLXML updates propagate
	 * SQLException unchanged.
	 */
	@Override
	public void updateSQLXML(int columnIndex, SQLXML x) throws SQLException {
		rss.updateSQLXML(columnIndex, x);		
	}

	@Override
	public void updateSQLXML(String columnName, SQLXML x) throws SQLException {
		rss.updateSQLXML(columnName, x);		
	}
}
