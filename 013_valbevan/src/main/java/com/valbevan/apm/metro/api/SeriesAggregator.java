package com.valbevan.apm.metro.api;

import java.util.List;

/**
 * Folds the numeric values of a series into one {@link AggregatePackage} per period (for example
 * one per minute for the "1m" aggregator). A period's package becomes a data point once the period
 * is over; the newest data points are kept.
 */
public class SeriesAggregator {

    /**
     * A finished period: its package and the time the period started.
     */
    public static class DataPoint {
        private final long timestamp;
        private final AggregatePackage point;

        DataPoint(long timestamp, AggregatePackage point) {
            this.timestamp = timestamp;
            this.point = point;
        }

        /**
         * @return the start of the period, in milliseconds since the epoch
         */
        public long getTimestamp() {
            return timestamp;
        }

        public AggregatePackage getPoint() {
            return point;
        }
    }

    private final String name;
    private final long period;
    private final RingBufferSeriesData<DataPoint> points;
    private AggregatePackage current;
    private long currentStart = -1;
    private long lastProcessedPoint = 0;

    /**
     * @param name the name the series knows this aggregator by, e.g. "1m"
     * @param period the period length in milliseconds
     * @param dataPoints the number of finished periods kept
     */
    public SeriesAggregator(String name, long period, int dataPoints) {
        this.name = name;
        this.period = period;
        this.points = new RingBufferSeriesData<DataPoint>(dataPoints);
    }

    public String getName() {
        return name;
    }

    public long getPeriod() {
        return period;
    }

    /**
     * Adds a value.
     */
    public synchronized void update(double value, long timeStamp) {
        roll(timeStamp);
        if (current == null) {
            currentStart = timeStamp - (timeStamp % period);
            current = new AggregatePackage();
            current.setTimeAccuracy(period);
        }
        current.update(value, timeStamp);
    }

    /**
     * Turns the current period into a data point if it is over.
     */
    private void roll(long now) {
        if (current != null && now >= currentStart + period) {
            points.add(new DataPoint(currentStart, current));
            current = null;
            currentStart = -1;
        }
    }

    /**
     * @return the newest finished period, or null if no period has finished yet
     */
    public synchronized DataPoint getNewestDataPoint() {
        roll(System.currentTimeMillis());
        return points.newest();
    }

    /**
     * @return the finished periods, oldest first
     */
    public synchronized List<DataPoint> getDataPoints() {
        roll(System.currentTimeMillis());
        return points.asList();
    }

    /**
     * @return the timestamp a reader last marked as processed (0 if none)
     */
    public synchronized long getLastProcessedPoint() {
        return lastProcessedPoint;
    }

    public synchronized void setLastProcessedPoint(long lastProcessedPoint) {
        this.lastProcessedPoint = lastProcessedPoint;
    }

    /**
     * Drops all data.
     */
    public synchronized void clear() {
        points.clear();
        current = null;
        currentStart = -1;
    }
}
