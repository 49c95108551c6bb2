package com.valbevan.fusionreactor.capi.metro;

/**
 * A single timestamped sample in a series. The value is untyped, so callers must know what type
 * the series holds.
 */
public interface IMetroMetric {

    /**
     * Returns the value of this Metric
     *
     * @return The value
     */
    Object getValue();

    /**
     * Returns the timestamp of this Metric
     *
     * @return The value of the timestamp
     */
    long getTimestamp();
}
