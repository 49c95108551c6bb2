package com.valbevan.apm.metro.api;

import java.util.ArrayList;
import java.util.List;

/**
 * A fixed-capacity buffer: once full, each new element replaces the oldest. All methods are
 * synchronized on the buffer.
 *
 * @param <T> the element type
 */
public class RingBufferSeriesData<T> {

    private final Object[] data;
    private int start = 0;
    private int size = 0;

    /**
     * @param capacity the number of elements kept; at least 1
     */
    public RingBufferSeriesData(int capacity) {
        this.data = new Object[Math.max(1, capacity)];
    }

    /**
     * Adds an element, dropping the oldest one when the buffer is full.
     */
    public synchronized void add(T element) {
        if (size < data.length) {
            data[(start + size) % data.length] = element;
            size++;
        } else {
            data[start] = element;
            start = (start + 1) % data.length;
        }
    }

    /**
     * @return the elements, oldest first, as a new list
     */
    public synchronized List<T> asList() {
        return last(size);
    }

    /**
     * @param n the number of elements wanted
     * @return the newest n elements (or all, if there are fewer), oldest first
     */
    @SuppressWarnings("unchecked")
    public synchronized List<T> last(int n) {
        int count = Math.max(0, Math.min(n, size));
        List<T> result = new ArrayList<T>(count);
        for (int i = size - count; i < size; i++) {
            result.add((T) data[(start + i) % data.length]);
        }
        return result;
    }

    /**
     * @return the newest element, or null if the buffer is empty
     */
    @SuppressWarnings("unchecked")
    public synchronized T newest() {
        if (size == 0) {
            return null;
        }
        return (T) data[(start + size - 1) % data.length];
    }

    /**
     * Removes all elements.
     *
     * @return the removed elements, oldest first
     */
    public synchronized List<T> clear() {
        List<T> removed = asList();
        for (int i = 0; i < data.length; i++) {
            data[i] = null;
        }
        start = 0;
        size = 0;
        return removed;
    }

    public synchronized int size() {
        return size;
    }

    public int capacity() {
        return data.length;
    }
}
