/*
 * Logging contract for reports: each overload takes an event and a category, optionally with a
 * level and a throwable.
 */
package com.valbevan.fusionreactor.plugin.reports;

import java.util.logging.Level;

public interface IReportLogger {
	void log( String event, String category );

	void log( Level debug, String event, String category );

	void log( Level error, String event, String category, Throwable exception );
}
