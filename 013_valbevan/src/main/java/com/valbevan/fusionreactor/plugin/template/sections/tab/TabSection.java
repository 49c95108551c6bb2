package com.valbevan.fusionreactor.plugin.template.sections.tab;

import com.valbevan.fusionreactor.plugin.template.sections.Section;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A section of tabs, each a {@link TabPage} of sections. Data: {"tabs": [...], "selected": tab id}.
 */
public class TabSection extends Section {

    private final List<TabPage> tabs = new ArrayList<TabPage>();
    private String selected;

    public TabSection(String id, String title) {
        super(id, "tabs", title);
    }

    public void addTab(TabPage tab) {
        tabs.add(tab);
    }

    public List<TabPage> getTabs() {
        return tabs;
    }

    /**
     * @param tabId the id of the tab shown first (the first tab by default)
     */
    public void setSelected(String tabId) {
        this.selected = tabId;
    }

    @Override
    protected Map getData() {
        Map<String, Object> data = new LinkedHashMap<String, Object>();
        data.put("tabs", tabs);
        if (selected != null) {
            data.put("selected", selected);
        }
        return data;
    }
}
