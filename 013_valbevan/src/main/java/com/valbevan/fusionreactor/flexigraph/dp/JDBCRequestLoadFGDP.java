/*
 * Supplies the JDBC request activity graph: the constructor registers the key "DB_COMPLETED" with
 * TimeBoundedGraphFGDP, and each getFlexiGraph call builds a new JDBCRequestLoadFlexiGraph with
 * mode().
 */
package com.valbevan.fusionreactor.flexigraph.dp;

import com.valbevan.fusionreactor.flexigraph.FlexiGraph;
import com.valbevan.fusionreactor.flexigraph.FlexiGraphException;

public class JDBCRequestLoadFGDP extends TimeBoundedGraphFGDP {

    /**
     * GraphKey
     */
    private static final String GRAPH_KEY = "DB_COMPLETED";

    /**
     * Create an instance of a new JDBCRequestLoadFGDP
     */
    public JDBCRequestLoadFGDP() {
        super(GRAPH_KEY);
    }

    public FlexiGraph getFlexiGraph() throws FlexiGraphException {
        return new JDBCRequestLoadFlexiGraph(mode());
    }

}
