package com.valbevan.fusionreactor.plugin.cfg;

/**
 * A two-way choice, shown as a selection of its true and false labels (for example "Enabled" and
 * "Disabled"); the submitted value is "true" or "false".
 */
public class BooleanConfigurationElement extends UxPluginConfigurationElement {

    private final boolean value;
    private final String trueLabel;
    private final String falseLabel;

    public BooleanConfigurationElement(String name, String label, String description, boolean value, String trueLabel,
                                       String falseLabel) {
        super(name, label, description);
        this.value = value;
        this.trueLabel = trueLabel;
        this.falseLabel = falseLabel;
    }

    public boolean getValue() {
        return value;
    }

    public String getTrueLabel() {
        return trueLabel;
    }

    public String getFalseLabel() {
        return falseLabel;
    }
}
