/*
 * Copies the state of one MemoryPoolMXBean into plain fields at construction, so later reads
 * return that moment's figures rather than live ones. Usage objects stay null when the bean
 * reports none. Threshold fields keep their zero and false defaults for pools without threshold
 * support.
 */
package com.valbevan.fusionreactor.core.probe;

import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryType;

public class MemoryPool {
	
	private String name = null;
	private MemoryType type = null;
	private FRMemoryUsage usage = null;
	private FRMemoryUsage peakUsage = null;
	private long usageThresholdCount = 0;
	private boolean isUsageThresholdSupported = false;
	private long collectionUsageThreshold = 0;
	private boolean isCollectionUsageThresholdExceeded = false;
	private long collectionUsageThresholdCount = 0;
	private FRMemoryUsage collectionUsage = null;
	private boolean isCollectionUsageThresholdSupported = false;
	private boolean isUsageThresholdExceeded = false;
	private long usageThreshold = 0;
	
	public MemoryPool(MemoryPoolMXBean memoryPoolMXBean) {
		name = memoryPoolMXBean.getName();
		type = memoryPoolMXBean.getType();
		// The JVM returns null usage for a pool that is no longer valid, so each usage is wrapped
		// only when present.
		if (memoryPoolMXBean.getUsage() != null)
			usage = new FRMemoryUsage(memoryPoolMXBean.getUsage());
		if (memoryPoolMXBean.getPeakUsage() != null)
			peakUsage = new FRMemoryUsage(memoryPoolMXBean.getPeakUsage());
		isUsageThresholdSupported = memoryPoolMXBean.isUsageThresholdSupported();
		// Threshold getters throw UnsupportedOperationException on pools without support, hence
		// the guard.
		if (isUsageThresholdSupported) {
			usageThreshold = memoryPoolMXBean.getUsageThreshold();
			usageThresholdCount = memoryPoolMXBean.getUsageThresholdCount();
			isUsageThresholdExceeded = memoryPoolMXBean.isUsageThresholdExceeded();
		}
		// Collection usage is null for pools that do not support it.
		if (memoryPoolMXBean.getCollectionUsage() != null)
			collectionUsage = new FRMemoryUsage(memoryPoolMXBean.getCollectionUsage());
		isCollectionUsageThresholdSupported = memoryPoolMXBean.isCollectionUsageThresholdSupported();
		// Collection thresholds have their own support flag and need the same guard.
		if (isCollectionUsageThresholdSupported) { 
			collectionUsageThreshold = memoryPoolMXBean.getCollectionUsageThreshold();
			collectionUsageThresholdCount = memoryPoolMXBean.getCollectionUsageThresholdCount();
			isCollectionUsageThresholdExceeded = memoryPoolMXBean.isCollectionUsageThresholdExceeded();
		}
	}

	public String getName() {
		return name;
	}

	public MemoryType getType() {
		return type;
	}

	public FRMemoryUsage getUsage() {
		return usage;
	}

	public FRMemoryUsage getPeakUsage() {
		return peakUsage;
	}
	

	public boolean isUsageThresholdExceeded() {
		return isUsageThresholdExceeded;
	}

	public long getUsageThresholdCount() {
		return usageThresholdCount;
	}

	public boolean isUsageThresholdSupported() {
		return isUsageThresholdSupported;
	}

	public long getCollectionUsageThreshold() {
		return collectionUsageThreshold;
	}

	public boolean isCollectionUsageThresholdExceeded() {
		return isCollectionUsageThresholdExceeded;
	}

	public long getCollectionUsageThresholdCount() {
		return collectionUsageThresholdCount;
	}

	public FRMemoryUsage getCollectionUsage() {
		return collectionUsage;
	}

	public boolean isCollectionUsageThresholdSupported() {
		return isCollectionUsageThresholdSupported;
	}

	public long getUsageThreshold() {
		return usageThreshold;
	}
}
