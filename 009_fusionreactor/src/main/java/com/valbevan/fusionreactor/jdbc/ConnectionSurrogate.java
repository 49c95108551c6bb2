/*
 * Presents a JDBC Connection by forwarding its Connection methods to the driver connection taken
 * from a Wrapper at construction. Methods that create statements pass the driver's statement
 * through SurrogateFactory with the same Wrapper, and the prepare variants also pass the SQL text.
 * As a result, statements handed to callers are surrogates tied to this connection's Wrapper. All
 * other methods, including transaction control, metadata, savepoints, LOB factories and unwrap,
 * return the driver's results unchanged. Two extra pingDatabase methods reach a driver method by
 * reflection and report -1 when it cannot be called or fails.
 */
package com.valbevan.fusionreactor.jdbc;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

public class ConnectionSurrogate implements Connection, InvocationHandler {

    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        return null; 
    } 

  private  static String CLASSNAME = ConnectionSurrogate.class.getName();
  /**
   * Wrapper handed to every statement surrogate this connection creates; it is also where
   * underlyingConnection came from.
   */
  private Wrapper wrapper;
  /**
   * Driver connection fixed at construction; being final, every delegated call goes to the same
   * object for the whole life of this surrogate.
   */
  private final Connection underlyingConnection;

    /**
     * Rejects no-argument construction, including reflective calls, so every instance is built
     * from a Wrapper.
     */
    private ConnectionSurrogate() throws IllegalArgumentException {
        throw new IllegalArgumentException("This constructor is not valid.");
    }

  /**
   * Reads the driver connection from the wrapper before storing the wrapper; a null wrapper fails
   * here with a NullPointerException, while a null connection is stored and only fails on the
   * first delegated call.
   */
  public ConnectionSurrogate(Wrapper wrapper) {
	underlyingConnection = wrapper.getConnection();
	this.wrapper = wrapper;
  }

  /**
   * Package-private access to the raw driver connection, bypassing statement wrapping.
   */
  Connection getUnderlyingConnection() {
	return underlyingConnection;
  }

  @Override
  public void clearWarnings() throws SQLException {
    underlyingConnection.clearWarnings();
  }

  @Override
  public void close() throws SQLException {

	// Closes the driver connection directly; nothing in this surrogate is reset, so later calls
	// still go to the closed driver connection.
	underlyingConnection.close();

  }

  @Override
  public void commit() throws SQLException {

	underlyingConnection.commit();
  }

  @Override
  public Statement createStatement() throws SQLException {

	// Plain statements are wrapped without any SQL text, unlike the prepare variants below,
	// because no SQL is known until an execute call.
	return SurrogateFactory.getStatementSurrogate(underlyingConnection.createStatement(), wrapper);
  }

  @Override
  public Statement createStatement(int resultSetType, int resultSetConcurrency,
	  int resultSetHoldability) throws SQLException {

	return SurrogateFactory.getStatementSurrogate(
		underlyingConnection.createStatement(resultSetType, resultSetConcurrency,
		    resultSetHoldability), wrapper);
  }

  @Override
  public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException {

	return SurrogateFactory.getStatementSurrogate(
		underlyingConnection.createStatement(resultSetType, resultSetConcurrency), wrapper);
  }

  @Override
  public boolean getAutoCommit() throws SQLException {

	return underlyingConnection.getAutoCommit();
  }

  @Override
  public String getCatalog() throws SQLException {

	return underlyingConnection.getCatalog();
  }

  @Override
  public int getHoldability() throws SQLException {

	return underlyingConnection.getHoldability();
  }

  @Override
  public DatabaseMetaData getMetaData() throws SQLException {

	return underlyingConnection.getMetaData();
  }

  @Override
  public int getTransactionIsolation() throws SQLException {

	return underlyingConnection.getTransactionIsolation();
  }

  @Override
  public Map getTypeMap() throws SQLException {

	return underlyingConnection.getTypeMap();
  }

  @Override
  public SQLWarning getWarnings() throws SQLException {

	return underlyingConnection.getWarnings();
  }

  @Override
  public boolean isClosed() throws SQLException {

	return underlyingConnection.isClosed();
  }

  @Override
  public boolean isReadOnly() throws SQLException {

	return underlyingConnection.isReadOnly();
  }

  @Override
  public String nativeSQL(String sql) throws SQLException {

	return underlyingConnection.nativeSQL(sql);
  }

  @Override
  public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency,
	  int resultSetHoldability) throws SQLException {

	// Callable statements carry their SQL text into the surrogate together with the driver object,
	// so the text is known before any execute method runs.
	return SurrogateFactory.getCallableStatementSurrogate(
		underlyingConnection.prepareCall(sql, resultSetType, resultSetConcurrency,
		    resultSetHoldability), sql, wrapper);
  }

  @Override
  public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency)
	  throws SQLException {

	return SurrogateFactory.getCallableStatementSurrogate(
		underlyingConnection.prepareCall(sql, resultSetType, resultSetConcurrency), sql, wrapper);
  }

  @Override
  public CallableStatement prepareCall(String sql) throws SQLException {

	return SurrogateFactory.getCallableStatementSurrogate(underlyingConnection.prepareCall(sql),
	    sql, wrapper);
  }

  @Override
  public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency,
	  int resultSetHoldability) throws SQLException {

	// Each prepareStatement overload wraps the driver statement with its SQL in the same way; the
	// overloads differ only in how the driver is asked to prepare it, for example requesting
	// generated keys by flag, by column index or by column name.
	return SurrogateFactory.getPreparedStatementSurrogate(
		underlyingConnection.prepareStatement(sql, resultSetType, resultSetConcurrency,
		    resultSetHoldability), sql, wrapper);
  }

  @Override
  public PreparedStatement prepareStatement(String sql, int resultSetType,
	  int resultSetConcurrency) throws SQLException {

	return SurrogateFactory.getPreparedStatementSurrogate(
		underlyingConnection.prepareStatement(sql, resultSetType, resultSetConcurrency), sql,
		wrapper);
  }

  @Override
  public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException {

	return SurrogateFactory.getPreparedStatementSurrogate(
		underlyingConnection.prepareStatement(sql, autoGeneratedKeys), sql, wrapper);
  }

  @Override
  public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException {

	return SurrogateFactory.getPreparedStatementSurrogate(
		underlyingConnection.prepareStatement(sql, columnIndexes), sql, wrapper);
  }

  @Override
  public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException {

	return SurrogateFactory.getPreparedStatementSurrogate(
		underlyingConnection.prepareStatement(sql, columnNames), sql, wrapper);
  }

  @Override
  public PreparedStatement prepareStatement(String sql) throws SQLException {

	return SurrogateFactory.getPreparedStatementSurrogate(underlyingConnection.prepareStatement(sql),
	    sql, wrapper);
  }

  @Override
  public void releaseSavepoint(Savepoint savepoint) throws SQLException {

	underlyingConnection.releaseSavepoint(savepoint);
  }

  @Override
  public void rollback() throws SQLException {

	underlyingConnection.rollback();
  }

  @Override
  public void rollback(Savepoint savepoint) throws SQLException {

	underlyingConnection.rollback(savepoint);
  }

  @Override
  public void setAutoCommit(boolean autoCommit) throws SQLException {

	underlyingConnection.setAutoCommit(autoCommit);
  }

  @Override
  public void setCatalog(String catalog) throws SQLException {

	underlyingConnection.setCatalog(catalog);
  }

  @Override
  public void setHoldability(int holdability) throws SQLException {

	underlyingConnection.setHoldability(holdability);
  }

  @Override
  public void setReadOnly(boolean readOnly) throws SQLException {

	underlyingConnection.setReadOnly(readOnly);
  }

  @Override
  public Savepoint setSavepoint() throws SQLException {

	// Savepoint objects are the driver's own, and rollback(Savepoint) and releaseSavepoint pass
	// them back to the driver unchanged.
	return underlyingConnection.setSavepoint();
  }

  @Override
  public Savepoint setSavepoint(String name) throws SQLException {

	return underlyingConnection.setSavepoint(name);
  }

  @Override
  public void setTransactionIsolation(int level) throws SQLException {

	underlyingConnection.setTransactionIsolation(level);
  }

  @Override
  public void setTypeMap(Map map) throws SQLException {

	underlyingConnection.setTypeMap(map);
  }

  @Override
  public boolean isWrapperFor(Class<?> iface) throws SQLException {
	// Delegated rather than checking this class first, so both isWrapperFor and unwrap answer for
	// the driver connection and its chain, not for this surrogate.
	return underlyingConnection.isWrapperFor(iface);
  }

  @Override
  public <T> T unwrap(Class<T> iface) throws SQLException {
	return underlyingConnection.unwrap(iface);
  }

  @Override
  public void abort(Executor executor) throws SQLException {
	underlyingConnection.abort(executor);
  }

  @Override
  public Array createArrayOf(String typeName, Object[] elements) throws SQLException {
	// Array, LOB, struct and XML objects are created by the driver and returned without
	// surrogates.
	return underlyingConnection.createArrayOf(typeName, elements);
  }

  @Override
  public Blob createBlob() throws SQLException {
	return underlyingConnection.createBlob();
  }

  @Override
  public Clob createClob() throws SQLException {
	return underlyingConnection.createClob();
  }

  @Override
  public NClob createNClob() throws SQLException {
	return underlyingConnection.createNClob();
  }

  @Override
  public SQLXML createSQLXML() throws SQLException {
	return underlyingConnection.createSQLXML();
  }

  @Override
  public Struct createStruct(String typeName, Object[] attributes) throws SQLException {
	return underlyingConnection.createStruct(typeName, attributes);
  }

  @Override
  public Properties getClientInfo() throws SQLException {
	return underlyingConnection.getClientInfo();
  }

  @Override
  public String getClientInfo(String name) throws SQLException {
	return underlyingConnection.getClientInfo(name);
  }

  @Override
  public int getNetworkTimeout() throws SQLException {
	return underlyingConnection.getNetworkTimeout();
  }

  @Override
  public String getSchema() throws SQLException {
	return underlyingConnection.getSchema();
  }

  @Override
  public boolean isValid(int timeout) throws SQLException {
	return underlyingConnection.isValid(timeout);
  }

  @Override
  public void setClientInfo(Properties properties) throws SQLClientInfoException {
    // Declared to throw only SQLClientInfoException, matching the Connection interface, so the
    // delegated call needs no catch.
    underlyingConnection.setClientInfo(properties);
  }

  @Override
  public void setClientInfo(String name, String value) throws SQLClientInfoException {
    underlyingConnection.setClientInfo(name, value);
  }

  @Override
  public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException {
    underlyingConnection.setNetworkTimeout(executor, milliseconds);
  }

  @Override
  public void setSchema(String schema) throws SQLException {
    underlyingConnection.setSchema(schema);
  }

  /**
   * Looks up a public no-argument pingDatabase on the driver connection's runtime class, inherited
   * public methods included, and returns its integer result. When the method is missing,
   * inaccessible, or throws, the exception is dropped and -1 is returned.
   */
  public int pingDatabase() throws SQLException {
    try {
        Method ping = underlyingConnection.getClass().getMethod("pingDatabase", (Class[])null);
        // Allows a public method declared on a non-public driver class to be invoked; without this
        // such a class raises IllegalAccessException and the call falls through to -1.
        ping.setAccessible(true);
        return (Integer) ping.invoke(underlyingConnection, (Object[]) null);
    } catch (InvocationTargetException ex) {
    } catch (NoSuchMethodException ex) {
    } catch (IllegalAccessException ex) {
    }
    return -1;
  }

  /**
   * Same lookup as the no-argument form but for pingDatabase(int), passing the timeout boxed as an
   * Integer; the same failures give -1.
   */
  public int pingDatabase(int timeOut) throws SQLException {
    try {
        Method ping = underlyingConnection.getClass().getMethod("pingDatabase", new Class[]{int.class});
        ping.setAccessible(true);
        return (Integer) ping.invoke(underlyingConnection, new Object[]{timeOut});
    } catch (InvocationTargetException ex) {
    } catch (NoSuchMethodException ex) {
    } catch (IllegalAccessException ex) {
    }
    return -1;
  }
}
