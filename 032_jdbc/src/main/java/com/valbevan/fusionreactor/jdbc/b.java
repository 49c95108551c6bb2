package com.valbevan.fusionreactor.jdbc;

import com.valbevan.fusionreactor.jdbc.mixin.FRPreparedStatement;
import com.valbevan.fusionreactor.jdbc.mixin.FRStatement;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Base of the statement wrappers of this package (StatementWrapper and f): each execution is
 * measured through {@link MeasurableStatement}, under the short names the wrappers call. f(sql)
 * starts and e() ends an execution, h registers a result set, i() gives the metric, j and g add to
 * and clear the batch, d records a bind value and b() hands the metric to the wrapper for logging.
 */
public abstract class b extends MeasurableStatement {

    /**
     * The wrapper of the connection the statement belongs to.
     */
    protected Wrapper e;

    /**
     * @param wrapper the wrapper of the connection
     * @param sql     the SQL a prepared statement was created with, null for a plain statement
     */
    protected b(Wrapper wrapper, String sql) throws SQLException {
        super(sql == null ? new FRStatement(null, wrapper.getMetaData())
                : new FRPreparedStatement(sql, wrapper.getMetaData()), wrapper);
        this.e = wrapper;
    }

    /**
     * Starts measuring an execution.
     *
     * @param sql the SQL executed, null for a prepared statement or a batch
     */
    protected void f(String sql) throws SQLException {
        commonExecuteStart(sql);
    }

    /**
     * Ends measuring the current execution.
     */
    protected void e() throws SQLException {
        commonExecuteEnd();
    }

    /**
     * Registers a result set of the current execution, so it is closed with the statement.
     */
    protected void h(ResultSet resultSet) {
        registerResultSet(resultSet);
    }

    /**
     * @return the metric of the current execution
     */
    protected JDBCMetricHolder i() {
        return getMetric();
    }

    /**
     * Adds a statement to the batch.
     */
    protected void j(String sql) {
        metricAddBatchStatement(sql);
    }

    /**
     * Clears the batch.
     */
    protected void g() {
        clearMetricStatement();
    }

    /**
     * Records the rendered value of a bind argument (prepared statements only).
     */
    protected void d(int parameterIndex, String value) {
        setBindArgumentValue(parameterIndex, value);
    }

    /**
     * Hands the metric of the last execution to the wrapper, which logs it if it has not been logged.
     */
    protected void b() {
        e.handle(getMetric());
    }
}
