package com.valbevan.fusionreactor.plugin.template.sections.custom;

import java.util.Map;

/**
 * A section of (HTML) text, e.g. a message or an alert. Its data is that of a {@link CustomSection} with the
 * template "text", plus {"text": ...}.
 */
public class TextSection extends CustomSection {

    protected String text;

    public TextSection(String id, String text) {
        this(id, text, "", null);
    }

    public TextSection(String id, String text, String title) {
        this(id, text, title, null);
    }

    /**
     * @param title     the heading; without one the heading is hidden
     * @param className the CSS classes of the section, e.g. "center warning"
     */
    public TextSection(String id, String text, String title, String className) {
        super(id, title == null ? "" : title, "text", "text");
        this.text = text;
        setClass(className);
        if (title == null || title.length() == 0) {
            setShowHeader(false);
        }
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected Map getData() {
        Map data = super.getData();
        data.put("text", text);
        return data;
    }
}
