/*
 * Wraps a response and keeps a copy of what is sent: status, error, redirect, cookies, headers,
 * content type and length. In finish, HttpTransactionXmlSerializer.responseToXml reads these when
 * the serializer mode is 2 or more. In modes 1 and 2 the constructor serializes the request at
 * once, and only mode 2 copies the body to the serializer. The public record methods let an outer
 * wrapper copy headers into this one without forwarding them again.
 */
package com.valbevan.fusionreactor.j2ee.filter;

import com.valbevan.fusionreactor.j2ee.core.FusionRequest;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.DateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import javax.servlet.ServletOutputStream;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

public class HttpServletResponseProbeWrapper extends HttpServletResponseWrapper {

	/**
	 * A value of -1 means no content length was set. In the same way, error stays -1 until
	 * sendError is called.
	 */
	private int contentLength = -1;
	private String contentType;
	private Vector cookies = new Vector();
	private DateFormat df;
	private int error = -1;
	private String errorMsg;
	/**
	 * Maps each header name to a Vector of String values. Date headers are stored as text
	 * formatted by df in the default locale, and lookups match the name's exact letter case.
	 */
	private HashMap headers = new HashMap();
	private String id = "";
	private String path = "";

	private PrintWriter writer = null;
	private String redirect;
	private HttpServletRequest request = null;
	private int status = HttpServletResponse.SC_OK;
	private String statusMsg;
	private ServletOutputStream stream;
	private FusionRequest fusionRequest = null;

	/**
	 * Constructor for the HttpServletResponseProbeWrapper object
	 */
	public HttpServletResponseProbeWrapper(HttpServletRequest request, HttpServletResponse response, String id, String path,
										   FusionRequest fusionRequest) throws IOException {
		super(response);
		this.request = request;
		this.id = id;
		this.path = path;
		this.fusionRequest = fusionRequest;
		if (this.fusionRequest.getConfiguration().getSerializerMode() == 2
				|| this.fusionRequest.getConfiguration().getSerializerMode() == 1) {
			HttpTransactionXmlSerializer.requestToXml(request, id, path, fusionRequest);
		}
		df = DateFormat.getDateTimeInstance();
	}

	public void addCookie(Cookie cookie) {
		super.addCookie(cookie);
		cookies.add(cookie);
	}

	@SuppressWarnings("deprecation")
	public void addDateHeader(String name, long date) {
		super.addDateHeader(name, date);
		// Adding to a known name appends a value. An unknown name creates the list here, without
		// forwarding the header again.
		if (headers.containsKey(name)) {
			((Vector) headers.get(name)).add(df.format(new Date(date)));
		} else {
			Vector dates = new Vector();
			dates.add(df.format(new Date(date)));
			headers.put(name, dates);
		}
	}

	public void addHeader(String name, String value) {
		super.addHeader(name, value);
		recordAddedHeader(name, value);
	}

	/**
	 * A Content-Type header replaces contentType instead of adding to the map. A name already in
	 * the map gets another value, and a new name starts a one-value list through recordHeader. The
	 * Content-Type check ignores case, but map keys do not, so "X-A" and "x-a" are kept as
	 * separate lists.
	 */
	public void recordAddedHeader(String name, String value) {
		if (name.equalsIgnoreCase("Content-Type")) {
			contentType = value;
		} else if (headers.containsKey(name)) {
			((Vector) headers.get(name)).add(value);
		} else {
			recordHeader(name, value);
		}
	}

	@Override
	public void addIntHeader(String name, int value) {
		super.addIntHeader(name, value);
		recordAddedIntHeader(name, value);
	}

	/**
	 * Unlike the string version, this has no Content-Type case. The value is stored as decimal
	 * text.
	 */
	public void recordAddedIntHeader(String name, int value) {
		if (headers.containsKey(name)) {
			((Vector) headers.get(name)).add("" + value);
		} else {
			recordIntHeader(name, value);

		}
	}

	/**
	 * The writer is flushed first so its buffered characters reach the teed stream before that
	 * stream is finished. IOExceptions are ignored so that serialization is still attempted. Mode
	 * 1 records values but does not serialize the response.
	 */
	public void finish() {
		try {
			if (writer != null) {
				writer.flush();
			}
			if (stream instanceof TeedServletOutputStream) {
				((TeedServletOutputStream) stream).finish();
			}
		} catch (IOException ioe) {
		}
		try {
			if (fusionRequest.getConfiguration().getSerializerMode() >= 2) {
				HttpTransactionXmlSerializer.responseToXml(request, this, id, path, fusionRequest);
			}
		} catch (IOException ioe) {
		}
	}

	/**
	 * Gets the contentLength attribute of the HttpServletResponseProbeWrapper
	 * object
	 *
	 * @return The contentLength value
	 */
	public int getContentLength() {
		return contentLength;
	}

	/**
	 * Gets the contentType attribute of the HttpServletResponseProbeWrapper
	 * object
	 *
	 * @return The contentType value
	 */
	public String getContentType() {
		return contentType;
	}

	/**
	 * The cookies field is set at construction and never cleared, so an iterator is always
	 * returned.
	 */
	public Iterator getCookies() {
		if (cookies != null) {
			return cookies.iterator();
		}
		return null;
	}

	public int getError() {
		return error;
	}

	public String getErrorMsg() {
		return errorMsg;
	}

	public Collection<String> getHeaderNames() {
		if (headers != null) {
			return headers.keySet();
		}
		return null;
	}

	/**
	 * An unknown name gets a new empty Vector that is not stored in the map.
	 */
	public Vector getHeaders(String name) {
		return headers.containsKey(name) ? (Vector) headers.get(name) : new Vector();
	}

	public ServletOutputStream getOutputStream() throws IOException {
		// Only mode 2 tees the body into the serializer. The stream is created on the first call,
		// and the field keeps it for later calls.
		if (stream != null) {
			return stream;
		}
		if (fusionRequest.getConfiguration().getSerializerMode() == 2) {
			stream = new TeedServletOutputStream(super.getOutputStream(),
					HttpTransactionXmlSerializer.getResponseBodyOutputStream(request, id, path, fusionRequest));
		} else {
			stream = super.getOutputStream();
		}
		return stream;
	}

	public String getRedirect() {
		return redirect;
	}

	public int getStatus() {
		return status;
	}

	public String getStatusMsg() {
		return statusMsg;
	}

	/**
	 * The writer is built over this class's getOutputStream, so text written in mode 2 is copied
	 * too. Asking for a writer after the stream throws IllegalStateException. With no character
	 * encoding, PrintWriter uses the platform default.
	 */
	public PrintWriter getWriter() throws IOException {
		if (writer != null) {
			return (writer);
		}

		if (stream != null) {
			throw new IllegalStateException("getOutputStream() has already been called for this response");
		}

		String charEnc = super.getCharacterEncoding();

		if (charEnc != null) {
			writer = new PrintWriter(new OutputStreamWriter(getOutputStream(), charEnc));
		} else {
			writer = new PrintWriter(getOutputStream());
		}

		return (writer);
	}

	@Override
	public void sendError(int sc) throws IOException {
		// The value is recorded only after the call to the wrapped response returns, so a throwing
		// sendError leaves error at -1.
		super.sendError(sc);
		error = sc;
	}

	@Override
	public void sendError(int sc, String msg) throws IOException {
		super.sendError(sc, msg);
		error = sc;
		errorMsg = msg;
	}

	@Override
	public void sendRedirect(String location) throws IOException {
		super.sendRedirect(location);
		redirect = location;
	}

	@Override
	public void setContentLength(int len) {
		super.setContentLength(len);
		recordContentLength(len);
	}

	public void recordContentLength(int len) {
		contentLength = len;
	}

	public void setContentType(String type) {
		super.setContentType(type);
		contentType = type;
	}

	@SuppressWarnings("deprecation")
	public void setDateHeader(String name, long date) {
		super.setDateHeader(name, date);
		// Unlike addDateHeader, this replaces any earlier values with a single-value list.
		Vector dates = new Vector();
		dates.add(df.format(new Date(date)));
		headers.put(name, dates);
	}

	public void setHeader(String name, String value) {
		super.setHeader(name, value);
		recordHeader(name, value);
	}

	/**
	 * Replaces the list for the name. Content-Type, matched ignoring case, goes to contentType and
	 * is kept out of the map.
	 */
	public void recordHeader(String name, String value) {
		if (name.equalsIgnoreCase("Content-Type")) {
			contentType = value;
		} else {
			Vector values = new Vector();
			values.add(value);
			try {
				headers.put(name, values);
			} catch (Exception e) { // this should never fail...
				Utils.log("Name: " + name + " Value: " + value, e);
			}
		}
	}

	@Override
	public void setIntHeader(String name, int value) {
		super.setIntHeader(name, value);
		recordIntHeader(name, value);
	}

	public void recordIntHeader(String name, int value) {
		Vector values = new Vector();
		values.add("" + value);
		headers.put(name, values);
	}

	@Override
	public void setStatus(int sc) {
		super.setStatus(sc);
		status = sc;
	}

	@Override
	public void setStatus(int sc, String sm) {
		super.setStatus(sc, sm);
		status = sc;
		statusMsg = sm;
	}

	@SuppressWarnings("unused")
	private ServletResponse _getFusionReactorWrappedResponse() {
		ServletResponse sr = super.getResponse();
		if (sr != null) {
			Method m;
			try {
				m = sr.getClass().getDeclaredMethod("_getFusionReactorWrappedResponse", null);
				m.setAccessible(true);
				sr = (ServletResponse) m.invoke(sr, null);
			} catch (NoSuchMethodException e) {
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
