package com.valbevan.fusionreactor.core;

import java.util.LinkedList;

/**
 * A bounded FIFO that evicts its oldest element when full. Only add and resize are bounded; other
 * LinkedList insert methods bypass the limit.
 */
public class Queue extends LinkedList {
    static final long serialVersionUID = 1;
    private long maxLength = 100;

    public Queue() {
    }

    public Queue(long length) {
        this.maxLength = length;
    }

    /**
     * With maxLength 0, elements are dropped but still reported as added.
     */
    @SuppressWarnings("unchecked")
    public boolean add(Object o) {
        synchronized (this) {
            // avoid counting if maxLength is 0
            if (maxLength == 0) {
                return true;
            }
            // check if queue is at maxSize and needs to be removed
            while (this.size() >= this.maxLength) {
                removeFirst();
            }
            // add the object to the queue
            return super.add(o);
        }
    }

    public long getMaxLength() {
        return maxLength;
    }

    /*
     * set a new max length for the queue. if the new length is shorter than the current one, then the queue is trimmed to the new
     * max length by removing the first items
     */
    public void resize(long newSize) {
        FusionReactor.debug("Queue is being resized - maxLength: " + maxLength + ", Backing size: " + size());
        synchronized (this) {
            if (maxLength == newSize) {
                return;
            }
            boolean smaller = newSize < maxLength;
            maxLength = newSize;

            if (smaller && size() > maxLength) {
                while (size() > maxLength) {
                    removeFirst();
                }
            }
        }
        FusionReactor.debug("Queue resize complete - maxLength: " + maxLength + ", Backing size: " + size());
    }
}
