/*
 * Holds one reading of a thread's allocated byte count and subtracts two readings to give the
 * bytes allocated between them.
 */
package com.valbevan.apm.transit.txn;

import com.valbevan.fusionreactor.toolkit.thread.ThreadUtils;

public class ThreadMemorySnapshot {

    /**
     * Stays -1 when built without a thread, marking a snapshot that holds no real reading.
     */
    protected final long allocatedBytes;

    public ThreadMemorySnapshot(Thread t) {
        allocatedBytes = ThreadUtils.getThreadAllocatedBytes(t.getId());
    }

    public ThreadMemorySnapshot() {
        allocatedBytes = -1L;
    }

    /**
     * Used by delta to wrap a difference that is not a reading from any thread.
     */
    protected ThreadMemorySnapshot(long allocatedBytes) {
        this.allocatedBytes = allocatedBytes;
    }

    public long getAllocatedBytes() {
        return allocatedBytes;
    }

    /**
     * Example: a snapshot of 5000 minus one of 3000 yields a snapshot of 2000; a null subtrahend
     * yields 0, not the full count.
     */
    public ThreadMemorySnapshot delta(ThreadMemorySnapshot subtrahend) {
        if (subtrahend == null) {
            return new ThreadMemorySnapshot(0L);
        } else {
            return new ThreadMemorySnapshot(allocatedBytes
                    - subtrahend.getAllocatedBytes());
        }
    }

    @Override
    public String toString() {
        return String.valueOf(allocatedBytes);
    }

    /**
     * Prints the current thread's count, then again after a large array allocation, then after a
     * one-byte array, to show how the reading moves.
     */
    public static void main(String... args) {
        System.out.println(new ThreadMemorySnapshot(Thread.currentThread()).toString());
        byte[] buffer = new byte[1024*1024*1024];
        System.out.println(new ThreadMemorySnapshot(Thread.currentThread()).toString());
        buffer = new byte[1];
        System.out.println(new ThreadMemorySnapshot(Thread.currentThread()).toString());
    }
}
