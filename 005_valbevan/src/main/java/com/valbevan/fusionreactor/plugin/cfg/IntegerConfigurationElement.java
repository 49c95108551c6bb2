/*
 * Configuration element that keeps an int and hands it out as text through getValue.
 */
package com.valbevan.fusionreactor.plugin.cfg;

public class IntegerConfigurationElement extends UxPluginConfigurationElement {
			
	private int value;

	public IntegerConfigurationElement(String elementId, String label, String description, int value) {
		super(elementId, label, description);
		this.value = value;
	}
	
	
	
	/**
	 * String.valueOf gives the plain decimal form, so 30 becomes "30" and -5 becomes "-5".
	 */
	public String getValue() {
		return String.valueOf(value);
	}

}
