/*
 * Wraps an existing CallableStatement. Index-based PreparedStatement behaviour comes from
 * PreparedStatementSurrogate, and this class adds the CallableStatement members. The constructor
 * hands the same statement, SQL text and Wrapper to the superclass, then keeps its own
 * CallableStatement-typed reference. Almost every method below forwards its arguments unchanged to
 * that reference and returns its result, so out-parameter registration, parameter setting,
 * out-value reads and wasNull reach the wrapped statement in the caller's order. Only isWrapperFor
 * and unwrap answer without calling through. Execution is not overridden here, so it runs through
 * the superclass.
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
 * CallableStatement extends PreparedStatement and this class is not abstract, so any interface
 * member not declared below is supplied by PreparedStatementSurrogate or its ancestors. The
 * members declared here cover the named-parameter setters, the out-parameter getters, registration
 * and several JDBC 4.x index setters.
 */
public class CallableStatementSurrogate extends PreparedStatementSurrogate implements CallableStatement {
  /**
   * Holds the same object the constructor passes to the superclass, typed as CallableStatement so
   * callable-only methods can be called without a cast. It is assigned once in the constructor and
   * never reassigned in this class. It is package-private, so other classes in this package can
   * reach it.
   */
  CallableStatement underlyingImpl;
  /**
   * Holds the same Wrapper instance given to the superclass constructor, stored here as a
   * package-private field.
   */
  Wrapper           wrapper;

  /**
   * Wraps a CallableStatement instance.
   *
   * @param underlyingImpl the statement calls are delegated to
   * @param sql            the statement's SQL
   * @param wrapper        the wrapper passed on to the prepared statement surrogate
   * @throws SQLException
   */
  public CallableStatementSurrogate(final CallableStatement underlyingImpl, final String sql,
                                    final Wrapper wrapper) throws SQLException {
    // Java requires the superclass constructor to run first. If it throws SQLException,
    // construction stops before either field of this class is assigned.
    super( underlyingImpl, sql, wrapper );
    this.wrapper = wrapper;
    this.underlyingImpl = underlyingImpl;
  }

  /**
   * Like every indexed getter here, i is the 1-based position of an OUT or INOUT parameter. The
   * value is whatever the wrapped statement holds after execution.
   */
  @Override
  public Array getArray(final int i) throws SQLException {
    return this.underlyingImpl.getArray( i );
  }

  @Override
  public Array getArray(final String parameterName) throws SQLException {
    return this.underlyingImpl.getArray( parameterName );
  }

  @Override
  public BigDecimal getBigDecimal(final int parameterIndex) throws SQLException {
    return this.underlyingImpl.getBigDecimal( parameterIndex );
  }

  @Override
  public BigDecimal getBigDecimal(final String parameterName) throws SQLException {
    return this.underlyingImpl.getBigDecimal( parameterName );
  }

  /**
   * JDBC marks this scale overload as deprecated. The scale is passed through untouched, so any
   * rounding or rejection of the value happens in the wrapped statement.
   */
  @Override
  public BigDecimal getBigDecimal(final int parameterIndex,
                                  final int scale) throws SQLException {
    return this.underlyingImpl.getBigDecimal( parameterIndex, scale );
  }

  @Override
  public Blob getBlob(final int i) throws SQLException {
    return this.underlyingImpl.getBlob( i );
  }

  @Override
  public Blob getBlob(final String parameterName) throws SQLException {
    return this.underlyingImpl.getBlob( parameterName );
  }

  /**
   * Under JDBC, a SQL NULL read through this getter yields false, and the numeric primitive
   * getters below yield 0. A caller must therefore check wasNull to tell NULL apart from a real
   * false or zero.
   */
  @Override
  public boolean getBoolean(final int parameterIndex) throws SQLException {
    return this.underlyingImpl.getBoolean( parameterIndex );
  }

  @Override
  public boolean getBoolean(final String parameterName) throws SQLException {
    return this.underlyingImpl.getBoolean( parameterName );
  }

  @Override
  public byte getByte(final int parameterIndex) throws SQLException {
    return this.underlyingImpl.getByte( parameterIndex );
  }

  @Override
  public byte getByte(final String parameterName) throws SQLException {
    return this.underlyingImpl.getByte( parameterName );
  }

  /**
   * The array is returned exactly as the wrapped statement gives it; this method makes no copy of
   * its own.
   */
  @Override
  public byte[] getBytes(final int parameterIndex) throws SQLException {
    return this.underlyingImpl.getBytes( parameterIndex );
  }

  @Override
  public byte[] getBytes(final String parameterName) throws SQLException {
    return this.underlyingImpl.getBytes( parameterName );
  }

  @Override
  public Clob getClob(final int i) throws SQLException {
    return this.underlyingImpl.getClob( i );
  }

  @Override
  public Clob getClob(final String parameterName) throws SQLException {
    return this.underlyingImpl.getClob( parameterName );
  }

  @Override
  public Date getDate(final int parameterIndex) throws SQLException {
    return this.underlyingImpl.getDate( parameterIndex );
  }

  @Override
  public Date getDate(final String parameterName) throws SQLException {
    return this.underlyingImpl.getDate( parameterName );
  }

  /**
   * The Calendar lets the wrapped statement build the value in that calendar's time zone when the
   * database stores none. The same holds for the Calendar overloads of getTime and getTimestamp
   * below.
   */
  @Override
  public Date getDate(final int parameterIndex, final Calendar cal) throws SQLException {
    return this.underlyingImpl.getDate( parameterIndex, cal );
  }

  @Override
  public Date getDate(final String parameterName, final Calendar cal) throws SQLException {
    return this.underlyingImpl.getDate( parameterName, cal );
  }

  @Override
  public double getDouble(final int parameterIndex) throws SQLException {
    return this.underlyingImpl.getDouble( parameterIndex );
  }

  @Override
  public double getDouble(final String parameterName) throws SQLException {
    return this.underlyingImpl.getDouble( parameterName );
  }

  @Override
  public float getFloat(final int parameterIndex) throws SQLException {
    return this.underlyingImpl.getFloat( parameterIndex );
  }

  @Override
  public float getFloat(final String parameterName) throws SQLException {
    return this.underlyingImpl.getFloat( parameterName );
  }

  @Override
  public int getInt(final int parameterIndex) throws SQLException {
    return this.underlyingImpl.getInt( parameterIndex );
  }

  @Override
  public int getInt(final String parameterName) throws SQLException {
    return this.underlyingImpl.getInt( parameterName );
  }

  @Override
  public long getLong(final int parameterIndex) throws SQLException {
    return this.underlyingImpl.getLong( parameterIndex );
  }

  @Override
  public long getLong(final String parameterName) throws SQLException {
    return this.underlyingImpl.getLong( parameterName );
  }

  /**
   * The choice of Java class for the SQL type is left entirely to the wrapped statement.
   */
  @Override
  public Object getObject(final int parameterIndex) throws SQLException {
    return this.underlyingImpl.getObject( parameterIndex );
  }

  @Override
  public Object getObject(final String parameterName) throws SQLException {
    return this.underlyingImpl.getObject( parameterName );
  }

  /**
   * The raw Map is passed on as is. Under JDBC it maps SQL user-defined type names to Java classes
   * for this single read, overriding the connection's type map.
   */
  @Override
  public Object getObject(final int i, final Map stringClassMap) throws SQLException {
    return this.underlyingImpl.getObject( i, stringClassMap );
  }

  @Override
  public Object getObject(final String parameterName, final Map map) throws SQLException {
    return this.underlyingImpl.getObject( parameterName, map );
  }

  /**
   * A Ref points at a SQL structured-type value; the wrapped statement creates it.
   */
  @Override
  public Ref getRef(final int i) throws SQLException {
    return this.underlyingImpl.getRef( i );
  }

  @Override
  public Ref getRef(final String parameterName) throws SQLException {
    return this.underlyingImpl.getRef( parameterName );
  }

  @Override
  public short getShort(final int parameterIndex) throws SQLException {
    return this.underlyingImpl.getShort( parameterIndex );
  }

  @Override
  public short getShort(final String parameterName) throws SQLException {
    return this.underlyingImpl.getShort( parameterName );
  }

  /**
   * String conversion of non-character SQL types is done by the wrapped statement, not here.
   */
  @Override
  public String getString(final int parameterIndex) throws SQLException {
    return this.underlyingImpl.getString( parameterIndex );
  }

  @Override
  public String getString(final String parameterName) throws SQLException {
    return this.underlyingImpl.getString( parameterName );
  }

  @Override
  public Time getTime(final int parameterIndex) throws SQLException {
    return this.underlyingImpl.getTime( parameterIndex );
  }

  @Override
  public Time getTime(final String parameterName) throws SQLException {
    return this.underlyingImpl.getTime( parameterName );
  }

  @Override
  public Time getTime(final int parameterIndex, final Calendar cal) throws SQLException {
    return this.underlyingImpl.getTime( parameterIndex, cal );
  }

  @Override
  public Time getTime(final String parameterName, final Calendar cal) throws SQLException {
    return this.underlyingImpl.getTime( parameterName, cal );
  }

  /**
   * The Calendar-free overloads leave the time zone choice to the wrapped statement.
   */
  @Override
  public Timestamp getTimestamp(final int parameterIndex) throws SQLException {
    return this.underlyingImpl.getTimestamp( parameterIndex );
  }

  @Override
  public Timestamp getTimestamp(final String parameterName) throws SQLException {
    return this.underlyingImpl.getTimestamp( parameterName );
  }

  @Override
  public Timestamp getTimestamp(final int parameterIndex, final Calendar cal) throws SQLException {
    return this.underlyingImpl.getTimestamp( parameterIndex, cal );
  }

  @Override
  public Timestamp getTimestamp(final String parameterName, final Calendar cal)
      throws SQLException {
    return this.underlyingImpl.getTimestamp( parameterName, cal );
  }

  /**
   * The wrapped statement decides how a DATALINK-style value becomes a java.net.URL, and what
   * happens when it is malformed.
   */
  @Override
  public URL getURL(final int parameterIndex) throws SQLException {
    return this.underlyingImpl.getURL( parameterIndex );
  }

  @Override
  public URL getURL(final String parameterName) throws SQLException {
    return this.underlyingImpl.getURL( parameterName );
  }

  /**
   * Under JDBC an OUT parameter must be registered before the statement runs, and sqlType is a
   * java.sql.Types code. Registration goes straight to the wrapped statement, which is the same
   * object every getter here reads from, so reads see these registrations.
   */
  @Override
  public void registerOutParameter(final int parameterIndex,
                                   final int sqlType) throws SQLException {
    this.underlyingImpl.registerOutParameter( parameterIndex, sqlType );
  }

  @Override
  public void registerOutParameter(final String parameterName,
                                   final int sqlType) throws SQLException {
    this.underlyingImpl.registerOutParameter( parameterName, sqlType );
  }

  /**
   * Scale applies to DECIMAL and NUMERIC out values and counts digits right of the decimal point.
   * For example, Types.DECIMAL with scale 2 asks for a value such as 12.34.
   */
  @Override
  public void registerOutParameter(final int parameterIndex, final int sqlType,
                                   final int scale) throws SQLException {
    this.underlyingImpl.registerOutParameter( parameterIndex, sqlType, scale );
  }

  /**
   * typeName identifies a user-defined, REF or other named type that the sqlType code alone cannot
   * pin down.
   */
  @Override
  public void registerOutParameter(final int paramIndex, final int sqlType,
                                   final String typeName) throws SQLException {
    this.underlyingImpl.registerOutParameter( paramIndex, sqlType, typeName );
  }

  @Override
  public void registerOutParameter(final String parameterName, final int sqlType,
                                   final int scale) throws SQLException {
    this.underlyingImpl.registerOutParameter( parameterName, sqlType, scale );
  }

  @Override
  public void registerOutParameter(final String parameterName, final int sqlType,
                                   final String typeName) throws SQLException {
    this.underlyingImpl.registerOutParameter( parameterName, sqlType, typeName );
  }

  /**
   * The named-parameter setters start here. They exist only on CallableStatement, which is why
   * they go through the CallableStatement-typed field. The int length is the number of bytes to
   * read from the stream.
   */
  @Override
  public void setAsciiStream(final String parameterName, final InputStream x, final int length)
      throws SQLException {
    this.underlyingImpl.setAsciiStream( parameterName, x, length );
  }

  /**
   * A null BigDecimal is handed on unchanged; how it is bound is up to the wrapped statement.
   */
  @Override
  public void setBigDecimal(final String parameterName, final BigDecimal x) throws SQLException {
    this.underlyingImpl.setBigDecimal( parameterName, x );
  }

  @Override
  public void setBinaryStream(final String parameterName, final InputStream x, final int length)
      throws SQLException {
    this.underlyingImpl.setBinaryStream( parameterName, x, length );
  }

  @Override
  public void setBoolean(final String parameterName, final boolean x) throws SQLException {
    this.underlyingImpl.setBoolean( parameterName, x );
  }

  @Override
  public void setByte(final String parameterName, final byte x) throws SQLException {
    this.underlyingImpl.setByte( parameterName, x );
  }

  @Override
  public void setBytes(final String parameterName, final byte[] x) throws SQLException {
    this.underlyingImpl.setBytes( parameterName, x );
  }

  /**
   * Here length counts characters from the Reader, not bytes.
   */
  @Override
  public void setCharacterStream(final String parameterName, final Reader reader, final int length)
      throws SQLException {
    this.underlyingImpl.setCharacterStream( parameterName, reader, length );
  }

  @Override
  public void setDate(final String parameterName, final Date x) throws SQLException {
    this.underlyingImpl.setDate( parameterName, x );
  }

  /**
   * The Calendar overloads of setDate, setTime and setTimestamp let the wrapped statement convert
   * the value using that calendar's time zone.
   */
  @Override
  public void setDate(final String parameterName, final Date x, final Calendar cal)
      throws SQLException {
    this.underlyingImpl.setDate( parameterName, x, cal );
  }

  @Override
  public void setDouble(final String parameterName, final double x) throws SQLException {
    this.underlyingImpl.setDouble( parameterName, x );
  }

  @Override
  public void setFloat(final String parameterName, final float x) throws SQLException {
    this.underlyingImpl.setFloat( parameterName, x );
  }

  @Override
  public void setInt(final String parameterName, final int x) throws SQLException {
    this.underlyingImpl.setInt( parameterName, x );
  }

  @Override
  public void setLong(final String parameterName, final long x) throws SQLException {
    this.underlyingImpl.setLong( parameterName, x );
  }

  /**
   * sqlType is a java.sql.Types code. The typeName overload below is the JDBC form for
   * user-defined and REF parameters.
   */
  @Override
  public void setNull(final String parameterName, final int sqlType) throws SQLException {
    this.underlyingImpl.setNull( parameterName, sqlType );
  }

  @Override
  public void setNull(final String parameterName, final int sqlType,
                      final String typeName) throws SQLException {
    this.underlyingImpl.setNull( parameterName, sqlType, typeName );
  }

  /**
   * Without a target type, the wrapped statement picks the SQL type from the Java class of x.
   */
  @Override
  public void setObject(final String parameterName, final Object x) throws SQLException {
    this.underlyingImpl.setObject( parameterName, x );
  }

  /**
   * The wrapped statement converts x to targetSqlType, a java.sql.Types code. In the next
   * overload, scale is the number of fractional digits kept for DECIMAL and NUMERIC targets.
   */
  @Override
  public void setObject(final String parameterName, final Object x,
                        final int targetSqlType) throws SQLException {
    this.underlyingImpl.setObject( parameterName, x, targetSqlType );
  }

  @Override
  public void setObject(final String parameterName, final Object x, final int targetSqlType,
                        final int scale) throws SQLException {
    this.underlyingImpl.setObject( parameterName, x, targetSqlType, scale );
  }

  @Override
  public void setShort(final String parameterName, final short x) throws SQLException {
    this.underlyingImpl.setShort( parameterName, x );
  }

  @Override
  public void setString(final String parameterName, final String x) throws SQLException {
    this.underlyingImpl.setString( parameterName, x );
  }

  @Override
  public void setTime(final String parameterName, final Time x) throws SQLException {
    this.underlyingImpl.setTime( parameterName, x );
  }

  @Override
  public void setTime(final String parameterName, final Time x, final Calendar cal)
      throws SQLException {
    this.underlyingImpl.setTime( parameterName, x, cal );
  }

  @Override
  public void setTimestamp(final String parameterName, final Timestamp x) throws SQLException {
    this.underlyingImpl.setTimestamp( parameterName, x );
  }

  @Override
  public void setTimestamp(final String parameterName, final Timestamp x, final Calendar cal)
      throws SQLException {
    this.underlyingImpl.setTimestamp( parameterName, x, cal );
  }

  /**
   * The URL object is passed along; its form when sent to the database is decided by the wrapped
   * statement.
   */
  @Override
  public void setURL(final String parameterName, final URL val) throws SQLException {
    this.underlyingImpl.setURL( parameterName, val );
  }

  /**
   * Reports whether the most recent OUT parameter read was SQL NULL. Every getter in this class
   * reads from the same wrapped statement, so the answer refers to the last getter called here.
   * For example, getInt(2) returning 0 followed by wasNull() returning true means parameter 2 was
   * NULL.
   */
  @Override
  public boolean wasNull() throws SQLException {
    return this.underlyingImpl.wasNull();
  }

  /**
   * These index-based JDBC 4.0 setters from PreparedStatement are declared here so they go
   * straight to underlyingImpl. The length-less forms make the wrapped statement read the stream
   * to its end. The long-length forms allow counts beyond int range.
   */
  @Override
  public void setAsciiStream(final int parameterIndex, final InputStream x) throws SQLException {
    this.underlyingImpl.setAsciiStream( parameterIndex, x );
  }

  @Override
  public void setAsciiStream(final int parameterIndex, final InputStream x,
                             final long length) throws SQLException {
    this.underlyingImpl.setAsciiStream( parameterIndex, x, length );
  }

  @Override
  public void setBinaryStream(final int parameterIndex, final InputStream x) throws SQLException {
    this.underlyingImpl.setBinaryStream( parameterIndex, x );
  }

  @Override
  public void setBinaryStream(final int parameterIndex, final InputStream x,
                              final long length) throws SQLException {
    this.underlyingImpl.setBinaryStream( parameterIndex, x, length );
  }

  /**
   * With a length, JDBC expects the stream to supply exactly that many bytes for the BLOB. Without
   * one, the wrapped statement consumes the whole stream.
   */
  @Override
  public void setBlob(final int parameterIndex, final InputStream x) throws SQLException {
    this.underlyingImpl.setBlob( parameterIndex, x );
  }

  @Override
  public void setBlob(final int parameterIndex, final InputStream x,
                      final long length) throws SQLException {
    this.underlyingImpl.setBlob( parameterIndex, x, length );
  }

  @Override
  public void setCharacterStream(final int parameterIndex, final Reader reader)
      throws SQLException {
    this.underlyingImpl.setCharacterStream( parameterIndex, reader );
  }

  @Override
  public void setCharacterStream(final int parameterIndex, final Reader reader,
                                 final long length) throws SQLException {
    this.underlyingImpl.setCharacterStream( parameterIndex, reader, length );
  }

  /**
   * The Clob setters with a Reader follow the same length rule as setBlob, counted in characters.
   */
  @Override
  public void setClob(final int parameterIndex, final Reader reader) throws SQLException {
    this.underlyingImpl.setClob( parameterIndex, reader );
  }

  @Override
  public void setClob(final int parameterIndex, final Reader reader,
                      final long length) throws SQLException {
    this.underlyingImpl.setClob( parameterIndex, reader, length );
  }

  /**
   * The N variants send character data in the national character set, for NCHAR, NVARCHAR,
   * LONGNVARCHAR and NCLOB parameters.
   */
  @Override
  public void setNCharacterStream(final int parameterIndex, final Reader reader)
      throws SQLException {
    this.underlyingImpl.setNCharacterStream( parameterIndex, reader );
  }

  @Override
  public void setNCharacterStream(final int parameterIndex, final Reader reader,
                                  final long length) throws SQLException {
    this.underlyingImpl.setNCharacterStream( parameterIndex, reader, length );
  }

  @Override
  public void setNClob(final int parameterIndex, final NClob x) throws SQLException {
    this.underlyingImpl.setNClob( parameterIndex, x );
  }

  @Override
  public void setNClob(final int parameterIndex, final Reader reader) throws SQLException {
    this.underlyingImpl.setNClob( parameterIndex, reader );
  }

  @Override
  public void setNClob(final int parameterIndex, final Reader reader,
                       final long length) throws SQLException {
    this.underlyingImpl.setNClob( parameterIndex, reader, length );
  }

  @Override
  public void setNString(final int parameterIndex, final String x) throws SQLException {
    this.underlyingImpl.setNString( parameterIndex, x );
  }

  /**
   * A RowId is a database row address obtained earlier from the same kind of source. It is bound
   * without being inspected here.
   */
  @Override
  public void setRowId(final int parameterIndex, final RowId x) throws SQLException {
    this.underlyingImpl.setRowId( parameterIndex, x );
  }

  /**
   * The SQLXML object is handed over as is. Whether it must already be filled in is up to the
   * wrapped statement.
   */
  @Override
  public void setSQLXML(final int parameterIndex, final SQLXML x) throws SQLException {
    this.underlyingImpl.setSQLXML( parameterIndex, x );
  }

  /**
   * Close-on-completion, closed and poolable state all live on the wrapped statement, and this
   * class keeps no copy of them. So, for example, closing the wrapped object directly makes
   * isClosed here return true.
   */
  @Override
  public void closeOnCompletion() throws SQLException {
    this.underlyingImpl.closeOnCompletion();
  }

  @Override
  public boolean isCloseOnCompletion() throws SQLException {
    return this.underlyingImpl.isCloseOnCompletion();
  }

  @Override
  public boolean isClosed() throws SQLException {
    return this.underlyingImpl.isClosed();
  }

  @Override
  public boolean isPoolable() throws SQLException {
    return this.underlyingImpl.isPoolable();
  }

  @Override
  public void setPoolable(final boolean poolable) throws SQLException {
    this.underlyingImpl.setPoolable( poolable );
  }

  /**
   * The answer comes from class assignability of the wrapped object alone; its own isWrapperFor is
   * never consulted. For example, PreparedStatement.class gives true for any CallableStatement
   * wrapped here, while an interface reachable only through a further layer inside the wrapped
   * statement gives false. A null iface throws NullPointerException.
   */
  @Override
  public boolean isWrapperFor(final Class<?> iface) throws SQLException {
    return iface.isAssignableFrom( this.underlyingImpl.getClass() );
  }

  /**
   * Returns the wrapped statement whatever iface is. The generic cast is unchecked and erased, so
   * no check happens here, and a mismatched type only surfaces as ClassCastException where the
   * caller uses the result. The result is assured to fit iface only when isWrapperFor(iface)
   * returned true.
   */
  @Override
  public <T> T unwrap(final Class<T> iface) throws SQLException {
    return (T) this.underlyingImpl;
  }


  /**
   * These JDBC 4.0 readers over character OUT values come from the wrapped statement. The N
   * variants below read NCHAR, NVARCHAR and LONGNVARCHAR values.
   */
  @Override
  public Reader getCharacterStream(final int parameterIndex) throws SQLException {
    return this.underlyingImpl.getCharacterStream( parameterIndex );
  }

  @Override
  public Reader getCharacterStream(final String parameterName) throws SQLException {
    return this.underlyingImpl.getCharacterStream( parameterName );
  }

  @Override
  public Reader getNCharacterStream(final int parameterIndex) throws SQLException {
    return this.underlyingImpl.getNCharacterStream( parameterIndex );
  }

  @Override
  public Reader getNCharacterStream(final String parameterName) throws SQLException {
    return this.underlyingImpl.getNCharacterStream( parameterName );
  }

  /**
   * An NClob is the national-character counterpart of Clob, created by the wrapped statement.
   */
  @Override
  public NClob getNClob(final int parameterIndex) throws SQLException {
    return this.underlyingImpl.getNClob( parameterIndex );
  }

  @Override
  public NClob getNClob(final String parameterName) throws SQLException {
    return this.underlyingImpl.getNClob( parameterName );
  }

  @Override
  public String getNString(final int parameterIndex) throws SQLException {
    return this.underlyingImpl.getNString( parameterIndex );
  }

  @Override
  public String getNString(final String parameterName) throws SQLException {
    return this.underlyingImpl.getNString( parameterName );
  }

  /**
   * This JDBC 4.1 form asks the wrapped statement to convert the value to the requested class.
   * Which classes it supports depends entirely on that statement.
   */
  @Override
  public <T> T getObject(final int parameterIndex,
                         final Class<T> type) throws SQLException {
    return this.underlyingImpl.getObject( parameterIndex, type );
  }

  @Override
  public <T> T getObject(final String parameterName,
                         final Class<T> type) throws SQLException {
    return this.underlyingImpl.getObject( parameterName, type );
  }

  /**
   * Returns the RowId held in the OUT parameter, or whatever the wrapped statement yields for SQL
   * NULL.
   */
  @Override
  public RowId getRowId(final int parameterIndex) throws SQLException {
    return this.underlyingImpl.getRowId( parameterIndex );
  }

  @Override
  public RowId getRowId(final String parameterName) throws SQLException {
    return this.underlyingImpl.getRowId( parameterName );
  }

  /**
   * The SQLXML returned is produced by the wrapped statement, and reading it follows that object's
   * own rules.
   */
  @Override
  public SQLXML getSQLXML(final int parameterIndex) throws SQLException {
    return this.underlyingImpl.getSQLXML( parameterIndex );
  }

  @Override
  public SQLXML getSQLXML(final String parameterName) throws SQLException {
    return this.underlyingImpl.getSQLXML( parameterName );
  }

  /**
   * These are the named-parameter counterparts of the JDBC 4.0 stream setters above, with the same
   * rules on length and reading to end of stream.
   */
  @Override
  public void setAsciiStream(final String parameterName, final InputStream x) throws SQLException {
    this.underlyingImpl.setAsciiStream( parameterName, x );
  }

  @Override
  public void setAsciiStream(final String parameterName, final InputStream x,
                             final long length) throws SQLException {
    this.underlyingImpl.setAsciiStream( parameterName, x, length );
  }

  @Override
  public void setBinaryStream(final String parameterName, final InputStream x) throws SQLException {
    this.underlyingImpl.setBinaryStream( parameterName, x );
  }

  @Override
  public void setBinaryStream(final String parameterName, final InputStream x,
                              final long length) throws SQLException {
    this.underlyingImpl.setBinaryStream( parameterName, x, length );
  }

  /**
   * The Blob overload binds an existing Blob object; the two InputStream overloads after it build
   * one from the stream.
   */
  @Override
  public void setBlob(final String parameterName, final Blob x) throws SQLException {
    this.underlyingImpl.setBlob( parameterName, x );
  }

  @Override
  public void setBlob(final String parameterName, final InputStream x) throws SQLException {
    this.underlyingImpl.setBlob( parameterName, x );
  }

  @Override
  public void setBlob(final String parameterName, final InputStream x,
                      final long length) throws SQLException {
    this.underlyingImpl.setBlob( parameterName, x, length );
  }

  @Override
  public void setCharacterStream(final String parameterName, final Reader reader)
      throws SQLException {
    this.underlyingImpl.setCharacterStream( parameterName, reader );
  }

  @Override
  public void setCharacterStream(final String parameterName, final Reader reader,
                                 final long length) throws SQLException {
    this.underlyingImpl.setCharacterStream( parameterName, reader, length );
  }

  /**
   * The Clob and Reader overloads mirror the Blob group above, with lengths counted in characters.
   */
  @Override
  public void setClob(final String parameterName, final Clob x) throws SQLException {
    this.underlyingImpl.setClob( parameterName, x );
  }

  @Override
  public void setClob(final String parameterName, final Reader reader) throws SQLException {
    this.underlyingImpl.setClob( parameterName, reader );
  }

  @Override
  public void setClob(final String parameterName, final Reader reader,
                      final long length) throws SQLException {
    this.underlyingImpl.setClob( parameterName, reader, length );
  }

  @Override
  public void setNCharacterStream(final String parameterName, final Reader reader)
      throws SQLException {
    this.underlyingImpl.setNCharacterStream( parameterName, reader );
  }

  @Override
  public void setNCharacterStream(final String parameterName, final Reader reader,
                                  final long length) throws SQLException {
    this.underlyingImpl.setNCharacterStream( parameterName, reader, length );
  }

  /**
   * The NClob forms send data in the national character set, like setNCharacterStream above.
   */
  @Override
  public void setNClob(final String parameterName, final NClob x) throws SQLException {
    this.underlyingImpl.setNClob( parameterName, x );
  }

  @Override
  public void setNClob(final String parameterName, final Reader reader) throws SQLException {
    this.underlyingImpl.setNClob( parameterName, reader );
  }

  @Override
  public void setNClob(final String parameterName, final Reader reader,
                       final long length) throws SQLException {
    this.underlyingImpl.setNClob( parameterName, reader, length );
  }

  /**
   * The string is sent as national character data, which differs from setString only in the
   * character set used for the parameter.
   */
  @Override
  public void setNString(final String parameterName, final String x) throws SQLException {
    this.underlyingImpl.setNString( parameterName, x );
  }

  @Override
  public void setRowId(final String parameterName, final RowId x) throws SQLException {
    this.underlyingImpl.setRowId( parameterName, x );
  }

  /**
   * This is the named-parameter form of setSQLXML, passed straight to the wrapped statement like
   * every setter in this class.
   */
  @Override
  public void setSQLXML(final String parameterName, final SQLXML x) throws SQLException {
    this.underlyingImpl.setSQLXML( parameterName, x );
  }

}
