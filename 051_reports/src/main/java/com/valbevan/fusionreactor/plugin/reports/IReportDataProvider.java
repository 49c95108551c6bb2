package com.valbevan.fusionreactor.plugin.reports;

/**
 * IReportDataProvider
 *
 *
 */
public interface IReportDataProvider {
	/**
	 * Is the engine running?
	 *
	 * @return true if it is running, false otherwise.
	 */
	boolean isRunning();

	/**
	 * Sets the data point and checks to see if there are event listeners that need to be notified.
	 *
	 * @param data The DailyData point to be used for the event, currently is always the 'on the fly' data point.
	 */
	DailyData saveDataAndInformReports( DailyData data );

	/**
	 * Returns the current data point. this is the point currently being accumulated today.
	 *
	 * @return The current {@link DailyData}.
	 */
	DailyData getCurrentPoint();
}
