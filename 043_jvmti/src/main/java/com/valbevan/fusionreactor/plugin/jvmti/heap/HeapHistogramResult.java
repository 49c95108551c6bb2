/*
 * Accumulates heap histogram rows pushed through visit, keeping totals over every class with a
 * nonzero count and separate totals plus entry rows only for classes the optional filter does not
 * reject. A null filter keeps every class. The timed-out flag is only set through timedout and
 * read back through getTimedOut.
 */
package com.valbevan.fusionreactor.plugin.jvmti.heap;

import java.util.ArrayList;
import java.util.List;

public class HeapHistogramResult implements IHeapHistogramEntryListener {
	
	private final List <HeapHistogramEntry> rows = new ArrayList <HeapHistogramEntry> ();
	private final IHeapHistogramClassnameFilter filter;
	
	private long totalClasses = 0;
	private long filteredClasses = 0;
	private long totalSize = 0;
	private long filteredSize = 0;
	private long totalCount = 0;
	private long filteredCount = 0;
	private boolean timedout = false;
	
	public HeapHistogramResult() {
		this(null);
	}
	
	public HeapHistogramResult(IHeapHistogramClassnameFilter filter) {
		this.filter = filter;
	}

	/**
	 * Zero-count classes leave every counter untouched. For example, visit("A", 3, 48) with a
	 * filter that returns true for "A" adds 1, 3 and 48 to the totals only, and no row is added.
	 */
	public void visit(String classname, long count, long size) {
		if(count == 0) {
			return;
		}
		totalClasses++;
		totalCount += count;
		totalSize += size;
		// A true result from the filter means exclude: the class stays in the totals but not in
		// the filtered figures or rows.
		if(filter != null && filter.filter (classname)) {
			return;
		}
		filteredClasses++;
		filteredCount += count;
		filteredSize += size;
		rows.add (new HeapHistogramEntry(classname, count, size));
	}
	
	public boolean hasFilter() {
		return filter != null;
	}
	
	/**
	 * Returns the internal list itself, so sorting it with SizeComparator or
	 * InstanceCountComparator reorders this result's rows.
	 */
	public List <HeapHistogramEntry> getEntries() {
		return rows;
	}
	
	public long getTotalClasses() {
		return totalClasses;
	}
	
	public long getTotalCount() {
		return totalCount;
	}
	
	public long getTotalSize() {
		return totalSize;
	}
	
	public long getFilteredClasses() {
		return filteredClasses;
	}
	
	public long getFilteredCount() {
		return filteredCount;
	}
	
	public long getFilteredSize() {
		return filteredSize;
	}
	
	public boolean getTimedOut() {
		return timedout;
	}
	
	public void timedout() {
		timedout = true;
	}
	
}
