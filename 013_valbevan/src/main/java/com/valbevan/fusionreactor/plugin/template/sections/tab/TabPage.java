package com.valbevan.fusionreactor.plugin.template.sections.tab;

import com.valbevan.fusionreactor.plugin.template.json.IJson;
import com.valbevan.fusionreactor.plugin.template.json.SerializeJson;
import com.valbevan.fusionreactor.plugin.template.sections.Section;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One tab of a tab section (or of a page made of tabs): a heading and the sections shown under it, with the
 * scripts and style sheets they need.
 * <p>
 * JSON: {"id", "heading", "class", "sections": [...], "js": [...], "css": [...]}, with "class", "js" and "css"
 * only when set.
 */
public class TabPage implements IJson {

    private final String id;
    private final String heading;
    private final String className;
    private final List<Section> sections = new ArrayList<Section>();
    private final List<String> jsSources = new ArrayList<String>();
    private final List<String> cssSources = new ArrayList<String>();

    public TabPage(String id, String heading) {
        this(id, heading, null);
    }

    /**
     * @param className the CSS classes of the tab
     */
    public TabPage(String id, String heading, String className) {
        this.id = id;
        this.heading = heading;
        this.className = className;
    }

    public String getId() {
        return id;
    }

    public String getHeading() {
        return heading;
    }

    public void addSection(Section section) {
        sections.add(section);
    }

    public List<Section> getSections() {
        return sections;
    }

    public void addJsSource(String source) {
        if (!jsSources.contains(source)) {
            jsSources.add(source);
        }
    }

    public void addCssSource(String source) {
        if (!cssSources.contains(source)) {
            cssSources.add(source);
        }
    }

    protected Map<String, Object> getJsonObject() {
        Map<String, Object> json = new LinkedHashMap<String, Object>();
        json.put("id", id);
        json.put("heading", heading);
        if (className != null && className.length() > 0) {
            json.put("class", className);
        }
        json.put("sections", sections);
        if (!jsSources.isEmpty()) {
            json.put("js", jsSources);
        }
        if (!cssSources.isEmpty()) {
            json.put("css", cssSources);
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
