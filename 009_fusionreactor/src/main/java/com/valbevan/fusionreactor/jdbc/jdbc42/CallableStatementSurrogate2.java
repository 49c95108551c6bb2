/*
 * Adds the JDBC 4.2 overloads that take SQLType, for setObject and registerOutParameter, on top of
 * CallableStatementSurrogate. Each overload hands its arguments unchanged to the wrapped statement
 * in underlyingImpl and returns nothing extra.
 */
package com.valbevan.fusionreactor.jdbc.jdbc42;

import com.valbevan.fusionreactor.jdbc.CallableStatementSurrogate;
import com.valbevan.fusionreactor.jdbc.Wrapper;

import java.sql.CallableStatement;
import java.sql.SQLException;
import java.sql.SQLType;

public class CallableStatementSurrogate2 extends CallableStatementSurrogate {

    /**
     * Passes all three arguments to the superclass, which keeps the statement, SQL text and
     * wrapper. This class adds no state of its own.
     */
    public CallableStatementSurrogate2(CallableStatement underlyingImpl, String sql, Wrapper wrapper)
        throws SQLException {
        super(underlyingImpl, sql, wrapper);
    }

    /**
     * Forwards directly to the wrapped statement, so any SQLException it throws reaches the caller
     * unchanged.
     */
    @Override
    public void setObject(String parameterName, Object x, SQLType targetSqlType, int scaleOrLength)
        throws SQLException {
        this.underlyingImpl.setObject(parameterName, x, targetSqlType, scaleOrLength);
    }

    @Override
    public void setObject(String parameterName, Object x, SQLType targetSqlType) throws SQLException {
        this.underlyingImpl.setObject(parameterName, x, targetSqlType);
    }

    /**
     * Index-based out parameters use the same 1-based numbering that the wrapped statement
     * expects, because the index is passed on untouched.
     */
    @Override
    public void registerOutParameter(int parameterIndex, SQLType sqlType) throws SQLException {
        this.underlyingImpl.registerOutParameter(parameterIndex, sqlType);
    }

    @Override
    public void registerOutParameter(int parameterIndex, SQLType sqlType, int scale) throws SQLException {
        this.underlyingImpl.registerOutParameter(parameterIndex, sqlType, scale);
    }

    @Override
    public void registerOutParameter(int parameterIndex, SQLType sqlType, String typeName) throws SQLException {
        this.underlyingImpl.registerOutParameter(parameterIndex, sqlType, typeName);
    }

    /**
     * The name-based variants likewise forward the parameter name as given, with no lookup or
     * mapping done here.
     */
    @Override
    public void registerOutParameter(String parameterName, SQLType sqlType) throws SQLException {
        this.underlyingImpl.registerOutParameter(parameterName, sqlType);
    }

    @Override
    public void registerOutParameter(String parameterName, SQLType sqlType, int scale) throws SQLException {
        this.underlyingImpl.registerOutParameter(parameterName, sqlType, scale);
    }

    @Override
    public void registerOutParameter(String parameterName, SQLType sqlType, String typeName) throws SQLException {
        this.underlyingImpl.registerOutParameter(parameterName, sqlType, typeName);
    }
}
