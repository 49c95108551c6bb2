package com.valbevan.fusionreactor.plugin.template.sections.form.fields;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A choice between "true" and "false", shown with the given labels.
 */
public class BooleanSelector extends SelectField {

    /**
     * @param trueLabel  the label of "true"
     * @param falseLabel the label of "false"
     * @param value      "true" or "false"
     * @param info       the (HTML) text that explains the field
     */
    public BooleanSelector(String id, String label, String trueLabel, String falseLabel, String value, String info) {
        super(id, label, values(trueLabel, falseLabel), String.valueOf(Boolean.parseBoolean(value)), info);
        setSort(false);
    }

    private static Map<String, String> values(String trueLabel, String falseLabel) {
        Map<String, String> values = new LinkedHashMap<String, String>();
        values.put("true", trueLabel);
        values.put("false", falseLabel);
        return values;
    }

    @Override
    protected String getControlType() {
        return "boolean";
    }
}
