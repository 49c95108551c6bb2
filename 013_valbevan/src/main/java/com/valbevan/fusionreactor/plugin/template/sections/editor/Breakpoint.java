package com.valbevan.fusionreactor.plugin.template.sections.editor;

import com.valbevan.fusionreactor.plugin.template.json.IJson;
import com.valbevan.fusionreactor.plugin.template.json.SerializeJson;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A mark in the gutter of an editor line, e.g. an active breakpoint. Rows count from zero.
 * JSON: {"row": n, "class": css classes}.
 */
public class Breakpoint implements IJson {

    private final int row;
    private final String className;

    public Breakpoint(int row, String className) {
        this.row = row;
        this.className = className;
    }

    public int getRow() {
        return row;
    }

    public String getClassName() {
        return className;
    }

    public String toJSONString() {
        Map<String, Object> json = new LinkedHashMap<String, Object>();
        json.put("row", row);
        json.put("class", className);
        return SerializeJson.serialize(json).toString();
    }

    @Override
    public String toString() {
        return toJSONString();
    }
}
