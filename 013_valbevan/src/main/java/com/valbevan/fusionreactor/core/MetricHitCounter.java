/*
 * Counts hits in one-second buckets keyed by epoch second, keeping a count per second in a map
 * ordered newest first. add increments the bucket for the current second, and when it opens a new
 * bucket it drops at most one bucket older than the tenure; reap drops every such bucket.
 * countEntriesSince sums the buckets in a recent window, dump prints each bucket, and firstKey and
 * lastKey give the newest and oldest bucket times in milliseconds. Every public method is
 * synchronized on the instance, which guards the shared map.
 */
package com.valbevan.fusionreactor.core;

import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.SortedMap;
import java.util.TreeMap;

public class MetricHitCounter {
    private long tenurePeriod;
    // newest entries first, so lastKey() is the oldest entry
    private SortedMap backing = new TreeMap(Collections.reverseOrder());
    private static final int resolution = 1000;

    public MetricHitCounter(long tenurePeriodSeconds) {
        this.tenurePeriod = 1l * tenurePeriodSeconds;
    }

    public synchronized void reap() {
        long now = System.currentTimeMillis() / resolution;
        long since = now - tenurePeriod;

        // reapFast removes only the oldest bucket per call, so the loop repeats until the oldest
        // bucket is inside the tenure. With tenure 60 and now 1000, buckets below 940 go and 940
        // stays.
        while (reapFast(since))
            ;
    }

    public synchronized boolean add() {

        long now = System.currentTimeMillis() / resolution;
        long maxEntryAge = now - tenurePeriod;

        Long entryTime = new Long(now);
        Integer count = (Integer) backing.get(entryTime);
        if (count == null) {
            count = new Integer(1);
            reapFast(maxEntryAge);
        } else {
            count = new Integer(count.intValue() + 1);
        }

        backing.put(entryTime, count);

        return true;
    }

    private boolean reapFast(long maxEntryAge) {
        if (backing.size() > 0) {
            if (((Long) backing.lastKey()).longValue() < maxEntryAge) {
                backing.remove(backing.lastKey());
                return true;
            }
        }
        return false;
    }

    public synchronized int size() {
        return backing.size();
    }

    public synchronized int countEntriesSince(long seconds) {
        if (backing.size() == 0) {
            return 0;
        }
        int found = 0;

        long now = System.currentTimeMillis() / resolution;
        long since = now - seconds * 1l;

        for (Iterator iter = backing.keySet().iterator(); iter.hasNext();) {
            Long key = (Long) iter.next();
            Integer entryCount = (Integer) backing.get(key);
            long entryTime = key.longValue();
            // With now 100 and seconds 5, bucket 100 is skipped, 99 to 95 are summed and 94 ends
            // the loop. With seconds 0, since equals now, so only bucket 100 is counted.
            if (entryTime < now || seconds == 0) { // ignore the current second
                if (entryTime < since) { // if we exceeded the seconds
                                         // then exit
                    break;
                }
                found += entryCount.intValue();
            }
        }
        return found;
    }

    public synchronized int dump(long seconds) {
        if (backing.size() == 0) {
            return 0;
        }
        int found = 0;

        long now = System.currentTimeMillis() / resolution;
        long since = now - seconds * 1l;

        int i = 0;
        for (Iterator iter = backing.keySet().iterator(); iter.hasNext();) {
            Long key = (Long) iter.next();
            Integer entryCount = (Integer) backing.get(key);
            long entryTime = key.longValue();
            int count = entryCount.intValue();
            System.out.println("Entry [" + i + "]: Time : " + new Date(entryTime * resolution).toString() + " HitCount: " + count);
            i++;
        }
        return found;
    }

    public synchronized long firstKey() {
        // Newest-first order makes this the latest bucket; an empty map throws
        // NoSuchElementException.
        return ((Long) backing.firstKey()).longValue() * resolution;
    }

    public synchronized long lastKey() {
        return ((Long) backing.lastKey()).longValue() * resolution;
    }
}
