package com.valbevan.apm.guard.api.ex;

/**
 * This is thrown if a segment returned from the factory services was unable to be configured 
 * correctly.
 */
public class GuardSegmentConfigurationException extends GuardException {

	/**
	 * The message is also kept in a private field but never read. getMessage comes from the
	 * superclass.
	 */
	public GuardSegmentConfigurationException(String message, String[] errors) {
		super(message);
		this.message = message;
		this.errors = errors;
	}
	
	public GuardSegmentConfigurationException(String message, String error) {
		this(message, new String[] {error});
	}
	
	public GuardSegmentConfigurationException(String message) {
		// This cast selects the array overload, which would otherwise be ambiguous for a null
		// argument.
		this(message, (String[]) null);
	}
	
	/**
	 * Return the detailed configuration error messages for this configuration exception.
	 * @return the error messages, or {@code null} if none were provided at construction.
	 */
	public String[] getErrorMessages() {
		return errors;
	}
	
	private String[] errors;
	private String message;
}
