/*
 * String configuration element that adds nothing; all arguments go straight to the superclass
 * constructor.
 */
package com.valbevan.fusionreactor.plugin.cfg;

public class PackageListConfigurationElement extends StringConfigurationElement {

    public PackageListConfigurationElement(String name, String label, String description, String value) {
        super(name, label, description, value);
    }

}
