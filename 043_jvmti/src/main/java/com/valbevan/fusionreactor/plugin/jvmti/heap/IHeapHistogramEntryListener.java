/*
 * Callback receiving one visit per histogram class row, plus a timedout signal.
 */
package com.valbevan.fusionreactor.plugin.jvmti.heap;

public interface IHeapHistogramEntryListener {

	public void visit(String classname, long count, long size);
	
	public void timedout();
	
}
