package com.valbevan.fusionreactor.plugin.template.sections.form.fields;

/**
 * A line of (HTML) text between form fields; its value is the text. It sends nothing.
 */
public class DescriptionField extends Field {

    private static int count;

    /**
     * @param className the CSS classes of the text, e.g. "center" or "alert alert-info"
     */
    public DescriptionField(String text, String className) {
        super(nextId(), "", text);
        setClassNames(className);
    }

    private static synchronized String nextId() {
        return "__description_" + (count++);
    }

    @Override
    protected String getControlType() {
        return "description";
    }
}
