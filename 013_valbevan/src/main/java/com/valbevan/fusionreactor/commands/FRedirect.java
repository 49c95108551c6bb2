package com.valbevan.fusionreactor.commands;

import com.valbevan.fusionreactor.core.FusionReactor;
import com.valbevan.fusionreactor.core.security.User;
import com.valbevan.fusionreactor.core.security.UserManager;
import com.valbevan.fusionreactor.metrics.GuardedUrlConnection;
import com.valbevan.fusionreactor.nanohttpd.Response;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * FRedirect sets a session cookie and forwards to the FusionReactor HTML/UI.
 *
 * In "catch" mode the request must carry the encoded redirection location and an
 * MD5 hash of the secure password and that location (optionally followed by the role).
 * The role parameter overrides the default role of administrator. A missing or
 * incorrect hash results in an error.
 *
 * In "throw" mode such a URL is built for a configured remote server and the user
 * is redirected to it.
 */
public class FRedirect extends AbstractCommand {

    /** Returned when authentication fails. */
    public static String ERROR_BADHASH = "ERR_BADHASH";
    /** Returned when the source IP address fails the whitelist test. */
    public static String ERROR_WHITELIST = "ERR_WHITELIST";

    private OutputStream outputStream;

    /** A suitable Response object in which to store status, headers, content and mime-type. */
    private Response response;

    /**
     * Convenience method to decode a text string.
     * @param input
     * @return
     */
    public static String decodeURL( String input ) {
        // Returns null if decoding throws, e.g. on a malformed escape such as "%zz". In doCommand
        // a null then fails URL parsing and is reported as a bad hash.
        try {
            return URLDecoder.decode( input, "UTF-8" );
        } catch ( Exception e ) {
            // ignore - unlikely
            return null;
        }
    }

    /**
     * One way hash used for validating redirection attempts.
     * @param remotePasswordHash
     * @param location
     * @return
     */
    public static String generateRedirectorHash( String remotePasswordHash, String location ) {
        // MD5 over the plain concatenation of password hash and location, with no separator.
        // testHash also accepts the same input with the role appended.
        return FusionReactor.md5( remotePasswordHash + location );
    }

    @Override
    public void doCommand( Object[] objects ) {
        // objects[0] must be the source InetAddress and objects[1] the Response. All output goes
        // into that Response.
        response = ( (Response) objects[1] );
        String mode = ( String ) parameters.get( "mode" );
        // A missing or empty mode means catch.
        if ( mode == null || mode.equals( "" ) ) {
            mode = "catch";
        }
        if ( mode.equals( "catch" ) ) {
            // we're at the receiving end.
            InetAddress sourceAddress = ( (InetAddress) objects[0] );
            if ( !isInWhitelist( sourceAddress ) ) {
                doUnauthorized(
                    ERROR_WHITELIST + ": IP " + sourceAddress.getHostAddress()
                        + " is not in whitelist for this instance.");
                return;
            }

            // Every parameter other than hash, location and role is re-encoded and forwarded.
            // Because they come from a HashMap, their order in the query is not fixed.
            String c = "?";
            String hash = (String) parameters.get( "hash" );
            String location = ( String ) parameters.get( "location" );
            String role = ( String ) parameters.get( "role" );

            // strip out the known params (hash, location, role) & pass the rest on.
            Map passParamMap = new HashMap();
            passParamMap.putAll( parameters );
            passParamMap.remove( "hash" );
            passParamMap.remove( "location" );
            passParamMap.remove( "role" );
            // URL encode each name and value.
            StringBuffer passBuffer = new StringBuffer();
            for ( Iterator it = passParamMap.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry entry = ( Map.Entry ) it.next();
                if ( passBuffer.length() > 0 ) {
                    passBuffer.append( "&" );
                }
                // The one-argument URLEncoder.encode uses the platform default charset.
                passBuffer.append( URLEncoder.encode( String.valueOf( entry.getKey() ) ) ).append( "=" )
                          .append( URLEncoder.encode( String.valueOf( entry.getValue() ) ) );
            }
            String passParams = passBuffer.toString();
            if ( passParams.length() > 0 ) {
                passParams = c + passParams;
            }
            // ensure we have a valid hash and location
            if ( hash == null || hash.equals( "" ) ) {
                doError( "Blank or missing MD5 hash" );
                return;
            }

            if ( location == null || location.equals( "" ) ) {
                doError( "Blank or missing location" );
                return;
            }

            // The location arrives URL-encoded but is hashed in decoded form. The sender must
            // therefore hash before encoding, as throw mode does.
            String decodedURL = decodeURL( location );

            URL locationUrl = null; 
            try {
                locationUrl = new URL(decodedURL);
            } catch ( MalformedURLException e ) {
                // An unparsable location gets the same bad-hash message as a wrong hash.
                doUnauthorized(
                ERROR_BADHASH
                        + ": Bad hashed value - either the redirection location or"
                        + " the secure password is incorrect." );
                return;
            }

            // The role is tested as sent, before the administrator default below. With no role,
            // the first check hashes the text "null" appended, so only the role-less form can
            // match.
            if ( !testHash( hash, decodedURL, role ) ) {
                doUnauthorized(
                ERROR_BADHASH
                        + ": Bad hashed value - either the redirection location or"
                        + " the secure password is incorrect." );
                return;
            }

            if ( role == null ) {
                role = "administrator";
            }

            if ( decodedURL.endsWith( "/" ) ) {
                // just forward to html.
                issueCookie( redirectUrl( "fhtml", null, locationUrl ), role );
            } else {
                // we are specifying something other than html
                if ( passParams.length() > 0 ) {
                    // has extra/additional/passed-through params
                    issueCookie( redirectUrl( "fhtml",
                                              "?mode=main&contentURL=" + locationUrl.getFile() + passParams, locationUrl ),
                                 role );
                } else {
                    // no extra additional/passed-through params
                    issueCookie( redirectUrl( "fhtml",
                                              "?mode=main&contentURL=" + locationUrl.getFile(), locationUrl ),
                                 role );
                }
            }
        } else if ( mode.equals( "throw" ) ) {
            // we're at the sending end.  Query specific server config
            String serverId = ( String ) parameters.get( "serverId" );
            String page = ( String ) parameters.get( "page" );

            if ( serverId == null || serverId.equals( "" ) ) {
                doError( "Blank or missing serverId" );
                return;
            }

            // Servers are configured as remoting.server.0 to count-1, each with id, url and
            // password. A count of 0 means no server matches.
            int serverCount = configuration.getIntValue( "remoting.server.count", 0 );
            String requestedServer = "";
            for ( int i = 0; i < serverCount; i++ ) {
                if ( configuration.getStringValue( "remoting.server." + i + ".id", "" ).equals( serverId ) ) {
                    requestedServer = i + "";
                    // Setting i to serverCount ends the loop, so the first matching id wins.
                    i = serverCount;
                }
            }

            if ( !requestedServer.equals( "" ) ) {
                String location = configuration.getStringValue( "remoting.server." + requestedServer + ".url", "" );

                String redirectLocation = location;

                // ensure we have the appropriate slash
                if ( !( location.endsWith( "/" ) || location.endsWith( "\\" ) ) ) {
                    redirectLocation = redirectLocation + "/";
                    location = location + "/";
                }
                // only add the page if requested
                if ( page != null && !page.equals( "" ) ) {
                    redirectLocation = redirectLocation + page;
                }

                // The configured password stands in for the password hash in the hash input. It
                // must equal the remote Administrator's password hash for the remote testHash to
                // match.
                String hash = configuration.getStringValue( "remoting.server." + requestedServer + ".password", "" );
                // construct the hash - note that this gets modified below and tested before anything is actually thrown.
                String doubleHash = FusionReactor.md5(hash + redirectLocation + this.getUser().getRole().getName());
                // construct the final location
                String finalLocation = location + "fredirect.cfm?location=" + URLEncoder.encode( redirectLocation ) + "&role=" + this.getUser().getRole().getName() + "&hash=" + doubleHash;
                // test the location.  We don't want to throw something that will sit in the users browser as a bad location.
                if ( isValid( finalLocation ) ) {
                    // go ahead and forward.
                    throwRedirect( finalLocation );
                } else {
                    // remember, we're not actually forwarding, its a get, and back-end tester so don't need current user
                    // perhaps they don't have a Login but ARE accessing the instance.
                    // recalculate so the hash works again
                    doubleHash = FusionReactor.md5(
                            hash + redirectLocation );
                    // Fallback after the probe with the role failed: role and its hash part are
                    // left out, matching testHash's role-less form. This URL is thrown without a
                    // probe.
                    finalLocation = location + "fredirect.cfm?location=" + URLEncoder.encode( redirectLocation ) + "&hash=" + doubleHash;
                    // go ahead and forward.
                    throwRedirect( finalLocation );
                }
            }
        }
    }

    /**
     * Makes a real request to the candidate URL with a 5000 timeout. The URL is valid unless the
     * reply contains ERR_BADHASH, and any connection or I/O failure counts as invalid, which also
     * leads to the role-less fallback.
     */
    private boolean isValid( String url ){
        // do a real test to ensure we do not send a bad hash!
        try{
            GuardedUrlConnection urlc = new GuardedUrlConnection(new URL(url),5000,new HashMap());
            urlc.connect();
            String content = urlc.getContent();
            if(content.lastIndexOf("ERR_BADHASH")<0){
                return true;
            }else{
                // if the string gets found then it is invalid
                return false;
            }
        }catch(MalformedURLException mex){
            // Note: We don't care about the exception.
            // it has failed so we're done here.
            return false;
        }catch(IOException e){
            // Note: We don't care about the exception.
            // it has failed so we're done here.
            return false;
        }
    }

    /**
     * 400 with the bare message as body.
     */
    private void doError( String string ) {
        response.status = "400 Bad Request";
        response.mimeType = "text/html;charset=UTF-8";
        response.data = new ByteArrayInputStream(string.getBytes());
   }

    /**
     * 403 with the message wrapped in a minimal HTML page.
     */
    private void doUnauthorized( String string ) {
        response.status = "403 Forbidden";
        response.mimeType = "text/html;charset=UTF-8";
        String page = "<html><head><title>FusionReactor Redirection Failed</title></head>"
                      + "<body><b>FusionReactor Redirection Failed</b><br><br>"
                      + string + "</body></html>";
        response.data = new ByteArrayInputStream(page.getBytes());
    }

    /**
     * Whitelist test implementation.
     * @param address
     * @return
     */
    private boolean isInWhitelist( InetAddress address ){
        return true;
    }

    /**
     * Dispatch the user to a new location, issuing a new cookie with some authorisation
     * information in the process.
     * @param location
     * @param role
     */
    private void issueCookie( String location, String role ) {
        // Sends a 301 with a Location header and a meta refresh in the body. The cookie
        // authenticates as the user returned for the role.
        response.status = "301 Moved Permanently";
        response.mimeType = "text/html;charset=UTF-8";
        String redirect = "<html><head><meta http-equiv=\"refresh\" content=\"0;url=\"" + location
                          + "\"></head><body/></html>";

        User userForRole = FusionReactor.userManager.getUserForRole(role);

        // no-cache="set-cookie" tells caches not to store the Set-Cookie header with the response.
        response.addHeader("Cache-Control","no-cache=\"set-cookie\"");
        response.addHeader("Set-Cookie", FusionReactor.getCookieName() + "="
                             + UserManager.generateAuthenticationCookie(userForRole) + ";Path=/;HttpOnly");
        response.addHeader("Location", location);
        response.data = new ByteArrayInputStream(redirect.getBytes());
    }

    /**
     * Dispatch to a new location but don't issue a cookie.
     * @param location
     */
    private void throwRedirect( String location ) {
        response.status = "301 Moved Permanently";
        response.mimeType = "text/html;charset=UTF-8";
        String redirect = "<html><head><meta http-equiv=\"refresh\" content=\"0;url=\"" + location
                          + "\"></head><body/></html>";
        response.addHeader("Location", location);
        response.data = new ByteArrayInputStream(redirect.getBytes());
    }

    /**
     * Validate the hash against the expected value.
     * @param hash
     * @param location
     * @param role
     * @return
     */
    private boolean testHash( String hash, String location, String role ) {
        // try using the role.
        String localPasswordHash = FusionReactor.userManager.getUser( "Administrator" ).getPasswordHash();
        // The password hash always comes from the "Administrator" user, whatever role was
        // requested. The role-appended form is tried first, then the role-less form.
        if ( FusionReactor.md5( localPasswordHash + location+role ).equals(
            hash ) ) {
            return true;
        }
        
        // if it failed, try without the role (backwards compat.)
        if ( FusionReactor.md5( localPasswordHash + location ).equals(
            hash ) ) {
            return true;
        }
        return false;
    }

    /**
     * Construct a redirection url pointing at the host and port of the given url
     * @param command
     * @param params
     * @param url
     * @return
     */
    public static final String redirectUrl( String command, String params, URL url ) {
        String linkString = FusionReactor.configuration.getStringValue( "j2ee.path", "" ) + command
                            + FusionReactor.configuration.getStringValue( "j2ee.command_suffix", "" );

        // It is possible that the value of the params that we pass here
        // will already be encoded, so lets not encode everything.
        if ( params != null && !params.equals( "" ) ) {
            // params are appended as given and not encoded again.
            linkString = linkString + params;
        }

        if ( !linkString.startsWith( "/" ) ) {
            linkString = "/" + linkString;
        }
        String port = "";
        // getPort() is -1 when the URL has no explicit port, and then none is written.
        if ( url.getPort() != -1 ) {
            port = ":" + url.getPort();
        }
        return url.getProtocol() + "://" + url.getHost() + port + linkString;
    }
}
