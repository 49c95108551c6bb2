package com.valbevan.fusionreactor.plugin.template.sections.form.fields;

/**
 * An empty line between form fields; it sends nothing.
 */
public class SpacerField extends Field {

    private static int count;

    public SpacerField() {
        super(nextId(), "", null);
    }

    private static synchronized String nextId() {
        return "__spacer_" + (count++);
    }

    @Override
    protected String getControlType() {
        return "spacer";
    }
}
