/*
 * Routes each request the NanoHTTPD server receives. Favicon requests get a 404, and URIs with no
 * command segment are redirected to the configured j2ee.path. The fserve command serves static
 * files from html_path, and any other command goes to a UniversalCommandProcessor. URIs not
 * starting with j2ee.path get a refresh page pointing to the main view. Configuration is read from
 * FusionReactor.configuration on each request.
 */
package com.valbevan.fusionreactor.nanohttpd;

import com.valbevan.fusionreactor.core.FusionReactor;
import com.valbevan.fusionreactor.core.universalProcessor.ResponseProxy;
import com.valbevan.fusionreactor.core.universalProcessor.UniversalCommandProcessor;
import com.valbevan.fusionreactor.ui.Layout;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RestrictedNanoHTTPD extends NanoHTTPD {

	private UniversalCommandProcessor cp = new UniversalCommandProcessor();
	private final static String LOG_PREFIX = "httpd: ";

    public RestrictedNanoHTTPD(int port, String inetadress) throws IOException {
        super(port,inetadress);
    }
    
    @Override
    public Response serve( String uri, String method, Properties header, Properties parms, OutputStream os, InetAddress remoteAddress )
    {
    	Response response;
    	
    	// Matches favicon.ico anywhere in the URI, not only at the root.
    	if (uri.lastIndexOf("favicon.ico") != -1) return new Response("404 Not Found","text/html;charset=UTF-8","");    		
    		
    	// split drops trailing empty strings, so "/" yields no components and "/fr/x" yields three
    	// ("", "fr", "x"); one component or fewer means nothing follows the root.
    	String[] components = uri.split("/");
  	
    	if(components.length <= 1){	// no command was requested, such as http://localhost:8088/flex/ 
    		debug("[Internal] No FR command specified; request abandoned.");
    		Response respo = new Response("301 Moved Permanently", "text/html;charset=UTF-8", "Redirecting, please wait.");
    		respo.addHeader("Location", FusionReactor.configuration.getStringValue("j2ee.path", "/"));
    		return respo;
    	}
    	
    	// Captures the run of letters and dots after the j2ee.path prefix as the command and the
    	// rest as the remainder; with prefix "/fr/", "/fr/fserve/css/a.css" gives "fserve" and
    	// "/css/a.css".
    	Pattern regex = Pattern.compile("^" + FusionReactor.configuration.getStringValue("j2ee.path", "/") + "([A-Za-z.]*)(.*)");
    	Matcher m = regex.matcher(uri);
    	if(m.find()){
        	@SuppressWarnings("unused")
			String cmd = m.group(1);
			String remainder = m.group(2);
			
			// The static-file command is "fserve" plus the configured command suffix, compared
			// case-insensitively.
			String fserve = "fserve" + FusionReactor.configuration.getStringValue("j2ee.command_suffix", "");
			if(m.group(1).equalsIgnoreCase(fserve)){ // serve a static file
				String uriprefix = Layout.frLink("fserve");        		
    			// The remainder is resolved under the html_path directory; a .js file then has its
    			// MIME type overridden to text/javascript.
    			response = serveFile(remainder, header, new File(FusionReactor.configuration.getStringValue("html_path")), true, uriprefix);
				if(remainder.endsWith(".js")) response.mimeType = "text/javascript";				
    		} else {    			
    			ResponseProxy proxy = new ResponseProxy(os);
    			// The full URI, not just the remainder, goes to the processor, along with a
    			// ResponseProxy over the raw output stream.
    			response = new UniversalCommandProcessor().nanoEntry(uri, method, header, parms, remoteAddress, proxy);	
    		}
			
			// A response not marked served gets "Connection: close", so the client does not keep
			// the connection open.
			if(!response.served)
				response.addHeader("Connection", "close");
        	
    		return response;
    	}
    	
    	else {	// display the default page (currently it's main)
    		// Zero-second meta refresh to the main page link built by Layout.
    		String tag = "<meta http-equiv=\"refresh\" content=\"0;url=" + Layout.frHtml("main") + "\">";
    		return new Response("200 OK", "text/html;charset=UTF-8", tag);
    	}
    }
    
	private static void debug(String message)
    {
        FusionReactor.debug(LOG_PREFIX + message);
    }
	
	public static Response generateNewResponse() {
		return new Response();
		}

}
