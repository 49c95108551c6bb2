package com.valbevan.fusionreactor.plugin.template.sections.graph;

import com.valbevan.fusionreactor.plugin.template.sections.Section;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A section of graphs. Series data comes from the metric series named by the series ids, from named data sets
 * given here (a data set named after a graph id + "_data" feeds that graph, e.g. "time_graph_data"), from points
 * given to the series, or from the data location (a link answering the data as JSON).
 * <p>
 * Data: {"chart": kind, "layout": "Single"|"Multi"|"Full", "graphs": [...], "dataSets": {...}, "dataLocation",
 * "autoScale", "displayAverage"}.
 */
public class GraphSection extends Section {

    /**
     * How the graphs are laid out: one graph, several side by side, or across the full width.
     */
    public enum Type {
        Single, Multi, Full
    }

    private final String chart;
    private Type layout = Type.Single;
    private final List<Graph> graphs = new ArrayList<Graph>();
    private final Map<String, Object> dataSets = new LinkedHashMap<String, Object>();
    private String dataLocation;
    private boolean autoScale;
    private boolean displayAverage;

    public GraphSection(String id, String title) {
        this("line", id, title);
    }

    /**
     * @param chart the kind of chart, e.g. "line" or "pie"
     */
    public GraphSection(String chart, String id, String title) {
        super(id, "graph", title);
        this.chart = chart;
    }

    /**
     * Sets how the graphs are laid out.
     */
    public void setType(Type layout) {
        this.layout = layout == null ? Type.Single : layout;
    }

    /**
     * Adds a graph.
     *
     * @return the graph
     */
    public Graph addGraph(String id, Graph.Type type) {
        Graph graph = new Graph(id, type);
        graphs.add(graph);
        return graph;
    }

    public List<Graph> getGraphs() {
        return graphs;
    }

    /**
     * Adds a named data set, e.g. the points of a pie chart as maps with "name" and "y".
     */
    public void addDataSet(String name, Object data) {
        dataSets.put(name, data);
    }

    /**
     * Sets the link that answers the graphs' data as JSON.
     */
    public void setDataLocation(String url) {
        this.dataLocation = url;
    }

    /**
     * @param autoScale whether the y axes fit the values shown rather than the series' scales
     */
    public void setAutoScale(boolean autoScale) {
        this.autoScale = autoScale;
    }

    /**
     * @param displayAverage whether to draw the average of each series as well
     */
    public void setDisplayAverageGraph(boolean displayAverage) {
        this.displayAverage = displayAverage;
    }

    @Override
    protected Map getData() {
        Map<String, Object> data = new LinkedHashMap<String, Object>();
        data.put("chart", chart);
        data.put("layout", layout.name());
        data.put("graphs", graphs);
        if (!dataSets.isEmpty()) {
            data.put("dataSets", dataSets);
        }
        if (dataLocation != null) {
            data.put("dataLocation", dataLocation);
        }
        data.put("autoScale", autoScale);
        data.put("displayAverage", displayAverage);
        return data;
    }
}
