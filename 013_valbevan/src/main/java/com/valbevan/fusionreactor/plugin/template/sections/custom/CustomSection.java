package com.valbevan.fusionreactor.plugin.template.sections.custom;

import com.valbevan.fusionreactor.plugin.template.sections.Section;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A section shown by a named template with the values given to it, e.g. a login box or a code listing. Its
 * data is {"template": name, "values": {...}}; without a template the values are shown as a list of names and
 * values.
 */
public class CustomSection extends Section {

    protected final String template;
    protected final Map<String, Object> values = new LinkedHashMap<String, Object>();

    /**
     * @param template the name of the template that shows the section
     */
    public CustomSection(String id, String title, String template) {
        this(id, title, template, "custom");
    }

    /**
     * @param template the name of the template that shows the section
     * @param type     the kind of section
     */
    public CustomSection(String id, String title, String template, String type) {
        super(id, type, title);
        this.template = template;
    }

    public String getTemplate() {
        return template;
    }

    /**
     * Gives the template a value; the value may be anything {@link com.valbevan.fusionreactor.plugin.template.json.SerializeJson}
     * writes.
     */
    public void addValue(String name, Object value) {
        values.put(name, value);
    }

    public void addValue(String name, String value) {
        values.put(name, value);
    }

    public Object getValue(String name) {
        return values.get(name);
    }

    @Override
    protected Map getData() {
        Map<String, Object> data = new LinkedHashMap<String, Object>();
        data.put("template", template);
        data.put("values", values);
        return data;
    }
}
