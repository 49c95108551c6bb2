package com.valbevan.fusionreactor.plugins.jvmti.api.threadsnapshot;

/**
 * Supplies the per-transaction logging level as a plain string.
 */
public interface IJvmtiThreadSnapshotConfig {

	/**
	 * Returns the logging level applied per monitored transaction.
	 */
	String getLoggingLevelPerTxn();

}
