/*
 * Counts hits per second within a rolling window of tenurePeriod seconds. The map keys are epoch
 * seconds kept newest first, so lastKey is always the oldest entry, and values are the hit counts
 * for that second. add increments the current second and removes at most one expired entry when a
 * new second starts, reap removes all of them, and countEntriesSince sums counts over a trailing
 * window. All public methods lock the instance.
 */
package com.valbevan.fusionreactor.j2ee.core;

import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.SortedMap;
import java.util.TreeMap;

public class MetricHitCounter {
	private long tenurePeriod;
	/**
	 * Reverse order makes iteration run from newest to oldest, which lets countEntriesSince stop
	 * at the first key that is too old.
	 */
	private SortedMap backing = new TreeMap(Collections.reverseOrder());
	private static final int resolution = 1000; // In milliseconds.

	public MetricHitCounter(final long tenurePeriodSeconds) {
		this.tenurePeriod = tenurePeriodSeconds;
	}

	public synchronized void reap() {
		long now = System.currentTimeMillis() / resolution;
		long since = now - tenurePeriod;

		// Each call removes the single oldest entry if it has expired, so the loop ends at the
		// first entry still in range.
		while (reapFast(since)) {
			// Keep removing expired entries.
		}
	}

	public synchronized boolean add() {
		long now = System.currentTimeMillis() / resolution;
		long maxEntryAge = now - tenurePeriod;

		Long entryTime = new Long(now);
		Integer count = (Integer) backing.get(entryTime);
		if (count == null) { // Generate a new map entry.

			// Only when a new second starts is one expired entry removed, which keeps add cheap.
			count = new Integer(1);

			// reap the oldest.
			reapFast(maxEntryAge);

		} else { // Just increment the existing hit count.
			count = new Integer(count.intValue() + 1);
		}

		backing.put(entryTime, count);
		return true;
	}

	private boolean reapFast(long maxEntryAge) {
		if (backing.size() > 0) {
			Long last = (Long) backing.lastKey();

			// last is the oldest key because of the reverse order; keys equal to maxEntryAge are
			// kept.
			if (last < maxEntryAge) {
				backing.remove(backing.lastKey());
				return true;
			}
		}
		return false; // Nothing left to reap.
	}

	public synchronized int size() {
		return backing.size();
	}

	public synchronized int countEntriesSince(final long seconds) {
		if (backing.size() == 0)
			return 0;

		int found = 0;
		long now = System.currentTimeMillis() / resolution;
		long since = now - seconds;

		Iterator iter = backing.keySet().iterator();
		while (iter.hasNext()) {
			Long key = (Long) iter.next();
			Integer entryCount = (Integer) backing.get(key);

			long entryTime = key.longValue();
			// The current second is skipped unless seconds is 0. Example: now 100 and seconds 5
			// sum keys 99 to 95 and stop at 94; seconds 0 counts only key 100.
			if (entryTime < now || seconds == 0) { // 'seconds==0' is a special case, only the current one.

				if (entryTime < since) { // Bail as we're finished.
					return found;
				}
				found += entryCount.intValue();
			}
		}

		return found;
	}

	public synchronized int dump(final long seconds) {
		if (backing.size() == 0)
			return 0;

		int found = 0;
		long now = System.currentTimeMillis() / resolution;
		long since = now - seconds;

		int i = 0;
		Iterator iter = backing.keySet().iterator();
		while (iter.hasNext()) {
			Long key = (Long) iter.next();
			Integer entryCount = (Integer) backing.get(key);

			long entryTime = key.longValue();
			int count = entryCount.intValue();

			System.out.println("Entry [" + i + "]: Time : " + new Date(entryTime * resolution).toString() + " HitCount: " + count);
			i++;
		}

		return found;
	}

	/**
	 * Newest entry in milliseconds; like lastKey, it throws NoSuchElementException when the map is
	 * empty.
	 */
	public synchronized long firstKey() {
		return (((Long) backing.firstKey()).longValue() * resolution);
	}

	public synchronized long lastKey() {
		return (((Long) backing.lastKey()).longValue() * resolution);
	}
}
