package com.valbevan.apm.metro.api.metrics;

/**
 * A single timestamped value of a series.
 *
 * @param <T> the type of the value
 */
public class Metric<T> {

    private final T value;
    private final long timestamp;

    /**
     * Creates a metric stamped with the current time.
     *
     * @param value the value
     */
    public Metric(T value) {
        this(value, System.currentTimeMillis());
    }

    /**
     * @param value the value
     * @param timestamp the time of the value, in milliseconds since the epoch
     */
    public Metric(T value, long timestamp) {
        this.value = value;
        this.timestamp = timestamp;
    }

    public T getValue() {
        return value;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String toString() {
        return timestamp + "=" + value;
    }
}
