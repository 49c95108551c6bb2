package com.valbevan.icc.digestauth;

/**
 * A user who may be authenticated.
 */
public interface IPrincipal {

	/**
	 * @return the user's password in plain text, from which the expected digest is computed
	 */
	String getPassword();
}
