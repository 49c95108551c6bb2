package com.valbevan.fusionreactor.plugins.metrics.impl;

import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.plugins.metrics.api.Hit;
import com.valbevan.fusionreactor.plugins.metrics.api.HitCount;
import com.valbevan.fusionreactor.plugins.metrics.api.IHitCountPredicate;

import java.util.ArrayList;
import java.util.List;

/**
 * The hit counts of one {@link Hit} over time: a running total since the first transaction, and a
 * ring of time buckets, each holding the {@link HitCount} of the transactions that closed within
 * one period. With 60 buckets of 60000 ms the series answers for time frames up to an hour;
 * older buckets are reused as time goes on.
 */
public class HitCountSeries {

    private final Hit hit;
    private final long period;
    private final HitCount[] buckets;
    /** the start time of the period each bucket holds */
    private final long[] bucketStarts;
    private HitCount total;

    /**
     * @param slots  the number of time buckets kept
     * @param period the length of the period of one bucket, in milliseconds
     * @param hit    the hit the series counts
     */
    public HitCountSeries(short slots, long period, Hit hit) {
        if (slots <= 0 || period <= 0) {
            throw new IllegalArgumentException("The number of slots and the period must be positive.");
        }
        this.hit = hit;
        this.period = period;
        this.buckets = new HitCount[slots];
        this.bucketStarts = new long[slots];
    }

    /**
     * @return the hit this series counts
     */
    public Hit getHit() {
        return hit;
    }

    /**
     * Counts a closed transaction, in the total and in the bucket of the current period.
     *
     * @param transaction the transaction
     */
    public synchronized void post(BaseTransaction transaction) {
        long now = System.currentTimeMillis();
        long start = now - (now % period);
        int index = (int) ((now / period) % buckets.length);

        if (total == null) {
            total = new HitCount(hit, transaction);
        } else {
            total.update(transaction);
        }

        // A bucket that still holds an older period is started afresh.
        if (buckets[index] == null || bucketStarts[index] != start) {
            buckets[index] = new HitCount(hit, transaction);
            bucketStarts[index] = start;
        } else {
            buckets[index].update(transaction);
        }
    }

    /**
     * @return the hit count of every transaction posted since the series was made, or null before
     * the first
     */
    public synchronized HitCount getTotal() {
        return total;
    }

    /**
     * The hit counts of the buckets that saw transactions within the time frame ending now, as
     * copies. A negative time frame stands for "since start" and gives the total alone.
     *
     * @param timeFrame the length of the time frame in milliseconds
     * @param now       the end of the time frame
     * @param predicate the filter the hit counts must pass, may be null
     * @return the hit counts, oldest first; empty when there are none
     */
    public synchronized List<HitCount> getHitCounts(long timeFrame, long now, IHitCountPredicate predicate) {
        List<HitCount> hitCounts = new ArrayList<HitCount>();

        if (timeFrame < 0) {
            if (total != null && (predicate == null || predicate.allowed(total))) {
                hitCounts.add(new HitCount(total));
            }
            return hitCounts;
        }

        long from = now - timeFrame;
        // Start with the bucket after the current one, the oldest in the ring.
        int current = (int) ((now / period) % buckets.length);
        for (int i = 1; i <= buckets.length; i++) {
            int index = (current + i) % buckets.length;
            HitCount bucket = buckets[index];
            if (bucket == null) {
                continue;
            }
            // The bucket must have been updated within the time frame, and not be from the future
            // (a clock set back).
            if (bucket.getLastSeen() < from || bucketStarts[index] > now) {
                continue;
            }
            if (predicate != null && !predicate.allowed(bucket)) {
                continue;
            }
            hitCounts.add(new HitCount(bucket));
        }
        return hitCounts;
    }
}
