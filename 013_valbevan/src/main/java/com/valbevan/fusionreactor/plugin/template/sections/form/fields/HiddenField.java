package com.valbevan.fusionreactor.plugin.template.sections.form.fields;

/**
 * A value sent with the form but not shown.
 */
public class HiddenField extends Field {

    public HiddenField(String id, String value) {
        super(id, "", value);
    }

    @Override
    protected String getControlType() {
        return "hidden";
    }
}
