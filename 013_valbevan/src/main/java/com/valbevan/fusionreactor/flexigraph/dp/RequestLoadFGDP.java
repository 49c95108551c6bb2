/*
 * Passes the key RQ_COMPLETED to its time-bounded parent; each getFlexiGraph call returns a new
 * RequestLoadFlexiGraph built for the current mode().
 */
package com.valbevan.fusionreactor.flexigraph.dp;

import com.valbevan.fusionreactor.flexigraph.FlexiGraph;
import com.valbevan.fusionreactor.flexigraph.FlexiGraphException;

public class RequestLoadFGDP extends TimeBoundedGraphFGDP {

	private static final String GRAPH_KEY = "RQ_COMPLETED";

	public RequestLoadFGDP()
	{
		super(GRAPH_KEY);
	}

	//===========================================================
	// Methods
	//===========================================================

	public FlexiGraph getFlexiGraph() throws FlexiGraphException
	{
		/*****************************/
		/* return flexigraph */
		/*****************************/
		return new RequestLoadFlexiGraph(mode());
	}

}
