/*
 * Supplies the heap and non-heap graph: the constructor hands the key MEMORYHEAPNONHEAP to the
 * time-bounded parent, and getFlexiGraph builds a new MemoryHeapNonHeapFlexiGraph in the current
 * mode().
 */
package com.valbevan.fusionreactor.flexigraph.dp;

import com.valbevan.fusionreactor.flexigraph.FlexiGraph;
import com.valbevan.fusionreactor.flexigraph.FlexiGraphException;

public class MemoryHeapNonHeapFGDP extends TimeBoundedGraphFGDP {

	private static final String GRAPH_KEY = "MEMORYHEAPNONHEAP";


	public MemoryHeapNonHeapFGDP()
	{
		super(GRAPH_KEY);
	}


	public FlexiGraph getFlexiGraph() throws FlexiGraphException
	{
		/*****************************/
		/* return flexigraph */
		/*****************************/
		return new MemoryHeapNonHeapFlexiGraph(mode());
	}

}
