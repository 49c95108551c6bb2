package com.valbevan.fusionreactor.plugin.template.sections.form;

import com.valbevan.fusionreactor.plugin.template.sections.Section;
import com.valbevan.fusionreactor.plugin.template.sections.form.fields.IField;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A form: a description, fields in order (headings among them group the fields that follow into tabs), the
 * selected tab, and the submit button.
 * <p>
 * The form is sent to the submit URL as request parameters named by the field ids. Before sending, the client-side
 * "before" function (when given) runs and may cancel; the answer, a response or page JSON, is handed to the
 * "after" function (when given); a submit "function" replaces the default sending altogether.
 * <p>
 * Data: {"description": ..., "fields": [...], "selectedTab": ..., "submit": {"label", "url", "before", "after",
 * "function", "position"}}.
 */
public class FormSection extends Section {

    private final String description;
    private final List<IField> fields = new ArrayList<IField>();
    private String selectedTab;
    private Map<String, Object> submit;

    public FormSection(String id, String title, String description) {
        super(id, "form", title);
        this.description = description;
    }

    public void addField(IField field) {
        fields.add(field);
    }

    /**
     * Inserts a field at the given position.
     */
    public void addField(int index, IField field) {
        fields.add(Math.max(0, Math.min(index, fields.size())), field);
    }

    public List<IField> getFields() {
        return fields;
    }

    /**
     * @return the field with the given id, or null
     */
    public IField getField(String id) {
        for (IField field : fields) {
            if (id != null && id.equals(field.getId())) {
                return field;
            }
        }
        return null;
    }

    /**
     * @param tab the id of the heading whose group is shown first
     */
    public void setSelectedTab(String tab) {
        this.selectedTab = tab;
    }

    public String getSelectedTab() {
        return selectedTab;
    }

    /**
     * Sets the submit button.
     *
     * @param label    the button text
     * @param url      where the form is sent
     * @param before   client-side function run before sending (may be null)
     * @param after    client-side function given the answer (may be null)
     * @param function client-side function that sends the form instead of the default (may be null)
     * @param position where the button is shown, "top" or "bottom"
     */
    public void setSubmit(String label, String url, String before, String after, String function, String position) {
        Map<String, Object> s = new LinkedHashMap<String, Object>();
        s.put("label", label);
        s.put("url", url);
        s.put("before", before);
        s.put("after", after);
        s.put("function", function);
        s.put("position", position);
        this.submit = s;
    }

    @Override
    protected Map getData() {
        Map<String, Object> data = new LinkedHashMap<String, Object>();
        data.put("description", description);
        data.put("fields", fields);
        if (selectedTab != null) {
            data.put("selectedTab", selectedTab);
        }
        if (submit != null) {
            data.put("submit", submit);
        }
        return data;
    }
}
