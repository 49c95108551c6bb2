package com.valbevan.apm.transit.service;

import com.valbevan.apm.transit.txn.ApplicationName;
import com.valbevan.apm.transit.txn.ApplicationName.Source;
import com.valbevan.apm.transit.txn.BaseTransaction;

/**
 * The application naming service interface that {@link ITransit} implementations can implement
 */
public interface IApplicationNamingService {

	/**
	 * Sets the application name of the transaction
	 * 
	 * @param txn
	 *            The transaction encapsulating the exectuion
	 * @param newName
	 *            The new {@link ApplicationName} to be applied
	 * @throws IllegalArgumentException
	 *             Thrown if the {@link BaseTransaction} is {@code null}
	 */
	public void setApplicationName(BaseTransaction txn, ApplicationName newName)
			throws IllegalArgumentException;
	
	/**
	 * Sets the application name of the transaction
	 * 
	 * @param txn
	 *            The transaction encapsulating the exectuion
	 * @param name
	 *            The name the new {@link ApplicationName} should have
	 * @param source
	 * 			  The source of the {@link ApplicationName}
	 * @throws IllegalArgumentException
	 *             Thrown if the {@link BaseTransaction} is {@code null}
	 */
	public void setApplicationName(BaseTransaction txn, String name, Source source)
			throws IllegalArgumentException;

	/**
	 * Sets the application name of the currently active transaction
	 * @param name
	 *            The name the new {@link ApplicationName} should have
	 * @param source
	 * 			  The source of the {@link ApplicationName}
	 * @throws IllegalStateException
	 *             Thrown if no active transaction was found
	 */
	public void setApplicationName(String name, Source source)
		throws IllegalStateException;

	/**
	 * Updates the requested transaction's application name if the source is higher
	 * 
	 * @param txn
	 *            The transaction encapsulating the execution
	 * @param newName
	 *            The new {@link ApplicationName} to be applied
	 * @throws IllegalArgumentException
	 *             Thrown if the {@link BaseTransaction} is {@code null}
	 */
	public void updateApplicationName(BaseTransaction txn, ApplicationName newName)
		throws IllegalArgumentException;
	
	/**
	 * Updates the requested transaction's application name if the source is higher
	 * 
	 * @param txn
	 *            The transaction encapsulating the execution
	 * @param name
	 *            The name the new {@link ApplicationName} should have
	 * @param source
	 * 			  The source of the new {@link ApplicationName}
	 * @throws IllegalArgumentException
	 *             Thrown if the {@link BaseTransaction} is {@code null}
	 */
	public void updateApplicationName(BaseTransaction txn, String name, Source source)
		throws IllegalArgumentException;		
	
	/**
	 * Updates the currently active transaction's application name if the source is higher
	 * 
	 * @param name
	 *            The name the new {@link ApplicationName} should have
	 * @param source
	 * 			  The source of the {@link ApplicationName}
	 * @throws IllegalStateException
	 *             Thrown if no active transaction was found
	 */
	public void updateApplicationName(String name, Source source)
		throws IllegalStateException;
	
	/**
	 * Returns the default {@link ApplicationName} configured for the system
	 * 
	 * @return The default {@link ApplicationName}
	 */
	public ApplicationName getDefaultApplicationName();
	
	/**
	 * Indicates if automatic naming of the application was enabled during configuration.
	 * 
	 * @return {@code true} if application naming was enabled, {@code false} otherwise
	 */
	public boolean isAutoNamingEnabled();
}
