package com.valbevan.fusionreactor.plugin.caps;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * An ordered list of key/value entries, in which a key may occur more than once (a map would lose
 * both the order and the repeats). Keys are shown with toString(); a
 * {@link com.valbevan.fusionreactor.plugin.HeaderString} key with a null value starts a new
 * section, and a PayloadList value is shown as a nested table.
 */
public class PayloadList {

    private final List<Entry> entries = new ArrayList<Entry>();

    /**
     * Appends an entry at the end.
     */
    public void add(Object key, Object value) {
        entries.add(new Entry(key, value));
    }

    /**
     * @return an iterator over the {@link Entry} objects, in the order they were added; it does
     * not support remove.
     */
    public Iterator iterator() {
        return Collections.unmodifiableList(entries).iterator();
    }

    /**
     * One key and its value.
     */
    public static class Entry {
        private final Object key;
        private final Object value;

        public Entry(Object key, Object value) {
            this.key = key;
            this.value = value;
        }

        public Object getKey() {
            return key;
        }

        public Object getValue() {
            return value;
        }
    }
}
