package com.valbevan.fusionreactor.plugin.template.sections.form.fields;

/**
 * A password input; the value given is shown masked.
 */
public class PasswordField extends TextField {

    public PasswordField(String id, String label, String value, String info) {
        super(id, label, value, "", info);
    }

    @Override
    protected String getControlType() {
        return "password";
    }
}
