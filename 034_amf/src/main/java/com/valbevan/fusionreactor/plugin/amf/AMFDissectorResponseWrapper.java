/*
 * Wraps an HTTP response so that each call to getOutputStream builds a new InterposerOutputStream
 * over the real stream, stores it in the AMFStreamProcessor's out field and returns it. Header
 * calls are watched for a chunked Transfer-Encoding, and that flag is passed to the interposer.
 */
package com.valbevan.fusionreactor.plugin.amf;

import java.io.IOException;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

public final class AMFDissectorResponseWrapper extends HttpServletResponseWrapper {

	private final AMFStreamProcessor amfDissectorResponseWrapper;
	/**
	 * Read only when getOutputStream builds the interposer, so a chunked header set after that
	 * call does not reach a stream already handed out.
	 */
	boolean chunked = false;
	
	public AMFDissectorResponseWrapper(AMFStreamProcessor amfStreamProcessor, HttpServletResponse response) {
		super(response);
		this.amfDissectorResponseWrapper = amfStreamProcessor;
	}
	
	public ServletOutputStream getOutputStream() throws IOException {
		amfDissectorResponseWrapper.out = new InterposerOutputStream(super.getOutputStream(), 
																	 amfDissectorResponseWrapper,
																	 chunked);
		return amfDissectorResponseWrapper.out;
	}

	public void setHeader(String name, String value) {
		// The name is matched case-sensitively as a prefix, while the value is compared ignoring
		// case.
		if( name.startsWith("Transfer-Encoding") &&
			value.equalsIgnoreCase("chunked") ) {
			chunked = true;
		}
		super.setHeader(name, value);
	}

	public void addHeader(String name, String value) {
		if( name.startsWith("Transfer-Encoding") &&
			value.equalsIgnoreCase("chunked") ) {
			chunked = true;
		}
		super.addHeader(name, value);
	}
	
	
	
}
