package com.valbevan.fusionreactor.plugin.template.builder.page;

import com.valbevan.fusionreactor.plugin.template.sections.Section;
import com.valbevan.fusionreactor.plugin.template.sections.tab.TabPage;

import java.util.ArrayList;
import java.util.List;

/**
 * Fills a {@link TabPage} with sections.
 */
public class TabPageBuilder extends SectionContainerBuilder {

    private final TabPage tabPage;
    private final List<String> jsSources = new ArrayList<String>();
    private final List<String> cssSources = new ArrayList<String>();

    /**
     * Builds a new tab.
     */
    public TabPageBuilder(String id, String heading) {
        this(new TabPage(id, heading));
    }

    public TabPageBuilder(TabPage tabPage) {
        this.tabPage = tabPage;
    }

    public TabPage getTabPage() {
        return tabPage;
    }

    @Override
    protected String getContainerId() {
        return tabPage.getId();
    }

    @Override
    protected List<Section> getSections() {
        return tabPage.getSections();
    }

    @Override
    protected List<String> getJsSources() {
        return jsSources;
    }

    @Override
    protected List<String> getCssSources() {
        return cssSources;
    }

    @Override
    public void addJsSource(String source) {
        super.addJsSource(source);
        tabPage.addJsSource(source);
    }

    @Override
    public void addCssSource(String source) {
        super.addCssSource(source);
        tabPage.addCssSource(source);
    }
}
