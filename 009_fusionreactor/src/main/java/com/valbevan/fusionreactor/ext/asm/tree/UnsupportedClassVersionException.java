/*
 * An unchecked exception that declares only a serial id, so it carries no message.
 */
package com.valbevan.fusionreactor.ext.asm.tree;

public class UnsupportedClassVersionException extends RuntimeException {
	/**
	 * Generated unique class id
	 */
	private static final long serialVersionUID = -3502347765891805831L;

}
