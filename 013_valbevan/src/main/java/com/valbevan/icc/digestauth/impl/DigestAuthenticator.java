package com.valbevan.icc.digestauth.impl;

import com.valbevan.icc.digestauth.IDigestAuthenticator;
import com.valbevan.icc.digestauth.IPrincipal;
import com.valbevan.icc.digestauth.IPrincipalSupplier;
import com.valbevan.icc.digestauth.IRequest;
import com.valbevan.icc.digestauth.IResponse;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

/**
 * Implementation of <code>IDigestAuthenticator</code>
 */
public class DigestAuthenticator implements IDigestAuthenticator {
	private final IPrincipalSupplier principalSupplier;
	private final boolean debug;
	private String realm;
	private String secret;
	private NonceGenerator nonceGenerator;

	private static final int RESPONSE_BAD = -1;
	private static final int RESPONSE_USER_NOT_FOUND = -2;
	private static final int RESPONSE_OK = 0;

	/**
	 * Constructor-
	 *
	 * @param principalSupplier
	 *            an object that obtains info about principals (users)
	 * @param realm
	 *            the name of the secure area
	 * @param secret
	 *            secret used by the server for generating secure information
	 *            (nonces etc)
	 */
	public DigestAuthenticator(IPrincipalSupplier principalSupplier, String realm, String secret) {
		this.principalSupplier = principalSupplier;
		this.debug = Boolean.getBoolean("AUTHDEBUG"); //$NON-NLS-1$
		this.realm = realm;
		this.secret = secret;
		this.nonceGenerator = NonceGenerator.instance(secret);
	}

	public IResponse process(IRequest request) {
		AuthPackage ap;

		try {
			String authHeader = (String) request.getHeaders().get("Authorization"); //$NON-NLS-1$
			if (authHeader == null) { // No auth header.
				authHeader = (String) request.getHeaders().get("authorization"); //$NON-NLS-1$
			}

			ap = new AuthPackage(authHeader);
		} catch (AuthenticationException | IllegalArgumentException e) { // no header, or fields missing
			return new ResponseImpl(false, realm, request.getClientAddress(), nonceGenerator);
		}

		// obtain authentication response.
		int checkResult = checkResponse(ap, request);
		switch (checkResult) {
			case RESPONSE_BAD :
			case RESPONSE_USER_NOT_FOUND :
			case 2 :
			case 3 :
				return new ResponseImpl(false, realm, request.getClientAddress(), nonceGenerator, false);
			case RESPONSE_OK :
				return new ResponseImpl(true, realm, request.getClientAddress(), nonceGenerator);
			case 1 :
				// stale nonce
				return new ResponseImpl(false, realm, request.getClientAddress(), nonceGenerator, true);
			default :
				return new ResponseImpl(false, realm, request.getClientAddress(), nonceGenerator);
		}
	}

	/**
	 * Conditionally print the error message.
	 */
	void debug(String message) {
		if (debug) {
			System.err.println(message);
		}
	}

	/**
	 * Obtains the principal (user) and checks the nonce and the response hash.
	 */
	private final int checkResponse(AuthPackage ap, IRequest request) {

		IPrincipal principal = principalSupplier.getPrincipal(ap.username);

		// 1.) Does the user exist?
		if (principal == null) {
			return RESPONSE_USER_NOT_FOUND;
		}

		// 2.) Does the nonce exist, is valid and non-expired?
		int nonceCheckResponse = NonceGenerator.instance(this.secret).checkNonce(ap.nonce,
				request.getClientAddress());
		if (nonceCheckResponse != 0) {
			return nonceCheckResponse;
		}

		// 3.) Does the response hash match the response computed on this side?
		String response = generateResponse(ap.username, principal.getPassword(), ap.realm, request.getMethod(), request.getUri(),
				ap.nonce);
		if (!(response.equals(ap.response))) {
			return RESPONSE_BAD;
		}

		return RESPONSE_OK;
	}

	// MD5(MD5(username:realm:password):nonce:MD5(method:uri))
	public String generateResponse(final String username, final String pasword, final String realm,
			final String method, final String uri, final String nonce) {

		final String a1 = username + ":" + realm + ":" + pasword; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		final String a2 = method + ":" + uri; //$NON-NLS-1$

		final String ha1 = hash(a1);
		final String ha2 = hash(a2);

		final String kd = ha1 + ":" + nonce + ":" //$NON-NLS-1$ //$NON-NLS-2$
				+ ha2;

		return hash(kd);
	}

	/**
	 * Utility class for parsing the authentication package passed via http.
	 *
	 */
	static class AuthPackage {

		String username;
		String realm;
		String nonce;
		String uri;
		String response;
		String opaque;

		private static final int ST_NAME = 0;
		private static final int ST_VALUE = 1;

		/**
		 * Create a new AuthPackage based on some input.
		 *
		 * @param input
		 *            The input authentication header.
		 * @throws AuthenticationException
		 *             if the header is missing or not of the digest scheme.
		 */
		public AuthPackage(String input) throws AuthenticationException {
			if (input == null) {
				throw new AuthenticationException("No auth header supplied."); //$NON-NLS-1$
			}

			input = input.trim();

			// Check its the digest scheme.
			if (!input.startsWith("Digest")) { //$NON-NLS-1$
				throw new AuthenticationException("Header must begin with 'Digest'"); //$NON-NLS-1$
			}
			input = input.substring(6).trim();

			Map<String, String> nvp = parse(input);

			username = get(nvp, "username"); //$NON-NLS-1$
			realm = get(nvp, "realm"); //$NON-NLS-1$
			nonce = get(nvp, "nonce"); //$NON-NLS-1$
			uri = get(nvp, "uri"); //$NON-NLS-1$
			response = get(nvp, "response"); //$NON-NLS-1$
			opaque = get(nvp, "opaque"); //$NON-NLS-1$
		}

		private static final String get(Map<String, String> map, String key) throws IllegalArgumentException {
			String val = map.get(key);
			if (val == null) {
				throw new IllegalArgumentException("No value for key '" + key + "' found."); //$NON-NLS-1$ //$NON-NLS-2$
			}
			return val;
		}

		public String toString() {
			return "AuthPackage [username=" + username + ", realm=" + realm + ", nonce=" + nonce + ", uri=" + uri //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$
					+ ", response=" + response + ", opaque=" + opaque + "]"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}

		private boolean quote = false;
		private int st = ST_NAME;

		private Map<String, String> parse(String header) {
			Map<String, String> nvp = new HashMap<String, String>();
			StringBuffer buffer = new StringBuffer();

			String name = null;

			for (int i = 0; i < header.length(); i++) {

				char curChar = header.charAt(i);

				if (curChar == '"') { // Begin or end of quoted parameter value.
					quote = !quote;
				} else if (!quote && (curChar == '=' || curChar == ',')) { // Found end of name or value.
					if (st == ST_NAME) {
						name = buffer.toString().trim();
					} else if (st == ST_VALUE) {
						nvp.put(name, buffer.toString().trim());
					}

					buffer = new StringBuffer();
					advance();

				} else if (curChar != '\n') {
					buffer.append(curChar);
				}
			}

			nvp.put(name, buffer.toString());
			return nvp;
		}

		private void advance() {
			switch (st) {
				case ST_NAME :
					st = ST_VALUE;
					break;
				case ST_VALUE :
					st = ST_NAME;
					break;
			}
		}

		public static void main(String[] args) throws Exception {
			AuthPackage ap = new AuthPackage(args[0]);
			String prepped = args[0].substring(6).trim();

			System.err.println(prepped + "\n\n"); //$NON-NLS-1$ //$NON-NLS-2$
			ap.parse(prepped);
			System.err.println(ap.toString());

		}

	}

	/**
	 * Returns a MD5 hash String representation of a String.
	 */
	public static final String hash(String string) {
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5"); //$NON-NLS-1$
			md5.update(string.getBytes());
			return getHex(md5.digest()).toLowerCase();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return null;
	}

	final static String HEXES = "0123456789ABCDEF"; //$NON-NLS-1$

	/**
	 * Returns a byte Hex representation of some raw bytes.
	 */
	public static final String getHex(byte[] raw) {
		if (raw == null) {
			return null;
		}
		final StringBuffer hex = new StringBuffer(2 * raw.length);
		for (int i = 0; i < raw.length; i++) {
			byte b = raw[i];
			hex.append(HEXES.charAt((b & 0xF0) >> 4)).append(HEXES.charAt((b & 0x0F)));
		}
		return hex.toString();
	}
}
