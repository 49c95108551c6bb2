package com.valbevan.apm.transit.txn;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.ConcurrentSkipListSet;

/**
 * Base class for transaction names which reflects the name applied to {@link BaseTransaction}s
 */
public class TransactionName {

	/**
	 * The current name of the transaction name
	 */
	private String name;
	
	/**
	 * Enumerated list of supported sources for transaction name sources
	 */
	public enum Source { CONFIG, USERDEFINED, PATTERN, API, APPLICATION, REQUESTATTRIBUTE,
		/**
		 * As in ApplicationName, position here decides precedence in setName; note APPLICATION and
		 * REQUESTATTRIBUTE sit in a different relative order than in ApplicationName.Source.
		 */
		FRAMEWORK, CFM, JSP,
		SERVLETINITPARAMETER, SERVLETNAME, FILTERINITPARAMETER, FILTERNAME, DEFAULT};
	
	/**
	 * The current source of the transaction name
	 */
	Source source = Source.DEFAULT;

	/**
	 * The default source for the transaction name
	 */
	private final static Source defaultSource = Source.DEFAULT;
	
	/**
	 * The default name for the transaction
	 */
	private static final String defaultTransactionName = "Ungrouped";
	
	/**
	 * A list of know names sources used to produce the name 
	 */
	private static final ConcurrentSkipListSet<String> trackedNames = new ConcurrentSkipListSet<String>();
	
	/**
	 * Records the given name in the set of tracked names
	 * @param name The name to track
	 */
	private static void trackName(String name){
		
		TransactionName.trackedNames.add(name);
		
	}
	
	/**
	 * Returns a copy of the tracked names
	 */
	public static Collection<String> getTracked(){
		
		// Returns a copy so callers can iterate without seeing concurrent additions.
		return new ArrayList<String>(TransactionName.trackedNames);
		
	}	

	/**
	 * Additional constructor
	 * @param name
	 * @param source
	 */
	public TransactionName( String name, Source source) {
		this.name = name;
		this.source = source;
		// Every constructed name is recorded, so the tracked set grows with each distinct name and
		// is never cleared here.
		TransactionName.trackName(name);
	}

	/**
	 * Constructs a transaction with the default 'Ungrouped' name
	 */
	public TransactionName() {

		this.name = defaultTransactionName;
		this.source = defaultSource;
		TransactionName.trackName(this.name);

	}

	/**
	 * Constructs a transaction name using the supplied parameter
	 * @param transactionName The name of the transaction.
	 */
	public TransactionName(String transactionName) {
		this.name = transactionName;
		this.source = Source.USERDEFINED;
		TransactionName.trackName(this.name);
	}

	public String getName() {

		return this.name;

	}

	public Source getSource(){
		return this.source;
	}
	
	/**
	 * Sets the name of the {@link TransactionName} to the provided value
	 * @param name The new name
	 * @param source The new source
	 */
	public void setName(String name, Source source){
		// A lower ordinal wins; equal or weaker sources leave the current name and source
		// untouched, and setName does not record the new name in the tracked set.
		if (source.ordinal() < this.source.ordinal()) {
			this.name = name;
			this.source = source;
		}
	}
		
	public String toString(){

		return this.name;

	}

}
