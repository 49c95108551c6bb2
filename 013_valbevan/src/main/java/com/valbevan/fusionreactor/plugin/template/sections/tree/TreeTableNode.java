package com.valbevan.fusionreactor.plugin.template.sections.tree;

import com.valbevan.fusionreactor.plugin.template.json.IJson;
import com.valbevan.fusionreactor.plugin.template.json.SerializeJson;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A node of a tree table: one cell per column, child nodes, an optional icon, and optionally a link that answers
 * the node's children (as a JSON array of nodes) when they are loaded on demand.
 * <p>
 * JSON: {"id", "cells": [...], "children": [...], "icon": {"url", "title"}, "lazyUrl", "removableLink"}, with only
 * the keys that are set besides "cells" and "children".
 */
public class TreeTableNode implements IJson {

    private Long id;
    private final List<TreeTableCell> values;
    private final List<TreeTableNode> children = new ArrayList<TreeTableNode>();
    private String iconUrl;
    private String iconTitle;
    private String lazyUrl;
    private String removableLink;

    /**
     * @param values one cell per column
     */
    public TreeTableNode(List<TreeTableCell> values) {
        this.values = values == null ? new ArrayList<TreeTableCell>() : values;
    }

    public List<TreeTableCell> getValues() {
        return values;
    }

    public void addChild(TreeTableNode child) {
        children.add(child);
    }

    public List<TreeTableNode> getChildren() {
        return children;
    }

    public void setId(long id) {
        this.id = id;
    }

    /**
     * @param url   the link of the icon image
     * @param title the tooltip of the icon
     */
    public void setIcon(String url, String title) {
        this.iconUrl = url;
        this.iconTitle = title;
    }

    /**
     * Sets the link that answers this node's children, loaded when the node is opened.
     */
    public void setLazyUrl(String lazyUrl) {
        this.lazyUrl = lazyUrl;
    }

    /**
     * Sets the link that removes this node; the node then shows a remove action.
     */
    public void setRemovableLink(String removableLink) {
        this.removableLink = removableLink;
    }

    protected Map<String, Object> getJsonObject() {
        Map<String, Object> json = new LinkedHashMap<String, Object>();
        if (id != null) {
            json.put("id", id);
        }
        json.put("cells", values);
        json.put("children", children);
        if (iconUrl != null) {
            Map<String, Object> icon = new LinkedHashMap<String, Object>();
            icon.put("url", iconUrl);
            icon.put("title", iconTitle);
            json.put("icon", icon);
        }
        if (lazyUrl != null) {
            json.put("lazyUrl", lazyUrl);
        }
        if (removableLink != null) {
            json.put("removableLink", removableLink);
        }
        return json;
    }

    /**
     * @return the node as a JSON object, e.g. to answer a request for a node's children
     */
    @SuppressWarnings("unchecked")
    public Map<String, Object> toJSON() {
        return (Map<String, Object>) SerializeJson.serialize(getJsonObject());
    }

    public String toJSONString() {
        return SerializeJson.serialize(getJsonObject()).toString();
    }

    @Override
    public String toString() {
        return toJSONString();
    }
}
