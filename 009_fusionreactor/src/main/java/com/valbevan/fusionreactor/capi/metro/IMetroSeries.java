package com.valbevan.fusionreactor.capi.metro;

import java.util.Collection;

/**
 * The getDiscreteValues overloads differ only by argument type. An int argument is a count limit
 * and a long is a timestamp, so a timestamp held in an int picks the wrong one.
 */
public interface IMetroSeries {
	
	public String getId();

	/**
	 * Gets all discrete values registered for this series.
	 * 
	 * @return the discrete values of this series
	 */
	public Collection<? extends IMetroMetric> getDiscreteValues();
	
	/**
	 * Gets discrete values registered for this series, up to the given limit
	 * on the amount of discrete values.
	 * 
	 * @param dataPoints limit on the amount of data points to return
	 * @return the discrete values of this series, at most the given amount
	 */
	public Collection<? extends IMetroMetric> getDiscreteValues(int dataPoints);
	
	/**
	 * Gets discrete values registered for this series, starting at the
	 * timestamp given.
	 * 
	 * @param since timestamp from which to start returning discrete values
	 * @return the discrete values of this series from the given timestamp
	 */
	public Collection<? extends IMetroMetric> getDiscreteValues(long since);
	
	/**
	 * Removes all discrete values registered for this series.
	 * 
	 * @return the discrete values that were removed
	 */
	public Collection<? extends IMetroMetric> clear();
	
	/**
	 * Returns the {@link IMetroSeriesAggregator} of this series for the given
	 * aggregate collector.
	 * 
	 * @param aggregatorClass - name of the aggregate collector
	 * @return metro aggregator for this series and aggregator type
	 */
	public IMetroSeriesAggregator getAggregator(String aggregatorClass);
}
