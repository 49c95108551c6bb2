package com.valbevan.apm.transit.txn;

/**
 * Heap figures of the JVM (free, total, max and used bytes) taken from the Runtime at one moment.
 * A snapshot built untracked reads nothing and holds zeros.
 */
public class MemorySnapshot {

	protected final long free;
	protected final long total;
	protected final long max;

	/**
	 * Take a snapshot of the heap now.
	 */
	public MemorySnapshot() {
		this(true);
	}

	/**
	 * @param tracked
	 *            true to read the heap now, false for an empty snapshot
	 */
	public MemorySnapshot(boolean tracked) {
		if (tracked) {
			Runtime runtime = Runtime.getRuntime();
			this.free = runtime.freeMemory();
			this.total = runtime.totalMemory();
			this.max = runtime.maxMemory();
		} else {
			this.free = 0L;
			this.total = 0L;
			this.max = 0L;
		}
	}

	protected MemorySnapshot(long free, long total, long max) {
		this.free = free;
		this.total = total;
		this.max = max;
	}

	/**
	 * @return the free bytes of the allocated heap
	 */
	public long getFree() {
		return free;
	}

	/**
	 * @return the allocated heap in bytes
	 */
	public long getTotal() {
		return total;
	}

	/**
	 * @return the most heap the JVM will try to use, in bytes
	 */
	public long getMax() {
		return max;
	}

	/**
	 * @return the used bytes of the allocated heap
	 */
	public long getUsed() {
		return total - free;
	}

	/**
	 * Used heap as a whole percentage of the maximum heap; 0 when the maximum is not known.
	 */
	public long getUsedPercent() {
		if (max <= 0) {
			return 0L;
		}
		return (getUsed() * 100L) / max;
	}

	/**
	 * Each figure of this snapshot minus the same figure of the subtrahend.
	 */
	public MemorySnapshot delta(MemorySnapshot subtrahend) {
		if (subtrahend == null) {
			// A null subtrahend yields a zero delta rather than the full figures.
			return new MemorySnapshot(0L, 0L, 0L);
		}
		return new MemorySnapshot(this.free - subtrahend.getFree(), this.total - subtrahend.getTotal(),
				this.max - subtrahend.getMax());
	}

	@Override
	public String toString() {
		return "free=" + free + ", total=" + total + ", max=" + max + ", used=" + getUsed();
	}
}
