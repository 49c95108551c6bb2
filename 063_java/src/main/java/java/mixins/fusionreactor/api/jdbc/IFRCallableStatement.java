package java.mixins.fusionreactor.api.jdbc;

/**
 * Tracks a callable statement; it records bind values like a prepared statement.
 */
public interface IFRCallableStatement extends IFRPreparedStatement
{
}
