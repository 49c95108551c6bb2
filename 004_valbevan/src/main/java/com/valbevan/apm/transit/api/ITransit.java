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
 * The interface to the Transit facility for trace recording.
 */
@SuppressWarnings("nls")
public interface ITransit {
	
	/**
	 * Presumably used where "/" would clash with path separators in property paths such as
	 * "/_Guard/Status"; "." replaces it.
	 */
	String REPLACE_CHARACTER = ".";
	String INVALID_CHARACTER = "/";

	/**
	 * Flag to be used in query methods. Add the value 1 if <i>active transactions</i>
	 * should be included in the search.
	 */
	short QUERY_ACTIVE = 1;
	/**
	 * Flag to be used in query methods. Add the value 2 if <i>historical transactions</i>
	 * should be included in the search.
	 */
	short QUERY_HISTORICAL = 2;
	/**
	 * Flag to be used in query methods. Add the value 4 if
	 * only <i>master transactions</i> should be included in the search.
	 */
	short QUERY_MASTER = 4;
	/**
	 * Flag to be used in query methods. Add the value 8 if
	 * <i>sub-transactions</i> should be included in the result set, even if they have a parent transaction.
	 */
	short QUERY_SUB = 8;

	/**
	 * @return The unique identifier for this installation instance.
	 */
	UUID getDomainId();
	
	/**
	 * @return The unique identifier for this lifetime of this session.
	 */
	UUID getSessionId();
	
	/**
	 * @return The master transaction currently in progress for the given thread, or null if none.
	 */
	BaseTransaction getActiveMasterTransaction(Thread t);
	
	/**
	 * @return The master transaction currently in progress for the calling thread, or null if none.
	 */
	BaseTransaction getActiveMasterTransaction();
	
	/**
	 * @return The current transaction in progress for the calling thread, or null if none.
	 */
	BaseTransaction getActiveTransaction();
	
	/**
	 * @return The count of active top-level transactions.
	 */
	int getCurrentActiveMasterCount();
	
	/**
	 * @param transactionId	The unique identifier for the transaction to get.
	 * @return	The transaction object with the matching identifier.
	 */
	BaseTransaction getTransaction(long transactionId);
	
	/**
	 * @param name The target site name.
	 * @return	A list containing all transactions associated with the given site name. This may
	 * include both active and historical transactions, as supplied flags indicate.
	 */
	List<BaseTransaction> query(String name, short flags);
	
	/**
	 * @param name The target site name.
	 * @param flags Flags to indicate the nature of the transactions to be retrieved.
	 * @param comparator	An optional comparator used to sort the list
	 * @param visitor		Optional visitor that will be invoked with each transaction as it
	 * is about to be added.
	 * @return	A list containing all transactions associated with the given site name. This may
	 * include both active and historical transactions, as supplied flags indicate.
	 */
	List<BaseTransaction> query(String name, short flags, Comparator<BaseTransaction> comparator, IVisitorCustomizer visitor);
	
	/**
	 * Return a collection of all root flavor names that match the given criteria of the
	 * top level flavor tokens.
	 * @param flags The flags to match against incoming flavors
	 * @return A collection of zero or more matching flavors
	 */
	Set<String> getFlavors(short flags);
	
	/**
	 * Same flag rules as getFlavors, but restricted to the children of the given parent flavor.
	 */
	Set<String> getSubFlavors(short flags, String parentFlavor);
	
	/**
	 * @param flavor	The flavor of which to set the historical transaction collection quantity
	 * per-master transaction.
	 * @param limit The maximum value for a collection's size.
	 */
	void setPerMasterTransactionLimit(String flavor, int limit);

	/**
	 * Set the maximum number of historical transactions to retain per flavor.
	 * @param limit	The limit.
	 */
	void setPerMasterTransactionLimit(int limit);
	
	/**
	 * Locate all transactions (active and historical) that have a property with the given name.
	 * @param path	The path of the property to inspect.
	 * @param value	The value that the property must have to be returned.
	 * @param flags	Any constraints on the operation.
	 * @return	Matching transactions.
	 */
	List<BaseTransaction> locateByProperty(String path, Object value, short flags);
	
	/**
	 * Locate all transactions (active and historical) based on the supplied filter string.
	 * @param filter	The filter syntax to query for.
	 * @param flags	Any constraints on the operation.
	 * @return	Matching transactions.
	 */
	List<BaseTransaction> locateByProperty(String filter, short flags) throws TransitFilterSyntaxException;
	
	/**
	 * Register a traced operation. 
	 */
	void txnOpen(BaseTransaction txn);
	
	/**
	 * Register a traced operation with a known status.
	 */
	void txnOpen(BaseTransaction txn, ETransactionStatus mode);
	
	/**
	 * Build a transaction for the specified name and flavor.
	 *
	 * @param master	True if the transaction is a master transaction.
	 * 
	 * @return A new transaction to run. Caller is now responsible for disposing of it.
	 */
	BaseTransaction buildTransaction(String name, String flavor, boolean master);

	/**
	 * Locate and remove the given transaction.
	 * @param txn	The transaction to remove from the current list.
	 */
	void txnClose(BaseTransaction txn);

	/**
	 * Locate and remove the given transaction.
	 * @param txn	The transaction object to remove.
	 */
	void removeFromHistory(BaseTransaction txn);
	
	/**
	 * Add the given transaction to the historical record.
	 * @param txn	The transaction object to add.
	 */
	void addToHistory(BaseTransaction txn);
	
	/**
	 * @return	The available transaction lifecycle listeners.
	 */
	Collection<ITransactionLifecycleListener> _getTransactionLifecycleWhiteboardListeners();

	/**
	 * @return	Any available transaction listeners.
	 */
	List<ITransactionClosedListener> getClosedListeners();
	
	/**
	 * Adds a non-executable child element to the current call graph.
	 * @param name The node name.
	 * @param isSQL Whether the resulting node should be flagged as an SQL statement.
	 *
	 * @return the txn created and closed, for property sets.
	 * @throws GateException 
	 * @throws GateTimeoutException 
	 * @throws GateRejectionException 
	 */
	BaseTransaction txnAddChild(String name, long startTime, long duration, long identifier, boolean isSQL) throws GateRejectionException, GateTimeoutException, GateException;
	
	/**
	 * Add an asynchronous transaction under the given key.
	 * 
	 * @param key The hash key, linking the parent transaction to the child.
	 * @param txn	The transaction to associate with the parent.
	 */
	void addAsyncTransaction(Object key, BaseTransaction txn);
	
	/**
	 * Retrieve a child async transaction.
	 * @param key	The mapping key assigned to the child transaction.
	 * @return	The child transaction, or null if none was found.
	 */
	BaseTransaction getAsyncTransaction(Object key);

	/**
	 * Directly add a stipulated child transaction on the given parent.
	 * @param parentId  The unique transaction id of the parent transaction
	 * @param txn The transaction object to add as a child.
	 */
	void txnAddChild(long parentId, BaseTransaction txn);

	/**
	 * @return The limit across all flavours on the number of historical transactions that are persisted in memory at any one time.
	 */
	int getPerMasterTxnLimit();

	/**
	 * Get the number of transactions of a specific flavour that are persisted in memory at any one time.
	 * @param flavor	The flavour of transaction
	 * @return The count limit for the particular flavour
	 */
	int getPerMasterTxnFlavorLimit(String flavor);

	/**
	 * Get the time threshold after a transaction of a specific type is deemed to be slow.
	 * @param flavor	The flavour of transaction.
	 * @return The time threshold to which the performance attribute of the transaction is compared to.
	 */
	int getPerFlavorSlowThreshold(String flavor);

	/**
	 * Retrieve the best-matched renderer for the given transaction type.
	 * @param txn	The transaction to match.
	 * @return	The renderer to use for the supplied transaction.
	 */
	ITransactionRenderer getRenderer(BaseTransaction txn);
	/**
	 * Retrieve the best-matched renderer for the given flavor.
	 * @param flavor	The flavor to match.
	 * @return	The renderer to use for the supplied transaction.
	 */
	ITransactionRenderer getRenderer(String flavor);

	/**
	 * Retrieve the best-matched context renderer for the given context.
	 * @param context	The context to lookup a renderer for.
	 * @return	The renderer to use for the supplied context.
	 */
	IContextRenderer getRenderer(Context context);
	
	/**
	 * Get the interposed data stream from this transit instance.
	 * @param raw	The original stream to be replaced, if implementers supply one.
	 * @param classification	A general classification for the data retrieved from the stream.
	 * @return	An interposed layer servicing the stream contents.
	 */
	public InputStream getInterposedInputStream(InputStream raw, String classification);
	
	/**
	 * Get an output stream from this transit instance.
	 * @param raw	The original stream to be replaced, if implemented by the internal logic.
	 * @param classification	A general classification for the data retrieved from the stream.
	 * @return	An interposed layer servicing the stream class.
	 */
	public OutputStream getInterposedOutputStream(OutputStream raw, String classification);
	
	/**
	 * @return System activity, or null if none.
	 */
	public ISystemLoad getSystemLoad();
	
	/**
	 * @return	System activity collected over the relevant time period for the given flavor, or null
	 * if no system load collection is active.
	 */
	public ISystemLoad getSystemLoad(String flavor, short flags);
	
	/**
	 * Pass the transaction through the gates.
	 * @throws GateRejectionException	If a gate has decided to reject the transaction
	 */
	public void runGateChain(BaseTransaction txn) throws GateRejectionException, GateTimeoutException;
	
	/**
	 * @param flavor	The trace flavor that may have particular storage requirements.
	 * @return	The appropriate storage strategy for the given input, or the default
	 * storage strategy, if no particular storage requirements exist.
	 */
	public IStorageStrategy getStorageStrategyForFlavour(String flavor);
	
	/**
	 * @param uid The identifier by which to retrieve a strategy.
	 * @return	The strategy managed as the given instance and UID.
	 */
	public IStorageStrategy getStorageStrategyFromId(String uid);

	/**
	 * Service that names applications; the companion below names transactions.
	 */
	public IApplicationNamingService getApplicationNamingService();
	
	public ITransactionNamingService getTransactionNamingService();

	/**
	 * Retrieves the global configuration
	 * @return the global config
	 */
	ITxnConfiguration getConfiguration();
}
