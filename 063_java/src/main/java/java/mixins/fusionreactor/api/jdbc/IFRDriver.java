package java.mixins.fusionreactor.api.jdbc;

/**
 * The agent's JDBC tracking for one connection, created through
 * ITransactionFactory.createJdbcDriverProxy. It hands out a tracker for each statement made on
 * the connection.
 */
public interface IFRDriver
{
    /**
     * @param sql the statement text, or null when it is only known at execute time
     * @return the tracker for a plain statement
     */
    IFRStatement createJdbcStatement(String sql);

    /**
     * @param sql the procedure call text
     * @return the tracker for a callable statement
     */
    IFRCallableStatement createJdbcCallableStatement(String sql);

    /**
     * @param sql the statement text
     * @return the tracker for a prepared statement
     */
    IFRPreparedStatement createJdbcPreparedStatement(String sql);
}
