package com.valbevan.fusionreactor.plugin.template.sections.custom;

import com.valbevan.fusionreactor.plugin.template.sections.Section;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A section of (HTML) text, e.g. a message or an alert; its data is {"text": ...}.
 */
public class TextSection extends Section {

    protected String text;

    public TextSection(String id, String text) {
        this(id, text, "", null);
    }

    public TextSection(String id, String text, String title) {
        this(id, text, title, null);
    }

    /**
     * @param className the CSS classes of the section, e.g. "center warning"
     */
    public TextSection(String id, String text, String title, String className) {
        super(id, "text", title == null ? "" : title);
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
    protected Map getData() {
        Map<String, Object> data = new LinkedHashMap<String, Object>();
        data.put("text", text);
        return data;
    }
}
