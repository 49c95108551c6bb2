/*
 * Wraps an HTTP request and, during construction, tries to decode an AMF3 message from the body,
 * then rewinds the input stream so later readers still see the whole body. Decoding failures are
 * logged as warnings through the plugin platform instead of being thrown.
 */
package com.valbevan.fusionreactor.plugin.amf.types;

import com.valbevan.fusionreactor.plugin.IPluginPlatform;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.logging.Level;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

public class AMFRequestWrapper extends HttpServletRequestWrapper {

	private ServletInputStream inputStream = null;
	private HttpServletRequest request = null;
	private ServletInputStream stream = null;
	private IPluginPlatform platform = null;
	
	public AMFRequestWrapper(HttpServletRequest req, IPluginPlatform platform) {
		super(req);
				
		this.platform = platform;
		request = req;
		AMFMessage requestMessage = null;
		
		try {
			requestMessage = deserializeAMFMessage(req);
		} catch (Exception e) {
			// requestMessage is still null whenever deserialization throws, so this log line
			// carries no detail.
			logRequestException(e, requestMessage);
		}
	}

	public AMFMessage deserializeAMFMessage(HttpServletRequest req) throws IOException {
		// Decoding is tried only on a stream that can be rewound; otherwise null is returned and
		// the body is left unread.
		if( req.getInputStream().markSupported() ) {
			// Under the InputStream contract, reading more than this many bytes may invalidate the
			// mark and make the later reset fail.
			req.getInputStream().mark(10000000);
				
			AMFMessage message = null;
			try {
				DataInputStream inputStream = new DataInputStream(req.getInputStream());
				AMF3Deserializer deserializer = new AMF3Deserializer();
				message = deserializer.deserialize(inputStream);
			} catch( Exception e ) {
				platform.log(  Level.WARNING, "AMF Processing was skipped due to an internal exception.  Check the system error logs for the stack trace.", e);
			} catch( Throwable t ) {	
				platform.log(Level.WARNING,"AMF Processing was skipped due to an internal throwable. Check the system error logs for the stack trace.", new Exception(t));
			} finally {
				// Reset runs after success and failure alike, and an IOException it throws reaches
				// the constructor's catch.
				req.getInputStream().reset();
			}
			
			return message;
		}
		return null;
	}

	/*
	 * 	@param Exception e - Log Exception
	 * 	@param Object detail - Optional detail appended to the log message
	 * 	@return Void - this method logs the exception as a warning.
	 */
	protected void logRequestException(Exception e, final Object detail) {
		String msg = "Error in service";
		if( detail != null ) {
			msg += ", detail=";
			msg += String.valueOf(detail);
		}
	
		platform.log(Level.WARNING,msg,e);
	}


}
