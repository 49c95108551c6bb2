package com.valbevan.fusionreactor.plugin.template.sections.form.fields;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A drop-down list. The values map option values to their labels; the options are shown sorted by label unless
 * sorting is turned off, in which case they keep the map's order. A multiple selection sends, and takes as its
 * value, the selected option values separated by commas.
 */
public class SelectField extends Field {

    private Map<String, String> values;
    private boolean sort = true;
    private boolean multiple;

    public SelectField(String id, String label) {
        this(id, label, null, null);
    }

    public SelectField(String id, String label, Map values, String value) {
        this(id, label, values, value, null);
    }

    /**
     * @param values the option values mapped to their labels
     * @param value  the selected value
     * @param info   the (HTML) text that explains the field
     */
    public SelectField(String id, String label, Map values, String value, String info) {
        super(id, label, value);
        setValues(values);
        this.info = info;
    }

    /**
     * The same as {@link #SelectField(String, String, Map, String, String)} with the values before the label.
     */
    public SelectField(String id, Map values, String label, String value, String info) {
        this(id, label, values, value, info);
    }

    /**
     * @param values the option values mapped to their labels (keys and values are taken through String.valueOf)
     */
    public void setValues(Map values) {
        Map<String, String> copy = new LinkedHashMap<String, String>();
        if (values != null) {
            for (Object o : values.entrySet()) {
                Map.Entry entry = (Map.Entry) o;
                copy.put(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
            }
        }
        this.values = copy;
    }

    public Map<String, String> getValues() {
        return values;
    }

    /**
     * @param sort whether to sort the options by label (the default) or keep the order given
     */
    public void setSort(boolean sort) {
        this.sort = sort;
    }

    public void setMultiple(boolean multiple) {
        this.multiple = multiple;
    }

    /**
     * @return the options in display order, each a map with "value" and "label"
     */
    public List<Map<String, String>> getOptions() {
        List<Map.Entry<String, String>> entries = new ArrayList<Map.Entry<String, String>>(values.entrySet());
        if (sort) {
            Collections.sort(entries, new Comparator<Map.Entry<String, String>>() {
                public int compare(Map.Entry<String, String> a, Map.Entry<String, String> b) {
                    return String.CASE_INSENSITIVE_ORDER.compare(String.valueOf(a.getValue()), String.valueOf(b.getValue()));
                }
            });
        }
        List<Map<String, String>> options = new ArrayList<Map<String, String>>();
        for (Map.Entry<String, String> entry : entries) {
            Map<String, String> option = new LinkedHashMap<String, String>();
            option.put("value", entry.getKey());
            option.put("label", entry.getValue());
            options.add(option);
        }
        return options;
    }

    @Override
    protected String getControlType() {
        return "select";
    }

    @Override
    protected Map<String, Object> getJsonObject() {
        Map<String, Object> json = super.getJsonObject();
        json.put("options", getOptions());
        if (multiple) {
            json.put("multiple", Boolean.TRUE);
        }
        return json;
    }
}
