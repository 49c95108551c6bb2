/*
 * Contract for listing stored heap histogram files, generating a new one within a timeout and
 * fetching one by file name.
 */
package com.valbevan.fusionreactor.plugin.jvmti.heap;

import java.util.List;

public interface IHeapHistogramDir {

	public List <HeapHistogramFile> list();
	
	public HeapHistogramFile generate(long timeout);
	
	public HeapHistogramFile getByName(String filename);
	
}
