package com.valbevan.fusionreactor.plugin.template.sections.form.fields;

/**
 * A heading between form fields. The fields after a heading, up to the next, form a group (shown as a tab of the
 * form); the heading's id names the group.
 */
public class HeaderField extends Field {

    public HeaderField(String id, String label) {
        super(id, label, null);
    }

    @Override
    protected String getControlType() {
        return "header";
    }
}
