/*
 * Holds four memory counts (init, used, committed, max), either given directly or read from a
 * MemoryUsage, and exposes them only through getters.
 */
package com.valbevan.fusionreactor.core.probe;

import java.lang.management.MemoryUsage;

public class FRMemoryUsage {

	private long init = 0;
	private long used = 0;
	private long committed = 0;
	private long max = 0;

	public FRMemoryUsage(long init, long used, long committed, long max) {
		this.init = init;
		this.used = used;
		this.committed = committed;
		this.max = max;
	}

	/**
	 * Copies the values at construction; a max of -1, which MemoryUsage uses when no limit is
	 * defined, is kept unchanged.
	 */
	public FRMemoryUsage(MemoryUsage memoryUsage) {
		this.init = memoryUsage.getInit();
		this.used = memoryUsage.getUsed();
		this.committed = memoryUsage.getCommitted();
		this.max = memoryUsage.getMax();
	}

	public long getMax() {
		return max;
	}

	public long getCommitted() {
		return committed;
	}

	public long getUsed() {
		return used;
	}

	public long getInit() {
		return init;
	}

}
