/*
 * Orders histogram entries by size using LongUtils.compare, ascending when built with true and
 * descending otherwise by negating the comparison result.
 */
package com.valbevan.fusionreactor.plugin.jvmti.heap;

import com.valbevan.fusionreactor.toolkit.LongUtils;

import java.util.Comparator;

public class SizeComparator implements Comparator <HeapHistogramEntry> {

	private final boolean asc;
	
	public SizeComparator(boolean asc) {
		this.asc = asc;
	}
	
	public int compare(HeapHistogramEntry o1, HeapHistogramEntry o2) {
		int rtn = LongUtils.compare (o1.getSize(), o2.getSize());
		if(asc) {
			return rtn;
		}
		return rtn * -1;
	}
	
}
