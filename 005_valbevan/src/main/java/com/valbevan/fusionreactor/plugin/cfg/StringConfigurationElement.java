/*
 * Configuration element that stores a string value at construction and returns it as is from
 * getValue.
 */
package com.valbevan.fusionreactor.plugin.cfg;

public class StringConfigurationElement extends UxPluginConfigurationElement {
			
	private String value;

	public StringConfigurationElement(String elementId, String label, String description, String value) {
		super(elementId, label, description);
		this.value = value;
	}
		
	public String getValue() {
		return value;
	}

}
