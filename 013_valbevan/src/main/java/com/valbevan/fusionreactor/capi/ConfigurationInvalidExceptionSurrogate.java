package com.valbevan.fusionreactor.capi;

/**
 * Thrown through the API when a configuration fails validation. It wraps the internal
 * configuration exception, so that API callers only ever see this type; the message is the one of
 * the wrapped exception.
 */
public class ConfigurationInvalidExceptionSurrogate extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Wrap the exception that reported the invalid configuration.
	 *
	 * @param cause
	 *            the internal exception, kept as the cause
	 */
	public ConfigurationInvalidExceptionSurrogate(Exception cause) {
		super(cause == null ? null : cause.getMessage(), cause);
	}
}
