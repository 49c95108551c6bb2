/*
 * Supplies the average JDBC time graph: the constructor registers the key "DB_AVERAGE" with
 * TimeBoundedGraphFGDP, and each getFlexiGraph call builds a new AverageJDBCTimeFleixGraph using
 * the current mode().
 */
package com.valbevan.fusionreactor.flexigraph.dp;

import com.valbevan.fusionreactor.flexigraph.FlexiGraph;
import com.valbevan.fusionreactor.flexigraph.FlexiGraphException;

public class AverageJDBCTimeFGDP extends TimeBoundedGraphFGDP {

    /**
     * GraphKey
     */
    private static final String GRAPH_KEY = "DB_AVERAGE";

    /**
     * Create an instance of a new AverageJDBCTimeFGDP
     */
    public AverageJDBCTimeFGDP() {
        super(GRAPH_KEY);
    }

    @Override
    public FlexiGraph getFlexiGraph() throws FlexiGraphException {
        return new AverageJDBCTimeFleixGraph(mode());
    }

}
