package com.valbevan.apm.metro.api;

/**
 * A series of transactions. Its running aggregate is a {@link TransactionAggregate}, which also
 * counts the transactions whose extended metrics are inhibited.
 *
 * @param <T> the type of the values
 */
public class TransactionSeries<T> extends Series<T> {

    private TransactionAggregate aggregate;

    public TransactionSeries(String id, String name, String shortName, String description, String unit) {
        super(id, name, shortName, description, unit);
    }

    public TransactionSeries(String id, String name, String shortName, String description, String unit, int dataPoints) {
        super(id, name, shortName, description, unit, dataPoints);
    }

    protected void updateMetrics(double value, long timestamp) {
        TransactionAggregate metrics = getMetrics();
        synchronized (metrics) {
            metrics.update(value, false);
        }
    }

    public synchronized TransactionAggregate getMetrics() {
        // Created on first use: the super constructor can post nothing, but the field initializer
        // of this class runs after it.
        if (aggregate == null) {
            aggregate = new TransactionAggregate();
        }
        return aggregate;
    }
}
