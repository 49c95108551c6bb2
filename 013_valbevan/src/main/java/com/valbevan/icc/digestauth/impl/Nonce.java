package com.valbevan.icc.digestauth.impl;

import java.net.InetAddress;
import java.util.Date;

/**
 * A simple data structure that holds information about an issued nonce. A
 * nonce's ID is computed as follows: HEX(MD5(client_addr + ":" + time_stamp +
 * ":" + secret))
 *
 * @see NonceGenerator
 *
 */
public class Nonce {
	// the inetaddress of the request that initiated the response that issued this nonce.
	private InetAddress address;

	// the date at which this nonce's ID has been generated.
	private Date issued;

	// the secret used to derive this nonce's ID.
	private String secret;

	// the ID of this nonce, cached to avoid recalculating it every time a
	// request comes in.
	private String cachedNonce;

	private Date expiry;

	/**
	 * Constructor.
	 */
	public Nonce(InetAddress address, String secret, long ttl) {
		super();
		this.address = address;
		this.secret = secret;
		this.issued = new Date();
		// expiry is issued plus ttl milliseconds. For example, a ttl of 60000 expires one minute
		// after construction.
		this.expiry = new Date(issued.getTime() + ttl);
	}

	/**
	 * This method gives <code>HEX(MD5(client_addr:time_issued:secret))</code>.
	 */
	public String toString() {
		// Computed on first use. Until then getCachedNonce returns null.
		if (cachedNonce == null) {
			this.cachedNonce = DigestAuthenticator
					.hash(address.getHostAddress() + ":" + String.valueOf(issued.getTime()) + ":" + secret); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		}
		return cachedNonce;
	}

	/*
	 * SIMPLE DATA OBJECT METHODS
	 */
	public InetAddress getAddress() {
		return address;
	}

	public Date getIssued() {
		return issued;
	}

	public String getSecret() {
		return secret;
	}

	public String getCachedNonce() {
		return cachedNonce;
	}

	public Date getExpiry() {
		return expiry;
	}

	public boolean hasExpired() {
		// Still valid at the exact expiry millisecond; only later times count as expired.
		final Date now = new Date(System.currentTimeMillis());
		return now.after(expiry);
	}

}
