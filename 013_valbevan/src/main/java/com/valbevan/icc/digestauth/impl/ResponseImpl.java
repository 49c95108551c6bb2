package com.valbevan.icc.digestauth.impl;

import com.valbevan.icc.digestauth.IResponse;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;

/**
 * Result of a digest authentication check, carrying a fresh challenge header
 * when the request was not authenticated.
 */
public class ResponseImpl implements IResponse {

	private boolean isAuthenticated;

	private Map<String, String> headers;
	private String realm;
	private InetAddress clientAddress;
	private String secret;
	private NonceGenerator nonceGenerator;

	private boolean nonceIsStale = false;

	/**
	 * Constructor.
	 */
	public ResponseImpl(boolean isAuthenticated, String realm, InetAddress clientAddress,
			NonceGenerator nonceGenerator) {
		this(isAuthenticated, realm, clientAddress, nonceGenerator, false);
	}

	public ResponseImpl(boolean isAuthenticated, String realm, InetAddress clientAddress,
			NonceGenerator nonceGenerator, boolean nonceIsStale) {
		this.realm = realm;
		this.isAuthenticated = isAuthenticated;
		this.clientAddress = clientAddress;
		this.nonceGenerator = nonceGenerator;
		this.nonceIsStale = nonceIsStale;

		// Headers are built only for failures. For an authenticated result getHeaders returns
		// null.
		if (!isAuthenticated) {
			this.headers = generateNewHeaders();
		}
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.valbevan.icc.digestauth.IResponse#isAuthenticated()
	 */
	public boolean isAuthenticated() {
		return isAuthenticated;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.valbevan.icc.digestauth.IResponse#getHeaders()
	 */
	public Map<String, String> getHeaders() {
		return headers;
	}

	/**
	 * This method returns a WWW-Authenticate challenge header made of:
	 * <ol>
	 * <li>the realm attribute for the protection space</li>
	 * <li>a server-specified data string called nonce</li>
	 * <li>a server-specified data string called opaque</li>
	 * <li>a stale flag indicating the previous request from the client was
	 * rejected because the nonce field was stale</li>
	 * </ol>
	 */
	private Map<String, String> generateNewHeaders() {
		Map<String, String> map = new HashMap<String, String>();

		final StringBuffer challenge = new StringBuffer("Digest "); //$NON-NLS-1$

		appendHeaderPart(challenge, "realm", this.realm); //$NON-NLS-1$

		// Every unauthenticated response asks the generator for a fresh nonce bound to this client
		// address.
		appendHeaderPart(challenge, "nonce", generateNonce()); //$NON-NLS-1$

		appendHeaderPart(challenge, "opaque", generateOpaque()); //$NON-NLS-1$

		if (nonceIsStale) {
			appendHeaderPart(challenge, "stale", "true"); //$NON-NLS-1$ //$NON-NLS-2$
		}

		// Deletes only the comma of the trailing ", ", keeping the space. Example:
		// '...opaque="OPAQUE", ' becomes '...opaque="OPAQUE" '.
		challenge.delete(challenge.length() - 2, challenge.length() - 1);
		map.put("WWW-Authenticate", challenge.toString()); //$NON-NLS-1$

		return map;
	}

	private static final void appendHeaderPart(StringBuffer buffer, String name, String value) {
		// Every part ends with ", ", and the deletion in generateNewHeaders relies on that
		// two-character suffix.
		buffer.append(name).append("=\"").append(value).append("\", "); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	private String generateNonce() {
		return nonceGenerator.generate(clientAddress);
	}

	private String generateOpaque() {
		return "OPAQUE"; //$NON-NLS-1$
	}

}
