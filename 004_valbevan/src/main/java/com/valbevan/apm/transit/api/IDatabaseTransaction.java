package com.valbevan.apm.transit.api;

/**
 * Implemented by database transactions to aid aggregation and display of data exchanges
 * between the application and the database.
 */
@SuppressWarnings("nls")
public interface IDatabaseTransaction {
	/**
	 * @return The table name being queried, updated, etc.
	 */
	String getTableName();
	
	/**
	 * @return The fully qualified class name on which the command was invoked.
	 */
	String getSourceName();
}
