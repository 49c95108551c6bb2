/*
 * Configuration element holding an optional Integer. getValue renders it as text, for example 42
 * becomes "42", and a missing value gives an empty string.
 */
package com.valbevan.fusionreactor.plugin.cfg;

public class IntegerConfigurationElement extends UxPluginConfigurationElement {

    private Integer value;

    public IntegerConfigurationElement(String name, String label, String description, Integer value) {
        super(name, label, description);
        this.value = value;
    }

    public String getValue() {
        if (value == null) {
            return "";
        }
        return value.toString();
    }
}
