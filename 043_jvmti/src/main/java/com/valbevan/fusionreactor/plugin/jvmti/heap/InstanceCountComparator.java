/*
 * Orders histogram entries by instance count using LongUtils.compare, ascending when built with
 * true and descending otherwise by negating the comparison result.
 */
package com.valbevan.fusionreactor.plugin.jvmti.heap;

import com.valbevan.fusionreactor.toolkit.LongUtils;

import java.util.Comparator;

public class InstanceCountComparator implements Comparator <HeapHistogramEntry> {

	private final boolean asc;
	
	public InstanceCountComparator(boolean asc) {
		this.asc = asc;				
	}
	
	public int compare(HeapHistogramEntry o1, HeapHistogramEntry o2) {
		int rtn = LongUtils.compare (o1.getCount(), o2.getCount());
		if(asc) {
			return rtn;
		}
		return rtn * -1;
	}

}
