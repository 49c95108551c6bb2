/*
 * Migrates a report data map from version 0.5 to 0.6 by adding a closed_date exactly one day after
 * the report's date.
 */
package com.valbevan.fusionreactor.plugin.reports.internal.update.data;

import com.valbevan.fusionreactor.plugin.reports.exceptions.InvalidReportDataException;
import com.valbevan.fusionreactor.plugin.template.helper.Formatter;

import java.util.Calendar;
import java.util.Date;
import java.util.Map;

/**
 * This updater sets the closed_date (end of day time) to one day after the report date.
 */
public class DataUpdater05 implements IDataUpdater {
	@Override
	public Map update(Map data) throws InvalidReportDataException {
		Object versionObj = data.get("version");
		// A missing "version" makes this call throw NullPointerException, which is not wrapped
		// because it sits outside the try.
		if (!versionObj.equals(getVersion())) {
			throw new InvalidReportDataException("This updater can only be run on data that is of version 0.5.");
		}
		try {
			// The version is bumped before parsing, so a date that fails to parse leaves the map
			// marked 0.6 when the wrapped exception is thrown.
			data.put("version", "0.6");
			Object obj = data.get("date");
			if (obj != null) {
				Calendar day = Calendar.getInstance();
				String date = String.valueOf(obj);
				Date parse = Formatter.getFullDateTimeFormat().parse(date);
				day.setTime(parse);
				// Adding to DAY_OF_YEAR rolls over month and year, so 31 December becomes 1
				// January of the next year.
				day.add(Calendar.DAY_OF_YEAR, 1);
				// Stored as a string of epoch milliseconds, which DataUpdater06 reads back with
				// Long.valueOf.
				data.put("closed_date", String.valueOf(day.getTimeInMillis()));
			}
			return data;
		} catch (Exception e) {
			throw new InvalidReportDataException("Unable to update data; see cause: " + e.getMessage(), e);
		}
	}

	@Override
	public String getVersion() {
		return "0.5";
	}
}
