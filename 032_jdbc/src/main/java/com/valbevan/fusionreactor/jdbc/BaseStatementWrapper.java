package com.valbevan.fusionreactor.jdbc;

import com.valbevan.fusionreactor.jdbc.mixin.FRPreparedStatement;
import com.valbevan.fusionreactor.jdbc.mixin.FRStatement;

import java.sql.SQLException;

/**
 * Base of the statement wrappers of this package (StatementWrapper and PreparedStatementWrapper): each
 * execution is measured through {@link MeasurableStatement}, and handleMetric() hands the metric to the
 * wrapper for logging.
 */
public abstract class BaseStatementWrapper extends MeasurableStatement {

    /**
     * The wrapper of the connection the statement belongs to.
     */
    protected Wrapper wrapper;

    /**
     * @param wrapper the wrapper of the connection
     * @param sql     the SQL a prepared statement was created with, null for a plain statement
     */
    protected BaseStatementWrapper(Wrapper wrapper, String sql) throws SQLException {
        super(sql == null ? new FRStatement(null, wrapper.getMetaData())
                : new FRPreparedStatement(sql, wrapper.getMetaData()), wrapper);
        this.wrapper = wrapper;
    }

    /**
     * Hands the metric of the last execution to the wrapper, which logs it if it has not been logged.
     */
    protected void handleMetric() {
        wrapper.handle(getMetric());
    }
}
