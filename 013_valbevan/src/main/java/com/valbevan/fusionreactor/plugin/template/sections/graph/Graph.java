package com.valbevan.fusionreactor.plugin.template.sections.graph;

import com.valbevan.fusionreactor.plugin.template.json.IJson;
import com.valbevan.fusionreactor.plugin.template.json.SerializeJson;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One graph of a graph section: panels (each with its y axis and series) over a common x axis.
 * <p>
 * JSON: {"id", "type", "panels": [...], "width", "height", "xAxisLabel", "fixedMax", "toolTipFormatter",
 * "onClick"}, with only the keys that are set besides "id", "type" and "panels". A fixed maximum below zero means
 * none.
 */
public class Graph implements IJson {

    /**
     * The kind of graph: a plain graph, or a time series with a navigator for zooming.
     */
    public enum Type {
        normal, stock
    }

    private final String id;
    private final Type type;
    private final List<Panel> panels = new ArrayList<Panel>();
    private String width;
    private String height;
    private String xAxisLabel;
    private int fixedMax = -1;
    private String toolTipFormatter;
    private String onClickEvent;

    public Graph(String id, Type type) {
        this.id = id;
        this.type = type == null ? Type.normal : type;
    }

    public String getId() {
        return id;
    }

    public void addPanel(Panel panel) {
        panels.add(panel);
    }

    public List<Panel> getPanels() {
        return panels;
    }

    /**
     * Sets the width as CSS gives it, e.g. "50%".
     */
    public void setWidth(String width) {
        this.width = width;
    }

    /**
     * Sets the height as CSS gives it, e.g. "250px".
     */
    public void setHeight(String height) {
        this.height = height;
    }

    public void setxAxisLabel(String xAxisLabel) {
        this.xAxisLabel = xAxisLabel;
    }

    /**
     * Fixes the top of the y axis; below zero leaves it to the values.
     */
    public void setFixedMax(int fixedMax) {
        this.fixedMax = fixedMax;
    }

    /**
     * Sets the client-side function that writes the tooltip of a point.
     */
    public void setToolTipFormatter(String function) {
        this.toolTipFormatter = function;
    }

    /**
     * Sets the client-side function called when a point is clicked.
     */
    public void setOnClickEvent(String function) {
        this.onClickEvent = function;
    }

    protected Map<String, Object> getJsonObject() {
        Map<String, Object> json = new LinkedHashMap<String, Object>();
        json.put("id", id);
        json.put("type", type.name());
        json.put("panels", panels);
        if (width != null) {
            json.put("width", width);
        }
        if (height != null) {
            json.put("height", height);
        }
        if (xAxisLabel != null) {
            json.put("xAxisLabel", xAxisLabel);
        }
        if (fixedMax >= 0) {
            json.put("fixedMax", fixedMax);
        }
        if (toolTipFormatter != null) {
            json.put("toolTipFormatter", toolTipFormatter);
        }
        if (onClickEvent != null) {
            json.put("onClick", onClickEvent);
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
