/*
 * Holds a read-only copy of a response after its request has finished. The encoding, buffer size,
 * committed flag and locale are read from the real response once, in the constructor. The cookies,
 * header record and status are passed in by the caller. Getters return these stored values, and
 * containsHeader answers from the header record. Each method that would write output or change the
 * response throws IllegalStateException with one shared message.
 */
package com.valbevan.fusionreactor.j2ee.filter.surrogate;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Locale;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

/**
 * A class that takes in a servlet response and stores all of the headers.
 * This class does not have a servlet output stream but all of its header
 * information is available as a shadow copy of the actual response.
 */
public class ShadowServletResponse implements HttpServletResponse {

	private final String characterEncoding;

	private final int bufferSize;

	/**
	 * This is a snapshot, so a commit of the real response after construction does not show here.
	 */
	private final boolean isCommitted;

	private final Locale locale;

	private final Cookie[] cookies;

	/**
	 * The caller's own instance is kept, so containsHeader reflects any entries the caller adds to
	 * it later.
	 */
	private final HeaderHandler headerHandler;

	private final int status;

	private final String statusString;

	private static final String ISE = "This method is not valid on a closed response.";

	/**
	 * Creates a new copy of a HttpServletResponse object.
	 *
	 * @param responseToCopy HttpServletResponse object to copy
	 */
	public ShadowServletResponse(HttpServletResponse responseToCopy,
								 Cookie[] cookies, HeaderHandler headerHandler, int status, String statusString) {
		// The cookie array and header handler are kept as given, not copied.
		this.cookies = cookies;
		this.headerHandler = headerHandler;
		this.status = status;
		this.statusString = statusString;

		// These four values are read once here; later changes to the real response are not seen.
		characterEncoding = new String(responseToCopy.getCharacterEncoding());
		bufferSize = responseToCopy.getBufferSize();
		isCommitted = responseToCopy.isCommitted();
		locale = responseToCopy.getLocale();

	}

	@Override
	public String getCharacterEncoding() {
		return characterEncoding;
	}

	@Override
	public ServletOutputStream getOutputStream() throws IOException {
		// There is no body stream; output attempts fail fast instead of writing to the real
		// response.
		throw new IllegalStateException(ISE);
	}

	@Override
	public PrintWriter getWriter() throws IOException {
		throw new IllegalStateException(ISE);
	}

	@Override
	public int getBufferSize() {
		return bufferSize;
	}

	public void flushBuffer() throws IOException {
		throw new IllegalStateException(ISE);
	}

	@Override
	public boolean isCommitted() {
		return isCommitted;
	}

	@Override
	public void reset() {
		throw new IllegalStateException(ISE);
	}

	@Override
	public Locale getLocale() {
		return locale;
	}

	@Override
	public void resetBuffer() {
		throw new IllegalStateException(ISE);
	}

	public void setContentLength(int len) {
		throw new IllegalStateException(ISE);
	}

	@Override
	public void setContentType(String type) {
		throw new IllegalStateException(ISE);
	}

	public void setBufferSize(int size) {
		throw new IllegalStateException(ISE);
	}

	public void setLocale(Locale loc) {
		throw new IllegalStateException(ISE);
	}

	public void addCookie(Cookie cookie) {
		throw new IllegalStateException(ISE);
	}

	public boolean containsHeader(String name) {
		// The answer comes from the recorded headers, not from the response that was copied.
		return headerHandler.contains(name);
	}

	public String encodeURL(String url) {
		// TODO implement this
		return null;
	}

	@Override
	public String encodeRedirectURL(String url) {
		// TODO implement this
		return null;
	}

	/** @deprecated */
	public String encodeUrl(String url) {
		return null;
	}

	/** @deprecated */
	public String encodeRedirectUrl(String url) {
		return null;

	}

	public void sendError(int sc, String msg) throws IOException {
		throw new IllegalStateException(ISE);
	}

	@Override
	public void sendError(int sc) throws IOException {
		throw new IllegalStateException(ISE);
	}

	public void sendRedirect(String location) throws IOException {
		throw new IllegalStateException(ISE);
	}

	public void setDateHeader(String name, long date) {
		// Header mutators throw even though a header record exists; the record can only be queried
		// through this class.
		throw new IllegalStateException(ISE);
	}

	public void addDateHeader(String name, long date) {
		throw new IllegalStateException(ISE);
	}

	@Override
	public void setHeader(String name, String value) {
		throw new IllegalStateException(ISE);
	}

	@Override
	public void addHeader(String name, String value) {
		throw new IllegalStateException(ISE);
	}

	public void setIntHeader(String name, int value) {
		throw new IllegalStateException(ISE);
	}

	public void addIntHeader(String name, int value) {
		throw new IllegalStateException(ISE);
	}

	@Override
	public void setStatus(int sc) {
		throw new IllegalStateException(ISE);
	}

	public void setStatus(int sc, String sm) {
		throw new IllegalStateException(ISE);
	}

}
