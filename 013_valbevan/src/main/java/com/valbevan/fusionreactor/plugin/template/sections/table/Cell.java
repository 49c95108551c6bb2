package com.valbevan.fusionreactor.plugin.template.sections.table;

import com.valbevan.fusionreactor.plugin.template.json.IJson;
import com.valbevan.fusionreactor.plugin.template.json.SerializeJson;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A table cell: an (HTML) value, optional CSS classes, a tooltip, extra lines shown under the value in smaller
 * text, data attributes for client-side scripts, and a column span.
 * <p>
 * JSON: {"value": ..., "class": ..., "title": ..., "extra": [...], "attrs": {...}, "colspan": n}, with only the
 * keys that are set besides "value".
 */
public class Cell implements IJson {

    private String value;
    private String className;
    private String title;
    private int colspan = 1;
    private final List<String> extras = new ArrayList<String>();
    private final Map<String, String> attributes = new LinkedHashMap<String, String>();

    public Cell(String value) {
        this.value = value;
    }

    public Cell(String value, String className) {
        this.value = value;
        this.className = className;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    /**
     * Sets the tooltip of the cell.
     */
    public void setTitle(String title) {
        this.title = title;
    }

    public void setColspan(int colspan) {
        this.colspan = colspan;
    }

    /**
     * Adds a line shown under the value in smaller text.
     *
     * @return this cell
     */
    public Cell addExtra(String extra) {
        extras.add(extra);
        return this;
    }

    public List<String> getExtras() {
        return extras;
    }

    /**
     * Adds a data attribute ("data-" + name) for client-side scripts.
     */
    public void addAttr(String name, String value) {
        attributes.put(name, value);
    }

    protected Map<String, Object> getJsonObject() {
        Map<String, Object> json = new LinkedHashMap<String, Object>();
        json.put("value", value);
        if (className != null && className.length() > 0) {
            json.put("class", className);
        }
        if (title != null) {
            json.put("title", title);
        }
        if (!extras.isEmpty()) {
            json.put("extra", extras);
        }
        if (!attributes.isEmpty()) {
            json.put("attrs", attributes);
        }
        if (colspan > 1) {
            json.put("colspan", colspan);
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
