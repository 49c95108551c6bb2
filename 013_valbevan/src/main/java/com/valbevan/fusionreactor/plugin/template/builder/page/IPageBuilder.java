package com.valbevan.fusionreactor.plugin.template.builder.page;

import com.valbevan.fusionreactor.plugin.template.builder.section.CustomSectionBuilder;
import com.valbevan.fusionreactor.plugin.template.builder.section.TableSectionBuilder;
import com.valbevan.fusionreactor.plugin.template.page.IPage;
import com.valbevan.fusionreactor.plugin.template.sections.Section;

/**
 * Builds a page, or a pop-up, of sections; see {@link PageBuilder}.
 */
public interface IPageBuilder extends IPage {

    /**
     * Whether pages offer a "Set Home Page" button.
     */
    public static final boolean ADD_SET_HOME_BUTTON = true;

    public void addSection(Section section);

    /**
     * Adds a section of (HTML) text with the given CSS classes, without heading.
     */
    public CustomSectionBuilder addTextSection(String text, String className);

    /**
     * Adds a section of (HTML) text with a heading and the given CSS classes.
     */
    public CustomSectionBuilder addTextSection(String title, String text, String className);

    /**
     * Adds a section of preformatted text with a heading and the given CSS classes.
     */
    public CustomSectionBuilder addCodeSection(String title, String content, String className);

    public TableSectionBuilder addTableSection(String id, String title);

    /**
     * Adds a script the page loads.
     */
    public void addJsSource(String source);

    /**
     * Adds a style sheet the page loads.
     */
    public void addCssSource(String source);

    public String toJSONString();
}
