package com.valbevan.fusionreactor.plugin.template.builder.section;

import com.valbevan.fusionreactor.plugin.template.builder.page.TabPageBuilder;
import com.valbevan.fusionreactor.plugin.template.sections.tab.TabPage;
import com.valbevan.fusionreactor.plugin.template.sections.tab.TabSection;

/**
 * Fills a {@link TabSection} with tabs.
 */
public class TabSectionBuilder {

    private final TabSection section;

    public TabSectionBuilder(TabSection section) {
        this.section = section;
    }

    public TabSection getSection() {
        return section;
    }

    /**
     * Adds a tab to fill through the returned builder.
     */
    public TabPageBuilder addTabPage(String id, String heading) {
        return addTabPage(new TabPage(id, heading));
    }

    /**
     * Adds a tab with the given CSS classes to fill through the returned builder.
     */
    public TabPageBuilder addTabPage(String id, String heading, String className) {
        return addTabPage(new TabPage(id, heading, className));
    }

    public TabPageBuilder addTabPage(TabPage tabPage) {
        section.addTab(tabPage);
        return new TabPageBuilder(tabPage);
    }

    public void setShowHeader(boolean showHeader) {
        section.setShowHeader(showHeader);
    }

    public void setAsUpdatable(boolean updatable) {
        section.setUpdatable(updatable);
    }

    public String toJSONString() {
        return section.toJSONString();
    }
}
