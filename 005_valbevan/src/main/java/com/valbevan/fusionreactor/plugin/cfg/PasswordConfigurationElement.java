/*
 * String configuration element whose constructor forwards all four arguments unchanged to
 * StringConfigurationElement, adding no state or behaviour.
 */
package com.valbevan.fusionreactor.plugin.cfg;

public class PasswordConfigurationElement extends StringConfigurationElement {

	public PasswordConfigurationElement(String elementId, String label, String description, String value) {
		super(elementId, label, description, value);
	}

}
