/*
 * Supplies the current time as a Calendar or as milliseconds.
 */
package com.valbevan.fusionreactor.plugin.reports;

import java.util.Calendar;

public interface ITimeProvider {
	Calendar getCalendar();

	long getCurrentTimeMillis();
}
