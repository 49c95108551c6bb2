package com.valbevan.fusionreactor.plugin.template.sections.graph;

import com.valbevan.fusionreactor.plugin.template.json.IJson;
import com.valbevan.fusionreactor.plugin.template.json.SerializeJson;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A pane of a graph with its own y axis, on which series are drawn.
 * <p>
 * JSON: {"id", "type", "series": [...], "yAxisUnits", "yAxisLabelFormatter", "yAxisTickInterval"}, with only the
 * keys that are set besides "id", "type" and "series".
 */
public class Panel implements IJson {

    /**
     * The kind of x axis: values, or dates and times.
     */
    public enum PanelType {
        normal, date
    }

    private final String id;
    private final PanelType type;
    private final List<GraphSeries> series = new ArrayList<GraphSeries>();
    private String yAxisUnits;
    private String yAxisLabelFormatter;
    private Integer yAxisTickInterval;

    public Panel(String id) {
        this(id, PanelType.normal);
    }

    public Panel(String id, PanelType type) {
        this.id = id;
        this.type = type == null ? PanelType.normal : type;
    }

    public String getId() {
        return id;
    }

    public void addSeries(GraphSeries graphSeries) {
        series.add(graphSeries);
    }

    public List<GraphSeries> getSeries() {
        return series;
    }

    /**
     * Sets the unit written after the y axis values, e.g. "%".
     */
    public void setyAxisUnits(String units) {
        this.yAxisUnits = units;
    }

    /**
     * Sets the client-side function that writes the y axis labels.
     */
    public void setyAxisLabelFormatter(String function) {
        this.yAxisLabelFormatter = function;
    }

    public void setYAxisTickInterval(int interval) {
        this.yAxisTickInterval = interval;
    }

    protected Map<String, Object> getJsonObject() {
        Map<String, Object> json = new LinkedHashMap<String, Object>();
        json.put("id", id);
        json.put("type", type.name());
        json.put("series", series);
        if (yAxisUnits != null) {
            json.put("yAxisUnits", yAxisUnits);
        }
        if (yAxisLabelFormatter != null) {
            json.put("yAxisLabelFormatter", yAxisLabelFormatter);
        }
        if (yAxisTickInterval != null) {
            json.put("yAxisTickInterval", yAxisTickInterval);
        }
        return json;
    }

    public String toJSONString() {
        return SerializeJson.serialize(getJsonObject()).toString();
    }

    @Override
    public String toString() {
        return toJSONString();
    }
}
