/*
 * Wraps an arbitrary object as a configuration element with an empty name, label and description.
 */
package com.valbevan.fusionreactor.plugin.cfg;

public class UxIFieldElement extends UxPluginConfigurationElement {
    private final Object field;

    public UxIFieldElement(Object field) {
        super("", "", "");
        this.field = field;
    }

    public Object getField() {
        return field;
    }
}
