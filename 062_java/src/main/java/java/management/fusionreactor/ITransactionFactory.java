package java.management.fusionreactor;

import java.mixins.fusionreactor.api.jdbc.IFRDriver;
import java.util.Properties;

/**
 * Creates and finds transactions for code that can only see the bootstrap class path, such as
 * mixins woven into library classes. The agent registers its implementation through
 * {@link Management#setTransactionFactory(Object)}.
 */
public interface ITransactionFactory
{
    /**
     * Creates a transaction whose timing is already known.
     *
     * @param flavour    the flavour of the transaction
     * @param subFlavour the sub flavour of the transaction
     * @param start      the start time in milliseconds
     * @param end        the end time in milliseconds; 0 leaves the end open until close
     * @return the new transaction
     */
    public ITransaction createSyntheticTransaction(String flavour, String subFlavour, long start, long end);

    /**
     * Creates a transaction for the given flavour.
     *
     * @param flavour the flavour of the transaction
     * @param tracked whether the transaction is tracked
     * @return the new transaction
     */
    public ITransaction createTransaction(String flavour, boolean tracked);

    /**
     * Creates a transaction for the given flavour and sub flavour.
     *
     * @param flavour    the flavour of the transaction
     * @param subFlavour the sub flavour of the transaction, or null for none
     * @param tracked    whether the transaction is tracked
     * @return the new transaction
     */
    public ITransaction createTransaction(String flavour, String subFlavour, boolean tracked);

    /**
     * Creates the JDBC tracking driver for a connection.
     *
     * @param url        the JDBC url
     * @param properties the driver properties
     * @param connection the java.sql.Connection
     * @return the driver, or null if it could not be built
     */
    public IFRDriver createJdbcDriverProxy(String url, Properties properties, Object connection);

    /**
     * @return the transaction active on the current thread, or null if there is none
     */
    public ITransaction currentTransaction();

    /**
     * Wraps one of the agent's own transaction objects.
     *
     * @param transaction the agent transaction
     * @return the wrapped transaction, or null if the object is not a transaction
     */
    public ITransaction wrapTransaction(Object transaction);
}
