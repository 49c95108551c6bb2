package com.valbevan.fusionreactor.ext.org.json.simple;

/**
 * Beans that support customized output of JSON text shall implement this interface.
 */
public interface JSONAware {

	/**
	 * This must return the complete JSON text for the object, not a fragment.
	 */
	String toJSONString();

}
