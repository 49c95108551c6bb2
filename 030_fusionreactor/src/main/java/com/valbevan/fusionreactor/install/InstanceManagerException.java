package com.valbevan.fusionreactor.install;

/**
 * Checked exception for instance setup. setPassword raises it for a null role and wraps any
 * hashing failure as its cause.
 */
public class InstanceManagerException extends Exception {

	private static final long	serialVersionUID	= 7347079299272178472L;

	/**
	 * Creates a new InstanceManagerException object.
	 */
	public InstanceManagerException() {
		super();
	}

	/**
	 * Creates a new InstanceManagerException object.
	 */
	public InstanceManagerException(String message) {
		super(message);
	}

	/**
	 * Creates a new InstanceManagerException object.
	 */
	public InstanceManagerException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * Creates a new InstanceManagerException object.
	 */
	public InstanceManagerException(Throwable cause) {
		super(cause);
	}
}
