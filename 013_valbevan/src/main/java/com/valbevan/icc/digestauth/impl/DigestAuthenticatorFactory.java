/*
 * Builds a fresh DigestAuthenticator on every call, passing the principal supplier, realm and
 * secret through unchanged.
 */
package com.valbevan.icc.digestauth.impl;

import com.valbevan.icc.digestauth.IDigestAuthenticator;
import com.valbevan.icc.digestauth.IDigestAuthenticatorFactory;
import com.valbevan.icc.digestauth.IPrincipalSupplier;

/**
 * Factory for creating digest authenticators
 */
public class DigestAuthenticatorFactory implements IDigestAuthenticatorFactory {

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * com.valbevan.icc.digestauth.IDigestAuthenticatorFactory#getDigestAuthenticator
	 * (com.valbevan.icc.digestauth.IPrincipalSupplier, java.lang.String, java.lang.String)
	 */
	public IDigestAuthenticator getDigestAuthenticator(IPrincipalSupplier principalSupplier, String realm,
			String secret) {
		// Construction also gets the NonceGenerator instance for this secret and reads the
		// AUTHDEBUG system property for debug output.
		return new DigestAuthenticator(principalSupplier, realm, secret);
	}

}
