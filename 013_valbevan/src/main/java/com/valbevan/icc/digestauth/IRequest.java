package com.valbevan.icc.digestauth;

import java.net.InetAddress;
import java.util.Map;

/**
 * The parts of an HTTP request that digest authentication reads.
 */
public interface IRequest {

	/**
	 * @return the request headers by name
	 */
	Map getHeaders();

	/**
	 * @return the client's address, to which each nonce is bound
	 */
	InetAddress getClientAddress();

	/**
	 * @return the request method, for example "GET"
	 */
	String getMethod();

	/**
	 * @return the request URI, which the digest's uri must name
	 */
	String getUri();
}
