/*
 * Wraps an HTTP response so that both getOutputStream and getWriter send bytes through one lazily
 * created GzipResponseStream. That stream keeps a reference back to this wrapper and reads the
 * deferred content length from it. finish flushes the writer and then finishes the stream. The
 * header and content-length overrides only delegate to the superclass.
 */
package com.valbevan.fusionreactor.filter.gzip;

import com.valbevan.fusionreactor.core.FusionRequest;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

public class GzipResponseWrapper extends HttpServletResponseWrapper {

	private GzipResponseStream outStream = null;
	private PrintWriter writer = null;
	private FusionRequest fr;
	private String deferredContentLength = null;

	public GzipResponseWrapper(HttpServletResponse response, FusionRequest fr) {
		super(response);
		this.outStream = null;
		this.writer = null;
		this.fr = fr;
	}

	public FusionRequest getFusionRequest() {
		return fr;
	}

	/**
	 * The writer is flushed first so that characters still buffered in the PrintWriter reach the
	 * gzip stream before it is finished. Nothing happens if no output stream was ever requested,
	 * and IOExceptions are swallowed.
	 */
	public void finish() {
		try {
			if (outStream != null) {
				if (writer != null)
					writer.flush();
				outStream.finish();
			}
		} catch (IOException ioe) {
		}
	}

	/**
	 * One stream is created and the same instance is returned on every call, so direct and writer
	 * output share one compressor.
	 */
	public ServletOutputStream getOutputStream() throws IOException {
		if (outStream == null) {
			outStream = new GzipResponseStream(super.getOutputStream(), (HttpServletResponse) super.getResponse(), fr, this);
		}
		return outStream;
	}

	/**
	 * The writer sits on this wrapper's getOutputStream, not the container's, so text is
	 * compressed too. With no character encoding set, PrintWriter falls back to the platform
	 * default charset.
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

	/**
	 * GzipResponseStream adds this value as Content-Length only when it writes uncompressed
	 * output. A null value means no header is added.
	 */
	public void setDeferredContentLength(String value) {
		this.deferredContentLength = value;
	}

	public String getDeferredContentLength() {
		return this.deferredContentLength;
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
