package com.valbevan.fusionreactor.plugin.template.builder.page;

import com.valbevan.fusionreactor.plugin.template.builder.section.CustomSectionBuilder;
import com.valbevan.fusionreactor.plugin.template.builder.section.FormSectionBuilder;
import com.valbevan.fusionreactor.plugin.template.builder.section.TabSectionBuilder;
import com.valbevan.fusionreactor.plugin.template.builder.section.TableSectionBuilder;
import com.valbevan.fusionreactor.plugin.template.helper.Formatter;
import com.valbevan.fusionreactor.plugin.template.sections.Section;
import com.valbevan.fusionreactor.plugin.template.sections.custom.CustomSection;
import com.valbevan.fusionreactor.plugin.template.sections.custom.TextSection;
import com.valbevan.fusionreactor.plugin.template.sections.file.FileSection;
import com.valbevan.fusionreactor.plugin.template.sections.form.FormSection;
import com.valbevan.fusionreactor.plugin.template.sections.graph.GraphSection;
import com.valbevan.fusionreactor.plugin.template.sections.tab.TabSection;
import com.valbevan.fusionreactor.plugin.template.sections.table.TableSection;

import java.util.List;

/**
 * The part shared by everything that holds a list of sections (pages, pop-ups, tabs): adding sections of each kind.
 * Sections added without an id get one made from the builder's id and a counter.
 */
public abstract class SectionContainerBuilder {

    private int counter;

    /**
     * @return the id sections made here are named after
     */
    protected abstract String getContainerId();

    /**
     * @return the list the sections are added to
     */
    protected abstract List<Section> getSections();

    /**
     * @return the list of scripts the sections need
     */
    protected abstract List<String> getJsSources();

    /**
     * @return the list of style sheets the sections need
     */
    protected abstract List<String> getCssSources();

    protected String nextId(String kind) {
        return getContainerId() + "_" + kind + "_" + (counter++);
    }

    public void addSection(Section section) {
        if (section != null) {
            getSections().add(section);
        }
    }

    /**
     * Adds a script the page loads: a link, or "func://" followed by the script itself.
     */
    public void addJsSource(String source) {
        if (source != null && !getJsSources().contains(source)) {
            getJsSources().add(source);
        }
    }

    /**
     * The same as {@link #addJsSource(String)}.
     */
    public void addJavaScriptSource(String source) {
        addJsSource(source);
    }

    /**
     * Adds a style sheet the page loads.
     */
    public void addCssSource(String source) {
        if (source != null && !getCssSources().contains(source)) {
            getCssSources().add(source);
        }
    }

    /**
     * Adds a section of (HTML) text with the given CSS classes, without heading.
     */
    public CustomSectionBuilder addTextSection(String text, String className) {
        return addTextSection("", text, className);
    }

    /**
     * Adds a section of (HTML) text with a heading (none when empty) and the given CSS classes.
     */
    public CustomSectionBuilder addTextSection(String title, String text, String className) {
        TextSection section = new TextSection(nextId("text"), text, title, className);
        addSection(section);
        return new CustomSectionBuilder(section);
    }

    /**
     * Adds a section of preformatted text.
     */
    public CustomSectionBuilder addCodeSection(String content) {
        return addCodeSection("", content, null);
    }

    /**
     * Adds a section of preformatted text with the given CSS classes.
     */
    public CustomSectionBuilder addCodeSection(String content, String className) {
        return addCodeSection("", content, className);
    }

    /**
     * Adds a section of preformatted text with a heading (none when empty) and the given CSS classes; the content
     * is HTML.
     */
    public CustomSectionBuilder addCodeSection(String title, String content, String className) {
        CustomSection section = new CustomSection(nextId("code"), title == null ? "" : title, "code", "code");
        section.addValue("content", content);
        section.setClass(className);
        if (title == null || title.length() == 0) {
            section.setShowHeader(false);
        }
        addSection(section);
        return new CustomSectionBuilder(section);
    }

    /**
     * Adds a throwable's stack trace, with its causes.
     *
     * @param escape         whether to HTML-escape the messages and frames
     * @param decompileLinks whether to link each frame to the decompiler page
     * @param showHeader     whether to show the heading (the throwable's class)
     */
    public CustomSectionBuilder addStackTraceSection(Throwable throwable, boolean escape, boolean decompileLinks,
                                                     boolean showHeader) {
        CustomSectionBuilder builder = addCodeSection(throwable.getClass().getName(),
                Formatter.stackTraceToFormattedHtml(throwable, escape, decompileLinks), " alert alert-error left");
        builder.setShowHeader(showHeader);
        return builder;
    }

    /**
     * Adds an alert the user can close.
     *
     * @param className the CSS classes of the alert, e.g. "alert alert-info"
     */
    public CustomSectionBuilder addDismissableAlertSection(String id, String text, String className) {
        TextSection section = new TextSection(id, text, "", className);
        section.addValue("dismissable", Boolean.TRUE);
        addSection(section);
        return new CustomSectionBuilder(section);
    }

    /**
     * Adds a section shown by the named template.
     */
    public CustomSectionBuilder addCustomSection(String id, String template) {
        return addCustomSection(id, "", template);
    }

    /**
     * Adds a section shown by the named template, with a heading (none when empty).
     */
    public CustomSectionBuilder addCustomSection(String id, String title, String template) {
        CustomSection section = new CustomSection(id, title == null ? "" : title, template);
        if (title == null || title.length() == 0) {
            section.setShowHeader(false);
        }
        addSection(section);
        return new CustomSectionBuilder(section);
    }

    /**
     * Adds a table without heading.
     */
    public TableSectionBuilder addTableSection(String id) {
        TableSectionBuilder builder = addTableSection(id, "");
        builder.setShowHeader(false);
        return builder;
    }

    public TableSectionBuilder addTableSection(String id, String title) {
        TableSection section = new TableSection(id, title);
        addSection(section);
        return new TableSectionBuilder(section);
    }

    /**
     * Adds a table with the given column headers and widths (percentages of the table width).
     */
    public TableSectionBuilder addTableSection(String id, String title, String[] headers, double[] widths) {
        TableSectionBuilder builder = addTableSection(id, title);
        builder.setHeaders(headers, widths);
        return builder;
    }

    /**
     * Adds a table of {@link com.valbevan.fusionreactor.plugin.template.sections.table.Collapsible.CollapsibleRow}s.
     */
    public TableSectionBuilder addCollapsibleTableSection(String id, String title) {
        TableSection section = new TableSection(id, "collapsible-table", title);
        addSection(section);
        return new TableSectionBuilder(section);
    }

    /**
     * Adds a form.
     */
    public FormSectionBuilder addFormSection(String id, String title) {
        FormSection section = new FormSection(id, title, "");
        addSection(section);
        return new FormSectionBuilder(section);
    }

    public GraphSection addGraphSection(String id, String title) {
        GraphSection section = new GraphSection(id, title);
        addSection(section);
        return section;
    }

    public TabSectionBuilder addTabSection(String id, String title) {
        TabSection section = new TabSection(id, title);
        addSection(section);
        return new TabSectionBuilder(section);
    }

    /**
     * Adds the text of a file.
     */
    public FileSection addFileSection(String id, String title, String content) {
        FileSection section = new FileSection(id, title, content);
        addSection(section);
        return section;
    }
}
