package com.valbevan.fusionreactor.plugin.cloudwatch.internal.api;

import com.valbevan.apm.metro.api.Series;
import com.valbevan.fusionreactor.plugin.cloudwatch.internal.config.SavedCloudWatchSeries;
import com.valbevan.fusionreactor.plugin.cloudwatch.internal.utils.CloudWatchUtilities;
import com.valbevan.fusionreactor.plugins.cloudwatch.api.ICloudWatchService;

import java.util.Map;
import java.util.Set;

/**
 * Internal contract used inside the plugin. It extends the public ICloudWatchService with series
 * bookkeeping, configuration and lifecycle calls.
 */
public interface ICloudWatchServiceInternal extends ICloudWatchService {

	/**
	 * Get all available series that correspond to configured filter string, excluding those that have already been stored in CloudWatch
	 */
	public Map<String, Series<?>> getAvailableSeries();
	
	/**
	 * Retrieve a list of all the series that have not had data posted within the configured stale series expiry time.
	 */
	public Set<String> getStaleSeries();

	/**
	 * Retrieve a list of all the series that have currently been stored in CloudWatch
	 */
	public Map<String, Series<?>> getCloudWatchSeries();
	
	/**
	 * Retrieve a list of all the series that have failed to be stored in CloudWatch
	 */
	public Map<String, SavedCloudWatchSeries> getFailedSeries();
	
	/**
	 * Remove all of the stored CloudWatch series.
	 * Once removed, these series will be re-posted to CloudWatch if still available.
	 */
	public void removeAllSeries();

	/**
	 * Remove a stored CloudWatch series.
	 * Once removed, this series will be re-posted to CloudWatch if still available.
	 */
	public void removeStaleSeries(String seriesName);
	
	/**
	 * Map form of removeFailedSeries. The keys are series names, as in the map returned by
	 * getFailedSeries.
	 */
	public void removeFailedSeries(Map<String, SavedCloudWatchSeries> map);
	
	/**
	 * Removes one failed series by name.
	 */
	public void removeFailedSeries(String seriesName);
	
	/**
	 * Clear all stale series that are currently stored in CloudWatch
	 */
	public void removeAllStale();
	
	/**
	 * Shutdown the CloudWatch plugin
	 */
	public void shutdown();

	/**
	 * Asks the service to apply the current plugin configuration.
	 */
	public void updateConfiguration();

	/**
	 * Notify the CloudWatch plugin that the series has been added in a different thread.
	 */
	public void notifySavedSeries(String seriesName);
	
	/**
	 * Gives callers the service's shared CloudWatchUtilities.
	 */
	public CloudWatchUtilities getUtilities();
}
