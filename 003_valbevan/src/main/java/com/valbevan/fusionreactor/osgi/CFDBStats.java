/*
 * Immutable snapshot of connection counts for one data source, keyed by its dsn string. compareTo
 * orders snapshots by dsn with String.compareTo, so sorting is case-sensitive and lexicographic,
 * and a null dsn on either side throws NullPointerException.
 */
package com.valbevan.fusionreactor.osgi;

public class CFDBStats implements Comparable<CFDBStats> {
    private final String dsn;
    private final Number totalConnectionCount;
    private final Number openConnectionCount;
    private final Number maxConnectionCount;
    private final Number avgTotalConnectionCount;
    private final Number avgOpenConnectionCount;

    /**
     * Counts are kept as whatever Number subtype the caller passes, so averages can be fractional
     * while the totals stay integral.
     */
    public CFDBStats(final String dsn, final Number totalConnectionCount, final Number openConnectionCount, final Number maxConnectionCount, final Number avgTotalConnectionCount, final Number avgOpenConnectionCount) {
        this.dsn = dsn;
        this.totalConnectionCount = totalConnectionCount;
        this.openConnectionCount = openConnectionCount;
        this.maxConnectionCount = maxConnectionCount;
        this.avgTotalConnectionCount = avgTotalConnectionCount;
        this.avgOpenConnectionCount = avgOpenConnectionCount;
    }

    public String getDsn() {
        return dsn;
    }

    public Number getTotalConnectionCount() {
        return totalConnectionCount;
    }

    public Number getOpenConnectionCount() {
        return openConnectionCount;
    }

    public Number getMaxConnectionCount() {
        return maxConnectionCount;
    }

    public Number getAvgTotalConnectionCount() {
        return avgTotalConnectionCount;
    }

    public Number getAvgOpenConnectionCount() {
        return avgOpenConnectionCount;
    }

    @Override
    public int compareTo(final CFDBStats o) {
        // Only dsn takes part: two snapshots with equal dsn compare as 0 whatever their counts.
        return dsn.compareTo(o.dsn);
    }
}
