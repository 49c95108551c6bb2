package com.valbevan.fusionreactor.plugin.template.sections.table;

import com.valbevan.fusionreactor.plugin.template.json.IJson;
import com.valbevan.fusionreactor.plugin.template.json.SerializeJson;
import com.valbevan.fusionreactor.plugin.template.page.controls.IControl;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A table row: cells, an optional id and CSS classes, action buttons shown at its end, and whether it carries a
 * check box.
 * <p>
 * JSON: {"id": ..., "class": ..., "cells": [...], "actions": [...], "checkable": true}, with only the keys that are
 * set besides "cells".
 */
public class Row implements IJson {

    private String id;
    private String rowClass;
    private boolean checkable;
    protected final List<Cell> cells = new ArrayList<Cell>();
    protected final List<IControl> actions = new ArrayList<IControl>();

    /**
     * An empty row with the given id.
     */
    public Row(String id) {
        this.id = id;
    }

    /**
     * A row of the given cell values.
     */
    public Row(String... values) {
        addCells(values);
    }

    public Row(String[] values, String rowClass) {
        addCells(values);
        this.rowClass = rowClass;
    }

    public Row(String id, String[] values, String rowClass) {
        this.id = id;
        addCells(values);
        this.rowClass = rowClass;
    }

    private void addCells(String[] values) {
        if (values != null) {
            for (String value : values) {
                cells.add(new Cell(value));
            }
        }
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getRowClass() {
        return rowClass;
    }

    /**
     * Sets the CSS classes of the row, replacing any set before.
     */
    public void setRowClass(String rowClass) {
        this.rowClass = rowClass;
    }

    /**
     * Adds a CSS class to the row.
     */
    public void addRowClass(String className) {
        if (className == null || className.trim().length() == 0) {
            return;
        }
        rowClass = (rowClass == null || rowClass.trim().length() == 0) ? className.trim() : rowClass + " " + className.trim();
    }

    public void setCheckable(boolean checkable) {
        this.checkable = checkable;
    }

    public Cell addCell(Cell cell) {
        cells.add(cell);
        return cell;
    }

    /**
     * @return the cell at the index, or null when the row has fewer cells
     */
    public Cell getCell(int index) {
        return index >= 0 && index < cells.size() ? cells.get(index) : null;
    }

    /**
     * Replaces the cells with cells of the given values.
     */
    public void setData(String[] values) {
        cells.clear();
        addCells(values);
    }

    public List<Cell> getCells() {
        return cells;
    }

    /**
     * Adds a button shown at the end of the row.
     */
    public void addAction(IControl action) {
        actions.add(action);
    }

    /**
     * Replaces the row's buttons with the given ones.
     */
    public void setActions(IControl[] actions) {
        this.actions.clear();
        if (actions != null) {
            for (IControl action : actions) {
                this.actions.add(action);
            }
        }
    }

    public List<IControl> getActions() {
        return actions;
    }

    protected Map<String, Object> getJsonObject() {
        Map<String, Object> json = new LinkedHashMap<String, Object>();
        if (id != null) {
            json.put("id", id);
        }
        if (rowClass != null && rowClass.trim().length() > 0) {
            json.put("class", rowClass.trim());
        }
        json.put("cells", cells);
        if (!actions.isEmpty()) {
            json.put("actions", actions);
        }
        if (checkable) {
            json.put("checkable", Boolean.TRUE);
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
