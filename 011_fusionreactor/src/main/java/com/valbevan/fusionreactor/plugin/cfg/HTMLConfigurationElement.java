/*
 * Configuration element with a blank name and label that carries only a description. It also holds
 * a classes string, which stays null until setClasses is called.
 */
package com.valbevan.fusionreactor.plugin.cfg;

public class HTMLConfigurationElement extends UxPluginConfigurationElement {
    private String classes = null;

    public HTMLConfigurationElement(String description) {
        super("", "", description);
    }

    public void setClasses(String classes) {
        this.classes = classes;

    }

    public String getClasses() {
        return classes;
    }


}
