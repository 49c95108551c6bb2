package com.valbevan.fusionreactor.plugin.template.sections.custom;

import com.valbevan.fusionreactor.plugin.template.sections.Section;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A section given as an HTML template in which "{{name}}" stands for the value added under that name. Its data is
 * {"template": html, "values": {...}, "html": the template with the values filled in}.
 */
public class TemplateSection extends Section {

    private final String template;
    private final Map<String, Object> values = new LinkedHashMap<String, Object>();

    public TemplateSection(String id, String template) {
        super(id, "template", "");
        this.template = template == null ? "" : template;
        setShowHeader(false);
    }

    public void addValue(String name, String value) {
        values.put(name, value);
    }

    /**
     * Adds a value of any kind; it is written as its JSON text.
     */
    public void addValue(String name, Object value) {
        values.put(name, value);
    }

    public void addValue(String name, Boolean value) {
        values.put(name, value);
    }

    /**
     * @return the template with every "{{name}}" replaced by its value
     */
    public String render() {
        String html = template;
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            Object value = entry.getValue();
            String text = value == null || value instanceof String || value instanceof Boolean ? String.valueOf(value)
                    : String.valueOf(com.valbevan.fusionreactor.plugin.template.json.SerializeJson.serialize(value));
            html = html.replace("{{" + entry.getKey() + "}}", text);
        }
        return html;
    }

    @Override
    protected Map getData() {
        Map<String, Object> data = new LinkedHashMap<String, Object>();
        data.put("template", template);
        data.put("values", values);
        data.put("html", render());
        return data;
    }
}
