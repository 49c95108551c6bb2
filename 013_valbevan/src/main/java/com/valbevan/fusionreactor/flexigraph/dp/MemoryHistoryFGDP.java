/*
 * Supplies the heap memory history graph: the constructor passes the key MEMORY to the
 * time-bounded parent, and each getFlexiGraph call returns a new MemoryHistoryFlexiGraph for the
 * current mode().
 */
package com.valbevan.fusionreactor.flexigraph.dp;

import com.valbevan.fusionreactor.flexigraph.FlexiGraph;
import com.valbevan.fusionreactor.flexigraph.FlexiGraphException;

public class MemoryHistoryFGDP extends TimeBoundedGraphFGDP {

	private FlexiGraph fg;

	private static final String GRAPH_KEY = "MEMORY";


	public MemoryHistoryFGDP()
	{
		super(GRAPH_KEY);
	}


	public FlexiGraph getFlexiGraph() throws FlexiGraphException
	{
		/*****************************/
		/* return flexigraph */
		/*****************************/
		return new MemoryHistoryFlexiGraph(mode());
	}

}
