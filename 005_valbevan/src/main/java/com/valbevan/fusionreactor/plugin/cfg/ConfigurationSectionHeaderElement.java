/*
 * Configuration element built from an id and a description only; the superclass receives null
 * where the label would go.
 */
package com.valbevan.fusionreactor.plugin.cfg;

public class ConfigurationSectionHeaderElement extends UxPluginConfigurationElement {
    			
	public ConfigurationSectionHeaderElement(String elementId, String description){
		super(elementId, null, description);
	}

}
