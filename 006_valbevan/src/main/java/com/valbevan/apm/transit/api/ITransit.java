package com.valbevan.apm.transit.api;

import com.valbevan.apm.transit.api.ex.TransitFilterSyntaxException;
import com.valbevan.apm.transit.api.gate.GateException;
import com.valbevan.apm.transit.api.gate.GateRejectionException;
import com.valbevan.apm.transit.api.gate.GateTimeoutException;
import com.valbevan.apm.transit.service.IApplicationNamingService;
import com.valbevan.apm.transit.service.ITransactionNamingService;
import com.valbevan.apm.transit.txn.BaseTransaction;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Transit is the core of this app agent.
 *
 * <p>
 * It is the point through which all core functions must be accessed. It is one part <strong>Utility</strong>, one part
 * <strong>Racing Game</strong>.
 * </p>
 *
 * <p>
 * The Utility part is easy to understand. Transit provides a host of functions that allow to manage the lifecycle of
 * {@link BaseTransaction}, as well as ways to query data about the state of transactions that are currently running or
 * have previously run since the JVM was started.
 * </p>
 *
 * <p>
 * The Racing Game component is not hard to understand either. As you may realize, it is important for Transit to function
 * at the highest possible speed.
 * </p>
 */
public interface ITransit
{
    /**
     * Replacement for INVALID_CHARACTER, a single character each; both are plain strings, so
     * callers use string replacement rather than char replacement.
     */
    public static final String REPLACE_CHARACTER = ".";
    public static final String INVALID_CHARACTER = "/";

    /**
     * Flag to include active transactions in the query
     */
    public static final short QUERY_ACTIVE = 0x01;

    /**
     * Flag to include historical transactions in the query
     */
    public static final short QUERY_HISTORICAL = 0x02;

    /**
     * Flag to include master transactions in the query
     */
    public static final short QUERY_MASTER = 0x04;

    /**
     * Flag to include sub transactions in the query
     */
    public static final short QUERY_SUB = 0x08;

    /**
     * Returns the id of the domain.
     *
     * @return domain id
     */
    public UUID getDomainId();

    /**
     * Returns the id of the session.
     *
     * @return session id
     */
    public UUID getSessionId();

    /**
     * Returns the master active transaction that had initiated or is associated with the provided thread.
     *
     * @param forThread
     * @return the active master transaction, could be null if there is no active transaction
     */
    public BaseTransaction getActiveMasterTransaction(Thread forThread);

    /**
     * Returns the current master active transaction running in this thread.
     *
     * @return the active master transaction, null if there is no transaction
     */
    public BaseTransaction getActiveMasterTransaction();

    /**
     * Returns the current sub transaction active in this thread.
     *
     * @return the active sub-transaction, null if there is no transaction
     */
    public BaseTransaction getActiveTransaction();

    /**
     * Returns the current number of transaction across all threads, plus history.
     *
     * @return
     */
    public int getCurrentActiveMasterCount();

    /**
     * Returns the transaction with the given id. if it is present within the cache.
     *
     * @param id
     * @return
     */
    public BaseTransaction getTransaction(long id);

    /**
     * Returns a Thread Copy of the transactions that match the given flavor, regardless of subflavours. Creates a copy of
     * the underlying data structure and may therefore be heavy on memory usage, depending on the size of history and the
     * number of active transactions.
     *
     * @param flavor     null returns transactions regardless of their flavor
     * @param queryFlags Any combination of QUERY flags that provide filtering and adjusting on the results
     */
    public List<BaseTransaction> query(String flavor, short queryFlags);

    /**
     * Returns a Thread Copy of the transactions that match the given flavor, regardless of subflavours. Creates a copy of
     * the underlying data structure and may therefore be heavy on memory usage, depending on the size of history and the
     * number of active transactions.
     *
     * @param flavor     null returns transactions regardless of their flavor
     * @param queryFlags Any combination of QUERY flags that provide filtering and adjusting on the results
     * @param sorter     if not null this will sort the resulting list using the provided Comparator
     * @param filter     if not null this will filter the resulting list using the provided IVisitorCustomizer
     */
    public List<BaseTransaction> query(String flavor, short queryFlags, Comparator<BaseTransaction> sorter,
                                       IVisitorCustomizer filter);

    /**
     * Returns all the flavors currently known to Transit, of both active and historical transactions.
     *
     * @param queryFlags Any combination of QUERY flags that provide filtering and adjusting on the results
     */
    public Set<String> getFlavors(short queryFlags);

    /**
     * Returns the sub flavors seen under the given flavor, filtered by the same QUERY flag bits as
     * getFlavors.
     */
    public Set<String> getSubFlavors(short queryFlags, String flavor);

    /**
     * Sets the number of sub transactions to keep in memory per flavor. If more transactions are created than defined in
     * this value, then only the last N are returned.
     *
     * @param subTransactions
     */
    public void setPerMasterTransactionLimit(int subTransactions);

    /**
     * Sets the number of master transactions to keep in memory per flavor.
     *
     * @param flavor
     * @param storedTransactions
     */
    public void setPerMasterTransactionLimit(String flavor, int storedTransactions);

    /**
     * Locates all transactions whose property is equal or contains the provided filter argument. For example, a search
     * for a predicate of "UserName" and a filter of "admin" will return all transactions where it has a property called
     * UserName and the value contains the string "admin".
     *
     * @param idPath     splatter filter for property id
     * @param filter     filter for property value
     * @param queryFlags flags to adjust query results
     */
    public List<BaseTransaction> locateByProperty(String idPath, Object filter, short queryFlags);

    /**
     * Locates all transactions that match the provided query string. Optionally, the source thread copy of the properties
     * may be used. Queries of this type follow the Transit Query Language grammar.
     *
     * @param queryStr   a query adhering to the Transit Query Language
     * @param queryFlags flags to adjust query results
     */
    public List<BaseTransaction> locateByProperty(String queryStr, short queryFlags) throws TransitFilterSyntaxException;

    /**
     * Open the provided transaction. This method will be invoked from BaseTransaction when startTransaction is called.
     *
     * <p>
     * There are no checks performed in this method to guard against duplicate / open calls. Any protection must occur in
     * IFlavorStrategy.canOpenTransaction.
     * </p>
     *
     * @param transcation
     * @see IFlavorStrategy
     */
    void txnOpen(final BaseTransaction transcation);

    /**
     * Open the provided transaction in the provided initial status. This method will be invoked from BaseTransaction when
     * startTransaction is called.
     *
     * <p>
     * There are no checks performed in this method to guard against duplicate / open calls. Any protection must occur in
     * IFlavorStrategy.canOpenTransaction.
     * </p>
     *
     * @param transaction   the transaction to start
     * @param initialStatus the status of the transaction
     * @see IFlavorStrategy
     */
    void txnOpen(BaseTransaction transaction, ETransactionStatus initialStatus);

    /**
     * Creates a transaction of the given flavour and subflavour without opening it; txnOpen must
     * be called afterwards to attach it to the active chain.
     */
    public BaseTransaction buildTransaction(String flavour, String subflavour, boolean tracked);

    /**
     * Closes the provided transaction.
     *
     * <p>
     * No further processing past this call is permitted, with the exception of the Listener chain. Please refer to
     * ITransactionListener for more information on what can be done in this callback.
     * </p>
     *
     * <p>
     * Note that like txnOpen, there are no actions taken to protect against any redundant or duplicate calls
     * </p>
     *
     * @param transaction
     */
    public void txnClose(BaseTransaction transaction);

    /**
     * Counterpart of addToHistory; once removed, the transaction can no longer be found through
     * history lookups such as getTransaction.
     */
    public void removeFromHistory(BaseTransaction txn);

    /**
     * Adds a new transaction to the historical transaction store. This is intended to provide private access to
     * IStorageStrategy implementations.
     *
     * @param txn
     */
    public void addToHistory(BaseTransaction txn);

    /**
     * Returns a collection of all the listeners that should receive notification of transaction events.
     *
     * @return
     */
    public Collection<ITransactionLifecycleListener> _getTransactionLifecycleWhiteboardListeners();

    /**
     * Gets a list of all registered ITransactionClosedListener instances. Implementations of ITransactionClosedListener
     * must be registered as OSGi services for the agent to locate them.
     *
     * @return a list of all registered ITransactionClosedListener instances
     */
    public List<ITransactionClosedListener> getClosedListeners();

    /**
     * for internal use only, notifies all listeners of an error
     */
    public void fireTransactionErrorEvent(BaseTransaction txn, Throwable arg, Object errorObject);

    /**
     * for internal use only, notifies all listeners that a transaction built outside txnOpen, such
     * as a synthetic one, has been opened
     */
    public void fireTransactionOpenedEvent(BaseTransaction txn);

    /**
     * This method is intended only for external agents which inject transactions in to Transit
     *
     * @param flavor
     * @return a BaseTransaction instance to track intended action
     */
    public BaseTransaction txnAddChild(String flavor, long entryTS, long runTime, long exitTS,
                                       boolean resetContext) throws GateRejectionException,
        GateTimeoutException, GateException;

    /**
     * This method ties two transactions together in a parent-child relationship.
     *
     * @param pid
     * @param child
     */
    public void txnAddChild(long pid, BaseTransaction child);

    /**
     * Returns the overall per-master sub transaction limit set through
     * setPerMasterTransactionLimit(int), as opposed to the per-flavor limit below.
     */
    public int getPerMasterTxnLimit();

    /**
     * Returns the number of master sub transactions a master can have per type before only the last N are returned
     *
     * @return now many sub transactions a master may have before aggregation occurs
     */
    public int getPerMasterTxnFlavorLimit(String flavor);

    /**
     * Returns the configured threshold (in clock ticks) in which to accept a sub transaction option
     *
     * @param flavor
     * @return
     */
    public int getPerFlavorSlowThreshold(String flavor);

    /**
     * Returns an instance of an ITransactionRenderer implementation designed to support the rendering operations detailed
     * in the link provided ITransaction implementation
     *
     * @param tx the transction implementation supported by the renderer
     * @return a renderer
     */
    public ITransactionRenderer getRenderer(BaseTransaction tx);

    /**
     * Looks up a renderer by flavour name alone, for when no transaction instance is at hand.
     */
    public ITransactionRenderer getRenderer(String flavour);

    /**
     * Renderer for a Context rather than for a transaction, so it returns an IContextRenderer.
     */
    public IContextRenderer getRenderer(Context c);

    /**
     * Wraps the given stream so that reads can be attributed to transactions of txnFlavor; callers
     * read from the returned stream, not the original.
     */
    public InputStream getInterposedInputStream(InputStream stream, String txnFlavor);

    /**
     * Wraps the given stream so that writes can be attributed to transactions of txnFlavor;
     * callers write to the returned stream, not the original.
     */
    public OutputStream getInterposedOutputStream(OutputStream stream, String txnFlavor);

    /**
     * Load figures across all flavors.
     */
    ISystemLoad getSystemLoad();

    /**
     * Load figures limited to one flavor, with flags meant to be the QUERY bits declared above.
     */
    ISystemLoad getSystemLoad(String flavor, short flags);

    /**
     * Passes the transaction through the gate chain before it runs; it throws a rejection or
     * timeout exception instead of returning a result, so callers must not proceed when it throws.
     */
    void runGateChain(final BaseTransaction tx) throws GateRejectionException, GateTimeoutException;

    /**
     * Storage strategy used for transactions of the given flavour.
     */
    IStorageStrategy getStorageStrategyForFlavour(String flavour);

    /**
     * Looks up a storage strategy by its identifier instead of by flavour.
     */
    IStorageStrategy getStorageStrategyFromId(String id);

    /**
     * @return A service to manage the way that we detect and manage the name for this application
     */
    public IApplicationNamingService getApplicationNamingService();

    /**
     * @return A service to manage the way that we detect and manage names for master application transactions.
     */
    public ITransactionNamingService getTransactionNamingService();

    /*
     * ASYNC TRANSACTION SIGNATURES
     */

    /**
     * <p>
     * Associates a new root level application entry transaction with another application entry transaction. This method is
     * not typically used, but in streaming API environments, may be necessary to link two transactions together. The
     * transaction passed in as an argument is not put on the operation stack and does not participate in the standard
     * transaction chain.
     * </p>
     *
     * <p>
     * As this type of transaction is tied to some obscure value (such as a hash key) it can also be retrieved with the
     * method getAsyncTransaction
     * </p>
     *
     * @param key             a value that is pointing to the associated root transaction
     * @param baseTransaction the root transaction
     */
    void addAsyncTransaction(Object key, BaseTransaction baseTransaction);

    /**
     * <p>
     * Retrieves an Asynchronous Entry transaction. This method is used to obtain a handle to the entry transaction. No
     * tracking or attributes or associated with the Entry Transaction other than revealing their associations.
     * </p>
     *
     * @param key
     * @return
     */
    BaseTransaction getAsyncTransaction(Object key);

    /**
     * Returns the tracking flags that the snapshot factories read from a transaction's
     * configuration.
     */
    public ITxnConfiguration getConfiguration();

    /**
     * transaction callback
     * @param txn
     */
    void processTxnPostClosedEvent(BaseTransaction txn);
}
