/*
 * String configuration element with no added behaviour; its value is passed to the superclass
 * unchanged.
 */
package com.valbevan.fusionreactor.plugin.cfg;

public class IntegerListWithRangeConfigurationElement extends StringConfigurationElement {

    public IntegerListWithRangeConfigurationElement(String name, String label, String description, String value) {
        super(name, label, description, value);
    }
}
