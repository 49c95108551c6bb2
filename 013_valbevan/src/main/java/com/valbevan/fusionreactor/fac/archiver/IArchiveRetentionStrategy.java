package com.valbevan.fusionreactor.fac.archiver;

import java.io.File;

public interface IArchiveRetentionStrategy {

    /**
     * The configuration key used to select the retention strategy.
     */
    public static final String CK_PRUNE = "archiver.prune";

    /**
	 * Configure the strategy, number of total archives and the directory.
	 * 
	 * @param totalArchives
	 * @param path
	 */
	public void configure(int totalArchives, File path);

	/**
	 * Purges archives according to the configuration.
	 * 
	 * @throws ArchiveException
	 */
	public void purge() throws ArchiveException;

	/**
	 * Human readable name of the strategy (Friendly)
	 * 
	 * @return A human readable name for this strategy.
	 */
	public String getName();

	/**
	 * Internal use value for this strategy
	 * 
	 * @return An internal value for the strategy
	 */
	public String getValue();
}
