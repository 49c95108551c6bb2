/*
 * Response wrapper that hands the application a single SoftKillResponseStream, which getWriter
 * also builds on, so every written byte passes the soft-kill check. When crash-protection
 * buffering is enabled in configuration, the constructor sets the container's buffer size. The
 * header and content-length setters only delegate.
 */
package com.valbevan.fusionreactor.filter.softkill;

import com.valbevan.fusionreactor.core.FusionReactor;
import com.valbevan.fusionreactor.core.FusionRequest;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

public class SoftKillResponseWrapper extends HttpServletResponseWrapper {

	private SoftKillResponseStream outStream = null;
	private PrintWriter writer = null;
	private FusionRequest fr;

	public SoftKillResponseWrapper(HttpServletResponse response, FusionRequest fr) {
		super(response);
		this.fr = fr;
		// Buffering is off by default, and the size falls back to
		// ConfigurationDefaults.CP_BUFFERING_BUFFERSIZE. Any exception from setBufferSize is
		// ignored so that construction still completes.
		if (com.valbevan.fusionreactor.core.FusionReactor.configuration.getBooleanValue("crashprotection.buffering.active", false)) {
			try {
				super.setBufferSize(com.valbevan.fusionreactor.core.FusionReactor.configuration.getIntValue("crashprotection.buffering.buffersize", com.valbevan.fusionreactor.config.ConfigurationDefaults.CP_BUFFERING_BUFFERSIZE));
			} catch (Exception e) {
			}
		}
	}

	/**
	 * The writer is flushed first so its encoded characters reach the stream, then the stream,
	 * then the container. Reversing this would leave text in the PrintWriter. Either may be null
	 * if it was never requested.
	 */
	public void flushBuffer() throws IOException {
		if (writer != null) {
			writer.flush();
		}
		if (outStream != null) {
			outStream.flush();
		}
		super.flushBuffer();
	}

	public ServletOutputStream getOutputStream() throws IOException {
		if (outStream == null) {
			outStream = new SoftKillResponseStream(super.getOutputStream(), fr);
		}
		return outStream;
	}

	/**
	 * The writer wraps this wrapper's stream, not the container's, so text output is also
	 * soft-kill checked. It is cached after the first call.
	 */
	public PrintWriter getWriter() throws IOException {
		if (writer != null) {
			return writer;
		}
		String charEnc = super.getCharacterEncoding();

		if (charEnc != null) {
			writer = new PrintWriter(new OutputStreamWriter(getOutputStream(), charEnc));
		} else {
			writer = new PrintWriter(getOutputStream());
		}

		return this.writer;
	}

	public void setDateHeader(String name, long date) {
		super.setDateHeader(name, date);
	}

	public void setHeader(String name, String value) {
		super.setHeader(name, value);
	}

	public void setIntHeader(String name, int value) {
		super.setIntHeader(name, value);
	}

	public void addDateHeader(String name, long date) {
		super.addDateHeader(name, date);
	}

	public void addHeader(String name, String value) {
		super.addHeader(name, value);
	}

	public void addIntHeader(String name, int value) {
		super.addIntHeader(name, value);
	}

	public void setContentLength(int length) {
		super.setContentLength(length);
	}

}
