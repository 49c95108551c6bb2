/*
 * Counts hits in one-second buckets kept in a map ordered newest first, so iteration runs from the
 * latest second backwards. add increments the bucket for the current second. When add opens a new
 * bucket, it also drops at most one bucket older than the tenure period. reap drops every such
 * bucket. countEntriesSince sums the buckets inside a trailing window. Every public method
 * synchronizes on the counter, so reads and updates of the map never interleave.
 */
package com.valbevan.fusionreactor.j2ee.common.core;

import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.SortedMap;
import java.util.TreeMap;

public class MetricHitCounter {
	private long tenurePeriod;
	private SortedMap backing = new TreeMap(Collections.reverseOrder());
	private static final int resolution = 1000; // milliseconds per second

	public MetricHitCounter(long tenurePeriodSeconds) {
		tenurePeriod = tenurePeriodSeconds * 1L;
	}

	public synchronized void reap() {
		long now = System.currentTimeMillis() / resolution;
		long since = now - tenurePeriod;
		while (reapFast(since)) {
			// Intentionally empty
		}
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
			// With reverse ordering, lastKey is the oldest second. For example, with tenure 60 and
			// now 1000, a bucket at 939 is removed and one at 940 is kept.
			if ((Long) backing.lastKey() < maxEntryAge) {
				backing.remove(backing.lastKey());
				return true;
			}
		}
		return false;
	}

	public synchronized int size() {
		return backing.size();
	}

	/** Returns the number of entries since now minus seconds */
	public synchronized int countEntriesSince(long seconds) {
		if (backing.size() == 0) {
			return 0;
		}
		int found = 0;
		long now = System.currentTimeMillis() / resolution;
		// Example: with seconds 10 and now 1000, buckets 990 to 999 are summed. Bucket 1000 is
		// skipped, and the loop stops at the first bucket below 990.
		long since = now - (seconds * 1L);
		for (Iterator iter = backing.keySet().iterator(); iter.hasNext();) {
			Long key = (Long) iter.next();
			Integer entryCount = (Integer) backing.get(key);
			long entryTime = key.longValue();
			int count = entryCount.intValue();
			// Entries at or after the current second are only counted when seconds is 0
			if (entryTime >= now && seconds != 0) {
				continue;
			}
			if (entryTime < since) {
				break;
			}
			found += count;
		}
		return found;
	}

	/** Prints every entry to standard out. */
	public synchronized int dump(long seconds) {
		if (backing.size() == 0) {
			return 0;
		}
		int found = 0;
		long now = System.currentTimeMillis() / resolution;
		long since = now - (seconds * 1L);
		int i = 0;
		for (Iterator iter = backing.keySet().iterator(); iter.hasNext();) {
			Long key = (Long) iter.next();
			Integer entryCount = (Integer) backing.get(key);
			long entryTime = key.longValue();
			int count = entryCount.intValue();

			System.out.println("Entry [" + (i++) + "]: Time : " + new Date(entryTime * resolution).toString()
					+ " HitCount: " + count);
		}
		return found;
	}

	/**
	 * Newest second converted back to milliseconds; on an empty counter TreeMap throws
	 * NoSuchElementException, as it does for lastKey.
	 */
	public synchronized long firstKey() {
		return ((Long) backing.firstKey()).longValue() * resolution;
	}

	public synchronized long lastKey() {
		return ((Long) backing.lastKey()).longValue() * resolution;
	}
}
