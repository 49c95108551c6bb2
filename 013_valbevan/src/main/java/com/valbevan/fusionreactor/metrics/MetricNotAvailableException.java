package com.valbevan.fusionreactor.metrics;

/**
 * Thrown when a metric is asked for a period or value it does not hold.
 */
public class MetricNotAvailableException extends Exception {

    public MetricNotAvailableException(String message) {
        super(message);
    }
}
