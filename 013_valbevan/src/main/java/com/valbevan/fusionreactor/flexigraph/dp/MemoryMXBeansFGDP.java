/*
 * Builds a MemoryMXBeansFlexiGraph for the current mode() and a pool name taken from the request
 * parameters.
 */
package com.valbevan.fusionreactor.flexigraph.dp;

import com.valbevan.fusionreactor.flexigraph.FlexiGraph;
import com.valbevan.fusionreactor.flexigraph.FlexiGraphException;

public class MemoryMXBeansFGDP extends TimeBoundedGraphFGDP {

	private static final String GRAPH_KEY = "MEMORYMXBEANS";
	private static String name;

	public MemoryMXBeansFGDP()
	{
		super(GRAPH_KEY);
	}

	public FlexiGraph getFlexiGraph() throws FlexiGraphException
	{
		// The static name, shared by all instances, is replaced when it is unset or by a differing
		// non-null parameter; a missing parameter reuses the last name.
		if ( name == null || (!name.equalsIgnoreCase(((String) parameters.get("name"))) && parameters.get("name") != null))
		{
			name = (String) parameters.get("name");
		}
		return new MemoryMXBeansFlexiGraph(mode(), name);
	}

}
