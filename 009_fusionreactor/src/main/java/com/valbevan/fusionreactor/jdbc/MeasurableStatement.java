/*
 * An abstract JDBC Statement base that sends its bookkeeping to a wrapped FRStatement: bind
 * values, batch SQL, result-set registration, closing and the start and end hooks around an
 * execution. Subclasses reach the shared wrapper and metric holder through protected getters. The
 * start and end hooks catch any Throwable, so a failure in measuring never reaches the JDBC
 * caller.
 */
package com.valbevan.fusionreactor.jdbc;

import com.valbevan.fusionreactor.capi.log.FusionLoggerServiceHook;
import com.valbevan.fusionreactor.jdbc.mixin.FRPreparedStatement;
import com.valbevan.fusionreactor.jdbc.mixin.FRStatement;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public abstract class MeasurableStatement implements Statement {
    private final FRStatement statement;
    private final Wrapper     wrapper;


    protected MeasurableStatement(FRStatement statement, Wrapper wrapper) throws SQLException {
        this.statement = statement;
        this.wrapper = wrapper;
    }

    public FRStatement getStatement() {
        return statement;
    }

    /**
     * Bind values are recorded only when the wrapped statement is an FRPreparedStatement. For a
     * plain statement this call does nothing.
     */
    protected void setBindArgumentValue(int position, Object value) {
        if (statement instanceof FRPreparedStatement) {
            ((FRPreparedStatement)statement).setBindArgumentValue(position, value);
        }
    }


    /**
     * The String and byte[] overloads keep the same guard. Java picks the most specific overload
     * at compile time, so a String argument lands here and not in the Object version.
     */
    protected void setBindArgumentValue(int position, String value) {
        if (statement instanceof FRPreparedStatement) {
            ((FRPreparedStatement)statement).setBindArgumentValue(position, value);
        }
    }

    protected void setBindArgumentValue(int position, byte[] value) {
        if (statement instanceof FRPreparedStatement) {
            ((FRPreparedStatement)statement).setBindArgumentValue(position, value);
        }
    }

    protected void metricAddBatchStatement(String sql) {
        statement.addBatchStatement(sql);
    }

    protected JDBCMetricHolder getMetric() {
        return statement.getMetric();
    }

    protected Wrapper getWrapper() {
        return wrapper;
    }

    protected void registerResultSet(ResultSet rss) {
        statement.registerResultSet(rss);
    }

    public void deregisterResultSet(ResultSet rss) {
        statement.deregisterResultSet(rss);
    }

    /**
     * Closing is handed wholly to the wrapped FRStatement. This class holds no other resource of
     * its own.
     */
    public void close() throws SQLException {
        statement.close();
    }

    protected void commonExecuteStart(String sql) throws SQLException {
        try {
            statement.commonExecuteStart(sql);
        } catch (Throwable throwable) {
            // The stack trace is printed only in debug mode; otherwise the failure is dropped
            // silently and execution goes on.
            if (FusionLoggerServiceHook.FR_DEBUG) {
                throwable.printStackTrace();
            }
        }

    }

    /**
     * Despite the name, this calls clearBatch on the wrapped statement, which discards the
     * recorded batch SQL.
     */
    protected void clearMetricStatement() {
        statement.clearBatch();
    }

    protected void commonExecuteEnd() throws SQLException {
        try {
            statement.commonExecuteEnd();
        } catch (Throwable throwable) {
            if (FusionLoggerServiceHook.FR_DEBUG) {
                throwable.printStackTrace();
            }
        }
    }

}
