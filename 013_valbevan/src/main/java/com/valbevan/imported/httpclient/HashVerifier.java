package com.valbevan.imported.httpclient;

import java.io.IOException;

/**
 * This interface is used to generically handle Content-MD5 and
 * Transfer-Encoding: mdX features. After all the data has been read from the
 * stream the HashVerifier gets informed. It is up to the verifier to grab the
 * hash from the getTrailer() method and verify it.
 */

interface HashVerifier {
	/**
	 * This method is called after all the data has been read and before any trailer
	 * headers are parsed.
	 *
	 * @param buf
	 *            the buffer to put the computed hash into.
	 * @param boff
	 *            the offset in the buffer to store the hash.
	 * @exception IOException
	 *                if any error occurs writing the hash. This includes a hashing
	 *                error.
	 */
	public void verifyHash(byte[] buf, long boff) throws IOException;
}
