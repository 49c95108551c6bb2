package com.valbevan.help.ex;

/**
 * A help provider cannot be made or rejects its configuration.
 */
public class HelpConfigurationException extends Exception {

	private static final long serialVersionUID = 1L;

	public HelpConfigurationException(String message) {
		super(message);
	}

	public HelpConfigurationException(String message, Throwable cause) {
		super(message, cause);
	}
}
