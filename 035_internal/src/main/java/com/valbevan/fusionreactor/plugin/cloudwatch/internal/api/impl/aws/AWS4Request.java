/*
 * Holds one signed request's URI, headers and form parameters and sends it through the HTTP
 * fetcher service as a GET or a POST, counting only a 200 status as success. fire picks the
 * method, and both paths get their builder from buildHTTPFetcher, which adds the proxy when
 * configured, then close the response after reading it. A POST that gets a non-200 reply also
 * clears the successful flag, which callers can read later through successful().
 */
package com.valbevan.fusionreactor.plugin.cloudwatch.internal.api.impl.aws;

import com.valbevan.fusionreactor.capi.http.IHttpFetcherService;
import com.valbevan.fusionreactor.capi.http.IHttpRequestBuilder;
import com.valbevan.fusionreactor.capi.http.IHttpResponse;
import com.valbevan.fusionreactor.osgi.configuration.IConfiguration;
import com.valbevan.fusionreactor.plugin.cloudwatch.internal.httprequest.IHttpRequest;
import com.valbevan.fusionreactor.plugin.cloudwatch.internal.utils.ICloudWatchLogger;

import java.net.URI;
import java.util.Date;
import java.util.Map;
import java.util.logging.Level;

/**
 * Wraps the AWS4 post request and configures the HTTP request
 */
public class AWS4Request implements IHttpRequest{
	private final Date date;
	private final URI uri;
	private final Map<String,String> headers;
	final ICloudWatchLogger logger;
	private final Map<String, String> payload;
	private final IConfiguration configurartion;
	
	private final IHttpFetcherService httpFetcherService;
	/**
	 * Starts true and is cleared only by a POST with a non-200 response; exceptions and failed
	 * GETs leave it unchanged.
	 */
	boolean successful = true;

	AWS4Request(Date date, URI uri, Map<String,String> headers, ICloudWatchLogger logger, Map<String, String> payload, IConfiguration configurartion, IHttpFetcherService httpFetcherService) {
		this.date = date;
		this.uri = uri;
		this.headers = headers;
		this.logger = logger;
		this.payload = payload;
		this.configurartion = configurartion;
		this.httpFetcherService = httpFetcherService;
	}
	
	protected Date getDate() {
		return date;
	}
	
	protected URI getURL() {
		return uri;
	}
	
	@Override
	public boolean fire(RequestType type) {
		// Any other request type returns false without contacting the server.
		switch (type) {
		case GET:
			return fireGET();
		case POST:
			return firePOST();
		default:
			return false;
		}
	}

	/**
	 * Returns null if the URI can't be turned into a URL or the type is neither GET nor POST, so
	 * callers must check for null before building.
	 */
	private IHttpRequestBuilder buildHTTPFetcher(RequestType requestType) {
		IHttpRequestBuilder builder;
		try {
			switch (requestType) {
			case GET:
				builder = httpFetcherService.builder(uri.toURL())
						.withHeaders(headers)
						.withMethod(IHttpRequestBuilder.Method.GET);
				break;
			case POST:
				// Only POST carries the payload parameter map as the entity; a GET sends headers
				// alone, because the builder puts its parameters in the URI's query string.
				builder = httpFetcherService.builder(uri.toURL())
						.withMethod(IHttpRequestBuilder.Method.POST)
						.withHeaders(headers)
						.withEntity(payload);
				break;
			default:
				throw new RuntimeException("Unsupported Request Type.");
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Error building http fetcher", e);
			return null;
		}
		/* Allow for the proxy to be used if requested... */
		boolean useProxy = configurartion.getBooleanValueOrDefault("fr.http.proxy.enabled", false);
		if (useProxy) {
			builder.enableProxy();
		}
		return builder;
	}
	
	public boolean successful() {
		return successful;
	}
	
	private boolean fireGET() {
	    try {
	    	IHttpRequestBuilder requestBuilder = buildHTTPFetcher(RequestType.GET);
			if(requestBuilder == null) return false;
	        // The response may hold the connection open, so it is closed once read.
	        try (IHttpResponse response = httpFetcherService.execute(requestBuilder.build())) {
	        	logger.log(Level.INFO, String.format("Posted to AWS via GET with status code (%d) - Phrase (%s)", response.statusCode(), response.statusLine()));
	        	// Only exactly 200 counts as success, so any other 2xx code also returns false.
	        	if(response.statusCode() == 200) {
	        		return true;
	        	}else {
	        		logger.log(Level.WARNING, "AWS response: " + response);
	        		return false;
	        	}
	        }
	     } catch(Exception e) {
	    	 logger.log(Level.SEVERE, "Error firing AWS GET request", e);
	    	 return false;
	     }
	}
	
	private boolean firePOST() {
		try {
			IHttpRequestBuilder requestBuilder = buildHTTPFetcher(RequestType.POST);
			if(requestBuilder == null) return false;
			try (IHttpResponse response = httpFetcherService.execute(requestBuilder.build())) {
				if(response.statusCode() == 200) {
					return true;
				}else {
					logger.log(Level.SEVERE, String.format("Failed to post chunk to AWS - status code (%d) - message (%s) - AWS response (%s)", response.statusCode(), response.statusLine(), response));
					successful = false;
					return false;
				}
			}
		}catch(Exception e) {
			logger.log(Level.SEVERE, "Error firing AWS POST request", e);
			return false;
		}
	}

	
}
