/*
 * Sends a request using a chosen GET or POST method and returns a boolean result.
 */
package com.valbevan.fusionreactor.plugin.cloudwatch.internal.httprequest;

public interface IHttpRequest
{
	enum RequestType
	{
		GET, POST
	}

	boolean fire( RequestType requestType );
}
