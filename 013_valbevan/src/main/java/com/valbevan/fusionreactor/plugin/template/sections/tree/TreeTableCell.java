package com.valbevan.fusionreactor.plugin.template.sections.tree;

import com.valbevan.fusionreactor.plugin.template.json.IJson;
import com.valbevan.fusionreactor.plugin.template.json.SerializeJson;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A cell of a tree table, or as a column definition its header.
 * <p>
 * JSON: {"value", "class", "escape", "tooltip", "edit", "width"}, with only the keys that are set besides
 * "value". The value is HTML unless escape is set; "edit" is the value offered when the cell is edited; a column's
 * width is a percentage of the table width.
 */
public class TreeTableCell implements IJson {

    private String value;
    private String classes;
    private boolean escape;
    private String tooltip;
    private String edit;
    private int width = -1;
    private String editUrl;

    public TreeTableCell(String value) {
        this.value = value;
    }

    public TreeTableCell(String value, String classes) {
        this.value = value;
        this.classes = classes;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setClasses(String classes) {
        this.classes = classes;
    }

    /**
     * @param escape whether the value is text to escape rather than HTML
     */
    public void setEscape(boolean escape) {
        this.escape = escape;
    }

    public boolean isEscape() {
        return escape;
    }

    public void setTooltip(String tooltip) {
        this.tooltip = tooltip;
    }

    /**
     * Sets the value offered when the cell is edited.
     */
    public void setEdit(String edit) {
        this.edit = edit;
    }

    /**
     * Sets the link the edited value is sent to (in the "value" parameter).
     */
    public void setEditUrl(String editUrl) {
        this.editUrl = editUrl;
    }

    /**
     * Sets the width of the column, as a percentage of the table width.
     */
    public void setWidth(int width) {
        this.width = width;
    }

    protected Map<String, Object> getJsonObject() {
        Map<String, Object> json = new LinkedHashMap<String, Object>();
        json.put("value", value);
        if (classes != null && classes.trim().length() > 0) {
            json.put("class", classes.trim());
        }
        if (escape) {
            json.put("escape", Boolean.TRUE);
        }
        if (tooltip != null) {
            json.put("tooltip", tooltip);
        }
        if (edit != null) {
            json.put("edit", edit);
        }
        if (editUrl != null) {
            json.put("editUrl", editUrl);
        }
        if (width >= 0) {
            json.put("width", width);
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
