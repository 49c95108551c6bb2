/*
 * Configuration element that keeps a current string value and an array of choices, both stored as
 * given at construction and returned unchanged by the getters.
 */
package com.valbevan.fusionreactor.plugin.cfg;

public class NStateConfigurationElement extends UxPluginConfigurationElement {
	
	private final String[] choices;
	private String value;

	public NStateConfigurationElement(String elementId,
			String label, String description, String value, String[] choices) {
		super(elementId, label, description);
		// The array is kept by reference, so later changes made by the caller show through
		// getChoices.
		this.choices=choices;
		this.value = value;
	}

	public String[] getChoices() {
		return choices;
	}

	public String getValue() {
		return value;
	}


}
