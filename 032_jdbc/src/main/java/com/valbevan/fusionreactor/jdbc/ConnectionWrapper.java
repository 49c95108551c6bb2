/*
 * Wraps a JDBC Connection and forwards every call to the driver's connection, so callers use it
 * exactly as they would the driver's own object. Only statement creation changes what is returned:
 * each createStatement, prepareStatement and prepareCall overload wraps the driver's new
 * statement, hands it the same Wrapper given to this connection, and for prepared and callable
 * statements also the SQL text. Everything else, including metadata, savepoints, LOBs and unwrap
 * results, comes back from the driver as is. The driver connection and the Wrapper are set once in
 * the constructor and never reassigned, so all statements from one ConnectionWrapper share one
 * Wrapper.
 */
package com.valbevan.fusionreactor.jdbc;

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

public class ConnectionWrapper implements Connection {
    /**
     * Target of every forwarded call; the shown code never changes it after construction.
     */
    private Connection connection;
    private static String className = ConnectionWrapper.class.getName();
    /**
     * Passed unchanged to each statement wrapper this connection builds, so they all share this
     * one instance.
     */
    private Wrapper wrapper;

    /**
     * Neither argument is checked; a null conn lets construction succeed, but every later call
     * then throws NullPointerException.
     */
    public ConnectionWrapper(Connection conn, Wrapper wrapper) {
        this.wrapper = wrapper;
        this.connection = conn;
    }

    public void clearWarnings() throws SQLException {
        this.connection.clearWarnings();
    }

    public void close() throws SQLException {
        // Only the driver connection is closed; the wrapper itself keeps no open or closed flag,
        // so isClosed reports the driver's state.
        this.connection.close();
    }

    public void commit() throws SQLException {
        this.connection.commit();
    }

    /**
     * Every createStatement overload returns a StatementWrapper around the driver's statement, so
     * callers never receive the unwrapped object.
     */
    public Statement createStatement() throws SQLException {
        // If the driver throws here, the exception propagates before any StatementWrapper is
        // built, so a failed creation leaves no wrapper behind.
        return new StatementWrapper(this.connection.createStatement(), this.wrapper);
    }

    public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
        // The three result set settings go only to the driver; the wrapper receives just the
        // finished statement and the Wrapper.
        return new StatementWrapper(this.connection.createStatement(resultSetType, resultSetConcurrency, resultSetHoldability), this.wrapper);
    }

    public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException {
        return new StatementWrapper(this.connection.createStatement(resultSetType, resultSetConcurrency), this.wrapper);
    }

    public boolean getAutoCommit() throws SQLException {
        return this.connection.getAutoCommit();
    }

    public String getCatalog() throws SQLException {
        return this.connection.getCatalog();
    }

    public int getHoldability() throws SQLException {
        return this.connection.getHoldability();
    }

    public DatabaseMetaData getMetaData() throws SQLException {
        // The metadata object is the driver's own and is returned unwrapped, unlike the statements
        // built below.
        return this.connection.getMetaData();
    }

    public int getTransactionIsolation() throws SQLException {
        return this.connection.getTransactionIsolation();
    }

    public Map getTypeMap() throws SQLException {
        // Raw Map types are kept from the Connection signature and passed straight through in both
        // directions.
        return this.connection.getTypeMap();
    }

    public SQLWarning getWarnings() throws SQLException {
        return this.connection.getWarnings();
    }

    public boolean isClosed() throws SQLException {
        return this.connection.isClosed();
    }

    public boolean isReadOnly() throws SQLException {
        return this.connection.isReadOnly();
    }

    public String nativeSQL(String sql) throws SQLException {
        // Only translates the text; the statement factories below never call this, so the SQL they
        // hand to the wrappers is the caller's original string.
        return this.connection.nativeSQL(sql);
    }

    /**
     * The SQL text is passed to CallableStatementSurrogate alongside the driver's callable
     * statement so the wrapper can carry the query itself.
     */
    public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
        // The same sql string goes to the driver and to the surrogate, so the text the surrogate
        // holds matches what the driver compiled.
        return new CallableStatementSurrogate(this.connection.prepareCall(sql, resultSetType, resultSetConcurrency, resultSetHoldability), sql, this.wrapper);
    }

    public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
        return new CallableStatementSurrogate(this.connection.prepareCall(sql, resultSetType, resultSetConcurrency), sql, this.wrapper);
    }

    public CallableStatement prepareCall(String sql) throws SQLException {
        return new CallableStatementSurrogate(this.connection.prepareCall(sql), sql, this.wrapper);
    }

    /**
     * Every prepareStatement overload keeps the SQL text for PreparedStatementWrapper, which passes
     * it on to its superclass together with the Wrapper.
     */
    public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
        return new PreparedStatementWrapper(this.connection.prepareStatement(sql, resultSetType, resultSetConcurrency, resultSetHoldability), sql, this.wrapper);
    }

    public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
        return new PreparedStatementWrapper(this.connection.prepareStatement(sql, resultSetType, resultSetConcurrency), sql, this.wrapper);
    }

    public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException {
        return new PreparedStatementWrapper(this.connection.prepareStatement(sql, autoGeneratedKeys), sql, this.wrapper);
    }

    public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException {
        // Same pattern for column indexes: the array is forwarded to the driver and not given to
        // PreparedStatementWrapper.
        return new PreparedStatementWrapper(this.connection.prepareStatement(sql, columnIndexes), sql, this.wrapper);
    }

    public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException {
        return new PreparedStatementWrapper(this.connection.prepareStatement(sql, columnNames), sql, this.wrapper);
    }

    public PreparedStatement prepareStatement(String sql) throws SQLException {
        return new PreparedStatementWrapper(this.connection.prepareStatement(sql), sql, this.wrapper);
    }

    public void releaseSavepoint(Savepoint savepoint) throws SQLException {
        // Savepoints are the driver's objects, since setSavepoint returns them unwrapped, so one
        // from setSavepoint on this connection can be passed straight back here.
        this.connection.releaseSavepoint(savepoint);
    }

    public void rollback() throws SQLException {
        this.connection.rollback();
    }

    public void rollback(Savepoint savepoint) throws SQLException {
        this.connection.rollback(savepoint);
    }

    public void setAutoCommit(boolean autoCommit) throws SQLException {
        // Transaction state lives entirely in the driver connection; commit, rollback and this
        // flag are forwarded with no bookkeeping in the wrapper.
        this.connection.setAutoCommit(autoCommit);
    }

    public void setCatalog(String catalog) throws SQLException {
        this.connection.setCatalog(catalog);
    }

    public void setHoldability(int holdability) throws SQLException {
        this.connection.setHoldability(holdability);
    }

    public void setReadOnly(boolean readOnly) throws SQLException {
        this.connection.setReadOnly(readOnly);
    }

    public Savepoint setSavepoint() throws SQLException {
        // Returned as created by the driver; the wrapper keeps no list of open savepoints.
        return this.connection.setSavepoint();
    }

    public Savepoint setSavepoint(String name) throws SQLException {
        return this.connection.setSavepoint(name);
    }

    public void setTransactionIsolation(int level) throws SQLException {
        this.connection.setTransactionIsolation(level);
    }

    public void setTypeMap(Map map) throws SQLException {
        this.connection.setTypeMap(map);
    }

    /*
     * JDBC 4 methods, forwarded unchanged to the underlying connection.
     */
    public boolean isValid(int timeout) throws SQLException {
        // Per JDBC the timeout is in seconds, with 0 meaning no limit and a negative value causing
        // an SQLException; that check is left to the driver.
        return this.connection.isValid(timeout);
    }

    public void abort(Executor executor) throws SQLException {
        // Forwarded as is; the wrapper keeps no state of its own to clear once the driver aborts.
        this.connection.abort(executor);
    }

    public Clob createClob() throws SQLException {
        // LOB and XML objects come straight from the driver, so later use of them goes around this
        // wrapper.
        return this.connection.createClob();
    }

    public Blob createBlob() throws SQLException {
        return this.connection.createBlob();
    }

    public NClob createNClob() throws SQLException {
        return this.connection.createNClob();
    }

    public SQLXML createSQLXML() throws SQLException {
        return this.connection.createSQLXML();
    }

    public void setClientInfo(Properties properties) throws SQLClientInfoException {
        // Declared with the narrower SQLClientInfoException that the Connection interface
        // specifies for both setClientInfo overloads.
        this.connection.setClientInfo(properties);
    }

    public void setClientInfo(String name, String value) throws SQLClientInfoException {
        this.connection.setClientInfo(name, value);
    }

    public Properties getClientInfo() throws SQLException {
        return this.connection.getClientInfo();
    }

    public String getClientInfo(String name) throws SQLException {
        return this.connection.getClientInfo(name);
    }

    public Array createArrayOf(String typeName, Object[] elements) throws SQLException {
        return this.connection.createArrayOf(typeName, elements);
    }

    public Struct createStruct(String typeName, Object[] attributes) throws SQLException {
        return this.connection.createStruct(typeName, attributes);
    }

    public void setSchema(String schema) throws SQLException {
        this.connection.setSchema(schema);
    }

    public String getSchema() throws SQLException {
        return this.connection.getSchema();
    }

    public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException {
        // Unlike isValid, this timeout is in milliseconds, and the executor is handed to the
        // driver unchanged.
        this.connection.setNetworkTimeout(executor, milliseconds);
    }

    public int getNetworkTimeout() throws SQLException {
        return this.connection.getNetworkTimeout();
    }

    public <T> T unwrap(Class<T> iface) throws SQLException {
        // Only the driver is asked, so the result is whatever the driver returns for iface and
        // never this wrapper object.
        return this.connection.unwrap(iface);
    }

    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        // Also answered only by the driver, so this wrapper's own class is not taken into account
        // when deciding the result.
        return this.connection.isWrapperFor(iface);
    }
}
