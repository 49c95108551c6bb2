package com.valbevan.imported.httpclient;

/**
 * This interface is used by the cookie module to determine if a cookie is
 * accepted or sent.
 *
 */

public interface CookiePolicyHandler {
	/**
	 * This method is called by the cookie module to determine if a cookie is
	 * accepted or rejected.
	 *
	 * @param cookie
	 *            is the cookie in question.
	 * @param req
	 *            the request used to fetch document with.
	 * @param resp
	 *            the response that brought the cookie this far.
	 * @return <code>true</code> if the cookie is allowed, <code>false</code>
	 *         if not.
	 */
	public boolean acceptCookie(Cookie cookie, RoRequest req, RoResponse resp);


	/**
	 * This method is called by the cookie module to determine if a cookie is sent
	 * with a request.
	 *
	 * @param cookie
	 *            is the cookie in question.
	 * @param req
	 *            the request that this cookie will be sent with.
	 * @return <code>true</code> if the cookie is to be sent, <code>
	 *		false</code>
	 *         if not.
	 */
	public boolean sendCookie(Cookie cookie, RoRequest req);

}
