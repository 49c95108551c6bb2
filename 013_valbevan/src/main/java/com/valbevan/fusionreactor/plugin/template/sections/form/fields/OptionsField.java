package com.valbevan.fusionreactor.plugin.template.sections.form.fields;

import java.util.Map;

/**
 * A drop-down list of suggested values in which the user may also type a value of their own.
 */
public class OptionsField extends SelectField {

    public OptionsField(String id, String label, Map values, String value) {
        super(id, label, values, value);
    }

    public OptionsField(String id, String label, Map values, String value, String info) {
        super(id, label, values, value, info);
    }

    /**
     * @param units a short text shown beside the input, e.g. "seconds"
     */
    public OptionsField(String id, String label, Map values, String value, String info, String units) {
        super(id, label, values, value, info);
        setSpecial(units);
    }

    @Override
    protected String getControlType() {
        return "options";
    }
}
