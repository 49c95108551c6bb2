package java.management.fusionreactor;

/**
 * Base interface for transaction.
 */
public interface ITransaction
{
    /**
     * @return an unique transaction identifier
     */
    public long getTransactionId();

    /**
     * Setting the sub flavour for this transaction.
     *
     * @param subFlavour sub flavour to set
     */
    public void setSubFlavour(String subFlavour);

    /**
     * Setting the description for this transaction.
     *
     * @param description description to set
     */
    public void setDescription(String description);

    /**
     * Adds a key-value pair to this transaction.
     *
     * @param key the key to use
     * @param value the value to set
     */
    public void setProperty(String key, Object value);

    /**
     * Sets an internal property on this transaction.
     *
     * @param key the key to use
     * @param value the value to set
     */
    public void setInternalProperty(String key, Object value);

    /**
     * Closing this transaction explicitly.
     */
    public void close();

    /**
     * Links the current transaction to some other transaction through its transaction id.
     *
     * @param transactionId the parent transaction id
     */
    public void link(long transactionId);

    /**
     * Links the current transaction to some other transaction.
     *
     * @param transaction the parent {@link ITransaction} object belonging to this transaction
     */
    public void link(ITransaction transaction);

    /**
     * Adds a child to this transaction through its transaction id.
     *
     * @param transactionId the child transaction id belonging to this transaction
     */
    public void addChild(long transactionId);

    /**
     * Adds a child to this transaction.
     *
     * @param child the child {@link ITransaction} object belonging to this transaction
     */
    public void addChild(ITransaction child);

    /**
     * Set this throwable on the transaction.
     *
     * @param throwable the throwable to trap
     */
    public void setTrappedThrowable(Throwable throwable);

    /**
     * Returns the internal property corresponding to a specific key
     *
     * @param key the key corresponding to the desired internal property
     * @return the internal property value
     */
    public <T> T getInternalProperty(String key);

    /**
     * Returns the configuration property corresponding to a specific key
     *
     * @param key the key corresponding to the desired configuration property
     * @param def the default value
     * @return the configuration property value
     */
    public <T> T getConfiguration(String key, T def);

    /**
     * Get trapped throwable from the transaction.
     *
     * @return The trapped throwable, if any.
     */
    public Throwable getTrappedThrowable();

    /**
     * Remove an internal property from the transaction.
     *
     * @param key the key corresponding to the desired internal property
     */
    public void removeInternalProperty(String key);

    /**
     * Get current description value.
     *
     * @return Current description value associated with the transaction.
     */
    public String getDescription();

    /**
     * Get current flavour value.
     *
     * @return Current flavour value associated with the transaction.
     */
    public String getFlavour();

    /**
     * Get current sub-flavour value.
     *
     * @return Current sub-flavour value associated with the transaction.
     */
    public String getSubFlavour();

    /**
     * Get the current application name assigned to the transaction.
     *
     * @return Application name, if any.
     */
    public String getApplicationName();

    /**
     * Set application name for the transaction.
     *
     * @param applicationName Application name.
     * @param source          Source of the name.
     */
    public void setApplicationName(String applicationName, String source);

    /**
     * Set transaction name.
     *
     * @param transactionName Name.
     * @param source          Source of the name.
     */
    public void setTransactionName(String transactionName, String source);

    /**
     * Set to be flat transaction.
     *
     * @param flat boolean designating if transaction is to be flat or not.
     */
    public void setFlat(boolean flat);

    /**
     * Get deepest active child from transaction tree.
     *
     * @return the deepest active child transaction
     */
    public ITransaction getDeepestActiveChild();

    /**
     * @return the underlying implementation object
     */
    public Object unwrap();
}
