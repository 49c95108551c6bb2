package com.valbevan.fusionreactor.filter.osgi;

/**
 * this exception is thrown when the resource is not found for any reason
 */
public class ResourceNotFoundException extends Exception {
	/**
	 * Construct a new {@link ResourceNotFoundException}
	 *
	 * @param string
	 */
	public ResourceNotFoundException(final String string) {
		super(string);
	}
}
