/*
 * Takes a snapshot of JVM memory through the platform MemoryMXBean and MemoryPoolMXBeans, then
 * writes it to log files. capture() overwrites the heap, non-heap, pending-finalization and
 * per-pool figures in place, with each pool wrapped in a MemoryPool keyed by pool name. log()
 * formats the last snapshot into one summary line plus one line per pool. The no-arg constructor
 * captures immediately, so a new probe starts with data.
 */
package com.valbevan.fusionreactor.core.probe;

import com.valbevan.fusionreactor.core.FusionReactor;
import com.valbevan.fusionreactor.core.ThreadMXBeanUtil;
import com.valbevan.fusionreactor.logging.LogHandler;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryPoolMXBean;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MemoryMBeanProbe extends Probe {
	
	private FRMemoryUsage heapMemoryUsage;
	private FRMemoryUsage nonHeapMemoryUsage;
	private int objectPendingFinalizationCount; 
	/**
	 * Pool name to MemoryPool, rebuilt as a new map on every capture.
	 */
	private HashMap memoryPools = null;
	private long captureTime;
	
	public MemoryMBeanProbe() {
		capture();
	}

	/**
	 * The copy gets its own HashMap, but the MemoryPool values and the heap and non-heap usage
	 * objects are shared with the source.
	 */
	public MemoryMBeanProbe(MemoryMBeanProbe memoryMBeanProbe) {
		this.heapMemoryUsage = memoryMBeanProbe.heapMemoryUsage;
		this.nonHeapMemoryUsage = memoryMBeanProbe.nonHeapMemoryUsage;
		this.objectPendingFinalizationCount = memoryMBeanProbe.objectPendingFinalizationCount;
		this.captureTime = memoryMBeanProbe.captureTime;
		this.memoryPools = new HashMap(memoryMBeanProbe.getMemoryPools());
	}
	
	public Probe capture() {
		captureTime = System.currentTimeMillis();
		MemoryMXBean memoryMXBean = ManagementFactory.getMemoryMXBean();
		
		heapMemoryUsage = new FRMemoryUsage(memoryMXBean.getHeapMemoryUsage());
		nonHeapMemoryUsage = new FRMemoryUsage(memoryMXBean.getNonHeapMemoryUsage());
		objectPendingFinalizationCount = memoryMXBean.getObjectPendingFinalizationCount();
		captureMemoryPools(ManagementFactory.getMemoryPoolMXBeans());
		
		return this;
	}
	
	/**
	 * Pools reporting the same name would overwrite each other, the last one listed winning.
	 */
	private void captureMemoryPools(List memoryPoolMXBeans) {
		memoryPools = new HashMap();
		MemoryPoolMXBean mp;
		for(Iterator it = memoryPoolMXBeans.iterator();it.hasNext();) {
			mp = (MemoryPoolMXBean) it.next();
			memoryPools.put(mp.getName(), new MemoryPool(mp));
		}
	}
	
	public Probe copy() {
		return new MemoryMBeanProbe(this);
	}

	public long getCaptureTime() {
		return captureTime;
	}

	public String toStringNoDateTime() {
		return "not implemented yet";
	}

	public FRMemoryUsage getHeapMemoryUsage() {
		return heapMemoryUsage;
	}

	public FRMemoryUsage getNonHeapMemoryUsage() {
		return nonHeapMemoryUsage;
	}

	public int getObjectPendingFinalizationCount() {
		return objectPendingFinalizationCount;
	}

	public HashMap getMemoryPools() {
		return memoryPools;
	}
	
	/**
	 * Returns null instead of a list when ThreadMXBeanUtil reports management unavailable, so
	 * callers must check.
	 */
	public static List getCurrentMemoryPoolMXBeans() {
		if (ThreadMXBeanUtil.isManagementAvailable())
			return ManagementFactory.getMemoryPoolMXBeans();
		else
			return null;
	}
	
	public void log()
	{
		// Logging stays on unless the configuration sets mbean.memory to false.
		if(!FusionReactor.configuration.getBooleanValue("mbean.memory", true))
			return;
		
		try
		{
			FRMemoryUsage heapMemoryUsage = getHeapMemoryUsage();
			FRMemoryUsage nonHeapMemoryUsage = getNonHeapMemoryUsage();
			int objectPendingFinalizationCount = getObjectPendingFinalizationCount();
			
			// Summary line: capture time, log file version, start time, heap and non-heap usage
			// (five fields each from logMemoryUsage), then the pending-finalization count. An
			// exception here is printed and the per-pool lines are still written.
			LogHandler.log("memorysummary", new StringBuffer().append(getCaptureTime()).append(" ").append(FusionReactor.logFileVersion).append(" ").append(FusionReactor.getStartedAt()).append(" ").append(logMemoryUsage(heapMemoryUsage)).append(" ").append(logMemoryUsage(nonHeapMemoryUsage)).append(" ").append(objectPendingFinalizationCount).toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		for (Iterator iterator = getMemoryPools().entrySet().iterator(); iterator.hasNext();)
		{
			MemoryPool memoryPool = (MemoryPool)((Map.Entry) iterator.next()).getValue();
			
			// Values logged for a pool without threshold support: -1 for threshold and count, 0
			// for the exceeded flag.
			long collectionThreshold = -1;
			long collectionCount = -1;
			int collectionThresholdExceeded = 0;
			
			long usageThreshold = -1;
			long usageCount = -1;
			int usageThresholdExceeded = 0;
			
			try
			{
				if(memoryPool.isCollectionUsageThresholdSupported())
				{
					collectionThreshold = memoryPool.getCollectionUsageThreshold();
					collectionCount = memoryPool.getCollectionUsageThresholdCount();
					collectionThresholdExceeded = memoryPool.isCollectionUsageThresholdExceeded()?1:0;
				}
			} catch (UnsupportedOperationException uso) {
				uso.printStackTrace();
			}
			try
			{
				if(memoryPool.isUsageThresholdSupported())
				{
					usageThreshold = memoryPool.getUsageThreshold();
					usageCount = memoryPool.getUsageThresholdCount();
					usageThresholdExceeded = memoryPool.isUsageThresholdExceeded()?1:0;
				}
	
			} catch (UnsupportedOperationException uso) {
				uso.printStackTrace();
			}
			// Each pool goes to its own log, named memory- plus the pool name with spaces turned
			// into hyphens, so Old Gen becomes memory-Old-Gen. Fields: time, version, start, name,
			// type, then collection usage with count, threshold and flag, the same for current
			// usage, then peak usage.
			LogHandler.log(new StringBuffer().append("memory-").append(memoryPool.getName().replace(" ", "-")).toString(), new StringBuffer().append(getCaptureTime()).append(" ").append(FusionReactor.logFileVersion).append(" ").append(FusionReactor.getStartedAt()).append(" ").append(memoryPool.getName().replace(" ", "-")).append(" ").append(memoryPool.getType().name().replace(" ", "_")).append(" ").append(logMemoryUsage(memoryPool.getCollectionUsage())).append(" ").append(collectionCount).append(" ").append(collectionThreshold).append(" ").append(collectionThresholdExceeded).append(" ").append(logMemoryUsage(memoryPool.getUsage())).append(" ").append(usageCount).append(" ").append(usageThreshold).append(" ").append(usageThresholdExceeded).append(" ").append(logMemoryUsage(memoryPool.getPeakUsage())).toString());
		}
	}
	
	private String logMemoryUsage(FRMemoryUsage usage)
	{
		// A null usage, which MemoryPool keeps when the JVM reported none, becomes zero percent
		// and -1 for the four byte values.
		if(usage == null)
			return "0 -1 -1 -1 -1";
		
		// The first field is the used percentage, e.g. 512 used of 2048 max gives 25; an undefined
		// max (-1) or a max of 0 gives 0.
		return new StringBuffer().append(usage.getMax() > 0 ? (short)(usage.getUsed() * 100 / usage.getMax()) : 0).append(" ").append(usage.getUsed()).append(" ").append(usage.getCommitted()).append(" ").append(usage.getInit()).append(" ").append(usage.getMax()).toString();
	}
}
