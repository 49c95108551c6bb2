/*
 * Configuration element that carries only a description, with empty strings for its id and label.
 */
package com.valbevan.fusionreactor.plugin.cfg;

public class HTMLConfigurationElement extends UxPluginConfigurationElement {

    public HTMLConfigurationElement(String description){
        super("", "", description);
    }

}
