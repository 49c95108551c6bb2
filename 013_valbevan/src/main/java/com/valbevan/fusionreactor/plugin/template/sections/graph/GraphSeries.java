package com.valbevan.fusionreactor.plugin.template.sections.graph;

import com.valbevan.fusionreactor.plugin.template.json.IJson;
import com.valbevan.fusionreactor.plugin.template.json.SerializeJson;

import java.awt.Color;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A series drawn on a graph panel. Its id names the data: either a metric series the page fetches by id (with the
 * given aggregation), a data set of the graph section, or the points given with {@link #setSeriesData(List)}
 * ([x, y] pairs).
 * <p>
 * JSON: {"id", "name", "description", "legend", "type", "min", "max", "fillColor", "lineColor", "aggregation",
 * "stacked", "data"}, with only the keys that are set besides "id" and "type". Colours are written as CSS
 * colours ("#rrggbb", or "rgba(r,g,b,a)" when not opaque).
 */
public class GraphSeries implements IJson {

    /**
     * How a series is drawn.
     */
    public enum Type {
        line, spline, area, column, scatter, pie, frgantt
    }

    /**
     * How a series stacks on the series before it: not at all, on their values, or as percentages.
     */
    public enum StackedType {
        none, regular, percent
    }

    private final String id;
    private String name;
    private String description;
    private String legend;
    private Type type = Type.line;
    private Long min;
    private Long max;
    private Color fillColor;
    private Color lineColor;
    private String aggregation;
    private StackedType stacked = StackedType.none;
    private List<List<?>> seriesData;

    public GraphSeries(String id) {
        this.id = id;
    }

    /**
     * @param id          the id of the metric series drawn
     * @param name        the short name of the series
     * @param description what the series measures
     * @param type        how it is drawn
     * @param min         the lowest value of the scale
     * @param max         the highest value of the scale
     * @param fillColor   the colour of the area under the line
     * @param lineColor   the colour of the line
     * @param aggregation the aggregation of the values shown, e.g. "none", "5s", "1m", "1h"
     */
    public GraphSeries(String id, String name, String description, Type type, long min, long max, Color fillColor,
                       Color lineColor, String aggregation) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.legend = name;
        setType(type);
        this.min = min;
        this.max = max;
        this.fillColor = fillColor;
        this.lineColor = lineColor;
        this.aggregation = aggregation;
    }

    public String getId() {
        return id;
    }

    /**
     * Sets the name shown in the graph's legend.
     */
    public void setLegend(String legend) {
        this.legend = legend;
    }

    public String getLegend() {
        return legend != null ? legend : (name != null ? name : id);
    }

    public void setType(Type type) {
        this.type = type == null ? Type.line : type;
    }

    public void setMax(long max) {
        this.max = max;
    }

    public void setFillColor(Color fillColor) {
        this.fillColor = fillColor;
    }

    public void setLineColor(Color lineColor) {
        this.lineColor = lineColor;
    }

    public void setStacked(StackedType stacked) {
        this.stacked = stacked == null ? StackedType.none : stacked;
    }

    /**
     * Gives the points of the series, each a list [x, y].
     */
    public void setSeriesData(List<List<?>> seriesData) {
        this.seriesData = seriesData;
    }

    public List<List<?>> getSeriesData() {
        return seriesData;
    }

    /**
     * @return the colour as CSS writes it, or null
     */
    static String cssColor(Color color) {
        if (color == null) {
            return null;
        }
        if (color.getAlpha() == 255) {
            return String.format("#%02x%02x%02x", color.getRed(), color.getGreen(), color.getBlue());
        }
        return "rgba(" + color.getRed() + "," + color.getGreen() + "," + color.getBlue() + ","
                + Math.round(color.getAlpha() / 255.0 * 100) / 100.0 + ")";
    }

    protected Map<String, Object> getJsonObject() {
        Map<String, Object> json = new LinkedHashMap<String, Object>();
        json.put("id", id);
        putIfSet(json, "name", name);
        putIfSet(json, "description", description);
        json.put("legend", getLegend());
        json.put("type", type.name());
        putIfSet(json, "min", min);
        putIfSet(json, "max", max);
        putIfSet(json, "fillColor", cssColor(fillColor));
        putIfSet(json, "lineColor", cssColor(lineColor));
        putIfSet(json, "aggregation", aggregation);
        if (stacked != StackedType.none) {
            json.put("stacked", stacked.name());
        }
        putIfSet(json, "data", seriesData);
        return json;
    }

    private static void putIfSet(Map<String, Object> json, String key, Object value) {
        if (value != null) {
            json.put(key, value);
        }
    }

    public String toJSONString() {
        return SerializeJson.serialize(getJsonObject()).toString();
    }

    @Override
    public String toString() {
        return toJSONString();
    }
}
