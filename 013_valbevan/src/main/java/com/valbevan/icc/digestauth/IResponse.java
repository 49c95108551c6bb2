package com.valbevan.icc.digestauth;

import java.util.Map;

/**
 * The outcome of a digest authentication check.
 */
public interface IResponse {

	/**
	 * @return true when the request carried a valid digest for a known user
	 */
	boolean isAuthenticated();

	/**
	 * @return when not authenticated, the headers to send with the 401 reply (the
	 *         WWW-Authenticate challenge); null otherwise
	 */
	Map<String, String> getHeaders();
}
