package com.valbevan.fusionreactor.osgi.fwh.common;

import java.util.logging.Level;

/** A simple interface to the project used for logging purposes. */
public interface ILog {

	/** Log a String */
	void log(String msg);

	/** Log a Throwable and note its msg */
	void log(Throwable t, String msg);
	
	/** Log a String at the given log level */
	void log(Level level, String msg);

	/**
	 * Log a message and a Throwable at the given log level.
	 */
	void log(Level level, String msg, Throwable thrown);
	
    /**
     * Set the minimum level at which messages are logged.
     */
    void setLevel(Level level);
}
