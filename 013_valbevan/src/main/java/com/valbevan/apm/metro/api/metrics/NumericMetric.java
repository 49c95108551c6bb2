package com.valbevan.apm.metro.api.metrics;

/**
 * A metric holding a number; the values of a numeric series.
 */
public class NumericMetric extends Metric<Number> {

    public NumericMetric(Number value) {
        super(value);
    }

    public NumericMetric(Number value, long timestamp) {
        super(value, timestamp);
    }
}
