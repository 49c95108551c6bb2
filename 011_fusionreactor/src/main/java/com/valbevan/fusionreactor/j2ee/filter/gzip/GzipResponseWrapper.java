package com.valbevan.fusionreactor.j2ee.filter.gzip;

import com.valbevan.fusionreactor.j2ee.core.FusionRequest;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.servlet.ServletOutputStream;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * Implementation of <b>HttpServletResponseWrapper</b> that works with the
 * GzipFilter.
 */

public class GzipResponseWrapper extends HttpServletResponseWrapper {

	/**
	 * The ServletOutputStream that has been returned by
	 * <code>getOutputStream()</code>, if any.
	 */
	private GzipResponseStream outStream;

	/**
	 * The PrintWriter that has been returned by <code>getWriter()</code>, if
	 * any.
	 */
	private PrintWriter writer;

	private FusionRequest fr;

	private String deferredContentLength = null;

	
	private boolean gzipContentLengthWorkaroundActive;

	/**
	 * Construct a new instance of this class wrapping the specified response.
	 *
	 * @param response
	 *            The response we are wrapping
	 */
	public GzipResponseWrapper(HttpServletResponse response, FusionRequest fr, boolean gzipContentLengthWorkaroundActive) {
		super(response);
		this.gzipContentLengthWorkaroundActive = gzipContentLengthWorkaroundActive;
		this.outStream = null;
		this.writer = null;
		this.fr = fr;
	}
	
	public FusionRequest getFusionRequest(){
		return (fr);
	}

	public boolean isGzipContentLengthWorkaroundActive() {
		return gzipContentLengthWorkaroundActive;
	}
	
	/**
	 * Exceptions from finishing the stream are swallowed; nothing happens when no output stream
	 * was ever requested.
	 */
	public void finish() {
		if (outStream!=null) {
			try {
				if (writer != null)
					writer.flush();
				outStream.finish();
			} catch (IOException ioe) {
			} 
		}
	}

	/**
	 * Return the servlet output stream associated with this Response.
	 *
	 * @exception IOException
	 *                if an input/output error occurs
	 */
	@Override
	public ServletOutputStream getOutputStream() throws IOException {
		if (outStream == null) {
			// Created lazily once; the stream receives this wrapper so it can reach the deferred
			// content length and workaround flag.
			outStream = new GzipResponseStream(super.getOutputStream(),(HttpServletResponse) super.getResponse(), fr, this);
		}
		return outStream;
	}

	/**
	 * Return the writer associated with this Response.
	 *
	 * @exception IOException
	 *                if an input/output error occurs
	 */
	@Override
	public PrintWriter getWriter() throws IOException {
		// The writer is cached, so the character encoding is read only on the first call.
		if (writer != null)
			return (writer);
		String charEnc = super.getCharacterEncoding();
		if (charEnc != null)
			writer = new PrintWriter(new OutputStreamWriter(getOutputStream(), charEnc));
		else
			writer = new PrintWriter(getOutputStream());
		return (writer);

	}
	
	/**
	 * Stores a content length as a string for later retrieval; nothing in this class applies it to
	 * the response.
	 */
	public void setDeferredContentLength(String value) {
		deferredContentLength = value;
	}
	
	public String getDeferredContentLength() {
		return deferredContentLength;
	}

	@Override
	public void setDateHeader(String name, long date) {
		super.setDateHeader(name, date);
	};

	@Override
	public void setHeader(String name, String value) {
		super.setHeader(name, value);
	};

	@Override
	public void setIntHeader(String name, int value) {
		super.setIntHeader(name, value);
	};

	@Override
	public void addDateHeader(String name, long date) {
		super.addDateHeader(name, date);
	};

	@Override
	public void addHeader(String name, String value) {
		super.addHeader(name, value);
	};

	@Override
	public void addIntHeader(String name, int value) {
		super.addIntHeader(name, value);
	};

	@Override
	public void setContentLength(int length) {
		super.setContentLength(length);
	}; 
	
	private ServletResponse _getFusionReactorWrappedResponse() {
		ServletResponse sr = super.getResponse();
		if (sr != null) {
			try {
				// Lookup uses declared methods only, so the method must be declared on the wrapped
				// object's exact class.
				Method m = sr.getClass().getDeclaredMethod("_getFusionReactorWrappedResponse", null);
				m.setAccessible(true);
				sr = (ServletResponse) m.invoke(sr, null);
			} catch (NoSuchMethodException e) {
				// A response lacking the method ends the chain and is returned unchanged.
				return sr;
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
		return sr;		
	}	
	
}
