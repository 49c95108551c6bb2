/*
 * Immutable pair of a failed element's label and an error message, both fixed at construction.
 */
package com.valbevan.fusionreactor.plugin.cfg;

public class UxPluginConfigurationResponse  {
	
	private final String failedElementLabel;
	private final String errorMessage;

	public UxPluginConfigurationResponse(String failedElementLabel, String errorMessage){
		this.failedElementLabel=failedElementLabel;
		this.errorMessage=errorMessage;
	}
	
	
	/**
	 * Returns the value passed in as failedElementLabel.
	 */
	public String getFailedElement() {
		return failedElementLabel;
	}

	public String getErrorMessage(){
		return errorMessage;
	
	}

}
