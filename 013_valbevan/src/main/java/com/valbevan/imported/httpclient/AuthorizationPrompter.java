package com.valbevan.imported.httpclient;

/**
 * This interface describes the callback that is used to prompt the user for the
 * username and password needed by server authorization. It is called by the
 * authorization module when it receives a "401" response together with the HTTP
 * header(s) whithout sufficient credentials.
 *
 */

public interface AuthorizationPrompter {
	/**
	 * This method gets called when the "401" response is received. It should
	 * prompt the users for their username and password. These should be returned
	 * as an object of class NVPair (name/value pair). If null is returned
	 * authorization fails and the "401" response is passed to the client.
	 *
	 * @param auth
	 *            describes the challenge that needs to be met.
	 * @param isproxy
	 *            is true if we need to authenticate to a Proxy Server, false if
	 *            we authorize with an ordinary server.
	 * @return the username/password pair, or null if none was entered.
	 */
	public NVPair getUsernamePassword(AuthorizationInfo auth, boolean isproxy);

}
