package com.valbevan.icc.digestauth;

/**
 * Makes digest authenticators.
 */
public interface IDigestAuthenticatorFactory {

	/**
	 * @param principalSupplier
	 *            an object that obtains info about principals (users)
	 * @param realm
	 *            the name of the secure area
	 * @param secret
	 *            secret used by the server for generating secure information (nonces etc)
	 * @return an authenticator for the area
	 */
	IDigestAuthenticator getDigestAuthenticator(IPrincipalSupplier principalSupplier, String realm, String secret);
}
