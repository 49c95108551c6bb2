/*
 * Wraps an HTTP response and records what the request code does to it: the status, content type
 * and length, cookies and headers. Each setter stores its value here first and then passes the
 * call on to the wrapped response. A cfid or cftoken cookie is also copied into the FusionRequest,
 * if one has been set. finish() turns the recorded status, cookies and headers into a
 * ShadowServletResponse and makes it the wrapped response. From then on, calls that write or
 * change the response reach that read-only copy and fail.
 */
package com.valbevan.fusionreactor.j2ee.filter.surrogate;

import com.valbevan.fusionreactor.j2ee.core.FusionRequest;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.Vector;

import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * Proxy for HttpServletResponse objects.
 */
public class FusionReactorServletReponseProxy extends HttpServletResponseWrapper {

	/**
	 * Optional; while it is null, addCookie still records and delegates cookies but copies no cfid
	 * or cftoken value.
	 */
	private FusionRequest fusionRequest = null;

	/**
	 * Holds the last status set through setStatus, sendError or sendRedirect on this wrapper, and
	 * 200 if none was set; finish copies it into the shadow.
	 */
	private int statusCode = 200;

	private String statusString;

	/**
	 * Every cookie passed to addCookie, in call order and including null, is kept here; finish
	 * copies the list as it stands at that moment into an array.
	 */
	private Vector cookies = new Vector();

	/**
	 * finish passes this same instance to the shadow, so the shadow's containsHeader answers from
	 * it.
	 */
	private HeaderHandler headerHandler = new HeaderHandler();

	protected PrintWriter writer;

	private String contentType;

	private int contentLength;

	/**
	 * Creates a new FusionReactorServletReponseProxy
	 *
	 * @param response the response object from the filter
	 */
	public FusionReactorServletReponseProxy(HttpServletResponse response) {
		super(response);
	}

	/**
	 * Returns only a length set through this wrapper, or 0 if none was set, never the wrapped
	 * response's own value.
	 */
	public int getContentLength() {
		return contentLength;
	}

	@Override
	public void setContentLength(int len) {
		contentLength = len;
		super.setContentLength(len);
	}

	@Override
	public String getContentType() {
		return contentType;
	}

	@Override
	public void setContentType(String type) {
		contentType = type;
		super.setContentType(type);
	}

	public int getStatus() {
		return statusCode;
	}

	public void sendRedirect(String location) throws IOException {
		super.sendRedirect(location);
		// The status is recorded only after the redirect call returns, so a redirect that throws
		// leaves statusCode as it was.
		statusCode = HttpServletResponse.SC_MOVED_TEMPORARILY;
	}

	/**
	 * Creates a shadow servlet response for this servlet response and makes
	 * it the response this wrapper decorates from now on.
	 *
	 * @throws java.io.IOException declared for callers
	 */
	public void finish() throws IOException {
		// Cookies and status are copied now, so later changes to them never reach the shadow.
		// After the swap, output and setter calls on this wrapper land on the shadow and throw
		// IllegalStateException.
		ShadowServletResponse shadowResponse = new ShadowServletResponse(
				(HttpServletResponse) getResponse(), (Cookie[]) cookies.toArray(
				new Cookie[cookies.size()]), headerHandler, statusCode,
				statusString);
		super.setResponse(shadowResponse);
	}

	@Override
	public void addCookie(Cookie cookie) {
		cookies.add(cookie);
		try {
			// With a null cookie or no FusionRequest, the cookie is still recorded and delegated
			// but its value is not copied into the FusionRequest.
			if (cookie != null && fusionRequest != null) {
				if (cookie.getName().equalsIgnoreCase("cfid")) {
					fusionRequest.setCfid(cookie.getValue());
				} else if (cookie.getName().equalsIgnoreCase("cftoken")) {
					fusionRequest.setCftoken(cookie.getValue());
				}

			}
		} catch (Exception e) {
			// tracking the session cookies is best effort only
		} finally {
			// The finally block passes the cookie on to the wrapped response even if tracking
			// threw.
			super.addCookie(cookie);
		}

	}

	@Override
	public PrintWriter getWriter() throws IOException {
		// After the first call the same writer is returned, so its encoding is fixed by the
		// encoding in effect at that first call.
		if (writer != null) {
			return (writer);
		}

		String charEnc = super.getCharacterEncoding();
		if (charEnc != null) {
			// Wraps this wrapper's getOutputStream, which reaches the current wrapped response.
			writer = new PrintWriter
					(new OutputStreamWriter(getOutputStream(), charEnc));
		} else {
			writer = new PrintWriter(getOutputStream());
		}
		return (writer);
	}

	@Override
	public void sendError(int status) throws IOException {
		statusCode = status;
		super.sendError(status);
	}

	@Override
	public void sendError(int status, String error) throws IOException {
		statusCode = status;
		super.sendError(status, error);
	}

	@Override
	public void setStatus(int status) {
		statusCode = status;
		super.setStatus(status);
	}

	@Override
	public void setStatus(int status, String message) {
		statusCode = status;
		super.setStatus(status, message);
	}

	public void setFusionRequest(FusionRequest fusionRequest) {
		this.fusionRequest = fusionRequest;
	}

	@Override
	public void setDateHeader(String name, long date) {
		// The record holds Date.toString() text, while the wrapped response gets the raw
		// milliseconds to format itself.
		headerHandler.setHeader(name, new Date(date).toString());
		super.setDateHeader(name, date);
	}

	@Override
	public void setHeader(String name, String value) {
		headerHandler.setHeader(name, value);
		super.setHeader(name, value);
	}

	@Override
	public void setIntHeader(String name, int value) {
		headerHandler.setHeader(name, String.valueOf(value));
		super.setIntHeader(name, value);
	}

	@Override
	public void addDateHeader(String name, long date) {
		headerHandler.addHeader(name, new Date(date).toString());
		super.addDateHeader(name, date);
	}

	@Override
	public void addHeader(String name, String value) {
		headerHandler.addHeader(name, value);
		super.addHeader(name, value);
	}

	@Override
	public void addIntHeader(String name, int value) {
		headerHandler.addHeader(name, String.valueOf(value));
		super.addIntHeader(name, value);
	}

	@Override
	public void reset() {
		super.reset();
	}

	@Override
	public void resetBuffer() {
		super.resetBuffer();
	}

	/**
	 * Returns the actual response object this wrapper is decorating.
	 *
	 * @return the original response object
	 */
	@SuppressWarnings("unused")
	private ServletResponse _getFusionReactorWrappedResponse() {
		ServletResponse wrapped = (ServletResponse) super.getResponse();

		if (wrapped != null) {
			try {
				// getDeclaredMethod looks only at the wrapped object's exact class, so this finds
				// the method only when that object is itself one of these proxies.
				Method method = wrapped.getClass()
						.getDeclaredMethod("_getFusionReactorWrappedResponse",
								null);
				method.setAccessible(true);
				// This recurses through nested proxies: proxy A wrapping proxy B wrapping
				// container response R returns R from both A and B.
				wrapped = (ServletResponse) method.invoke(wrapped, null);
			} catch (NoSuchMethodException e) {
				// not another proxy, so this is the original response
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}

		}
		return (wrapped);
	}

}
