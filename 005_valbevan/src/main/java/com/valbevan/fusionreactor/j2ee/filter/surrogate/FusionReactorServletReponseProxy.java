/*
 * Response wrapper that passes every call on to the container while recording status, content
 * type, content length, cookies and headers. When a FusionRequest has been set, cfid and cftoken
 * cookies are copied onto it. finish() swaps the wrapped response for a ShadowServletResponse
 * built from this recorded state. After that, calls made through this wrapper reach the read-only
 * shadow, and any mutating call throws IllegalStateException.
 */
package com.valbevan.fusionreactor.j2ee.filter.surrogate;

import com.valbevan.fusionreactor.j2ee.core.FusionRequest;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Date;
import java.util.Vector;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

public class FusionReactorServletReponseProxy extends HttpServletResponseWrapper {

    private FusionRequest fusionRequest = null;
    /**
     * Starts as 200 and changes only through the status, error and redirect methods of this
     * wrapper, so getStatus does not see a status set elsewhere on the underlying response.
     */
    private int statusCode = HttpServletResponse.SC_OK;
    private String statusString;

    private Vector cookies = new Vector();
    private HeaderHandler headerHandler = new HeaderHandler();
    protected PrintWriter writer;
    private String contentType;
    /**
     * Stays 0 until setContentLength is called through this wrapper.
     */
    private int contentLength;

    public FusionReactorServletReponseProxy(HttpServletResponse response) {
        super(response);
    }

    public int getContentLength() {
        return contentLength;
    }

    @Override
    public void setContentLength(int len) {
        this.contentLength = len;
        super.setContentLength(len);
    }

    public String getContentType() {
        return contentType;
    }

    @Override
    public void setContentType(String type) {
        this.contentType = type;
        super.setContentType(type);
    }

    public int getStatus() {
        return statusCode;
    }

    /**
     * The recorded status becomes 302 only after the container call returns; if sendRedirect
     * throws, the previous status is kept.
     */
    public void sendRedirect(String location) throws IOException {
        super.sendRedirect(location);
        this.statusCode = HttpServletResponse.SC_MOVED_TEMPORARILY;
    }

    /**
     * The cookie list is copied into an array, but the same HeaderHandler instance is handed to
     * the shadow, so headers recorded later through this handler would still be visible there.
     */
    public void finish() throws IOException {

        setResponse(new ShadowServletResponse((HttpServletResponse) getResponse(),
                (Cookie[]) cookies.toArray(new Cookie[cookies.size()]), this.headerHandler, statusCode, statusString));

    }

    /**
     * The cookie is listed even when it is null. The name test ignores case, so a cookie "CFID"
     * with value "123" leads to setCfid("123"). Any exception from this lookup is swallowed, and
     * the finally block makes sure the container still receives the cookie.
     */
    @Override
    public void addCookie(Cookie cookie) {
        cookies.add(cookie);

        try {
            if (cookie != null && fusionRequest != null) {
                if (cookie.getName().equalsIgnoreCase("cfid")) {
                    fusionRequest.setCfid(cookie.getValue());
                } else if (cookie.getName().equalsIgnoreCase("cftoken")) {
                    fusionRequest.setCftoken(cookie.getValue());
                }
            }
        } catch (Exception ex) {
        } finally {
            super.addCookie(cookie);
        }
    }

    /**
     * The writer is built once and cached. It writes to the wrapped response's output stream, in
     * the response's character encoding or, when that is null, the platform default.
     */
    public PrintWriter getWriter() throws IOException {
        if (writer != null) {
            return (writer);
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
    public void sendError(int status) throws IOException {
        this.statusCode = status;
        super.sendError(status);
    }

    @Override
    public void sendError(int status, String error) throws IOException {
        this.statusCode = status;
        super.sendError(status, error);
    }

    @Override
    public void setStatus(int status) {
        this.statusCode = status;
        super.setStatus(status);
    }

    @Override
    public void setStatus(int status, String arg1) {
        this.statusCode = status;
        super.setStatus(status, arg1);
    }

    public void setFusionRequest(FusionRequest fusionRequest) {
        this.fusionRequest = fusionRequest;
    }

    /**
     * The recorded value is Date.toString() text in the JVM's default format, not the HTTP date
     * text the container writes, so the two copies of the header differ in form.
     */
    @Override
    public void setDateHeader(String name, long date) {
        this.headerHandler.setHeader(name, new Date(date).toString());
        super.setDateHeader(name, date);
    }

    /**
     * Replaces every recorded entry whose name matches with exact case, then appends the new one.
     */
    @Override
    public void setHeader(String name, String value) {
        this.headerHandler.setHeader(name, value);
        super.setHeader(name, value);
    }

    @Override
    public void setIntHeader(String name, int value) {
        this.headerHandler.setHeader(name, String.valueOf(value));
        super.setIntHeader(name, value);
    }

    @Override
    public void addDateHeader(String name, long date) {
        // Appends rather than replaces, so a name can hold several recorded dates.
        this.headerHandler.addHeader(name, new Date(date).toString());
        super.addDateHeader(name, date);
    }

    @Override
    public void addHeader(String name, String value) {
        this.headerHandler.addHeader(name, value);
        super.addHeader(name, value);
    }

    @Override
    public void addIntHeader(String name, int value) {
        this.headerHandler.addHeader(name, String.valueOf(value));
        super.addIntHeader(name, value);
    }

    /**
     * Only the container response is reset; the status, headers and cookies recorded here are
     * kept.
     */
    @Override
    public void reset() {
        super.reset();
    }

    @Override
    public void resetBuffer() {
        super.resetBuffer();
    }

}
