package com.valbevan.imported.httpclient;

/**
 * This exception is thrown when a module breaks.
 *
 */

public class ModuleException extends Exception {
	/**
	 * Checked exception and the base of AuthSchemeNotImplException.
	 */
	public ModuleException() {
	}

	public ModuleException(String msg) {
		super(msg);
	}
}
