package com.valbevan.fusionreactor.plugin.reports.internal.update.data;

import com.valbevan.fusionreactor.plugin.reports.exceptions.InvalidReportDataException;

import java.util.Map;

/**
 * A data updater interface to convert data to the latest version
 */
public interface IDataUpdater {
	/**
	 * The method to update the data.
	 * This should update the "version" of the data once completed.
	 *
	 * @param data the data to update
	 * @return the updated data
	 * @throws InvalidReportDataException if there is an error updating or the data provided is not correct.
	 */
	Map update(Map data) throws InvalidReportDataException;

	/**
	 * Get the version this update is for.
	 *
	 * @return the version
	 */
	String getVersion();
}
