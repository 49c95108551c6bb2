/*
 * String configuration element that adds no fields or behaviour; every argument goes straight to
 * the superclass.
 */
package com.valbevan.fusionreactor.plugin.cfg;

public class EmailConfigurationElement extends StringConfigurationElement {

    public EmailConfigurationElement(String name, String label, String description, String value) {
        super(name, label, description, value);
    }
}
