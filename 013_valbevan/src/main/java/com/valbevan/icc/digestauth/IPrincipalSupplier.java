package com.valbevan.icc.digestauth;

/**
 * Looks up the users of a protected area.
 */
public interface IPrincipalSupplier {

	/**
	 * @param username
	 *            the name the client gave
	 * @return the user, or null when there is none of that name
	 */
	IPrincipal getPrincipal(String username);
}
