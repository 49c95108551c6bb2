/*
 * Adapts a JDBC CallableStatement so it can be handed out in place of the driver's own object.
 * Every method declared in this class forwards its arguments unchanged to the stored driver
 * statement and returns the driver's result, or lets its SQLException pass through, without
 * tracking, caching or wrapping anything. Construction hands the same driver object and SQL text
 * to the prepared-statement parent together with the Wrapper, then keeps a CallableStatement-typed
 * reference for the out-parameter getters, named setters and registration calls. Methods not
 * declared here, such as the execute calls, are inherited from the parent class chain.
 */
package com.valbevan.fusionreactor.jdbc;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

/**
 * Extends the prepared-statement surrogate rather than holding one, so a single object answers
 * both the PreparedStatement methods it inherits and the CallableStatement methods declared here.
 * The index-based stream, NClob, RowId and SQLXML setters and several Statement methods are
 * overridden below so that they go straight to the driver.
 */
public class CallableStatementSurrogate extends PreparedStatementSurrogate implements CallableStatement
{

	/**
	 * The same driver object that is passed to the parent constructor, held under its
	 * CallableStatement type so the out-parameter calls below compile without casts. It is
	 * protected, so subclasses can reach the driver directly, and it is set once in the
	 * constructor and never reassigned in this class.
	 */
	protected CallableStatement underlyingImpl;

	/**
	 * The sql text and the wrapper are only passed up to the parent; this class neither reads nor
	 * stores either of them.
	 */
	public CallableStatementSurrogate(CallableStatement underlyingImpl, String sql, Wrapper wrapper) throws SQLException
	{
		// Java requires the parent constructor to run first. Until it returns, underlyingImpl here
		// is still null, so any overridden method of this class reached during the parent's
		// construction would see null. An SQLException thrown by the parent aborts construction
		// before the field is set.
		super(underlyingImpl, sql, wrapper);
		// This class does not check for null; if the parent accepts a null driver statement, the
		// first forwarded call here throws a NullPointerException.
		this.underlyingImpl = underlyingImpl;

	}

	/**
	 * @see java.sql.CallableStatement#getArray(int)
	 */
	public Array getArray(int i) throws SQLException
	{
		// The out-parameter getters from here on share one pattern. The index is one-based as JDBC
		// defines it, the parameter must have been registered with registerOutParameter before
		// execution, and the driver's object is returned as it is, not wrapped in any surrogate.
		return underlyingImpl.getArray(i);
	}

	/**
	 * @see java.sql.CallableStatement#getArray(java.lang.String)
	 */
	public Array getArray(String parameterName) throws SQLException
	{
		// Name-based lookups are resolved entirely by the driver, so whether names are supported
		// or how they are matched depends on it, and its SQLException propagates unchanged.
		return underlyingImpl.getArray(parameterName);
	}

	/**
	 * @see java.sql.CallableStatement#getBigDecimal(int)
	 */
	public BigDecimal getBigDecimal(int parameterIndex) throws SQLException
	{
		// The BigDecimal keeps whatever scale the driver reports; no rounding or conversion is
		// applied here.
		return underlyingImpl.getBigDecimal(parameterIndex);
	}

	/**
	 * @see java.sql.CallableStatement#getBigDecimal(java.lang.String)
	 */
	public BigDecimal getBigDecimal(String parameterName) throws SQLException
	{
		return underlyingImpl.getBigDecimal(parameterName);
	}

	/**
	 * @see java.sql.CallableStatement#getBigDecimal(int, int)
	 */
	public BigDecimal getBigDecimal(int parameterIndex, int scale) throws SQLException
	{
		// The scale argument is passed through without validation, so a negative or oversized
		// scale is judged by the driver alone.
		return underlyingImpl.getBigDecimal(parameterIndex, scale);
	}

	/**
	 * @see java.sql.CallableStatement#getBlob(int)
	 */
	public Blob getBlob(int i) throws SQLException
	{
		// The Blob comes straight from the driver, so reads from it go to the driver without
		// passing through this class.
		return underlyingImpl.getBlob(i);
	}

	/**
	 * @see java.sql.CallableStatement#getBlob(java.lang.String)
	 */
	public Blob getBlob(String parameterName) throws SQLException
	{
		return underlyingImpl.getBlob(parameterName);
	}

	/**
	 * @see java.sql.CallableStatement#getBoolean(int)
	 */
	public boolean getBoolean(int parameterIndex) throws SQLException
	{
		// For a primitive getter a SQL NULL comes back as the driver's default value, such as
		// false or 0; call wasNull right after to tell it apart from a real value.
		return underlyingImpl.getBoolean(parameterIndex);
	}

	/**
	 * @see java.sql.CallableStatement#getBoolean(java.lang.String)
	 */
	public boolean getBoolean(String parameterName) throws SQLException
	{
		return underlyingImpl.getBoolean(parameterName);
	}

	/**
	 * @see java.sql.CallableStatement#getByte(int)
	 */
	public byte getByte(int parameterIndex) throws SQLException
	{
		// Narrowing a wider numeric out parameter to a byte is done, or refused, by the driver.
		return underlyingImpl.getByte(parameterIndex);
	}

	/**
	 * @see java.sql.CallableStatement#getByte(java.lang.String)
	 */
	public byte getByte(String parameterName) throws SQLException
	{
		return underlyingImpl.getByte(parameterName);
	}

	/**
	 * @see java.sql.CallableStatement#getBytes(int)
	 */
	public byte[] getBytes(int parameterIndex) throws SQLException
	{
		// The byte array is returned exactly as the driver hands it over; this class makes no
		// copy.
		return underlyingImpl.getBytes(parameterIndex);
	}

	/**
	 * @see java.sql.CallableStatement#getBytes(java.lang.String)
	 */
	public byte[] getBytes(String parameterName) throws SQLException
	{
		return underlyingImpl.getBytes(parameterName);
	}

	/**
	 * @see java.sql.CallableStatement#getClob(int)
	 */
	public Clob getClob(int i) throws SQLException
	{
		// The Clob is returned unchanged from the driver, with the same behaviour as the Blob
		// getters above.
		return underlyingImpl.getClob(i);
	}

	public Clob getClob(String parameterName) throws SQLException
	{
		return underlyingImpl.getClob(parameterName);
	}

	/**
	 * @see java.sql.CallableStatement#getDate(int)
	 */
	public Date getDate(int parameterIndex) throws SQLException
	{
		// Without a Calendar the driver builds the Date using its own default time zone rules.
		return underlyingImpl.getDate(parameterIndex);
	}

	/**
	 * @see java.sql.CallableStatement#getDate(java.lang.String)
	 */
	public Date getDate(String parameterName) throws SQLException
	{
		return underlyingImpl.getDate(parameterName);
	}

	/**
	 * @see java.sql.CallableStatement#getDate(int, java.util.Calendar)
	 */
	public Date getDate(int parameterIndex, Calendar cal) throws SQLException
	{
		// The overloads taking cal let the driver use that calendar's time zone instead; this
		// class adds no conversion of its own and passes cal by reference.
		return underlyingImpl.getDate(parameterIndex, cal);
	}

	/**
	 * @see java.sql.CallableStatement#getDate(java.lang.String, java.util.Calendar)
	 */
	public Date getDate(String parameterName, Calendar cal) throws SQLException
	{
		return underlyingImpl.getDate(parameterName, cal);
	}

	/**
	 * @see java.sql.CallableStatement#getDouble(int)
	 */
	public double getDouble(int parameterIndex) throws SQLException
	{
		// As with the other primitive getters, precision and rounding are decided by the driver,
		// not here.
		return underlyingImpl.getDouble(parameterIndex);
	}

	/**
	 * @see java.sql.CallableStatement#getDouble(java.lang.String)
	 */
	public double getDouble(String parameterName) throws SQLException
	{
		return underlyingImpl.getDouble(parameterName);
	}

	/**
	 * @see java.sql.CallableStatement#getFloat(int)
	 */
	public float getFloat(int parameterIndex) throws SQLException
	{
		// A float read from a wider numeric column may lose digits in the driver's conversion;
		// this class does not touch the value.
		return underlyingImpl.getFloat(parameterIndex);
	}

	/**
	 * @see java.sql.CallableStatement#getFloat(java.lang.String)
	 */
	public float getFloat(String parameterName) throws SQLException
	{
		return underlyingImpl.getFloat(parameterName);
	}

	/**
	 * @see java.sql.CallableStatement#getInt(int)
	 */
	public int getInt(int parameterIndex) throws SQLException
	{
		// An out-parameter value too large for an int is the driver's to convert or reject with an
		// SQLException.
		return underlyingImpl.getInt(parameterIndex);
	}

	/**
	 * @see java.sql.CallableStatement#getInt(java.lang.String)
	 */
	public int getInt(String parameterName) throws SQLException
	{
		return underlyingImpl.getInt(parameterName);
	}

	/**
	 * @see java.sql.CallableStatement#getLong(int)
	 */
	public long getLong(int parameterIndex) throws SQLException
	{
		return underlyingImpl.getLong(parameterIndex);
	}

	/**
	 * @see java.sql.CallableStatement#getLong(java.lang.String)
	 */
	public long getLong(String parameterName) throws SQLException
	{
		return underlyingImpl.getLong(parameterName);
	}

	/**
	 * @see java.sql.CallableStatement#getObject(int)
	 */
	public Object getObject(int i) throws SQLException
	{
		// The Java class of the result is the driver's default mapping for the registered SQL
		// type; nothing here converts it.
		return underlyingImpl.getObject(i);
	}

	/**
	 * @see java.sql.CallableStatement#getObject(java.lang.String)
	 */
	public Object getObject(String parameterName) throws SQLException
	{
		return underlyingImpl.getObject(parameterName);
	}

	/**
	 * @see java.sql.CallableStatement#getObject(int, java.util.Map)
	 */
	public Object getObject(int i, Map map) throws SQLException
	{
		// The type map is a raw Map passed by reference to the driver, which uses it to map
		// user-defined SQL types; this class neither copies nor checks it.
		return underlyingImpl.getObject(i, map);
	}

	/**
	 * @see java.sql.CallableStatement#getObject(java.lang.String, java.util.Map)
	 */
	public Object getObject(String parameterName, Map map) throws SQLException
	{
		return underlyingImpl.getObject(parameterName, map);
	}

	/**
	 * @see java.sql.CallableStatement#getRef(int)
	 */
	public Ref getRef(int i) throws SQLException
	{
		// The Ref is the driver's own object and is returned unwrapped.
		return underlyingImpl.getRef(i);
	}

	/**
	 * @see java.sql.CallableStatement#getRef(java.lang.String)
	 */
	public Ref getRef(String parameterName) throws SQLException
	{
		return underlyingImpl.getRef(parameterName);
	}

	/**
	 * @see java.sql.CallableStatement#getShort(int)
	 */
	public short getShort(int parameterIndex) throws SQLException
	{
		return underlyingImpl.getShort(parameterIndex);
	}

	/**
	 * @see java.sql.CallableStatement#getShort(java.lang.String)
	 */
	public short getShort(String parameterName) throws SQLException
	{
		return underlyingImpl.getShort(parameterName);
	}

	/**
	 * @see java.sql.CallableStatement#getString(int)
	 */
	public String getString(int parameterIndex) throws SQLException
	{
		// Character conversion and trimming of padded values, if any, are left to the driver.
		return underlyingImpl.getString(parameterIndex);
	}

	/**
	 * @see java.sql.CallableStatement#getString(java.lang.String)
	 */
	public String getString(String parameterName) throws SQLException
	{
		return underlyingImpl.getString(parameterName);
	}

	/**
	 * @see java.sql.CallableStatement#getTime(int)
	 */
	public Time getTime(int parameterIndex) throws SQLException
	{
		// Time values follow the same time zone rules as the Date getters: the driver's default
		// without cal, the calendar's zone with it.
		return underlyingImpl.getTime(parameterIndex);
	}

	/**
	 * @see java.sql.CallableStatement#getTime(java.lang.String)
	 */
	public Time getTime(String parameterName) throws SQLException
	{
		return underlyingImpl.getTime(parameterName);
	}

	/**
	 * @see java.sql.CallableStatement#getTime(int, java.util.Calendar)
	 */
	public Time getTime(int parameterIndex, Calendar cal) throws SQLException
	{
		return underlyingImpl.getTime(parameterIndex, cal);
	}

	/**
	 * @see java.sql.CallableStatement#getTime(java.lang.String, java.util.Calendar)
	 */
	public Time getTime(String parameterName, Calendar cal) throws SQLException
	{
		return underlyingImpl.getTime(parameterName, cal);
	}

	/**
	 * @see java.sql.CallableStatement#getTimestamp(int)
	 */
	public Timestamp getTimestamp(int parameterIndex) throws SQLException
	{
		// Timestamp precision, including fractional seconds, is whatever the driver supplies.
		return underlyingImpl.getTimestamp(parameterIndex);
	}

	/**
	 * @see java.sql.CallableStatement#getTimestamp(java.lang.String)
	 */
	public Timestamp getTimestamp(String parameterName) throws SQLException
	{
		return underlyingImpl.getTimestamp(parameterName);
	}

	/**
	 * @see java.sql.CallableStatement#getTimestamp(int, java.util.Calendar)
	 */
	public Timestamp getTimestamp(int parameterIndex, Calendar cal) throws SQLException
	{
		return underlyingImpl.getTimestamp(parameterIndex, cal);
	}

	/**
	 * @see java.sql.CallableStatement#getTimestamp(java.lang.String, java.util.Calendar)
	 */
	public Timestamp getTimestamp(String parameterName, Calendar cal) throws SQLException
	{
		return underlyingImpl.getTimestamp(parameterName, cal);
	}

	/**
	 * @see java.sql.CallableStatement#getURL(int)
	 */
	public URL getURL(int parameterIndex) throws SQLException
	{
		// A value the driver cannot turn into a java.net.URL is reported through the driver's
		// SQLException, which passes through unchanged.
		return underlyingImpl.getURL(parameterIndex);
	}

	/**
	 * @see java.sql.CallableStatement#getURL(java.lang.String)
	 */
	public URL getURL(String parameterName) throws SQLException
	{
		return underlyingImpl.getURL(parameterName);
	}

	/**
	 * @see java.sql.CallableStatement#registerOutParameter(int, int)
	 */
	public void registerOutParameter(int parameterIndex, int sqlType) throws SQLException
	{
		// Registration must happen before the statement executes for the matching getter to return
		// a value; sqlType is a java.sql.Types code passed through without checking.
		underlyingImpl.registerOutParameter(parameterIndex, sqlType);
	}

	/**
	 * @see java.sql.CallableStatement#registerOutParameter(java.lang.String, int)
	 */
	public void registerOutParameter(String parameterName, int type) throws SQLException
	{
		underlyingImpl.registerOutParameter(parameterName, type);
	}

	/**
	 * @see java.sql.CallableStatement#registerOutParameter(int, int, int)
	 */
	public void registerOutParameter(int parameterIndex, int sqlType, int scale) throws SQLException
	{
		// The scale is handed to the driver unchecked; it matters for DECIMAL and NUMERIC outputs.
		underlyingImpl.registerOutParameter(parameterIndex, sqlType, scale);
	}

	/**
	 * @see java.sql.CallableStatement#registerOutParameter(int, int, java.lang.String)
	 */
	public void registerOutParameter(int paramIndex, int sqlType, String typeName) throws SQLException
	{
		// typeName names a user-defined or REF type for the driver; a null or unknown name is the
		// driver's to reject.
		underlyingImpl.registerOutParameter(paramIndex, sqlType, typeName);
	}

	/**
	 * @see java.sql.CallableStatement#registerOutParameter(java.lang.String, int, int)
	 */
	public void registerOutParameter(String parameterName, int type, int scale) throws SQLException
	{
		underlyingImpl.registerOutParameter(parameterName, type, scale);
	}

	/**
	 * @see java.sql.CallableStatement#registerOutParameter(java.lang.String, int, java.lang.String)
	 */
	public void registerOutParameter(String parameterName, int sqlType, String typeName) throws SQLException
	{
		underlyingImpl.registerOutParameter(parameterName, sqlType, typeName);
	}

	/**
	 * @see java.sql.CallableStatement#setAsciiStream(java.lang.String, java.io.InputStream, int)
	 */
	public void setAsciiStream(String parameterName, InputStream x, int length) throws SQLException
	{
		// The named setters from here on bind input parameters by name on the driver. A stream
		// passed in is read by the driver, possibly not until execution, so the caller must keep
		// it open until then; this class never reads or closes it.
		underlyingImpl.setAsciiStream(parameterName, x, length);
	}

	/**
	 * @see java.sql.CallableStatement#setBigDecimal(java.lang.String, java.math.BigDecimal)
	 */
	public void setBigDecimal(String parameterName, BigDecimal x) throws SQLException
	{
		// A null BigDecimal is passed as it is; whether it becomes SQL NULL is the driver's
		// decision.
		underlyingImpl.setBigDecimal(parameterName, x);
	}

	/**
	 * @see java.sql.CallableStatement#setBinaryStream(java.lang.String, java.io.InputStream, int)
	 */
	public void setBinaryStream(String parameterName, InputStream x, int length) throws SQLException
	{
		underlyingImpl.setBinaryStream(parameterName, x, length);
	}

	/**
	 * @see java.sql.CallableStatement#setBoolean(java.lang.String, boolean)
	 */
	public void setBoolean(String parameterName, boolean x) throws SQLException
	{
		underlyingImpl.setBoolean(parameterName, x);
	}

	/**
	 * @see java.sql.CallableStatement#setByte(java.lang.String, byte)
	 */
	public void setByte(String parameterName, byte x) throws SQLException
	{
		underlyingImpl.setByte(parameterName, x);
	}

	/**
	 * @see java.sql.CallableStatement#setBytes(java.lang.String, byte[])
	 */
	public void setBytes(String parameterName, byte[] x) throws SQLException
	{
		// The caller's array is passed by reference, so changing it before execution may affect
		// what the driver sends.
		underlyingImpl.setBytes(parameterName, x);
	}

	/**
	 * @see java.sql.CallableStatement#setCharacterStream(java.lang.String, java.io.Reader, int)
	 */
	public void setCharacterStream(String parameterName, Reader reader, int length) throws SQLException
	{
		// The int length is forwarded unchanged; a mismatch with the Reader's real length is
		// detected, if at all, by the driver.
		underlyingImpl.setCharacterStream(parameterName, reader, length);
	}

	/**
	 * @see java.sql.CallableStatement#setDate(java.lang.String, java.sql.Date)
	 */
	public void setDate(String parameterName, Date x) throws SQLException
	{
		underlyingImpl.setDate(parameterName, x);
	}

	/**
	 * @see java.sql.CallableStatement#setDate(java.lang.String, java.sql.Date, java.util.Calendar)
	 */
	public void setDate(String parameterName, Date x, Calendar cal) throws SQLException
	{
		// The calendar tells the driver which time zone to use when turning the Date into a
		// database value.
		underlyingImpl.setDate(parameterName, x, cal);
	}

	/**
	 * @see java.sql.CallableStatement#setDouble(java.lang.String, double)
	 */
	public void setDouble(String parameterName, double x) throws SQLException
	{
		underlyingImpl.setDouble(parameterName, x);
	}

	/**
	 * @see java.sql.CallableStatement#setFloat(java.lang.String, float)
	 */
	public void setFloat(String parameterName, float x) throws SQLException
	{
		underlyingImpl.setFloat(parameterName, x);
	}

	/**
	 * @see java.sql.CallableStatement#setInt(java.lang.String, int)
	 */
	public void setInt(String parameterName, int x) throws SQLException
	{
		underlyingImpl.setInt(parameterName, x);
	}

	/**
	 * @see java.sql.CallableStatement#setLong(java.lang.String, long)
	 */
	public void setLong(String parameterName, long x) throws SQLException
	{
		underlyingImpl.setLong(parameterName, x);
	}

	/**
	 * @see java.sql.CallableStatement#setNull(java.lang.String, int)
	 */
	public void setNull(String parameterName, int sqlType) throws SQLException
	{
		// sqlType should be the parameter's java.sql.Types code; the driver decides whether a
		// mismatch is an error.
		underlyingImpl.setNull(parameterName, sqlType);
	}

	/**
	 * @see java.sql.CallableStatement#setNull(java.lang.String, int, java.lang.String)
	 */
	public void setNull(String parameterName, int sqlType, String typeName) throws SQLException
	{
		underlyingImpl.setNull(parameterName, sqlType, typeName);
	}

	/**
	 * @see java.sql.CallableStatement#setObject(java.lang.String, java.lang.Object)
	 */
	public void setObject(String parameterName, Object x) throws SQLException
	{
		// The driver chooses the SQL type from the Java class of x; a null x with no type hint is
		// the driver's to accept or reject.
		underlyingImpl.setObject(parameterName, x);
	}

	/**
	 * @see java.sql.CallableStatement#setObject(java.lang.String, java.lang.Object, int)
	 */
	public void setObject(String parameterName, Object x, int targetSqlType) throws SQLException
	{
		underlyingImpl.setObject(parameterName, x, targetSqlType);
	}

	/**
	 * @see java.sql.CallableStatement#setObject(java.lang.String, java.lang.Object, int, int)
	 */
	public void setObject(String parameterName, Object x, int targetSqlType, int scale) throws SQLException
	{
		// scale applies to numeric target types and is forwarded without range checks.
		underlyingImpl.setObject(parameterName, x, targetSqlType, scale);
	}

	/**
	 * @see java.sql.CallableStatement#setShort(java.lang.String, short)
	 */
	public void setShort(String parameterName, short x) throws SQLException
	{
		underlyingImpl.setShort(parameterName, x);
	}

	/**
	 * @see java.sql.CallableStatement#setString(java.lang.String, java.lang.String)
	 */
	public void setString(String parameterName, String x) throws SQLException
	{
		underlyingImpl.setString(parameterName, x);
	}

	/**
	 * @see java.sql.CallableStatement#setTime(java.lang.String, java.sql.Time)
	 */
	public void setTime(String parameterName, Time x) throws SQLException
	{
		underlyingImpl.setTime(parameterName, x);
	}

	/**
	 * @see java.sql.CallableStatement#setTime(java.lang.String, java.sql.Time, java.util.Calendar)
	 */
	public void setTime(String parameterName, Time x, Calendar cal) throws SQLException
	{
		underlyingImpl.setTime(parameterName, x, cal);
	}

	/**
	 * @see java.sql.CallableStatement#setTimestamp(java.lang.String, java.sql.Timestamp)
	 */
	public void setTimestamp(String parameterName, Timestamp x) throws SQLException
	{
		underlyingImpl.setTimestamp(parameterName, x);
	}

	/**
	 * @see java.sql.CallableStatement#setTimestamp(java.lang.String, java.sql.Timestamp, java.util.Calendar)
	 */
	public void setTimestamp(String parameterName, Timestamp x, Calendar cal) throws SQLException
	{
		underlyingImpl.setTimestamp(parameterName, x, cal);
	}

	/**
	 * @see java.sql.CallableStatement#setURL(java.lang.String, java.net.URL)
	 */
	public void setURL(String parameterName, URL val) throws SQLException
	{
		underlyingImpl.setURL(parameterName, val);
	}

	/**
	 * @see java.sql.CallableStatement#wasNull()
	 */
	public boolean wasNull() throws SQLException
	{
		// Reports on the driver's last out-parameter read. Each getter in this class makes exactly
		// one driver call, so called right after one of them it refers to that getter's value.
		return underlyingImpl.wasNull();
	}

    /**
     * Overriding these index-based PreparedStatement setters here routes them straight to the
     * driver, so any handling the parent class gives them is not used for callable statements. The
     * forms without a length let the driver read until the end of the stream.
     */
    @Override
    public void setAsciiStream(int parameterIndex, InputStream inputStream) throws SQLException {
        underlyingImpl.setAsciiStream(parameterIndex, inputStream);
    }

    @Override
    public void setAsciiStream(int parameterIndex, InputStream inputStream, long length) throws SQLException {
        // The length is a long here, unlike the int length of the named overloads above; it is
        // forwarded unchanged and a negative value is the driver's to reject.
        underlyingImpl.setAsciiStream(parameterIndex, inputStream, length);
    }

    @Override
    public void setBinaryStream(int parameterIndex, InputStream inputStream) throws SQLException {
        underlyingImpl.setBinaryStream(parameterIndex, inputStream);
    }

    @Override
    public void setBinaryStream(int parameterIndex, InputStream inputStream, long length) throws SQLException {
        underlyingImpl.setBinaryStream(parameterIndex, inputStream, length);
    }

    /**
     * The driver reads the InputStream to build the BLOB value; this class does not buffer it.
     */
    @Override
    public void setBlob(int parameterIndex, InputStream inputStream) throws SQLException {
        underlyingImpl.setBlob(parameterIndex, inputStream);
    }

    @Override
    public void setBlob(int parameterIndex, InputStream inputStream, long length) throws SQLException {
        underlyingImpl.setBlob(parameterIndex, inputStream, length);
    }

    @Override
    public void setCharacterStream(int parameterIndex, Reader reader) throws SQLException {
        underlyingImpl.setCharacterStream(parameterIndex, reader);
    }

    @Override
    public void setCharacterStream(int parameterIndex, Reader reader, long length) throws SQLException {
        underlyingImpl.setCharacterStream(parameterIndex, reader, length);
    }

    @Override
    public void setClob(int parameterIndex, Reader reader) throws SQLException {
        underlyingImpl.setClob(parameterIndex, reader);
    }

    @Override
    public void setClob(int parameterIndex, Reader reader, long length) throws SQLException {
        underlyingImpl.setClob(parameterIndex, reader, length);
    }

    @Override
    public void setNCharacterStream(int parameterIndex, Reader reader) throws SQLException {
        underlyingImpl.setNCharacterStream(parameterIndex, reader);
    }

    @Override
    public void setNCharacterStream(int parameterIndex, Reader reader, long length) throws SQLException {
        underlyingImpl.setNCharacterStream(parameterIndex, reader, length);
    }

    /**
     * The caller's NClob object itself is passed to the driver, not a copy.
     */
    @Override
    public void setNClob(int parameterIndex, NClob nClob) throws SQLException {
        underlyingImpl.setNClob(parameterIndex, nClob);
    }

    @Override
    public void setNClob(int parameterIndex, Reader reader) throws SQLException {
        underlyingImpl.setNClob(parameterIndex, reader);
    }

    @Override
    public void setNClob(int parameterIndex, Reader reader, long length) throws SQLException {
        underlyingImpl.setNClob(parameterIndex, reader, length);
    }

    @Override
    public void setNString(int parameterIndex, String value) throws SQLException {
        underlyingImpl.setNString(parameterIndex, value);
    }

    @Override
    public void setRowId(int parameterIndex, RowId rowId) throws SQLException {
        underlyingImpl.setRowId(parameterIndex, rowId);
    }

    @Override
    public void setSQLXML(int parameterIndex, SQLXML xmlObject) throws SQLException {
        underlyingImpl.setSQLXML(parameterIndex, xmlObject);
    }

    /**
     * These Statement-level calls also skip the parent and act on the driver statement directly,
     * so the closing state and the pooling hint reflect the driver's view alone.
     */
    @Override
    public void closeOnCompletion() throws SQLException {
        underlyingImpl.closeOnCompletion();
    }

    @Override
    public boolean isCloseOnCompletion() throws SQLException {
        return underlyingImpl.isCloseOnCompletion();
    }

    @Override
    public boolean isClosed() throws SQLException {
        // Reports only whether the driver statement is closed, so closing it directly on the
        // driver shows up here as well.
        return underlyingImpl.isClosed();
    }

    @Override
    public boolean isPoolable() throws SQLException {
        return underlyingImpl.isPoolable();
    }

    /**
     * The pooling hint goes to the driver; whether a pool honours it is outside this class.
     */
    @Override
    public void setPoolable(boolean poolable) throws SQLException {
        underlyingImpl.setPoolable(poolable);
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        // Asks the driver rather than this object, so the answer for this surrogate's own class is
        // whatever the driver says, not a check of this wrapping layer.
        return underlyingImpl.isWrapperFor(iface);
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        // Hands back the driver's unwrap result rather than this object, so code that unwraps
        // works with the driver's object and skips this class.
        return underlyingImpl.unwrap(iface);
    }

    @Override
    public Reader getCharacterStream(int parameterIndex) throws SQLException {
        // The Reader comes from the driver with no tracking or wrapping added here.
        return underlyingImpl.getCharacterStream(parameterIndex);
    }

    @Override
    public Reader getCharacterStream(String parameterName) throws SQLException {
        return underlyingImpl.getCharacterStream(parameterName);
    }

    @Override
    public Reader getNCharacterStream(int parameterIndex) throws SQLException {
        return underlyingImpl.getNCharacterStream(parameterIndex);
    }

    @Override
    public Reader getNCharacterStream(String parameterName) throws SQLException {
        return underlyingImpl.getNCharacterStream(parameterName);
    }

    @Override
    public NClob getNClob(int parameterIndex) throws SQLException {
        // The NClob is the driver's object, returned as it is.
        return underlyingImpl.getNClob(parameterIndex);
    }

    @Override
    public NClob getNClob(String parameterName) throws SQLException {
        return underlyingImpl.getNClob(parameterName);
    }

    @Override
    public String getNString(int parameterIndex) throws SQLException {
        return underlyingImpl.getNString(parameterIndex);
    }

    @Override
    public String getNString(String parameterName) throws SQLException {
        return underlyingImpl.getNString(parameterName);
    }

    @Override
    public <T> T getObject(int parameterIndex, Class<T> type) throws SQLException {
        // The conversion to the requested type is performed by the driver; an unsupported target
        // type is reported through its SQLException.
        return underlyingImpl.getObject(parameterIndex, type);
    }

    @Override
    public <T> T getObject(String parameterName, Class<T> type) throws SQLException {
        return underlyingImpl.getObject(parameterName, type);
    }

    @Override
    public RowId getRowId(int parameterIndex) throws SQLException {
        // The RowId is driver-specific and returned unchanged.
        return underlyingImpl.getRowId(parameterIndex);
    }

    @Override
    public RowId getRowId(String parameterName) throws SQLException {
        return underlyingImpl.getRowId(parameterName);
    }

    @Override
    public SQLXML getSQLXML(int parameterIndex) throws SQLException {
        // The SQLXML object is the driver's; reading from it bypasses this class entirely.
        return underlyingImpl.getSQLXML(parameterIndex);
    }

    @Override
    public SQLXML getSQLXML(String parameterName) throws SQLException {
        return underlyingImpl.getSQLXML(parameterName);
    }

    @Override
    public void setAsciiStream(String parameterName, InputStream inputStream) throws SQLException {
        // String-keyed counterparts of the stream setters above; they follow the same rules on
        // stream lifetime and lengths.
        underlyingImpl.setAsciiStream(parameterName, inputStream);
    }

    @Override
    public void setAsciiStream(String parameterName, InputStream inputStream, long length) throws SQLException {
        underlyingImpl.setAsciiStream(parameterName, inputStream, length);
    }

    @Override
    public void setBinaryStream(String parameterName, InputStream inputStream) throws SQLException {
        underlyingImpl.setBinaryStream(parameterName, inputStream);
    }

    @Override
    public void setBinaryStream(String parameterName, InputStream inputStream, long length) throws SQLException {
        underlyingImpl.setBinaryStream(parameterName, inputStream, length);
    }

    @Override
    public void setBlob(String parameterName, Blob blob) throws SQLException {
        // The caller's Blob object itself is passed to the driver; no new Blob is built here.
        underlyingImpl.setBlob(parameterName, blob);
    }

    @Override
    public void setBlob(String parameterName, InputStream inputStream) throws SQLException {
        underlyingImpl.setBlob(parameterName, inputStream);
    }

    @Override
    public void setBlob(String parameterName, InputStream inputStream, long length) throws SQLException {
        underlyingImpl.setBlob(parameterName, inputStream, length);
    }

    @Override
    public void setCharacterStream(String parameterName, Reader reader) throws SQLException {
        underlyingImpl.setCharacterStream(parameterName, reader);
    }

    @Override
    public void setCharacterStream(String parameterName, Reader reader, long length) throws SQLException {
        underlyingImpl.setCharacterStream(parameterName, reader, length);
    }

    @Override
    public void setClob(String parameterName, Clob clob) throws SQLException {
        // Like setBlob by name, the caller's Clob is handed over as it is.
        underlyingImpl.setClob(parameterName, clob);
    }

    @Override
    public void setClob(String parameterName, Reader reader) throws SQLException {
        underlyingImpl.setClob(parameterName, reader);
    }

    @Override
    public void setClob(String parameterName, Reader reader, long length) throws SQLException {
        underlyingImpl.setClob(parameterName, reader, length);
    }

    @Override
    public void setNCharacterStream(String parameterName, Reader reader) throws SQLException {
        underlyingImpl.setNCharacterStream(parameterName, reader);
    }

    @Override
    public void setNCharacterStream(String parameterName, Reader reader, long length) throws SQLException {
        underlyingImpl.setNCharacterStream(parameterName, reader, length);
    }

    @Override
    public void setNClob(String parameterName, NClob nClob) throws SQLException {
        underlyingImpl.setNClob(parameterName, nClob);
    }

    @Override
    public void setNClob(String parameterName, Reader reader) throws SQLException {
        underlyingImpl.setNClob(parameterName, reader);
    }

    @Override
    public void setNClob(String parameterName, Reader reader, long length) throws SQLException {
        underlyingImpl.setNClob(parameterName, reader, length);
    }

    @Override
    public void setNString(String parameterName, String value) throws SQLException {
        // National character handling of the String is left entirely to the driver.
        underlyingImpl.setNString(parameterName, value);
    }

    @Override
    public void setRowId(String parameterName, RowId rowId) throws SQLException {
        // The RowId should come from the same driver, as this class does not convert between
        // implementations.
        underlyingImpl.setRowId(parameterName, rowId);
    }

    @Override
    public void setSQLXML(String parameterName, SQLXML xmlObject) throws SQLException {
        // The SQLXML object is passed by reference; the driver decides whether it must be fully
        // written before this call.
        underlyingImpl.setSQLXML(parameterName, xmlObject);
    }
}
