/*
 * Presents a JDBC Connection that forwards nearly every call to the driver connection taken from a
 * Wrapper at construction time. Calls that create Statement, PreparedStatement or
 * CallableStatement objects first get the driver's object, then pass it to SurrogateFactory
 * together with the shared wrapper (and the SQL text where there is one), so callers receive
 * factory-built statements rather than raw ones. All other objects, such as metadata, savepoints,
 * LOBs and warnings, are returned exactly as the driver produced them. The two pingDatabase
 * methods use reflection to reach an optional driver method of that name and report -1 whenever it
 * cannot be found or invoked.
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

/**
 * The surrogate that collects stats on the underlying connection
 *
 */
public class ConnectionSurrogate implements Connection, InvocationHandler {
   private static String CLASSNAME = ConnectionSurrogate.class.getName();

   /**
    * Fixed once in the constructor; every delegating method below targets this same driver
    * connection for the life of the surrogate.
    */
   private final Connection underlyingConnection;
   /**
    * Handed unchanged to every statement surrogate this connection creates, so all of them share
    * one wrapper with it.
    */
   private Wrapper wrapper;

   public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
      return null;
   }

   /**
    * Throws on any call, including a reflective one, so every usable instance has to come from the
    * Wrapper constructor.
    */
   private ConnectionSurrogate() throws IllegalArgumentException {
      throw new IllegalArgumentException("This constructor is not valid.");
   }

   /**
    * The connection is read from the wrapper only here; if the wrapper later returns a different
    * connection, this surrogate keeps the first one. A null wrapper fails with
    * NullPointerException on the first line.
    */
   public ConnectionSurrogate(Wrapper wrapper) {
      this.underlyingConnection = wrapper.getConnection();
      this.wrapper = wrapper;
   }

   /**
    * Clears all the warnings in the connection
    */
   @Override
   public void clearWarnings() throws SQLException {
      underlyingConnection.clearWarnings();
   }

   /**
    * Closes the underlying connection
    */
   @Override
   public void close() throws SQLException {
      // Only the driver connection is closed; the wrapper and any statement surrogates already
      // handed out are not touched here.
      underlyingConnection.close();
   }

   /**
    * Commits the chagnes on the connection
    */
   @Override
   public void commit() throws SQLException {
      underlyingConnection.commit();
   }

   /**
    * Creates a statement on the connection
    *
    * @return the statement on the connection
    */
   @Override
   public Statement createStatement() throws SQLException {
      // The driver creates the statement first, so if it throws SQLException no surrogate is
      // built. Unlike the prepare methods, no SQL text is passed because a plain Statement
      // receives its SQL only when it is executed.
      return SurrogateFactory.getStatementSurrogate(underlyingConnection.createStatement(), wrapper);
   }

   /**
    * Creates a statement on the connection, with the required result set type
    *
    * @param resultSetType the requiered result set type
    * @param resultSetConcurrency the required result set concurrency
    * @param resultSetHoldability the required result set holability
    *
    * @return the statement for this connection
    */
   @Override
   public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability)
         throws SQLException {
      // The result-set type, concurrency and holdability go unchanged to the driver; only the
      // returned statement is wrapped.
      return SurrogateFactory.getStatementSurrogate(
            underlyingConnection.createStatement(resultSetType, resultSetConcurrency, resultSetHoldability), wrapper);
   }

   @Override
   public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException {
      return SurrogateFactory.getStatementSurrogate(underlyingConnection.createStatement(resultSetType, resultSetConcurrency),
            wrapper);
   }

   /**
    * @{inheritDoc}
    */
   @Override
   public boolean getAutoCommit() throws SQLException {
      return underlyingConnection.getAutoCommit();
   }

   /**
    * @{inheritDoc}
    */
   @Override
   public String getCatalog() throws SQLException {
      return underlyingConnection.getCatalog();
   }

   /**
    * @{inheritDoc}
    */
   @Override
   public int getHoldability() throws SQLException {
      return underlyingConnection.getHoldability();
   }

   /**
    * @{inheritDoc}
    */
   @Override
   public DatabaseMetaData getMetaData() throws SQLException {
      // Returned unwrapped, so objects reached through this metadata come straight from the driver
      // and not from this surrogate.
      return underlyingConnection.getMetaData();
   }

   /**
    * @{inheritDoc}
    */
   @Override
   public int getTransactionIsolation() throws SQLException {
      return underlyingConnection.getTransactionIsolation();
   }

   /**
    * @{inheritDoc}
    */
   @Override
   public Map getTypeMap() throws SQLException {
      return underlyingConnection.getTypeMap();
   }

   /**
    * @{inheritDoc}
    */
   @Override
   public SQLWarning getWarnings() throws SQLException {
      return underlyingConnection.getWarnings();
   }

   /**
    * @{inheritDoc}
    */
   @Override
   public boolean isClosed() throws SQLException {
      return underlyingConnection.isClosed();
   }

   /**
    * @{inheritDoc}
    */
   @Override
   public boolean isReadOnly() throws SQLException {
      return underlyingConnection.isReadOnly();
   }

   /**
    * @{inheritDoc}
    */

   @Override
   public String nativeSQL(String sql) throws SQLException {
      return underlyingConnection.nativeSQL(sql);
   }

   /**
    * @{inheritDoc}
    */
   @Override
   public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency,
         int resultSetHoldability) throws SQLException {
      // The SQL is passed to the factory alongside the driver's callable statement because, unlike
      // a plain Statement, its text is fixed at preparation time and cannot be read back later.
      return SurrogateFactory.getCallableStatementSurrogate(
            underlyingConnection.prepareCall(sql, resultSetType, resultSetConcurrency, resultSetHoldability), sql, wrapper);
   }

   /**
    * @{inheritDoc}
    */
   @Override
   public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
      return SurrogateFactory.getCallableStatementSurrogate(
            underlyingConnection.prepareCall(sql, resultSetType, resultSetConcurrency), sql, wrapper);
   }

   /**
    * @{inheritDoc}
    */
   @Override
   public CallableStatement prepareCall(String sql) throws SQLException {
      return SurrogateFactory.getCallableStatementSurrogate(underlyingConnection.prepareCall(sql), sql, wrapper);
   }

   /**
    * @{inheritDoc}
    */
   @Override
   public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency,
         int resultSetHoldability) throws SQLException {
      // Each prepareStatement overload follows the same pattern: delegate with the same arguments,
      // then wrap the result with the same sql and the shared wrapper.
      return SurrogateFactory.getPreparedStatementSurrogate(
            underlyingConnection.prepareStatement(sql, resultSetType, resultSetConcurrency, resultSetHoldability), sql, wrapper);
   }

   /**
    * @{inheritDoc}
    */
   @Override
   public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency)
         throws SQLException {
      return SurrogateFactory.getPreparedStatementSurrogate(
            underlyingConnection.prepareStatement(sql, resultSetType, resultSetConcurrency), sql, wrapper);
   }

   /**
    * @{inheritDoc}
    */
   @Override
   public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException {
      return SurrogateFactory.getPreparedStatementSurrogate(underlyingConnection.prepareStatement(sql, autoGeneratedKeys), sql,
            wrapper);
   }

   /**
    * @{inheritDoc}
    */
   @Override
   public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException {
      return SurrogateFactory.getPreparedStatementSurrogate(underlyingConnection.prepareStatement(sql, columnIndexes),
            sql, wrapper);
   }

   /**
    * @{inheritDoc}
    */
   @Override
   public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException {
      return SurrogateFactory.getPreparedStatementSurrogate(underlyingConnection.prepareStatement(sql, columnNames), sql,
            wrapper);
   }

   /**
    * @{inheritDoc}
    */
   @Override
   public PreparedStatement prepareStatement(String sql) throws SQLException {
      return SurrogateFactory.getPreparedStatementSurrogate(underlyingConnection.prepareStatement(sql), sql, wrapper);
   }

   /**
    * @{inheritDoc}
    */
   @Override
   public void releaseSavepoint(Savepoint savepoint) throws SQLException {
      // Savepoints given back by setSavepoint are the driver's own objects, so passing them
      // straight back here and to rollback(Savepoint) keeps the types the driver expects.
      underlyingConnection.releaseSavepoint(savepoint);
   }

   /**
    * @{inheritDoc}
    */
   @Override
   public void rollback() throws SQLException {
      underlyingConnection.rollback();
   }

   /**
    * @{inheritDoc}
    */
   @Override
   public void rollback(Savepoint savepoint) throws SQLException {
      underlyingConnection.rollback(savepoint);
   }

   /**
    * @{inheritDoc}
    */
   @Override
   public void setAutoCommit(boolean autoCommit) throws SQLException {
      underlyingConnection.setAutoCommit(autoCommit);
   }

   /**
    * @{inheritDoc}
    */
   @Override
   public void setCatalog(String catalog) throws SQLException {
      underlyingConnection.setCatalog(catalog);
   }

   /**
    * @{inheritDoc}
    */
   @Override
   public void setHoldability(int holdability) throws SQLException {
      underlyingConnection.setHoldability(holdability);
   }

   /**
    * @{inheritDoc}
    */
   @Override
   public void setReadOnly(boolean readOnly) throws SQLException {
      underlyingConnection.setReadOnly(readOnly);
   }

   /**
    * @{inheritDoc}
    */
   @Override
   public Savepoint setSavepoint() throws SQLException {
      // Not wrapped, so the returned Savepoint can be used directly with the driver connection
      // obtained through unwrap as well.
      return underlyingConnection.setSavepoint();
   }

   /**
    * @{inheritDoc}
    */
   @Override
   public Savepoint setSavepoint(String name) throws SQLException {
      return underlyingConnection.setSavepoint(name);
   }

   /**
    * @{inheritDoc}
    */
   @Override
   public void setTransactionIsolation(int level) throws SQLException {
      underlyingConnection.setTransactionIsolation(level);
   }

   /**
    * @{inheritDoc}
    */
   @Override
   public void setTypeMap(Map typeMap) throws SQLException {
      underlyingConnection.setTypeMap(typeMap);
   }

   /**
    * @{inheritDoc}
    */
   @Override
   public boolean isWrapperFor(Class<?> iface) throws SQLException {
      // Answers by class assignability of the driver connection only, without asking the driver's
      // own isWrapperFor. For example, isWrapperFor(Connection.class) is true because the driver
      // class implements Connection, while an interface the driver merely unwraps to internally
      // reports false.
      return iface.isAssignableFrom(underlyingConnection.getClass());
   }

   /**
    * @{inheritDoc}
    */
   @Override
   public <T> T unwrap(Class<T> iface) throws SQLException {
      // Returns the driver connection whatever iface is given; isWrapperFor is the way to find out
      // beforehand whether that object actually matches the requested type.
      return (T) underlyingConnection;
   }

   /**
    * @{inheritDoc}
    */
   @Override
   public void abort(Executor executor) throws SQLException {
      // Aborting goes straight to the driver; the executor and any resulting closure are handled
      // entirely there.
      underlyingConnection.abort(executor);
   }

   /**
    * @{inheritDoc}
    */
   @Override
   public Array createArrayOf(String typeName, Object[] elements) throws SQLException {
      return underlyingConnection.createArrayOf(typeName, elements);
   }

   /**
    * @{inheritDoc}
    */
   @Override
   public Blob createBlob() throws SQLException {
      return underlyingConnection.createBlob();
   }

   /**
    * @{inheritDoc}
    */
   @Override
   public Clob createClob() throws SQLException {
      return underlyingConnection.createClob();
   }

   /**
    * @{inheritDoc}
    */
   @Override
   public NClob createNClob() throws SQLException {
      return underlyingConnection.createNClob();
   }

   /**
    * @{inheritDoc}
    */
   @Override
   public SQLXML createSQLXML() throws SQLException {
      return underlyingConnection.createSQLXML();
   }

   /**
    * @{inheritDoc}
    */
   @Override
   public Struct createStruct(String typeName, Object[] attributes) throws SQLException {
      return underlyingConnection.createStruct(typeName, attributes);
   }

   /**
    * @{inheritDoc}
    */
   @Override
   public Properties getClientInfo() throws SQLException {
      return underlyingConnection.getClientInfo();
   }

   /**
    * @{inheritDoc}
    */
   @Override
   public String getClientInfo(String name) throws SQLException {
      return underlyingConnection.getClientInfo(name);
   }

   /**
    * @{inheritDoc}
    */
   @Override
   public int getNetworkTimeout() throws SQLException {
      return underlyingConnection.getNetworkTimeout();
   }

   /**
    * @{inheritDoc}
    */
   @Override
   public String getSchema() throws SQLException {
      return underlyingConnection.getSchema();
   }

   /**
    * @{inheritDoc}
    */
   @Override
   public boolean isValid(int timeout) throws SQLException {
      // The timeout is in seconds, as JDBC defines it, and is forwarded unchanged.
      return underlyingConnection.isValid(timeout);
   }

   /**
    * @{inheritDoc}
    */
   @Override
   public void setClientInfo(Properties properties) throws SQLClientInfoException {
      // Only SQLClientInfoException can leave these two setters, matching the Connection
      // interface's declarations for them.
      underlyingConnection.setClientInfo(properties);
   }

   /**
    * @{inheritDoc}
    */
   @Override
   public void setClientInfo(String name, String value) throws SQLClientInfoException {
      underlyingConnection.setClientInfo(name, value);
   }

   /**
    * @{inheritDoc}
    */
   @Override
   public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException {
      underlyingConnection.setNetworkTimeout(executor, milliseconds);
   }

   /**
    * @{inheritDoc}
    */
   @Override
   public void setSchema(String schema) throws SQLException {
      underlyingConnection.setSchema(schema);
   }

   /**
    * Verifies the viability of the database connection by calling the underlying connection's own pingDatabase()
    * method via reflection, if it has one.
    *
    * @return the value returned by the underlying pingDatabase() if it is supported. Otherwise it returns -1.
    *
    * @throws SQLException
    */
   public int pingDatabase() throws SQLException {
      try {
         // getMethod sees only public methods, including inherited ones, looked up on the driver
         // connection's runtime class. A driver class without a public no-argument pingDatabase
         // throws NoSuchMethodException here, which ends in -1.
         Method ping = underlyingConnection.getClass().getMethod("pingDatabase");
         // Needed when the public method is declared in a non-public class; without it, invoke
         // would throw IllegalAccessException and the method would report -1 even though the ping
         // exists.
         ping.setAccessible(true);
         // invoke boxes the driver's result, which is then cast and unboxed. Anything the driver
         // method itself throws, including SQLException, arrives wrapped in
         // InvocationTargetException and is swallowed below, so a failing ping also yields -1.
         int rt = (Integer) ping.invoke(underlyingConnection);
         return rt;
      } catch (InvocationTargetException ex) {
      } catch (NoSuchMethodException ex) {
      } catch (IllegalAccessException ex) {
      }
      // Reached on any of the three caught reflection failures; a driver ping that itself returns
      // -1 cannot be told apart from these cases.
      return -1;
   }

   /**
    * Verifies the viability of the database connection by calling the underlying connection's own
    * pingDatabase(int) method via reflection, if it has one.
    *
    * @param timeOut - Timeout value, in seconds, to verify database connection is still valid.
    *
    * @return returns an integer value if pingDatabase is supported. Otherwise it returns -1.
    *
    * @throws SQLException
    */

   public int pingDatabase(int timeOut) throws SQLException {
      try {
         // Matching uses int.class, so only a pingDatabase(int) signature is found; an overload
         // taking Integer would not match and leads to -1.
         Method ping = underlyingConnection.getClass().getMethod("pingDatabase", int.class);
         ping.setAccessible(true);
         // The boxed timeout is unboxed by reflection to fit the int parameter, for example 5
         // reaching the driver as the primitive value 5.
         int rt = (Integer) ping.invoke(underlyingConnection, new Integer(timeOut));
         return rt;
      } catch (InvocationTargetException ex) {
      } catch (NoSuchMethodException ex) {
      } catch (IllegalAccessException ex) {
      }
      // As in the no-argument form, -1 covers a missing method, an access failure, or an exception
      // thrown by the driver's ping.
      return -1;
   }

}
