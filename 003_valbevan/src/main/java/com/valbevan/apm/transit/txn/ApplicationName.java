package com.valbevan.apm.transit.txn;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.ConcurrentSkipListSet;

/**
 * Base class for application names which reflects the name applied to {@link BaseTransaction}s
 */
public class ApplicationName {
	
	/**
	 * The current name of the application
	 */
	private String name;
	
	/**
	 * Enumerated list of supported sources for ApplicationNames
	 */
	public enum Source { CONFIG, USERDEFINED, PATTERN, API, REQUESTATTRIBUTE, APPLICATION, SERVLETINITPARAMETER,
		/**
		 * The enum order is the priority order: a lower ordinal outranks a higher one, so CONFIG
		 * wins over everything and DEFAULT loses to everything. Inserting or reordering constants
		 * changes which names can replace which.
		 */
		FILTERINITPARAMETER, SERVLETCONTEXTPINITPARAMETER, SERVLETCONTEXTNAME, DISPLAYNAME, SERVLETCONTEXTPATH, DEFAULT };
		
	/**
	 * The current source o the application name
	 */
	Source source = Source.DEFAULT;
	
	/**
	 * The default source for the application name
	 */
	private final static Source defaultSource = Source.DEFAULT;
	
	/**
	 * The default name for the application
	 */
	private static final String defaultAppName = "MyApplication";

	/**
	 * A list of known named sources used to produce the name
	 */
	private static final ConcurrentSkipListSet<String> trackedNames = new ConcurrentSkipListSet<String>();
	
	/**
	 * Records the given name in the set of tracked names
	 * @param name The name to track
	 */
	static void trackName(String name){
		
		ApplicationName.trackedNames.add(name);
		
	}
	
	/**
	 * Returns a copy of the tracked names
	 */
	public static Collection<String> getTracked(){
		
		// Callers get a snapshot list, so later additions to the set are not reflected in it.
		return new ArrayList<String>(ApplicationName.trackedNames);
		
	}
	
	/**
	 * Additional constructor
	 * @param applicationName
	 * @param source
	 */
	public ApplicationName( String applicationName, Source source) {
		this.name = applicationName;
		this.source = source;
		
	}

	/**
	 * Constructs an application name using the supplied parameter
	 * @param applicationName The name of the application.
	 */
	public ApplicationName(String applicationName) {
		
		this.name = applicationName;
		this.source = Source.USERDEFINED;
		
	}

	/**
	 * Constructs an application name with the default 'MyApplication' name
	 */
	public ApplicationName() {
		
		this.name = defaultAppName;
		this.source = defaultSource;
		
	}

	public String getName() {

		return this.name;
		
	}

	public Source getSource() {
		
		return this.source;
		
	}
	
	/**
	 * Sets the name of the {@link ApplicationName} to the provided value
	 * @param name The new name
	 * @param source The new source
	 */
	public void setName(String name, Source source){
		// Only a strictly higher-priority source (lower ordinal) replaces the name; an equal
		// source is ignored, so the first name set by a source sticks. For example, API (3)
		// replaces PATTERN (2)? No: API is 3 and PATTERN is 2, so PATTERN can replace API but not
		// the other way round.
		if (source.ordinal() < this.source.ordinal()) {
			this.name = name;
			this.source = source;
		}
	}
			
	public String toString(){
		
		return this.name;
		
	}

}
