package com.valbevan.fusionreactor.toolkit.memory;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryUsage;

/**
 * Class to give information on current heap usage.
 */
public class HeapCollector {

    /**
     * Number of bytes in a kilobyte.
     */
    public static final long BYTE_VALUE = 1024;

    /**
     * The bytes used.
     */
    protected final long used;

    /**
     * The max bytes available.
     */
    protected final long max;

    /**
     * The allocated bytes.
     */
    protected final long allocated;

    /**
     * False only when reading the heap usage threw; all sizes are then -1.
     */
    private final boolean sampled;

    /**
     * Enum of units we support.
     */
    public enum Unit {
        /**
         * Bytes.
         */
        bytes(1),
        /**
         * KilobBytes.
         */
        kiloBytes(BYTE_VALUE),
        /**
         * MegaBytes.
         */
        megaBytes(BYTE_VALUE * BYTE_VALUE),
        /**
         * GigaBytes.
         */
        gigaBytes(BYTE_VALUE * BYTE_VALUE * BYTE_VALUE);

        /**
         * Bytes per unit, e.g. megaBytes is 1024 * 1024 = 1048576.
         */
        private final long denominator;

        Unit(long denominator) {
            this.denominator = denominator;
        }

        /**
         * Used to get the denominator of the Unit, i.e. the number of bytes in one Unit
         *
         * @return long denominator
         */
        public long getDenominator() {
            return denominator;
        }
    }

    /**
     * Create this collector. Sample the current memory usage for the max size, used and allocated byte usage.
     */
    public HeapCollector() {
        MemoryUsage mem;
        try {
            mem = ManagementFactory.getMemoryMXBean().getHeapMemoryUsage();
        } catch (Exception ignored) {
            // -1 marks values that were not sampled; asUnit passes -1 through unchanged.
            this.used = -1;
            this.max = -1;
            this.allocated = -1;
            sampled = false;
            return;
        }
        used = mem.getUsed();
        // The JVM reports -1 for max when no limit is defined, which gives the same -1 results as
        // a failed sample.
        max = mem.getMax();
        allocated = mem.getCommitted();
        sampled = true;
    }

    /**
     * Has this sampled the heap info. {@link ManagementFactory#getMemoryMXBean()} can throw on some systems so we need
     * to protect against this
     *
     * @return boolean has sampled
     */
    public boolean hasSampled() {
        return sampled;
    }

    /**
     * Find the used percentage.
     *
     * @return the double
     */
    public double getUsedPercentage() {
        if (max == -1 || used == -1) {
            return -1;
        }
        // A fraction from 0 to 1, not a percentage, e.g. 256 MB used of 1024 MB max gives 0.25.
        return ((double)used / (double)max);
    }

    /**
     * Find the used percentage for display (i.e. 0-100).
     *
     * @return the double
     */
    public double getUsedPercentageDisplay() {
        double v = getUsedPercentage();
        if (v == -1) {
            return -1;
        }
        return v * 100;
    }

    /**
     * Get the current free heap size in kilobyte (1024).
     *
     * @return the long
     */
    public long getFree() {
        // Unlike getFree(Unit), this does not check for -1, so with unknown values max - used may
        // give a value that is not -1.
        return (long)asUnit(Unit.kiloBytes, max - used);
    }

    /**
     * Get the current used heap size in kilobyte (1024).
     *
     * @return the long
     */
    public long getUsed() {
        return (long)asUnit(Unit.kiloBytes, used);
    }

    /**
     * Get the max allowed heap size.
     *
     * @return max heap in kb.
     */
    public long getMax() {
        return (long)asUnit(Unit.kiloBytes, max);
    }

    /**
     * Get the current allocated heap size in kilobyte (1024).
     *
     * @return the long
     */
    public long getAllocated() {
        return (long)asUnit(Unit.kiloBytes, allocated);
    }

    /**
     * Get the current free heap size in bytes.
     *
     * @return the long
     */
    public long getFreeBytes() {
        // Free means max minus used, not committed minus used.
        return (long)asUnit(Unit.bytes, max - used);
    }

    /**
     * Get the current used heap size in bytes.
     *
     * @return the long
     */
    public long getUsedBytes() {
        return (long)asUnit(Unit.bytes, used);
    }

    /**
     * Get the max allowed heap size in bytes.
     *
     * @return max heap in bytes.
     */
    public long getMaxBytes() {
        return (long)asUnit(Unit.bytes, max);
    }

    /**
     * Get the current allocated heap size in bytes.
     *
     * @return the long
     */
    public long getAllocatedBytes() {
        return (long)asUnit(Unit.bytes, allocated);
    }

    /**
     * Get the current free heap space in the desired form.
     *
     * @param unit The form in which to display the free memory
     * @return the double
     */
    public double getFree(Unit unit) {
        if (max == -1 || used == -1) {
            return -1;
        }
        return asUnit(unit, max - used);
    }

    /**
     * Get the current used heap space in the desired form.
     *
     * @param unit The form in which to display the used memory
     * @return the double
     */
    public double getUsed(Unit unit) {
        return asUnit(unit, used);
    }

    /**
     * Get the max heap space in the desired form.
     *
     * @param unit The form in which to display the maximum memory
     * @return the double
     */
    public double getMax(Unit unit) {
        return asUnit(unit, max);
    }

    /**
     * Get the allocated heap space in the desired form.
     *
     * @param unit The form in which to display the allocated memory
     * @return the double
     */
    public double getAllocated(Unit unit) {
        return asUnit(unit, allocated);
    }

    private double asUnit(Unit unit, long value) {
        if (value == -1) {
            return -1;
        }
        long demoninator = unit.getDenominator();
        // Integer division is avoided; e.g. 1536 bytes in kiloBytes gives 1.5, which the long
        // getters cut to 1.
        return value / (double)demoninator;
    }
}
