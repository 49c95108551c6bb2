package java.mixins.fusionreactor.api.jdbc;

/**
 * Tracks a prepared statement, including the values bound to its parameters.
 */
public interface IFRPreparedStatement extends IFRStatement
{
    /**
     * @param parameterIndex the parameter position, from 1
     * @param x              the value already rendered as text
     */
    void setBindArgumentValue(int parameterIndex, String x);

    /**
     * @param parameterIndex the parameter position, from 1
     * @param x              the bound value
     */
    void setBindArgumentValue(int parameterIndex, Object x);

    /**
     * @param parameterIndex the parameter position, from 1
     * @param x              the bound bytes
     */
    void setBindArgumentValue(int parameterIndex, byte[] x);
}
