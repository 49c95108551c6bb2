package com.valbevan.fusionreactor.plugin.template.sections.form.fields;

/**
 * A multi-line text input.
 */
public class TextAreaField extends Field {

    /**
     * @param info the (HTML) text that explains the field
     */
    public TextAreaField(String id, String label, String value, String info) {
        super(id, label, value);
        this.info = info;
    }

    @Override
    protected String getControlType() {
        return "textarea";
    }
}
