package com.valbevan.fusionreactor.j2ee.filter.softkill;

import com.valbevan.fusionreactor.api.FRAPI;
import com.valbevan.fusionreactor.capi.ConfigurationSurrogate;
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
 * SoftKillFilter.
 */

public class SoftKillResponseWrapper extends HttpServletResponseWrapper {

	/**
	 * The ServletOutputStream that has been returned by <code>getOutputStream()</code>, if any.
	 */
	private SoftKillResponseStream outStream = null;

	/**
	 * The PrintWriter that has been returned by <code>getWriter()</code>, if any.
	 */
	private PrintWriter writer = null;
	
	private FusionRequest fr;

	/**
	 * Construct a new instance of this class wrapping the specified response.
	 *
	 * @param response
	 *            The response we are wrapping
	 */
	public SoftKillResponseWrapper(HttpServletResponse response, FusionRequest fr) {

		super(response);
		this.fr = fr;
		FRAPI instance = FRAPI.getInstance();
		// Without a running API instance, no buffer size is applied.
		if (instance == null) return;
		ConfigurationSurrogate runningConfiguration = instance.getRunningConfiguration();
		try {
			if (runningConfiguration.getBooleanValue("crashprotection.buffering.active", false)) {
				// Buffering applies only when enabled in the running configuration; the default
				// size is 1048575 bytes, one below one mebibyte.
				super.setBufferSize(runningConfiguration.getIntValue("crashprotection.buffering.buffersize", 1048575));
			}
		} catch (Exception ignore) {
			
		}
	}

	/**
	 * Flush all bytes for the current response to the client immediately.
	 *
	 */
	public void flushBuffer() throws IOException {
		// The writer and wrapper stream are flushed before the container buffer so their bytes
		// reach the container first.
		if (writer != null)
			this.writer.flush();
		if (outStream != null)
			this.outStream.flush();
		super.flushBuffer();
	}

	/**
	 * Return the servlet output stream associated with this Response.
	 *
	 * @exception IOException
	 *                if an input/output error occurs
	 */
	public ServletOutputStream getOutputStream() throws IOException {

		if (outStream == null)
			outStream = new SoftKillResponseStream(super.getOutputStream(), fr);
		return (outStream);

	}

	/**
	 * Return the writer associated with this Response.
	 *
	 * @exception IOException
	 *                if an input/output error occurs
	 */
	public PrintWriter getWriter() throws IOException {
		// The cached writer is returned, so the encoding chosen on the first call stays fixed.
		if (writer != null)
			return (writer);
		String charEnc = super.getCharacterEncoding();
		if (charEnc != null)
			writer = new PrintWriter(new OutputStreamWriter(getOutputStream(), charEnc));
		else
			writer = new PrintWriter(getOutputStream());
		return (writer);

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
				// Only a method declared on the wrapped object's exact class is found.
				Method m = sr.getClass().getDeclaredMethod("_getFusionReactorWrappedResponse", null);
				m.setAccessible(true);
				sr = (ServletResponse) m.invoke(sr, null);
			} catch (NoSuchMethodException e) {
				// A response without the method is the innermost one and is returned.
				return sr;
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
		// On reflective failure the directly wrapped response is returned.
		return sr;		
	}

}
