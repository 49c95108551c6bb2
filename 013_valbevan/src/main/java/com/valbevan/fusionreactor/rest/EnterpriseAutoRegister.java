/*
 * Registers this monitored instance with a remote dashboard server. It posts the instance name,
 * URL, administrator password hash, unique id and groups to an address built from the
 * frregisterwith system property. As a Runnable it builds the endpoint once, then makes up to
 * three attempts ten seconds apart. A 401 is retried once with credentials URLUtils reads from the
 * URL. A JSON reply whose error field is false ends the loop. A malformed address is reported
 * through the OSGi notification service rather than the log.
 */
package com.valbevan.fusionreactor.rest;

import com.valbevan.fusionreactor.URLUtils;
import com.valbevan.fusionreactor.core.FusionReactor;
import com.valbevan.fusionreactor.helpers.OsgiServiceFinder;
import com.valbevan.fusionreactor.notifications.DefaultNotification;
import com.valbevan.fusionreactor.notifications.INotificationService;
import com.valbevan.fusionreactor.notifications.INotificationSource;
import com.valbevan.fusionreactor.plugin.template.json.SerializeJson;
import com.valbevan.fusionreactor.plugin.toolkit.http.HTTPFetcher;
import com.valbevan.fusionreactor.plugin.toolkit.http.exceptions.AuthSchemeNotFoundException;
import com.valbevan.fusionreactor.plugin.security.IUser;
import com.valbevan.fusionreactor.security.IUserManager;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

public class EnterpriseAutoRegister implements Runnable {

	private IUserManager userManager;
	/**
	 * When true, every registration request also posts _over=true.
	 */
	private boolean overwrite;
	private INotificationService notificationService;

	public EnterpriseAutoRegister( IUserManager userManager ) {
		this( userManager, false );
	}

	public EnterpriseAutoRegister( IUserManager userManager, boolean overwrite ) {
		this.userManager = userManager;

		this.overwrite = overwrite;

		// Looked up once here and may be null, in which case doNotification drops its messages.
		this.notificationService = OsgiServiceFinder.find( INotificationService.class );

	}

	public void run() {
		Thread.currentThread().setName( "FusionReactor: Auto Register Thread" );
		String instanceName = FusionReactor.configuration.getStringValue( "name" );
		IUser user = userManager.getUser( "Administrator" );
		String passwordHash = user.getPasswordHash();
		String instanceURL = FusionReactor.configuration.getStringValue( "instance.enterprise.url" );
		String urlStr = System.getProperty( "frregisterwith" );

		String groups = System.getProperty( "frregistergroup" );

		String fruid = FusionReactor.configuration.getStringValue( "fruid" );

		// sanity stuff
		urlStr = urlStr.replace( "\\", "/" );
		if( urlStr.endsWith( "/" ) ) {
			urlStr = urlStr.substring( 0, urlStr.length() - 1 );
		}
		urlStr = urlStr + "/frest.cfm/ENT";

		URL url;
		try {
			url = new URL( urlStr );
		}
		catch( MalformedURLException mue ) {
			// Quotes the raw property, not the normalized string that failed to parse.
			doNotification( "The URL provided is in valid: " + System.getProperty( "frregisterwith" ) );
			return;
		}

		// Read before any request, but sent only if the server answers 401.
		String restPassword = URLUtils.getPassword( url );
		String restUserName = URLUtils.getUsername( url );

		// Every logged address goes through getUrlForDisplay rather than the raw URL.
		FusionReactor.debug( "Attempting AutoRegister with: " + URLUtils.getUrlForDisplay( url ) );

		FusionReactor.debug( "Attempting AutoRegister for: " + instanceName );
		FusionReactor.debug( "Attempting AutoRegister for: " + instanceURL );
		FusionReactor.debug( "Attempting AutoRegister for: " + fruid );

		// Attempts 0, 1 and 2 each build a new fetcher, so parameters and authentication from a
		// failed attempt do not carry over.
		for( int i = 0; i < 3; i++ ) {
			try {
				HTTPFetcher fetcher = new HTTPFetcher( url );
				this.updateProxySettings( fetcher );

				if( overwrite ) {
					fetcher.setPostParameter( "_over", "true" );
				}

				fetcher.setPostParameter( "name", instanceName );
				fetcher.setPostParameter( "url", instanceURL );
				fetcher.setPostParameter( "hash", passwordHash );
				fetcher.setPostParameter( "fruid", fruid );
				fetcher.setPostParameter( "groups", groups );

				String content = fetcher.fetchData();
				int statusCode = fetcher.getStatusCode();

				// A 401 gets exactly one authenticated retry on the same fetcher with the same
				// posted parameters. Any other status goes straight to the status check below.
				if( statusCode == 401 ) { // auth

					fetcher.addAuthentication( restUserName, restPassword );
					content = fetcher.fetchData();
					statusCode = fetcher.getStatusCode();
				}

				// Success needs status 200 and a JSON map whose error entry is present and false.
				// A missing map or entry is logged the same as error=true. Non-200 statuses log
				// nothing until the last attempt.
				if( statusCode == 200 ) {
					// worked
					Map response = (Map) SerializeJson.deSerializeJson( content );
					if( response != null && response.get( "error" ) != null ) {
						boolean error = (Boolean) response.get( "error" );
						if( !error ) {
							FusionReactor.log( "Registered with Enterprise Dashboard at " + URLUtils.getUrlForDisplay( url ) );
							return;
						}
						else {
							FusionReactor.log( "Register failed, Remote server might not yet be ready. URL: " + URLUtils.getUrlForDisplay( url ) );
						}
					}
					else {
						FusionReactor.log( "Register failed, Remote server might not yet be ready. URL: " + URLUtils.getUrlForDisplay( url ) );
					}
				}

				// After the third failure it logs the final message and ends without sleeping.
				// Earlier failures wait 10000 ms, so at most 20 seconds of sleeping plus request
				// time.
				if( i == 2 ) {
					FusionReactor.log( "Could not register with Enterprise Dashboard at " + URLUtils.getUrlForDisplay( url ) );
				}
				else {
					// wait a bit and try again.
					Thread.sleep( 10000 );
				}

			}
			catch( InterruptedException ignored ) {
			}
		} // end attempts loop

	}

	/**
	 * Every error is filed under the fixed source id "autoReg", so repeated failures share one
	 * source. Does nothing when the service was not found.
	 */
	private void doNotification( String message ) {
		if( this.notificationService == null )
			return;

		this.notificationService.registerNotification( new DefaultNotification( "Auto Register Error", message, new INotificationSource() {

			public String getID() {
				return "autoReg";
			}

			public String getName() {
				return "ED Auto Register";
			}
		} ) );
	}

	/**
	 * Configures the proxy only when fr.http.proxy.enabled and fr.http.proxy.enabled.ed are both
	 * true. The password comes from getEncodedValue, not getStringValue.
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
				// The exception is only logged, and the caller goes on to send its request anyway.
				FusionReactor.log( "Auth Scheme could not be identifed successfully from configuration", e );
			}
		}
	}

}
