package com.valbevan.fusionreactor.j2ee.common.logging;

import com.valbevan.fusionreactor.api.FRAPI;

import java.util.logging.Level;

/**
 * Static front for the FusionReactor API logger. When the API instance is missing or not
 * initialized, every message is silently dropped.
 */
public class LogHandler {
	
	public static void log( String logReactor, Level level, String message) {

		FRAPI frapi = null;
			frapi = FRAPI.getInstance();
		if(frapi != null && frapi.isInitialized()) {

			frapi.log(logReactor, level.getName(), message);
		}
	}

	public static void log(String logName, Level level, String message,
			Exception exception) {

		FRAPI frapi = null;
			frapi = FRAPI.getInstance();
		if(frapi != null && frapi.isInitialized()) {
			// The exception is reduced to its toString text, so no stack trace is logged. A null
			// exception throws NullPointerException here.
			frapi.log(logName, level.getName(), message + ":" + exception.toString());
		}
	}
	
	/**
	 * Always answers true, so callers cannot use this to skip building messages.
	 */
	public static boolean isLoggable(String logName, Level level) {
		return true;
	}


	public static void log(String logName, Level level, String message,
			Throwable exception) {

		FRAPI frapi = null;
			frapi = FRAPI.getInstance();

		if(frapi != null && frapi.isInitialized()) {
			frapi.log(logName, level.getName(), message + ":" + exception.toString());
		}

	}

	public static void log(String logName, String text) {

		FRAPI frapi = null;
			frapi = FRAPI.getInstance();
		if(frapi != null && frapi.isInitialized()) {
			frapi.log(logName, text);
		}
	}

	/**
	 * Writes a request line on behalf of an application. The FusionReactor API keeps one log per
	 * name and none per application, so the line goes to the named log; the application name and
	 * the time the request ended are not written separately.
	 *
	 * @param logName the log, for example "request"
	 * @param text the line
	 * @param applicationName the application the request belongs to
	 * @param timestamp the time the request ended, in milliseconds since the epoch
	 */
	public static void log(String logName, String text, String applicationName, long timestamp) {
		log(logName, text);
	}

	public static void setLevel(String logOsgi, Level level) {
	}

	public static void initLogging(boolean forceIntermediateTrace) {
	}

	public static void shutdown() {
	}

}
