package com.valbevan.icc.digestauth.impl;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Issues the nonces of digest challenges and checks the nonces clients send back. A nonce is bound
 * to the client address it was issued to and is valid for a limited time; there is one generator
 * per secret.
 *
 * @see Nonce
 */
public class NonceGenerator {

	/** The nonce is known, was issued to this client and has not expired. */
	public static final int NONCE_OK = 0;

	/** The nonce has expired; the client should retry with a fresh one. */
	public static final int NONCE_STALE = 1;

	/** The nonce was never issued, or has been forgotten. */
	public static final int NONCE_UNKNOWN = 2;

	/** The nonce was issued to another client. */
	public static final int NONCE_WRONG_CLIENT = 3;

	/** How long a nonce is valid. */
	private static final long TTL = 5 * 60 * 1000L;

	private static final Map<String, NonceGenerator> generators = new HashMap<String, NonceGenerator>();

	private final String secret;

	/** The nonces issued and not yet expired, by ID. */
	private final Map<String, Nonce> nonces = new HashMap<String, Nonce>();

	private NonceGenerator(String secret) {
		this.secret = secret;
	}

	/**
	 * @param secret
	 *            the secret nonce IDs are derived from
	 * @return the generator for that secret
	 */
	public static synchronized NonceGenerator instance(String secret) {
		NonceGenerator generator = generators.get(secret);
		if (generator == null) {
			generator = new NonceGenerator(secret);
			generators.put(secret, generator);
		}
		return generator;
	}

	/**
	 * Issues a nonce to a client.
	 *
	 * @param clientAddress
	 *            the client's address
	 * @return the nonce's ID, for the challenge header
	 */
	public synchronized String generate(InetAddress clientAddress) {
		forgetExpired();
		Nonce nonce = new Nonce(clientAddress, secret, TTL);
		String id = nonce.toString();
		nonces.put(id, nonce);
		return id;
	}

	/**
	 * Checks a nonce a client sent back.
	 *
	 * @param id
	 *            the nonce's ID
	 * @param clientAddress
	 *            the client's address
	 * @return {@link #NONCE_OK}, {@link #NONCE_STALE}, {@link #NONCE_UNKNOWN} or
	 *         {@link #NONCE_WRONG_CLIENT}
	 */
	public synchronized int checkNonce(String id, InetAddress clientAddress) {
		Nonce nonce = id == null ? null : nonces.get(id);
		if (nonce == null) {
			return NONCE_UNKNOWN;
		}
		if (clientAddress == null || !clientAddress.equals(nonce.getAddress())) {
			return NONCE_WRONG_CLIENT;
		}
		if (nonce.hasExpired()) {
			nonces.remove(id);
			return NONCE_STALE;
		}
		return NONCE_OK;
	}

	private void forgetExpired() {
		for (Iterator<Nonce> i = nonces.values().iterator(); i.hasNext();) {
			if (i.next().hasExpired()) {
				i.remove();
			}
		}
	}
}
