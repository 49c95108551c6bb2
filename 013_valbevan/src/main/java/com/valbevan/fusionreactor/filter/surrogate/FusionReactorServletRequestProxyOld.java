/*
 * Wraps a request and, when finish() is called, copies its properties into private fields and
 * handler objects so that later calls are answered from that copy instead of the wrapped request.
 * Each overridden getter checks hasFinished: before finish it delegates to the wrapped request,
 * and afterwards it returns the captured value. The request URL, remote address and host,
 * protocol, server name and port, translated path and cookies are captured in the constructor; the
 * rest are captured in extractData during finish. After finish, attribute changes go to a separate
 * AttributeHandler. isUserInRole, getRealPath, getInputStream and getReader throw, and
 * getRequestDispatcher returns null.
 */
package com.valbevan.fusionreactor.filter.surrogate;

import com.valbevan.fusionreactor.core.FusionReactor;
import com.valbevan.fusionreactor.core.FusionRequest;
import com.valbevan.fusionreactor.filter.HttpTransactionXmlSerializer;
import com.valbevan.fusionreactor.filter.TeedServletInputStream;
import com.valbevan.fusionreactor.nanohttpd.NanoHTTPD;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.Principal;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletRequest;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpSession;

public abstract class FusionReactorServletRequestProxyOld extends
        HttpServletRequestWrapper
{
    // Handlers
    private HeaderHandler headerHandler;
    /**
     * Created empty in extractData. After finish it receives every attribute set or removed
     * through this proxy.
     */
    private AttributeHandler attributeHandler;
    private LocaleHandler localeHandler = null;
    private ParameterHandler parameterHandler;

    // Stream handler for request body
    private ServletInputStream inputStream;

    // Our stuff
    private FusionRequest fr;

    // ------------------------------------------------------------
    // Separate storage that replaces stored versions on finish()
    // ------------------------------------------------------------

    private String authType = null;
    /**
     * This field and the ones below hold copies filled by the constructor or by extractData. The
     * getters return them only once hasFinished is true.
     */
    private String contextPath;
    private Cookie cookieArray[];
    private String method;
    private String pathInfo;
    private String pathTranslated;
    private String queryString;
    private String remoteUser;
    private String requestURI;
    private StringBuffer requestURL;
    private String requestedSessionId;
    private String servletPath;
    private HttpSession session = null;
    private Principal principal = null;
    private boolean isRequestedSessionIdFromCookie;
    private boolean isRequestedSessionIdFromURL;
    private boolean isRequestedSessionIdFromUrl;
    private boolean isRequestedSessionIdValid;

    /**
     * After finish it takes values from setCharacterEncoding instead of the wrapped request.
     */
    private String characterEncoding;
    private int contentLength;
    private String contentType;
    /**
     * The serializer stream that receives the teed body copy. It is obtained on the first
     * getInputStream call when serialization is on.
     */
    private OutputStream out;
    private String protocol;
    private BufferedReader reader;
    private String remoteAddr;
    private String remoteHost;
    private String scheme;
    private String serverName;
    private int serverPort;
    private boolean isSecure;
    
    /**
     * Set once, at the end of finish(). Every overridden method branches on it.
     */
    private boolean hasFinished = false;

    public FusionReactorServletRequestProxyOld(HttpServletRequest sr)
    {
        super(sr);

        // Captured in the constructor, unlike most fields, which extractData fills during finish.
        requestURL = super.getRequestURL();

        remoteAddr = super.getRemoteAddr();
        protocol = super.getProtocol();
        remoteHost = super.getRemoteHost();
        serverName = super.getServerName();
        serverPort = super.getServerPort();

        pathTranslated = super.getPathTranslated();

        // The cookies are copied through a Vector into this proxy's own array. The array stays
        // null when the request sent no cookies.
        if (super.getCookies() != null)
        {
            Vector cookies = new Vector();

            cookies.addAll(Arrays.asList(super.getCookies()));

            cookieArray = (Cookie[]) cookies.toArray(new Cookie[0]);
        }
    }

    /**
     * Runs from finish() before hasFinished is set. Its super calls therefore still reach the
     * wrapped request, and this.getSession(false) still delegates instead of returning the session
     * field.
     */
    private void extractData()
    {

        requestedSessionId = super.getRequestedSessionId();
        authType = super.getAuthType();
        remoteUser = super.getRemoteUser();
        principal = super.getUserPrincipal();

        // We need to grab the CFID/JSESSIONID now
        try
        {
            // Passing false means no session is created. When a session exists and a FusionRequest
            // is attached, its id is stored there. Any exception from this lookup is swallowed, so
            // the rest of the capture still runs.
            session = this.getSession(false);

            if (session != null && fr != null)
            {
                String jsessionid = session.getId();
                fr.setJsessionid(jsessionid);
            }
        }
        catch (Exception e)
        {
        }

        // Copies every value of every header, so getHeader and the related methods keep working
        // after finish.
        headerHandler = new HeaderHandler((HttpServletRequest) getRequest());
        attributeHandler = new AttributeHandler(); // Starts empty; request
        // attributes are not copied
        parameterHandler =
                new ParameterHandler(
                        ((HttpServletRequest) getRequest()).getParameterMap());

        // -------- Primitive stuff --------

        contextPath = super.getContextPath();

        // Method, path info and query string are copied as the wrapped request reports them at
        // finish time.
        method = super.getMethod();
        pathInfo = super.getPathInfo();
        queryString = super.getQueryString();

        requestURI = super.getRequestURI();
        servletPath = super.getServletPath();

        // Content length and type, the secure flag and the scheme are copied last. After finish,
        // the matching getters return these values.
        contentLength = super.getContentLength();
        contentType = super.getContentType();
        isSecure = super.isSecure();
        scheme = super.getScheme();
    }

    public void setFusionRequest(FusionRequest fr)
    {
        this.fr = fr;
    }

    public void finish() throws IOException
    {
        // The teed stream is closed first, while the proxy is still unfinished.
        if (inputStream instanceof TeedServletInputStream)
        {
            // Need to ensure we release the stream properly.
            ((TeedServletInputStream) inputStream).close();
        }

        // Prints a trace line to standard error on every finish.
        System.err.println("FusionReactorServletRequestProxy -> finish");
        // Must run before hasFinished is set, because the capture relies on the delegating
        // branches of the getters.
        extractData();

        hasFinished = true;
    }

    /**
     * Lets callers check whether the getters now answer from the captured copy.
     */
    public boolean hasFinished()
    {
        return hasFinished;
    }

    // ############################################################
    //
    // Overridden methods.
    //
    // ############################################################

    public String getAuthType()
    {
        if (hasFinished)
            return authType;

        return super.getAuthType();
    }

    public String getContextPath()
    {
        if (hasFinished)
            return contextPath;

        return super.getContextPath();
    }

    /**
     * Returns the array copied at construction, both before and after finish. It is null when the
     * request had no cookies.
     */
    public Cookie[] getCookies()
    {
        return cookieArray;
    }

    public long getDateHeader(String name) throws IllegalArgumentException
    {

        // After finish, the value is read through this.getHeader, so it comes from the captured
        // HeaderHandler and is parsed by NanoHTTPD.dateParse.
        if (hasFinished)
        {
            try
            {

                // A missing header gives -1. The expected failure is wrapped in
                // IllegalArgumentException, which is what the servlet contract asks for on an
                // unparsable date.
                String value = getHeader(name);
                if (value == null)
                    return -1;
                return NanoHTTPD.dateParse(value).getTime();

            }
            catch (ParseException e)
            {
                throw new IllegalArgumentException(e);
            }
        }

        return super.getDateHeader(name);
    }

    public String getHeader(String name)
    {
        // The HeaderHandler returns the first stored value whose name matches exactly, case
        // included, or null if none does.
        if (hasFinished)
            return headerHandler.getHeader(name);

        return super.getHeader(name);
    }

    public Enumeration getHeaderNames()
    {
        if (hasFinished)
            return headerHandler.getHeaderNames();

        return super.getHeaderNames();
    }

    public Enumeration getHeaders(String name)
    {
        // After finish, a missing name yields null rather than an empty Enumeration.
        if (hasFinished)
            return headerHandler.getHeaders(name);

        return super.getHeaders(name);
    }

    public int getIntHeader(String name)
    {
        if (hasFinished)
        {
            // A value that is present but not numeric, such as "abc", makes Integer.parseInt throw
            // NumberFormatException. A missing header gives -1.
            if (headerHandler.contains(name))
            {
                return Integer.parseInt(headerHandler.getHeader(name));
            }
            else
            {
                return -1;
            }
        }

        return super.getIntHeader(name);
    }

    public String getMethod()
    {
        if (hasFinished)
            return method;

        return super.getMethod();
    }

    public String getPathInfo()
    {
        if (hasFinished)
            return pathInfo;

        return super.getPathInfo();
    }

    public String getPathTranslated()
    {
        // Returns the value captured at construction, whether or not the request has finished.
        return pathTranslated;
    }

    public String getQueryString()
    {
        if (hasFinished)
            return queryString;

        return super.getQueryString();
    }

    public String getRemoteUser()
    {
        if (hasFinished)
            return remoteUser;

        return super.getRemoteUser();
    }

    public String getRequestURI()
    {
        if (hasFinished)
            return requestURI;

        return super.getRequestURI();
    }

    /**
     * After finish, every call returns the same captured StringBuffer, so text appended by one
     * caller is seen by later callers.
     */
    public StringBuffer getRequestURL()
    {
        if (hasFinished)
            return requestURL;

        return super.getRequestURL();
    }

    public String getRequestedSessionId()
    {
        if (hasFinished)
            return requestedSessionId;

        return super.getRequestedSessionId();
    }

    public String getServletPath()
    {
        if (hasFinished)
            return servletPath;

        return super.getServletPath();
    }

    public HttpSession getSession()
    {
        // After finish, this returns the session found by extractData, or null if none existed
        // then. No session is ever created at this point.
        if (hasFinished)
            return session;

        return super.getSession();
    }

    public HttpSession getSession(boolean create)
    {
        if (hasFinished)
            return session;

        return super.getSession(create);
    }

    public Principal getUserPrincipal()
    {
        if (hasFinished)
            return principal;

        return super.getUserPrincipal();
    }

    public boolean isRequestedSessionIdFromCookie()
    {
        if (hasFinished)
            return isRequestedSessionIdFromCookie;

        return super.isRequestedSessionIdFromCookie();
    }

    public boolean isRequestedSessionIdFromURL()
    {
        if (hasFinished)
            return isRequestedSessionIdFromURL;

        return super.isRequestedSessionIdFromURL();
    }

    public boolean isRequestedSessionIdFromUrl()
    {
        if (hasFinished)
            return isRequestedSessionIdFromUrl;

        return super.isRequestedSessionIdFromUrl();
    }

    public boolean isRequestedSessionIdValid()
    {
        if (hasFinished)
            return isRequestedSessionIdValid;

        return super.isRequestedSessionIdValid();
    }

    public boolean isUserInRole(String role)
    {
        // Role checks need the live request, so they are refused once the request is detached.
        if (hasFinished)
            throw new IllegalStateException(
                    "Can't call this on a finished request.");

        return super.isUserInRole(role);
    }

    public Object getAttribute(String name)
    {
        // After finish, only attributes set through this proxy since then are visible.
        if (hasFinished)
            return attributeHandler.getAttribute(name);

        return super.getAttribute(name);
    }

    public Enumeration getAttributeNames()
    {
        if (hasFinished)
        {
            return attributeHandler.getAttributeNames();
        }

        return super.getAttributeNames();
    }

    public String getCharacterEncoding()
    {
        // After finish, this returns whatever setCharacterEncoding stored after that point.
        if (hasFinished)
            return characterEncoding;

        return super.getCharacterEncoding();
    }

    public int getContentLength()
    {
        if (hasFinished)
            return contentLength;

        return super.getContentLength();
    }

    public String getContentType()
    {
        if (hasFinished)
            return contentType;

        return super.getContentType();
    }

    /**
     * Override to ensure we can act as a drop in replacement.
     * 
     * When serialization is enabled the body is teed into the serializer;
     * the same stream is returned on later calls.
     */
    public ServletInputStream getInputStream() throws IOException
    {
        // The body cannot be read once finish has closed and released the stream.
        if (hasFinished)
        {
            throw new IOException(
                    "Can't call getInputStream() on a finished request.");
        }

        if (inputStream == null)
        {
            // Mode 1 or higher tees the body to the serializer, which needs the attached
            // FusionRequest's request id. The stream is created once and reused.
            if (FusionReactor.serializerMode >= 1)
            {
                // We need to serialize the request as well
                out = HttpTransactionXmlSerializer.getRequestBodyOutputStream(
                        this, fr.getRequestId(),
                        FusionReactor.getWriteProbePath(), fr);

                inputStream = new TeedServletInputStream(super
                        .getInputStream(), out);
            }
            else
            {
                inputStream = super.getInputStream();
            }
        }

        return inputStream;
    }

    public Locale getLocale()
    {
        if (hasFinished)
        {
            if (localeHandler == null)
                return null;

            return localeHandler.getLocale();
        }

        return super.getLocale();
    }

    public Enumeration getLocales()
    {
        if (hasFinished)
        {
            if (localeHandler == null)
                return null;

            return localeHandler.getLocales();
        }

        return super.getLocales();
    }

    public String getParameter(String name)
    {
        if (hasFinished)
        {
            // After finish, parameters come from the ParameterHandler built from the wrapped
            // request's parameter map during extractData.
            return parameterHandler.getParameter(name);
        }

        return super.getParameter(name);
    }

    public Map getParameterMap()
    {
        if (hasFinished)
        {
            return parameterHandler.getParameterMap();
        }

        return super.getParameterMap();
    }

    public Enumeration getParameterNames()
    {
        if (hasFinished)
        {
            return parameterHandler.getParameterNames();
        }

        return super.getParameterNames();
    }

    public String[] getParameterValues(String name)
    {
        if (hasFinished)
        {
            return parameterHandler.getParameterValues(name);
        }
        else
            return super.getParameterValues(name);
    }

    public String getProtocol()
    {
        if (hasFinished)
            return protocol;

        return super.getProtocol();
    }

    public BufferedReader getReader() throws IOException
    {
        if (hasFinished)
            throw new IOException(
                    "Can't call getReader() on a finished request");

        if (reader != null)
            return (reader);

        // A reader cannot be made once the raw stream has been handed out. The reader is built on
        // getInputStream, so the tee still applies to it.
        if (inputStream != null)
            throw new IllegalStateException(
                    "getInputStream() has already been called for this response");

        String charEnc = ((HttpServletRequest) getRequest())
                .getCharacterEncoding();
        // A null encoding makes InputStreamReader use the platform default charset.
        if (charEnc != null)
        {
            reader = new BufferedReader(new InputStreamReader(
                    getInputStream(), charEnc));
        }
        else
        {
            reader = new BufferedReader(new InputStreamReader(
                    getInputStream()));
        }

        return (reader);
    }

    public String getRealPath(String path)
    {
        // Resolving a real path needs the live request, so after finish this throws instead.
        if (!hasFinished)
        {
            return super.getRealPath(path);
        }
        else
        {
            throw new IllegalStateException(
                    "Can't call getRealPath(...) on a finished request.");
        }
    }

    public String getRemoteAddr()
    {
        if (hasFinished)
        {
            return remoteAddr;
        }

        return super.getRemoteAddr();
    }

    public String getRemoteHost()
    {
        if (hasFinished)
        {
            return remoteHost;
        }

        return super.getRemoteHost();
    }

    public RequestDispatcher getRequestDispatcher(String path)
    {
        // After finish, no dispatcher is offered and callers receive null.
        if (!hasFinished)
        {
            return super.getRequestDispatcher(path);
        }

        return null;
    }

    public String getScheme()
    {
        if (hasFinished)
        {
            return scheme;
        }

        return super.getScheme();
    }

    public String getServerName()
    {
        if (hasFinished)
        {
            return serverName;
        }

        return super.getServerName();
    }

    public int getServerPort()
    {
        if (hasFinished)
        {
            return serverPort;
        }

        return super.getServerPort();
    }

    public boolean isSecure()
    {
        if (hasFinished)
        {
            return isSecure;
        }

        return super.isSecure();
    }

    public void removeAttribute(String name)
    {
        if (hasFinished)
        {
            // After finish, removal affects only the local handler, never the wrapped request.
            attributeHandler.removeAttribute(name);
        }
        else
        {
            super.removeAttribute(name);
        }
    }

    public void setAttribute(String name, Object value)
    {
        if (hasFinished)
        {
            // After finish, the value is stored only in the local handler, so the wrapped request
            // never sees it.
            attributeHandler.setAttribute(name, value);
        }
        else
        {
            super.setAttribute(name, value);
        }
    }

    public void setCharacterEncoding(String encoding)
            throws UnsupportedEncodingException
    {
        if (hasFinished)
        {
            // After finish, the name is only stored and is not checked, so no
            // UnsupportedEncodingException is raised on this path.
            this.characterEncoding = encoding;
        }
        else
        {
            super.setCharacterEncoding(encoding);
        }
    }

    public void setRequest(ServletRequest request)
    {
        super.setRequest(request);
    }
    
    public ServletRequest getRequest()
    {
        return super.getRequest();
    }
}
