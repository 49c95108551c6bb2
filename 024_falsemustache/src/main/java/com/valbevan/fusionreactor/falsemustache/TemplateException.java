package com.valbevan.fusionreactor.falsemustache;

/**
 * Thrown when a template cannot be loaded or the data given to it cannot be merged.
 */
public class TemplateException extends Exception {
	public TemplateException(String message) {
		super(message);
	}

	/**
	 * Keeps the cause so the underlying I/O error is not lost.
	 */
	public TemplateException(String message, Throwable cause) {
		super(message, cause);
	}
}
