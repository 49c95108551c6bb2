package com.valbevan.apm.metro.api;

import com.valbevan.apm.metro.api.metrics.Metric;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A named, time-ordered series of metrics. A series registers itself with the {@link Metro} store
 * when it is constructed, replacing any earlier series with the same id. It keeps the newest
 * values (60 unless given otherwise), a running aggregate of all numeric values posted, and, once
 * {@link #enableNumericAggregators()} was called, per-period aggregates such as "1m".
 *
 * @param <T> the type of the values
 */
public class Series<T> {

    /** The number of values kept unless the constructor is given another. */
    public static final int DEFAULT_DATA_POINTS = 60;

    /** The one-minute aggregator's name. */
    public static final String AGGREGATOR_1M = "1m";

    private final String id;
    private final String name;
    private final String shortName;
    private final String description;
    private final String unit;

    private final RingBufferSeriesData<Metric<? extends T>> data;
    private final Map<String, SeriesAggregator> aggregators = new ConcurrentHashMap<String, SeriesAggregator>();
    private volatile boolean numericsActive = false;

    private Number scaleMinimum = 0;
    private Number scaleMaximum = 0;
    private boolean scaleDynamic = true;

    private String awsDimensions;
    private String awsMetricName;
    private volatile boolean stale = false;
    private volatile double lastValue;

    /**
     * Creates and registers a series keeping {@value #DEFAULT_DATA_POINTS} values.
     *
     * @param id the unique id, a path such as "/com/valbevan/fusionreactor/apm/cpu/user"
     * @param name the full display name
     * @param shortName the short display name, e.g. for graph legends
     * @param description what the series measures
     * @param unit the unit of the values, e.g. "%" or "MB"; may be empty
     */
    public Series(String id, String name, String shortName, String description, String unit) {
        this(id, name, shortName, description, unit, DEFAULT_DATA_POINTS);
    }

    /**
     * Creates and registers a series keeping the given number of values.
     */
    public Series(String id, String name, String shortName, String description, String unit, int dataPoints) {
        this.id = id;
        this.name = name;
        this.shortName = shortName;
        this.description = description;
        this.unit = unit;
        this.data = new RingBufferSeriesData<Metric<? extends T>>(dataPoints);
        Metro.instance().register(this);
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getShortName() {
        return shortName;
    }

    public String getDescription() {
        return description;
    }

    public String getUnit() {
        return unit;
    }

    /**
     * Adds a value to the series. Numeric values also feed the series' aggregates.
     */
    public void post(Metric<? extends T> metric) {
        data.add(metric);
        Object value = metric.getValue();
        if (value instanceof Number) {
            double v = ((Number) value).doubleValue();
            updateMetrics(v, metric.getTimestamp());
            if (numericsActive) {
                for (SeriesAggregator aggregator : aggregators.values()) {
                    aggregator.update(v, metric.getTimestamp());
                }
            }
        }
    }

    /**
     * Adds a numeric value to the running aggregate returned by {@link #getMetrics()}.
     */
    protected void updateMetrics(double value, long timestamp) {
        AggregatePackage metrics = getMetrics();
        synchronized (metrics) {
            metrics.update(value, timestamp);
        }
    }

    private final AggregatePackage totals = new AggregatePackage();

    /**
     * @return the running aggregate of every numeric value posted since the series was created or
     *         last cleared
     */
    public AggregatePackage getMetrics() {
        return totals;
    }

    /**
     * @return all values kept, oldest first
     */
    public List<Metric<? extends T>> getDiscreteValues() {
        return data.asList();
    }

    /**
     * @param dataPoints the number of values wanted
     * @return the newest values, at most dataPoints of them, oldest first
     */
    public List<Metric<? extends T>> getDiscreteValues(int dataPoints) {
        return data.last(dataPoints);
    }

    /**
     * @param since a time in milliseconds since the epoch
     * @return the values kept whose timestamp is at or after since, oldest first
     */
    public List<Metric<? extends T>> getDiscreteValues(long since) {
        List<Metric<? extends T>> result = new ArrayList<Metric<? extends T>>();
        for (Metric<? extends T> m : data.asList()) {
            if (m.getTimestamp() >= since) {
                result.add(m);
            }
        }
        return result;
    }

    /**
     * @return the newest value, or null if there is none
     */
    public Metric<? extends T> getLatestDiscreteValue() {
        return data.newest();
    }

    /**
     * @return the aggregate of the numeric values currently kept
     */
    public AggregatePackage getCurrentAggregate() {
        AggregatePackage ap = new AggregatePackage();
        for (Metric<? extends T> m : data.asList()) {
            if (m.getValue() instanceof Number) {
                ap.update(((Number) m.getValue()).doubleValue(), m.getTimestamp());
            }
        }
        return ap;
    }

    /**
     * Removes all values and aggregates.
     *
     * @return the values removed, oldest first
     */
    public List<Metric<? extends T>> clear() {
        for (SeriesAggregator aggregator : aggregators.values()) {
            aggregator.clear();
        }
        AggregatePackage metrics = getMetrics();
        synchronized (metrics) {
            metrics.zero();
        }
        return data.clear();
    }

    /**
     * Starts the per-period aggregators of the numeric values (the one-minute aggregator "1m",
     * keeping an hour of minutes).
     */
    public void enableNumericAggregators() {
        if (!aggregators.containsKey(AGGREGATOR_1M)) {
            aggregators.put(AGGREGATOR_1M, new SeriesAggregator(AGGREGATOR_1M, 60000L, 60));
        }
        numericsActive = true;
    }

    /**
     * @return true once {@link #enableNumericAggregators()} was called
     */
    public boolean areNumericsActive() {
        return numericsActive;
    }

    /**
     * @param name the aggregator name, e.g. "1m"
     * @return the aggregator, or null if the series has none of that name
     */
    public SeriesAggregator getAggregator(String name) {
        return aggregators.get(name);
    }

    /**
     * @return the lower bound for graphs of this series
     */
    public Number getScaleMinimum() {
        return scaleMinimum;
    }

    public void setScaleMinimum(Number scaleMinimum) {
        this.scaleMinimum = scaleMinimum;
    }

    /**
     * @return the upper bound for graphs of this series; when the scale is dynamic, the largest
     *         value kept if that is higher than the set maximum
     */
    public Number getScaleMaximum() {
        if (!scaleDynamic) {
            return scaleMaximum;
        }
        double max = scaleMaximum.doubleValue();
        for (Metric<? extends T> m : data.asList()) {
            if (m.getValue() instanceof Number) {
                max = Math.max(max, ((Number) m.getValue()).doubleValue());
            }
        }
        return max;
    }

    public void setScaleMaximum(Number scaleMaximum) {
        this.scaleMaximum = scaleMaximum;
    }

    public boolean isScaleDynamic() {
        return scaleDynamic;
    }

    /**
     * @param scaleDynamic true to let the graph scale grow with the values
     */
    public void setScaleDynamic(boolean scaleDynamic) {
        this.scaleDynamic = scaleDynamic;
    }

    /**
     * @return the dimensions sent with this series to AWS CloudWatch, or null
     */
    public String getAWSDimensions() {
        return awsDimensions;
    }

    public void setAWSDimensions(String awsDimensions) {
        this.awsDimensions = awsDimensions;
    }

    /**
     * @return the metric name this series is sent under to AWS CloudWatch, as set by
     *         {@link #setAWSSeriesName(String)}
     */
    public String getAWSMetricName() {
        return awsMetricName;
    }

    public void setAWSSeriesName(String awsSeriesName) {
        this.awsMetricName = awsSeriesName;
    }

    /**
     * @return true if a reader marked the series as not updated since its last look
     */
    public boolean isStale() {
        return stale;
    }

    public void setStale(boolean stale) {
        this.stale = stale;
    }

    /**
     * @return the last value a reader recorded with {@link #setLastValue(double)}
     */
    public double getLastValue() {
        return lastValue;
    }

    public void setLastValue(double lastValue) {
        this.lastValue = lastValue;
    }

    public String toString() {
        return id;
    }
}
