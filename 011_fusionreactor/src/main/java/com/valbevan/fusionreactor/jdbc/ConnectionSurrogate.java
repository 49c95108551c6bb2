/*
 * Makes a JDBC Connection that forwards every call to the driver connection it takes from a
 * Wrapper, except the statement factories, which hand the driver's new statement to
 * SurrogateFactory so callers get statement surrogates instead. The same Wrapper goes with every
 * statement surrogate it makes, and prepared and callable statements also carry their SQL text.
 * Savepoints, LOBs, metadata and the other objects come back straight from the driver. Two
 * pingDatabase overloads reach a driver method of that name by reflection, since Connection
 * declares none.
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
  private static String CLASSNAME = ConnectionSurrogate.class.getName();
  /**
   * Shared with every statement surrogate this connection creates, so they all report through the
   * same Wrapper.
   */
  private Wrapper wrapper;
  /**
   * Read once from the Wrapper at construction and final, so it is the target of every delegated
   * call for this surrogate's whole life.
   */
  private final Connection underlyingConnection;
  
  /**
   * Always throws, so a surrogate can't exist without a Wrapper to supply its driver connection.
   */
  private ConnectionSurrogate() throws IllegalArgumentException {
    throw new IllegalArgumentException("This constructor is not valid.");
  }
  
  /**
   * The Wrapper must already hold its connection, because it is read here and never read again.
   */
  public ConnectionSurrogate(Wrapper wrapper) {
    underlyingConnection = wrapper.getConnection();
    this.wrapper = wrapper;
  }
  
  public void clearWarnings() throws SQLException {
    this.underlyingConnection.clearWarnings();
  }
  
  public Object invoke(Object o, Method method, Object[] objects) throws Throwable {
    return null;
  }
  
  /**
   * Closes the driver connection itself.
   */
  public void close() throws SQLException {
    this.underlyingConnection.close();
  }
  
  public void commit() throws SQLException {
    this.underlyingConnection.commit();
  }
  
  /**
   * The driver creates the statement first, so a driver SQLException propagates before
   * SurrogateFactory is called. No SQL is passed because a plain Statement gets its SQL only when
   * executed.
   */
  public Statement createStatement() throws SQLException {
    return SurrogateFactory.getStatementSurrogate(this.underlyingConnection.createStatement(), this.wrapper);
  }
  
  /**
   * Same wrapping as the no-argument form; the type, concurrency and holdability go to the driver
   * unchanged.
   */
  public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
    return SurrogateFactory.getStatementSurrogate(this.underlyingConnection.createStatement(resultSetType, resultSetConcurrency, resultSetHoldability), this.wrapper);
  }
  
  public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException {
    return SurrogateFactory.getStatementSurrogate(this.underlyingConnection.createStatement(resultSetType, resultSetConcurrency), this.wrapper);
  }
  
  public boolean getAutoCommit() throws SQLException {
    return this.underlyingConnection.getAutoCommit();
  }
  
  public String getCatalog() throws SQLException {
    return this.underlyingConnection.getCatalog();
  }
  
  public int getHoldability() throws SQLException {
    return this.underlyingConnection.getHoldability();
  }
  
  public DatabaseMetaData getMetaData() throws SQLException {
    return this.underlyingConnection.getMetaData();
  }
  
  public int getTransactionIsolation() throws SQLException {
    return this.underlyingConnection.getTransactionIsolation();
  }
  
  public Map getTypeMap() throws SQLException {
    return this.underlyingConnection.getTypeMap();
  }
  
  public SQLWarning getWarnings() throws SQLException {
    return this.underlyingConnection.getWarnings();
  }
  
  public boolean isClosed() throws SQLException {
    return this.underlyingConnection.isClosed();
  }
  
  public boolean isReadOnly() throws SQLException {
    return this.underlyingConnection.isReadOnly();
  }
  
  public String nativeSQL(String sql) throws SQLException {
    return this.underlyingConnection.nativeSQL(sql);
  }
  
  /**
   * The SQL string goes to both the driver and SurrogateFactory, so the callable surrogate has the
   * statement text before it runs.
   */
  public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
    return SurrogateFactory.getCallableStatementSurrogate(this.underlyingConnection.prepareCall(sql, resultSetType, resultSetConcurrency, resultSetHoldability), sql, this.wrapper);
  }
  
  public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
    return SurrogateFactory.getCallableStatementSurrogate(this.underlyingConnection.prepareCall(sql, resultSetType, resultSetConcurrency), sql, this.wrapper);
  }
  
  public CallableStatement prepareCall(String sql) throws SQLException {
    return SurrogateFactory.getCallableStatementSurrogate(this.underlyingConnection.prepareCall(sql), sql, this.wrapper);
  }
  
  /**
   * Each prepareStatement overload wraps the driver's statement the same way and passes the SQL
   * along; only the driver call differs.
   */
  public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
    return SurrogateFactory.getPreparedStatementSurrogate(this.underlyingConnection.prepareStatement(sql, resultSetType, resultSetConcurrency, resultSetHoldability), sql, this.wrapper);
  }
  
  public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
    return SurrogateFactory.getPreparedStatementSurrogate(this.underlyingConnection.prepareStatement(sql, resultSetType, resultSetConcurrency), sql, this.wrapper);
  }
  
  public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException {
    return SurrogateFactory.getPreparedStatementSurrogate(this.underlyingConnection.prepareStatement(sql, autoGeneratedKeys), sql, this.wrapper);
  }
  
  public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException {
    return SurrogateFactory.getPreparedStatementSurrogate(this.underlyingConnection.prepareStatement(sql, columnIndexes), sql, this.wrapper);
  }
  
  public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException {
    return SurrogateFactory.getPreparedStatementSurrogate(this.underlyingConnection.prepareStatement(sql, columnNames), sql, this.wrapper);
  }
  
  public PreparedStatement prepareStatement(String sql) throws SQLException {
    return SurrogateFactory.getPreparedStatementSurrogate(this.underlyingConnection.prepareStatement(sql), sql, this.wrapper);
  }
  
  /**
   * Savepoints come straight from the driver in setSavepoint, so passing them back to the driver
   * here needs no unwrapping.
   */
  public void releaseSavepoint(Savepoint savepoint) throws SQLException {
    this.underlyingConnection.releaseSavepoint(savepoint);
  }
  
  public void rollback() throws SQLException {
    this.underlyingConnection.rollback();
  }
  
  public void rollback(Savepoint savepoint) throws SQLException {
    this.underlyingConnection.rollback(savepoint);
  }
  
  public void setAutoCommit(boolean autoCommit) throws SQLException {
    this.underlyingConnection.setAutoCommit(autoCommit);
  }
  
  public void setCatalog(String catalog) throws SQLException {
    this.underlyingConnection.setCatalog(catalog);
  }
  
  public void setHoldability(int holdability) throws SQLException {
    this.underlyingConnection.setHoldability(holdability);
  }
  
  public void setReadOnly(boolean readOnly) throws SQLException {
    this.underlyingConnection.setReadOnly(readOnly);
  }
  
  /**
   * Returned unwrapped, unlike statements.
   */
  public Savepoint setSavepoint() throws SQLException {
    return this.underlyingConnection.setSavepoint();
  }
  
  public Savepoint setSavepoint(String name) throws SQLException {
    return this.underlyingConnection.setSavepoint(name);
  }
  
  public void setTransactionIsolation(int level) throws SQLException {
    this.underlyingConnection.setTransactionIsolation(level);
  }
  
  public void setTypeMap(Map map) throws SQLException {
    this.underlyingConnection.setTypeMap(map);
  }
  
  /**
   * Asks the driver connection, so the answer is about the driver's object and not about this
   * surrogate.
   */
  public boolean isWrapperFor(Class<?> iface) throws SQLException {
    return this.underlyingConnection.isWrapperFor(iface);
  }
  
  /**
   * Delegated, so the unwrapped object comes from the driver connection rather than from this
   * surrogate.
   */
  public <T> T unwrap(Class<T> iface) throws SQLException {
    return this.underlyingConnection.unwrap(iface);
  }
  
  public void abort(Executor executor) throws SQLException {
    this.underlyingConnection.abort(executor);
  }
  
  public Array createArrayOf(String typeName, Object[] elements) throws SQLException {
    return this.underlyingConnection.createArrayOf(typeName, elements);
  }
  
  public Blob createBlob() throws SQLException {
    return this.underlyingConnection.createBlob();
  }
  
  public Clob createClob() throws SQLException {
    return this.underlyingConnection.createClob();
  }
  
  public NClob createNClob() throws SQLException {
    return this.underlyingConnection.createNClob();
  }
  
  public SQLXML createSQLXML() throws SQLException {
    return this.underlyingConnection.createSQLXML();
  }
  
  public Struct createStruct(String typeName, Object[] attributes) throws SQLException {
    return this.underlyingConnection.createStruct(typeName, attributes);
  }
  
  public Properties getClientInfo() throws SQLException {
    return this.underlyingConnection.getClientInfo();
  }
  
  public String getClientInfo(String name) throws SQLException {
    return this.underlyingConnection.getClientInfo(name);
  }
  
  public int getNetworkTimeout() throws SQLException {
    return this.underlyingConnection.getNetworkTimeout();
  }
  
  public String getSchema() throws SQLException {
    return this.underlyingConnection.getSchema();
  }
  
  public boolean isValid(int timeout) throws SQLException {
    return this.underlyingConnection.isValid(timeout);
  }
  
  /**
   * Declared to throw only SQLClientInfoException, matching the Connection interface for both
   * setClientInfo forms.
   */
  public void setClientInfo(Properties properties) throws SQLClientInfoException {
    this.underlyingConnection.setClientInfo(properties);
  }
  
  public void setClientInfo(String name, String value) throws SQLClientInfoException {
    this.underlyingConnection.setClientInfo(name, value);
  }
  
  public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException {
    this.underlyingConnection.setNetworkTimeout(executor, milliseconds);
  }
  
  public void setSchema(String schema) throws SQLException {
    this.underlyingConnection.setSchema(schema);
  }
  
  // Calls a driver-specific pingDatabase() via reflection; -1 if the driver has none.
  public int pingDatabase() throws SQLException {
    try {
      // getMethod finds only public methods, inherited ones included; a null parameter-type array
      // means the no-argument form.
      Method ping = this.underlyingConnection.getClass().getMethod("pingDatabase", null);
      // Needed when the driver's class is not public, since invoking even a public method through
      // such a class otherwise throws IllegalAccessException.
      ping.setAccessible(true);
      // The driver's result is unboxed from Integer; a driver returning 0 gives 0.
      return ((Integer) ping.invoke(this.underlyingConnection, null)).intValue();
    }
    catch (InvocationTargetException ex) {
    }
    catch (NoSuchMethodException ex) {
    }
    catch (IllegalAccessException ex) {
    }
    // Reached when the method is missing, inaccessible, or threw, so all three give -1 and the
    // driver's own exception is dropped.
    return -1;
  }
  
  /**
   * Same as the no-argument form but looks up pingDatabase(int) and passes the timeout boxed as an
   * Integer.
   */
  public int pingDatabase(int timeOut) throws SQLException {
    try {
      Method ping = this.underlyingConnection.getClass().getMethod("pingDatabase", new Class[] {int.class});
      ping.setAccessible(true);
      return ((Integer) ping.invoke(this.underlyingConnection, new Object[] {Integer.valueOf(timeOut)})).intValue();
    }
    catch (InvocationTargetException ex) {
    }
    catch (NoSuchMethodException ex) {
    }
    catch (IllegalAccessException ex) {
    }
    // A missing pingDatabase(int) gives -1 even if a no-argument form exists.
    return -1;
  }
}
