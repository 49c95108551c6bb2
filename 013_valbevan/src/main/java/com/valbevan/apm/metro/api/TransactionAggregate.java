package com.valbevan.apm.metro.api;

/**
 * The aggregate of a {@link TransactionSeries}. Transactions whose extended metrics are inhibited
 * are counted, but their values are left out of the statistics.
 */
public class TransactionAggregate extends AggregatePackage {

    private static final long serialVersionUID = 1L;

    private long countInhibitMetrics;

    public TransactionAggregate() {
        super();
    }

    /**
     * Adds one transaction.
     *
     * @param value the transaction's value (for example its duration)
     * @param inhibitMetrics true if its metrics are inhibited; it is then only counted
     */
    public synchronized void update(double value, boolean inhibitMetrics) {
        countInhibitMetrics++;
        if (!inhibitMetrics) {
            super.update(value);
        }
    }

    /**
     * @return the number of transactions, including those whose metrics are inhibited
     */
    public synchronized long getCountInhibitMetrics() {
        return countInhibitMetrics;
    }

    public synchronized void zero() {
        super.zero();
        countInhibitMetrics = 0;
    }
}
