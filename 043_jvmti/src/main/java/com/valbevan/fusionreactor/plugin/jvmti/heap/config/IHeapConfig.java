/*
 * Service contract for reading and changing heap settings: directory, max entries, trim-old flag,
 * max rows, filters string, heap and GC-roots API timeouts, and GC-roots max depth. HeapConfig
 * persists each changed value.
 */
package com.valbevan.fusionreactor.plugin.jvmti.heap.config;

import java.io.File;

public interface IHeapConfig {

	public File getDirectory();
	
	public void setDirectory(File dir);
	
	public int getMaxEntries();
	
	public void setMaxEntries(int max);
	
	public boolean canTrimOld();
	
	public void setCanTrimOld(boolean trimOld);
	
	public int getMaxRows();
	
	public void setMaxRows(int maxRows);
	
	public String getFilters();
	
	public void setFilters(String filters);
	
	public long getHeapApiTimeout();
	
	public void setHeapApiTimeout(long heapApiTimeout);
	
	public long getGcRootsApiTimeout();
	
	public void setGcRootsApiTimeout(long gcRootsApiTimeout);
	
	public int getGcRootsMaxDepth();
	
	public void setGcRootsMaxDepth(int gcRootsMaxDepth);
	
}
