/*
 * Configuration keys and default values for the plugin; DeadlockPlugin reads logFileVersion
 * through getLogFileVersion.
 */
package com.valbevan.fusionreactor.plugin.deadlock;

public interface IDefaults
{
	/*
	 * CONFIGURATION PROPERTIES
	 */
	public static final String	KEY_LOGFILE		= "logfile";
	public static final String	KEY_INTERVAL	= "interval";

	/*
	 * PLUGIN PROPERTIES
	 */
	public static final String	LOGFILE			= "deadlock";
	public static final long	INTERVAL		= 30000L;

	/**
	 * Interface fields are implicitly public, static and final.
	 */
	int	logFileVersion	= 1;
}
