package com.valbevan.fusionreactor.plugin.template.sections;

import com.valbevan.fusionreactor.plugin.template.json.IJson;
import com.valbevan.fusionreactor.plugin.template.json.SerializeJson;
import com.valbevan.fusionreactor.plugin.template.page.controls.IControl;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A block of a page: a table, form, graph, text and so on.
 * <p>
 * A section writes itself as one JSON object, built by {@link #getJsonObject()}:
 * <pre>
 * {"id": ..., "type": ..., "title": ..., "showHeader": true, "updatable": false,
 *  "class": "css classes", "topControls": [...], "bottomControls": [...], "data": {...}}
 * </pre>
 * "type" names the kind of section and so how it is shown (e.g. "table", "form", "graph", "text"); "data"
 * holds the section's own content, from {@link #getData()}. "class", the control lists and "data" are left out
 * when empty. Subclasses override getData() to supply their content, or getJsonObject() to add or change keys;
 * an updatable section is one the page may reload on its own (e.g. on refresh).
 */
public class Section implements IJson {

    protected final String id;
    protected String type;
    protected String title;
    protected boolean showHeader = true;
    protected boolean updatable;
    protected String className;
    protected final List<IControl> topControls = new ArrayList<IControl>();
    protected final List<IControl> bottomControls = new ArrayList<IControl>();

    /**
     * @param id    the section id, unique on the page
     * @param type  the kind of section
     * @param title the heading of the section
     */
    public Section(String id, String type, String title) {
        this.id = id;
        this.type = type;
        this.title = title;
    }

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * @param showHeader whether to show the section's heading (true by default)
     */
    public void setShowHeader(boolean showHeader) {
        this.showHeader = showHeader;
    }

    public boolean isShowHeader() {
        return showHeader;
    }

    /**
     * @param updatable whether the page may reload this section on its own
     */
    public void setUpdatable(boolean updatable) {
        this.updatable = updatable;
    }

    public boolean isUpdatable() {
        return updatable;
    }

    /**
     * Sets the CSS classes (space separated) of the section.
     */
    public void setClass(String className) {
        this.className = className == null ? null : className.trim();
    }

    /**
     * Adds a CSS class to the section.
     */
    public void addClass(String className) {
        if (className == null || className.trim().length() == 0) {
            return;
        }
        this.className = (this.className == null || this.className.length() == 0) ? className.trim()
                : this.className + " " + className.trim();
    }

    public String getClassName() {
        return className;
    }

    /**
     * Adds a control to the section's top bar.
     */
    public void addTopControl(IControl control) {
        topControls.add(control);
    }

    /**
     * Adds a control below the section.
     */
    public void addBottomControl(IControl control) {
        bottomControls.add(control);
    }

    /**
     * @return the section's own content, written under "data"; null for none
     */
    protected Map getData() {
        return null;
    }

    /**
     * @return the section as a map of JSON values
     */
    @SuppressWarnings("unchecked")
    protected Map getJsonObject() {
        Map json = new LinkedHashMap();
        json.put("id", id);
        json.put("type", type);
        json.put("title", title);
        json.put("showHeader", showHeader);
        json.put("updatable", updatable);
        if (className != null && className.length() > 0) {
            json.put("class", className);
        }
        if (!topControls.isEmpty()) {
            json.put("topControls", new ArrayList<IControl>(topControls));
        }
        if (!bottomControls.isEmpty()) {
            json.put("bottomControls", new ArrayList<IControl>(bottomControls));
        }
        Map data = getData();
        if (data != null) {
            json.put("data", data);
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
