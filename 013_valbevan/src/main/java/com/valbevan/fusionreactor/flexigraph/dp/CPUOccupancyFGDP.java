/*
 * Supplies the CPU usage graph: the constructor registers the key "CPU" with TimeBoundedGraphFGDP,
 * and getFlexiGraph returns a new CPUOccopancyFlexiGraph for mode().
 */
package com.valbevan.fusionreactor.flexigraph.dp;

import com.valbevan.fusionreactor.flexigraph.FlexiGraph;
import com.valbevan.fusionreactor.flexigraph.FlexiGraphException;

public class CPUOccupancyFGDP extends TimeBoundedGraphFGDP {

    private static final String GRAPH_KEY = "CPU";

    /**
     * Create an instance of a new CPUOccupancyFGDP
     */
    public CPUOccupancyFGDP() {
        super(GRAPH_KEY);
    }

    public FlexiGraph getFlexiGraph() throws FlexiGraphException {
        return new CPUOccopancyFlexiGraph(mode());
    }

}
