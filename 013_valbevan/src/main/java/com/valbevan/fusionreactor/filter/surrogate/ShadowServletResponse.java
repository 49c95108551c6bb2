/*
 * Stands in for an HTTP response after it has finished. At construction it copies the encoding,
 * buffer size, committed flag, locale and content type from a live response, and takes the status
 * and a HeaderHandler from the caller. Getters answer from those stored values, and header lookups
 * go to the HeaderHandler. Every method that would write output, change headers, status or
 * settings, or send errors and redirects throws IllegalStateException instead.
 */
package com.valbevan.fusionreactor.filter.surrogate;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Locale;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

public class ShadowServletResponse implements HttpServletResponse {

	private final String characterEncoding;
	private final int bufferSize;
	private final boolean isCommitted;
	private final Locale locale;
	private final String contentType;
	@SuppressWarnings("unused")
	private final Cookie[] cookies;
	private final HeaderHandler headerHandler;
	private final int status;
	@SuppressWarnings("unused")
	private final String statusString;
	/**
	 * Message shared by every IllegalStateException thrown here.
	 */
	private static final String ISE = "This method is not valid on a closed response.";

	/**
	 * The live response is read only during construction and no reference to it is kept, so later
	 * changes to it are not reflected here.
	 */
	public ShadowServletResponse(HttpServletResponse responseToCopy, Cookie[] cookies, HeaderHandler headerHandler, int status, String statusString) {
		this.cookies = cookies;
		this.headerHandler = headerHandler;
		this.status = status;
		this.statusString = statusString;

		// Values fetched from calls to the real response
		characterEncoding = new String(responseToCopy.getCharacterEncoding());
		bufferSize = responseToCopy.getBufferSize();
		isCommitted = responseToCopy.isCommitted();
		locale = responseToCopy.getLocale();
		contentType = responseToCopy.getContentType();
	}

	public String getCharacterEncoding() {
		return characterEncoding;
	}

	public ServletOutputStream getOutputStream() throws IOException {
		// Output streams are refused because the response is treated as closed; callers may only
		// read from this object.
		throw new IllegalStateException(ISE);
	}

	public PrintWriter getWriter() throws IOException {
		throw new IllegalStateException(ISE);
	}

	public int getBufferSize() {
		return bufferSize;
	}

	public void flushBuffer() throws IOException {
		throw new IllegalStateException(ISE);
	}

	public boolean isCommitted() {
		return isCommitted;
	}

	public void reset() {
		throw new IllegalStateException(ISE);
	}

	public Locale getLocale() {
		return locale;
	}

	public void resetBuffer() {
		throw new IllegalStateException(ISE);
	}

	public void setContentLength(int len) {
		throw new IllegalStateException(ISE);
	}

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
		// Answered by the HeaderHandler given at construction, not by the copied response.
		return headerHandler.contains(name);
	}

	public String encodeURL(String url) {
		// Returns null for any input; the three other encode methods do the same.
		return null;
	}

	public String encodeRedirectURL(String url) {
		return null;
	}

	public String encodeUrl(String url) {
		return null;
	}

	public String encodeRedirectUrl(String url) {
		return null;
	}

	public void sendError(int sc, String msg) throws IOException {
		throw new IllegalStateException(ISE);
	}

	public void sendError(int sc) throws IOException {
		throw new IllegalStateException(ISE);
	}

	public void sendRedirect(String location) throws IOException {
		throw new IllegalStateException(ISE);
	}

	/**
	 * Like every header setter here, this throws before recording anything, so the HeaderHandler
	 * is never changed through this object.
	 */
	public void setDateHeader(String name, long date) {
		throw new IllegalStateException(ISE);
	}

	public void addDateHeader(String name, long date) {
		throw new IllegalStateException(ISE);
	}

	public void setHeader(String name, String value) {
		throw new IllegalStateException(ISE);
	}

	public void addHeader(String name, String value) {
		throw new IllegalStateException(ISE);
	}

	public void setIntHeader(String name, int value) {
		throw new IllegalStateException(ISE);
	}

	public void addIntHeader(String name, int value) {
		throw new IllegalStateException(ISE);
	}

	/**
	 * Both setStatus forms throw, so getStatus always reports the constructor argument.
	 */
	public void setStatus(int sc) {
		throw new IllegalStateException(ISE);
	}

	public void setStatus(int sc, String sm) {
		throw new IllegalStateException(ISE);
	}

	public String getContentType() {
		return contentType;
	}

	public void setCharacterEncoding(String charset) {
		throw new IllegalStateException(ISE);
	}

	public void setContentLengthLong(long len) {
		throw new IllegalStateException(ISE);
	}

	/**
	 * The status given at construction.
	 */
	public int getStatus() {
		return status;
	}

	public String getHeader(String name) {
		// A single-value lookup passed straight to the HeaderHandler.
		return headerHandler.getHeader(name);
	}

	public Collection<String> getHeaders(String name) {
		// A null enumeration from the handler becomes an empty list rather than null, so callers
		// can iterate without a check.
		Enumeration values = headerHandler.getHeaders(name);
		return values == null ? new ArrayList<String>() : Collections.list(values);
	}

	/**
	 * Names keep the order in which the handler first enumerates them, since a LinkedHashSet
	 * preserves insertion order.
	 */
	public Collection<String> getHeaderNames() {
		// a name with several values is listed once
		return new LinkedHashSet<String>(Collections.list(headerHandler.getHeaderNames()));
	}

}
