package com.valbevan.apm.transit.service;

import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.apm.transit.txn.TransactionName;
import com.valbevan.apm.transit.txn.TransactionName.Source;

/**
 * The transaction naming service interface that {@link ITransit} implementations can implement
 */
public interface ITransactionNamingService {

	/**
	 * Sets the transaction name of the transaction
	 * 
	 * @param txn
	 *            The transaction encapsulating the exectuion
	 * @param newName
	 *            The new {@link TransactionName} to be applied
	 * @throws IllegalArgumentException
	 *             Thrown if the {@link BaseTransaction} is {@code null}
	 */
	public void setTransactionName(BaseTransaction txn, TransactionName newName)
			throws IllegalArgumentException;

	/**
	 * Sets the transaction name of the transaction
	 * 
	 * @param txn
	 *            The transaction encapsulating the exectuion
	 * @param name
	 *            The name the new {@link TransactionName} should have
	 * @param source
	 * 			  The source of the new {@link TransactionName}
	 * @throws IllegalArgumentException
	 *             Thrown if the {@link BaseTransaction} is {@code null}
	 */
	public void setTransactionName(BaseTransaction txn, String name, Source source)
			throws IllegalArgumentException;

	/**
	 * Sets the transaction name of the currently active transaction
	 * 
	 * @param name
	 *            The name the new {@link TransactionName} should have
	 * @param source
	 * 			  The source of the new {@link TransactionName}
	 * @throws IllegalStateException
	 *             Thrown if no active transaction was found
	 */
	public void setTransactionName(String name, Source source)
		throws IllegalStateException;

	/**
	 * Indicates if automatic naming of the transaction was enabled during configuration.
	 * 
	 * @return {@code true} if transaction naming was enabled, {@code false} otherwise
	 */
	public boolean isAutoNamingEnabled();
	
	/**
	 * Returns the default {@link TransactionName} configured for the system
	 * 
	 * @return The default {@link TransactionName}
	 */
	public TransactionName getDefaultTransactionName();
}
