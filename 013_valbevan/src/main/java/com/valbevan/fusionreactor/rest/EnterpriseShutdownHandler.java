/*
 * Tells the remote dashboard server that this instance is stopping monitoring or being removed. It
 * posts its unique id and a mode to a DEREG endpoint derived from the frregisterwith system
 * property. There is a single attempt: one request with a 5000 ms fetch argument, then one
 * credentialed retry if the server answers 401. Outcomes are reported by logging, with wording
 * chosen by whether mode is "stop" in any case.
 */
package com.valbevan.fusionreactor.rest;

import com.valbevan.fusionreactor.URLUtils;
import com.valbevan.fusionreactor.core.FusionReactor;
import com.valbevan.fusionreactor.plugin.template.json.SerializeJson;
import com.valbevan.fusionreactor.plugin.toolkit.http.HTTPFetcher;
import com.valbevan.fusionreactor.plugin.toolkit.http.exceptions.AuthSchemeNotFoundException;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

public class EnterpriseShutdownHandler {

	/**
	 * mode must be non-null, since both log helpers call equalsIgnoreCase on it. It is posted
	 * unchanged.
	 */
	public void run( String mode ) {
		Thread.currentThread().setName( "Fusion Reactor: Auto De-Register Thread" );
		
		String fruid = FusionReactor.configuration.getStringValue( "fruid" );
		String urlStr = System.getProperty( "frregisterwith" );

		// Same normalization as registration: backslashes to slashes, one trailing slash dropped,
		// then "/frest.cfm/DEREG" appended.
		urlStr = urlStr.replace( "\\", "/" );
		if( urlStr.endsWith( "/" ) ) {
			urlStr = urlStr.substring( 0, urlStr.length() - 1 );
		}
		urlStr = urlStr + "/frest.cfm/DEREG";
		URL url;
		try {
			url = new URL( urlStr );
		}
		catch( MalformedURLException mue ) {
			FusionReactor.log( "Unable to deregister, URL is invalid: " + urlStr );
			return;
		}

		String restPassword = URLUtils.getPassword( url );
		String restUserName = URLUtils.getUsername( url );
		HTTPFetcher fetcher = new HTTPFetcher( url );

		updateProxySettings( fetcher );

		fetcher.setPostParameter( "fruid", fruid );
		fetcher.setPostParameter( "mode", mode );

		// Only this first request passes 5000. The authenticated retry after a 401 calls fetchData
		// with no argument.
		String content = fetcher.fetchData( 5000 );

		int statusCode = fetcher.getStatusCode();

		if( statusCode == 401 ) { // auth

			fetcher.addAuthentication( restUserName, restPassword );
			content = fetcher.fetchData();
			statusCode = fetcher.getStatusCode();
		}

		if( statusCode == 200 ) {
			Map response = (Map) SerializeJson.deSerializeJson( content );
			// A 200 whose body is not a map with an error entry is logged as a failure and returns
			// early.
			if( response == null || response.get( "error" ) == null ) {
				// error response/not a valid response.
				logError( mode, url, new RuntimeException( "Response is not in expected format." ) );
				return;
			}

			boolean error = (Boolean) response.get( "error" );
			// error=true is logged with the same "not in expected format" message as an
			// unparseable reply.
			if( error ) {
				logError( mode, url, new RuntimeException( "Response is not in expected format." ) );
			}
			else {
				logSuccess( mode, url );
			}

		}
		else {
			// Any non-200 final status, including a second 401, is logged with the fetcher's
			// status string.
			logError( mode, url, new RuntimeException( "FAILED : HTTP error code : " + fetcher.getStatusCodeString() ) );
		}

	}

	/**
	 * Applies the proxy only when both proxy flags are true. An unknown auth scheme is logged and
	 * the request still goes ahead.
	 */
	private void updateProxySettings( HTTPFetcher fetcher ) {
		if( FusionReactor.configuration.getBooleanValue( "fr.http.proxy.enabled" ) && FusionReactor.configuration.getBooleanValue( "fr.http.proxy.enabled.ed" ) ) {
			try {
				fetcher.configureProxy( FusionReactor.configuration.getStringValue( "fr.http.proxyHost" ),
						FusionReactor.configuration.getStringValue( "fr.http.proxyPort" ), FusionReactor.configuration.getStringValue( "fr.http.proxyUser" ),
						FusionReactor.configuration.getEncodedValue( "fr.http.proxyPassword" ),
						FusionReactor.configuration.getStringValue( "fr.http.proxyAuthType" ),
						FusionReactor.configuration.getStringValue( "fr.http.proxyWorkstation" ),
						FusionReactor.configuration.getStringValue( "fr.http.proxyDomain" ) );
			}
			catch( AuthSchemeNotFoundException e ) {
				FusionReactor.log( "Auth Scheme could not be identifed successfully from configuration", e );
			}
		}
	}

	/**
	 * "stop" in any case means monitoring was stopped. Any other mode is reported as removal.
	 */
	private void logSuccess( String mode, URL url ) {
		if( mode.equalsIgnoreCase( "stop" ) ) {
			FusionReactor.log( "Instance is been set to stop monitoring on remote Enterprise Dashboard at " + URLUtils.getUrlForDisplay( url ) );
		}
		else {
			FusionReactor.log( "Instance has been removed from remote Enterprise Dashboard at " + URLUtils.getUrlForDisplay( url ) );
		}
	}

	/**
	 * Chooses the message by the same rule as logSuccess and attaches the given throwable to the
	 * log entry.
	 */
	private void logError( String mode, URL url, Throwable t ) {

		if( mode.equalsIgnoreCase( "stop" ) ) {
			FusionReactor.log( "Could not stop monitoring on remote Enterprise Dashboard at " + URLUtils.getUrlForDisplay( url ), t );
		}
		else {
			FusionReactor.log( "Could not remove from Enterprise Dashboard at " + URLUtils.getUrlForDisplay( url ), t );
		}
	}

}
