/*
 * Forwards log calls to the FRAPI singleton, but only while an instance exists and reports itself
 * initialized; before that, messages are dropped without error. Levels are passed on by name, and
 * an exception is added to the message after a colon using its toString, so it must not be null.
 */
package com.valbevan.fusionreactor.j2ee.logging;

import com.valbevan.fusionreactor.api.FRAPI;

import java.util.logging.Level;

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
			frapi.log(logName, level.getName(), message + ":" + exception.toString());
		}
	}
	
	/**
	 * Always returns true, whatever the name or level.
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
	 * Has no effect, and neither do initLogging and shutdown below.
	 */
	public static void setLevel(String logOsgi, Level level) {
	}

	public static void initLogging(boolean forceIntermediateTrace) {
	}

	public static void shutdown() {
	}

}
