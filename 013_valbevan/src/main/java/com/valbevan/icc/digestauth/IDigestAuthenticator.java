package com.valbevan.icc.digestauth;

/**
 * Checks the HTTP digest authentication (RFC 2617) of requests to one protected area.
 */
public interface IDigestAuthenticator {

	/**
	 * Checks a request's Authorization header.
	 *
	 * @param request
	 *            the request
	 * @return whether the request is authenticated, and if not the challenge headers to send with a
	 *         401 reply
	 */
	IResponse process(IRequest request);
}
