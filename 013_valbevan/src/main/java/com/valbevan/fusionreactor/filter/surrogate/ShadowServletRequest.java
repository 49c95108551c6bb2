package com.valbevan.fusionreactor.filter.surrogate;

import com.valbevan.fusionreactor.core.FusionRequest;
import com.valbevan.fusionreactor.http.HTTP;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.Principal;
import java.text.ParseException;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.servlet.AsyncContext;
import javax.servlet.DispatcherType;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpUpgradeHandler;
import javax.servlet.http.Part;

/**
 * Read-only snapshot of a finished request, which the container may recycle once the request is
 * done. The query methods answer from values captured at construction, the headers and locales from
 * the handlers captured when the request arrived; anything that needs the live request (the body,
 * the session, dispatching, asynchronous processing, authentication) throws IllegalStateException.
 * Attributes are copied too, and may still be changed on the copy.
 */
public class ShadowServletRequest implements HttpServletRequest {

	private static final String ISE = "This method is not valid on a finished request.";

	private final HeaderHandler headerHandler;
	private final LocaleHandler localeHandler;
	private final AttributeHandler attributeHandler;
	private final ParameterHandler parameterHandler;
	@SuppressWarnings("unused")
	private final FusionRequest fusionRequest;

	private final String authType;
	private final Cookie[] cookies;
	private final String method;
	private final String pathInfo;
	private final String pathTranslated;
	private final String contextPath;
	private final String queryString;
	private final String remoteUser;
	private final Principal userPrincipal;
	private final String requestedSessionId;
	private final String requestURI;
	private final String requestURL;
	private final String servletPath;
	private final boolean requestedSessionIdValid;
	private final boolean requestedSessionIdFromCookie;
	private final boolean requestedSessionIdFromURL;
	private final String characterEncoding;
	private final long contentLength;
	private final String contentType;
	private final String protocol;
	private final String scheme;
	private final String serverName;
	private final int serverPort;
	private final String remoteAddr;
	private final String remoteHost;
	private final boolean secure;
	private final int remotePort;
	private final String localName;
	private final String localAddr;
	private final int localPort;
	private final DispatcherType dispatcherType;

	/**
	 * @param requestToCopy the request, still valid
	 * @param headerHandler its headers, captured when it arrived
	 * @param localeHandler its locales, captured when it arrived
	 * @param fusionRequest the tracked request it belongs to
	 */
	public ShadowServletRequest(HttpServletRequest requestToCopy, HeaderHandler headerHandler,
			LocaleHandler localeHandler, FusionRequest fusionRequest) {
		this.headerHandler = headerHandler;
		this.localeHandler = localeHandler;
		this.fusionRequest = fusionRequest;
		this.attributeHandler = new AttributeHandler(requestToCopy);

		Map parameters;
		try {
			parameters = requestToCopy.getParameterMap();
		} catch (RuntimeException re) {
			// a container may refuse once the body has been read another way
			parameters = new HashMap();
		}
		this.parameterHandler = new ParameterHandler(parameters == null ? new HashMap() : parameters);

		Cookie[] original = requestToCopy.getCookies();
		this.cookies = original == null ? null : original.clone();

		authType = requestToCopy.getAuthType();
		method = requestToCopy.getMethod();
		pathInfo = requestToCopy.getPathInfo();
		pathTranslated = requestToCopy.getPathTranslated();
		contextPath = requestToCopy.getContextPath();
		queryString = requestToCopy.getQueryString();
		remoteUser = requestToCopy.getRemoteUser();
		userPrincipal = requestToCopy.getUserPrincipal();
		requestedSessionId = requestToCopy.getRequestedSessionId();
		requestURI = requestToCopy.getRequestURI();
		StringBuffer url = requestToCopy.getRequestURL();
		requestURL = url == null ? null : url.toString();
		servletPath = requestToCopy.getServletPath();
		requestedSessionIdValid = requestToCopy.isRequestedSessionIdValid();
		requestedSessionIdFromCookie = requestToCopy.isRequestedSessionIdFromCookie();
		requestedSessionIdFromURL = requestToCopy.isRequestedSessionIdFromURL();
		characterEncoding = requestToCopy.getCharacterEncoding();
		contentLength = requestToCopy.getContentLength();
		contentType = requestToCopy.getContentType();
		protocol = requestToCopy.getProtocol();
		scheme = requestToCopy.getScheme();
		serverName = requestToCopy.getServerName();
		serverPort = requestToCopy.getServerPort();
		remoteAddr = requestToCopy.getRemoteAddr();
		remoteHost = requestToCopy.getRemoteHost();
		secure = requestToCopy.isSecure();
		remotePort = requestToCopy.getRemotePort();
		localName = requestToCopy.getLocalName();
		localAddr = requestToCopy.getLocalAddr();
		localPort = requestToCopy.getLocalPort();
		dispatcherType = requestToCopy.getDispatcherType();
	}

	public String getAuthType() {
		return authType;
	}

	public Cookie[] getCookies() {
		return cookies;
	}

	/**
	 * @return the date, -1 when the header is missing
	 * @throws IllegalArgumentException when the header is not a date
	 */
	public long getDateHeader(String name) {
		String value = getHeader(name);
		if (value == null) {
			return -1;
		}
		try {
			return HTTP.dateParse(value).getTime();
		} catch (ParseException e) {
			throw new IllegalArgumentException(e);
		}
	}

	public String getHeader(String name) {
		return headerHandler.getHeader(name);
	}

	@SuppressWarnings("unchecked")
	public Enumeration<String> getHeaders(String name) {
		Enumeration headers = headerHandler.getHeaders(name);
		return headers == null ? Collections.<String>emptyEnumeration() : headers;
	}

	@SuppressWarnings("unchecked")
	public Enumeration<String> getHeaderNames() {
		return headerHandler.getHeaderNames();
	}

	/**
	 * @return the value, -1 when the header is missing
	 * @throws NumberFormatException when the header is not a number
	 */
	public int getIntHeader(String name) {
		String value = getHeader(name);
		return value == null ? -1 : Integer.parseInt(value.trim());
	}

	public String getMethod() {
		return method;
	}

	public String getPathInfo() {
		return pathInfo;
	}

	public String getPathTranslated() {
		return pathTranslated;
	}

	public String getContextPath() {
		return contextPath;
	}

	public String getQueryString() {
		return queryString;
	}

	public String getRemoteUser() {
		return remoteUser;
	}

	/**
	 * Roles cannot be checked once the request is gone, so no role is granted.
	 */
	public boolean isUserInRole(String role) {
		return false;
	}

	public Principal getUserPrincipal() {
		return userPrincipal;
	}

	public String getRequestedSessionId() {
		return requestedSessionId;
	}

	public String getRequestURI() {
		return requestURI;
	}

	public StringBuffer getRequestURL() {
		return requestURL == null ? null : new StringBuffer(requestURL);
	}

	public String getServletPath() {
		return servletPath;
	}

	public HttpSession getSession(boolean create) {
		throw new IllegalStateException(ISE);
	}

	public HttpSession getSession() {
		throw new IllegalStateException(ISE);
	}

	public String changeSessionId() {
		throw new IllegalStateException(ISE);
	}

	public boolean isRequestedSessionIdValid() {
		return requestedSessionIdValid;
	}

	public boolean isRequestedSessionIdFromCookie() {
		return requestedSessionIdFromCookie;
	}

	public boolean isRequestedSessionIdFromURL() {
		return requestedSessionIdFromURL;
	}

	public boolean isRequestedSessionIdFromUrl() {
		return requestedSessionIdFromURL;
	}

	public boolean authenticate(HttpServletResponse response) {
		throw new IllegalStateException(ISE);
	}

	public void login(String username, String password) {
		throw new IllegalStateException(ISE);
	}

	public void logout() {
		throw new IllegalStateException(ISE);
	}

	public Collection<Part> getParts() {
		throw new IllegalStateException(ISE);
	}

	public Part getPart(String name) {
		throw new IllegalStateException(ISE);
	}

	public <T extends HttpUpgradeHandler> T upgrade(Class<T> handlerClass) {
		throw new IllegalStateException(ISE);
	}

	public Object getAttribute(String name) {
		return attributeHandler.getAttribute(name);
	}

	@SuppressWarnings("unchecked")
	public Enumeration<String> getAttributeNames() {
		return attributeHandler.getAttributeNames();
	}

	public String getCharacterEncoding() {
		return characterEncoding;
	}

	public void setCharacterEncoding(String env) throws UnsupportedEncodingException {
		throw new IllegalStateException(ISE);
	}

	public int getContentLength() {
		return (int) contentLength;
	}

	public long getContentLengthLong() {
		return contentLength;
	}

	public String getContentType() {
		return contentType;
	}

	public ServletInputStream getInputStream() throws IOException {
		throw new IllegalStateException(ISE);
	}

	public String getParameter(String name) {
		return parameterHandler.getParameter(name);
	}

	@SuppressWarnings("unchecked")
	public Enumeration<String> getParameterNames() {
		return parameterHandler.getParameterNames();
	}

	public String[] getParameterValues(String name) {
		return parameterHandler.getParameterValues(name);
	}

	@SuppressWarnings("unchecked")
	public Map<String, String[]> getParameterMap() {
		return Collections.unmodifiableMap(parameterHandler.getParameterMap());
	}

	public String getProtocol() {
		return protocol;
	}

	public String getScheme() {
		return scheme;
	}

	public String getServerName() {
		return serverName;
	}

	public int getServerPort() {
		return serverPort;
	}

	public BufferedReader getReader() throws IOException {
		throw new IllegalStateException(ISE);
	}

	public String getRemoteAddr() {
		return remoteAddr;
	}

	public String getRemoteHost() {
		return remoteHost;
	}

	public void setAttribute(String name, Object o) {
		attributeHandler.setAttribute(name, o);
	}

	public void removeAttribute(String name) {
		attributeHandler.removeAttribute(name);
	}

	public Locale getLocale() {
		return localeHandler.getLocale();
	}

	@SuppressWarnings("unchecked")
	public Enumeration<Locale> getLocales() {
		return localeHandler.getLocales();
	}

	public boolean isSecure() {
		return secure;
	}

	public RequestDispatcher getRequestDispatcher(String path) {
		throw new IllegalStateException(ISE);
	}

	public String getRealPath(String path) {
		throw new IllegalStateException(ISE);
	}

	public int getRemotePort() {
		return remotePort;
	}

	public String getLocalName() {
		return localName;
	}

	public String getLocalAddr() {
		return localAddr;
	}

	public int getLocalPort() {
		return localPort;
	}

	public ServletContext getServletContext() {
		throw new IllegalStateException(ISE);
	}

	public AsyncContext startAsync() {
		throw new IllegalStateException(ISE);
	}

	public AsyncContext startAsync(ServletRequest servletRequest, ServletResponse servletResponse) {
		throw new IllegalStateException(ISE);
	}

	public boolean isAsyncStarted() {
		return false;
	}

	public boolean isAsyncSupported() {
		return false;
	}

	public AsyncContext getAsyncContext() {
		throw new IllegalStateException(ISE);
	}

	public DispatcherType getDispatcherType() {
		return dispatcherType;
	}
}
