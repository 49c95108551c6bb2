/*
 * Decides per class name whether a histogram row is excluded; HeapHistogramResult drops the row on
 * true.
 */
package com.valbevan.fusionreactor.plugin.jvmti.heap;

public interface IHeapHistogramClassnameFilter {

	public boolean filter(String classname);
	
}
