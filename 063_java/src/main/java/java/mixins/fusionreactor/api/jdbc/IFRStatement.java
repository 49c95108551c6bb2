package java.mixins.fusionreactor.api.jdbc;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Tracks the executions of one JDBC statement as transactions.
 */
public interface IFRStatement
{
    /**
     * Starts tracking an execution.
     *
     * @param sql the statement text being executed, or null to use the text given at creation
     * @throws SQLException if the execution must not go ahead
     */
    void commonExecuteStart(String sql) throws SQLException;

    /**
     * Ends tracking the current execution.
     *
     * @throws SQLException if ending the execution fails
     */
    void commonExecuteEnd() throws SQLException;

    /**
     * @param sql a statement text added to the batch
     */
    void addBatchStatement(String sql);

    /**
     * Forgets the statements added to the batch.
     */
    void clearBatch();

    /**
     * Starts tracking a result set produced by this statement.
     *
     * @param resultSet the result set
     * @return the tracker for the result set
     */
    IFRResultSet registerResultSet(ResultSet resultSet);

    /**
     * Stops tracking a result set of this statement.
     *
     * @param resultSet the result set
     */
    void deregisterResultSet(ResultSet resultSet);

    /**
     * Ends tracking for this statement.
     *
     * @throws SQLException if closing fails
     */
    void close() throws SQLException;
}
