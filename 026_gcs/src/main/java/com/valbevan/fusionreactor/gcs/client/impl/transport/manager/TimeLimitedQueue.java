package com.valbevan.fusionreactor.gcs.client.impl.transport.manager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * A queue whose entries expire: {@link #trim()} drops the entries whose timestamp (read through
 * the accessor) is older than the retention period. Equal entries are held once. Thread safe.
 *
 * @param <T> the entry type
 */
class TimeLimitedQueue<T> {

    /**
     * Reads the timestamp (ms since the epoch) of an entry.
     */
    interface IFieldAccessor {
        long getTimestmp(Object type);
    }

    private final long retention;
    private final IFieldAccessor accessor;
    private final List<T> entries = new ArrayList<T>();

    /**
     * @param retention how long an entry is kept, in ms
     * @param accessor  reads an entry's timestamp
     */
    TimeLimitedQueue(long retention, IFieldAccessor accessor) {
        this.retention = retention;
        this.accessor = accessor;
    }

    /**
     * Adds the entry unless an equal one is held.
     *
     * @return true if it was added
     */
    synchronized boolean add(T entry) {
        if (entries.contains(entry)) {
            return false;
        }
        return entries.add(entry);
    }

    synchronized boolean contains(T entry) {
        return entries.contains(entry);
    }

    synchronized boolean remove(T entry) {
        return entries.remove(entry);
    }

    synchronized int size() {
        return entries.size();
    }

    /**
     * Drops the entries older than the retention period.
     *
     * @return the number dropped
     */
    synchronized int trim() {
        long oldest = System.currentTimeMillis() - retention;
        int dropped = 0;
        for (Iterator<T> it = entries.iterator(); it.hasNext(); ) {
            if (accessor.getTimestmp(it.next()) < oldest) {
                it.remove();
                dropped++;
            }
        }
        return dropped;
    }

    /**
     * @return a copy of the entries, the oldest first
     */
    synchronized List<T> asListOldestFirst() {
        List<T> list = new ArrayList<T>(entries);
        Collections.sort(list, new Comparator<T>() {
            @Override
            public int compare(T o1, T o2) {
                long t1 = accessor.getTimestmp(o1);
                long t2 = accessor.getTimestmp(o2);
                return t1 < t2 ? -1 : (t1 == t2 ? 0 : 1);
            }
        });
        return list;
    }

    /**
     * @return a copy of the entries, the newest first
     */
    synchronized List<T> asListNewestFirst() {
        List<T> list = asListOldestFirst();
        Collections.reverse(list);
        return list;
    }
}
