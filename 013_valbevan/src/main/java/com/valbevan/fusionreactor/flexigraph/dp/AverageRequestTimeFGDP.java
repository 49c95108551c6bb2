/*
 * Supplies the average request time graph: the constructor registers the key "RQ_AVERAGE" with
 * TimeBoundedGraphFGDP, and each getFlexiGraph call builds a new AverageRequestTimeFlexiGraph for
 * the current mode().
 */
package com.valbevan.fusionreactor.flexigraph.dp;

import com.valbevan.fusionreactor.flexigraph.FlexiGraph;
import com.valbevan.fusionreactor.flexigraph.FlexiGraphException;

public class AverageRequestTimeFGDP extends TimeBoundedGraphFGDP {

    /**
     * GraphKey
     */
    private static final String GRAPH_KEY = "RQ_AVERAGE";

    /**
     * Create an instance of a new AverageRequestTimeFGDP
     */
    public AverageRequestTimeFGDP() {
        super(GRAPH_KEY);
    }

    public FlexiGraph getFlexiGraph() throws FlexiGraphException {
        return new AverageRequestTimeFlexiGraph(mode());
    }

}
