package com.valbevan.fusionreactor.capi.metro;

import java.util.List;

/**
 * As in the series, getDataPoints(int) limits the count while getDataPoints(long) filters by time.
 * An int literal always selects the count version.
 */
public interface IMetroSeriesAggregator {
	
	/**
	 * Gets all data points currently registered for this aggregator.
	 * 
	 * @return the data points of this aggregator
	 */
	public List<? extends IMetroMetric> getDataPoints();
	
	/**
	 * Gets data points registered for this aggregator, up to the given limit
	 * on the amount of data points.
	 * 
	 * @param dataPoints limit on the amount of data points to return
	 * @return the data points of this aggregator, at most the given amount
	 */
	public List<? extends IMetroMetric> getDataPoints(int dataPoints);
	
	/**
	 * Gets data points registered for this aggregator, starting at the
	 * timestamp given.
	 * 
	 * @param since timestamp from which to start returning data points
	 * @return the data points of this aggregator from the given timestamp
	 */
	public List<? extends IMetroMetric> getDataPoints(long since);
}
