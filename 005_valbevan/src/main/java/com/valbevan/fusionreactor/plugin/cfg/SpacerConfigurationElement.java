/*
 * Configuration element with an empty id, label and description and no value.
 */
package com.valbevan.fusionreactor.plugin.cfg;

public class SpacerConfigurationElement extends UxPluginConfigurationElement {
			
	public SpacerConfigurationElement(){
		super("", "", "");
	}

}
