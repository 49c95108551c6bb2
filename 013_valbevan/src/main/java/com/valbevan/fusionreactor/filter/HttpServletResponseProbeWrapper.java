package com.valbevan.fusionreactor.filter;

import com.valbevan.fusionreactor.core.FusionReactor;
import com.valbevan.fusionreactor.core.FusionRequest;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * The Class HttpServletResponseProbeWrapper.
 */
public class HttpServletResponseProbeWrapper extends HttpServletResponseWrapper {

    /** The content length. */
    private int contentLength = -1;

    /** The content type. */
    private String contentType;

    /** The cookies. */
    private Vector cookies = new Vector();

    /** The df. */
    private DateFormat df;

    /** The error. */
    private int error = -1;

    /** The error msg. */
    private String errorMsg;

    /** The headers. */
    private HashMap headers = new HashMap();

    /** The id. */
    private String id = "";

    /** The path. */
    private String path = "";

    /** The print writer. */
    private PrintWriter writer = null;

    /** The redirect. */
    private String redirect;

    /** The request. */
    private HttpServletRequest request = null;

    /** The status. */
    private int status = HttpServletResponse.SC_OK;

    /** The status msg. */
    private String statusMsg;

    /** The stream. */
    private ServletOutputStream stream;

    /** the request */
    private FusionRequest fusionRequest = null;

    /**
     * Instantiates a new http servlet response probe wrapper.
     *
     * @param request
     *            the request
     * @param response
     *            the response
     * @param id
     *            the id
     * @param path
     *            the path
     * @param fusionRequest
     *            the fusion request
     * @throws IOException
     *             Signals that an I/O exception has occurred.
     */
    public HttpServletResponseProbeWrapper(HttpServletRequest request,
                    HttpServletResponse response, String id, String path,
                    FusionRequest fusionRequest) throws IOException {
        super(response);
        this.request = request;
        this.id = id;
        this.path = path;
        this.fusionRequest = fusionRequest; 
        // Modes 1 and 2 record the request when the wrapper is created; mode 2 also tees the body
        // in getOutputStream, and any mode of 2 or more records the response in finish.
        if (FusionReactor.serializerMode == 2
                        || FusionReactor.serializerMode == 1)
            HttpTransactionXmlSerializer.requestToXml(request, id, path, fusionRequest);
        // The formatter must exist before any date header is recorded; it uses the default locale
        // and is not thread-safe, which is fine for a single response.
        df = DateFormat.getDateTimeInstance();
    }

    /**
     * Adds the cookie.
     *
     * @param cookie
     *            the cookie
     */
    public void addCookie(Cookie cookie) {
        super.addCookie(cookie);
        cookies.add(cookie);
    }

    /**
     * Adds the date header.
     *
     * @param name
     *            the name
     * @param date
     *            the date
     */
    public void addDateHeader(String name, long date) {
        super.addDateHeader(name, date);
        // Header names are map keys that match case-sensitively, so "X-A" and "x-a" are recorded
        // separately even though HTTP treats them as the same.
        if (headers.containsKey(name)) {
            ((Vector) headers.get(name)).add(df.format(new Date(date)));
        } else {
            // The first value for a name is recorded here without setting it on the wrapped
            // response again.
            Vector dates = new Vector();
            dates.add(df.format(new Date(date)));
            headers.put(name, dates);
        }
    }

    /**
     * Adds the header.
     *
     * @param name
     *            the name
     * @param value
     *            the value
     */
    public void addHeader(String name, String value) {
        super.addHeader(name, value);
        recordAddedHeader(name, value);
    }

    /**
     * Adds the header2.
     *
     * @param name
     *            the name
     * @param value
     *            the value
     */
    public void recordAddedHeader(String name, String value) {
        // Content-Type is kept separately and never goes into the headers map.
        if (name.equalsIgnoreCase("Content-Type")) {
            contentType = value;
        } else if (headers.containsKey(name)) {
            ((Vector) headers.get(name)).add(value);
        } else {
            // The first value for a name is recorded through recordHeader, without reaching the
            // wrapped response again.
            recordHeader(name, value);
        }
    }

    /**
     * Adds the int header.
     *
     * @param name
     *            the name
     * @param value
     *            the value
     */
    public void addIntHeader(String name, int value) {
        super.addIntHeader(name, value);
        recordAddedIntHeader(name, value);
    }

    /**
     * Adds the int header2.
     *
     * @param name
     *            the name
     * @param value
     *            the value
     */
    public void recordAddedIntHeader(String name, int value) {
        // Unlike recordAddedHeader, Content-Type is not special-cased here.
        if (headers.containsKey(name)) {
            ((Vector) headers.get(name)).add("" + value);
        } else {
            recordIntHeader(name, value);
        }
    }

    /**
     * Finish.
     */
    public void finish() {
        try {
            // The tee is finished before the response is serialized so its recorded copy of the
            // body is complete.
            if (writer != null) {
                writer.flush();
            }
            if (stream instanceof TeedServletOutputStream) {
                ((TeedServletOutputStream) stream).finish();
            }
        } catch (IOException ioe) {
            // ignore it
        }
        // Serialization errors are ignored so a failed capture never affects the client response.
        try {
            if (FusionReactor.serializerMode >= 2)
                HttpTransactionXmlSerializer.responseToXml(request, this, id, path);
        } catch (IOException ioe) {
            // ignore it
        }
    }

    /**
     * Gets the content length.
     *
     * @return the content length
     */
    public int getContentLength() {
        return contentLength;
    }

    /**
     * Gets the content type.
     *
     * @return the content type
     */
    public String getContentType() {
        return contentType;
    }

    /**
     * Gets the cookies.
     *
     * @return the cookies
     */
    public Iterator getCookies() {
        if (cookies != null) {
            return cookies.iterator();
        }
        return null;
    }

    /**
     * Gets the error.
     *
     * @return the error
     */
    public int getError() {
        return error;
    }

    /**
     * Gets the error msg.
     *
     * @return the error msg
     */
    public String getErrorMsg() {
        return errorMsg;
    }

    /**
     * Gets the header names.
     *
     * @return the header names
     */
    public Collection<String> getHeaderNames() {
        if (headers != null) {
            return headers.keySet();
        }
        return null;
    }

    /**
     * Gets the headers.
     *
     * @param name
     *            the name
     * @return the headers
     */
    public Vector getHeaders(String name) {
        return headers.containsKey(name) ? (Vector) headers.get(name) : new Vector();
    }

    /**
     * Gets the output stream.
     *
     * @return the output stream
     * @throws IOException
     *             Signals that an I/O exception has occurred.
     */
    public ServletOutputStream getOutputStream() throws IOException {
        // The stream is created on the first call and kept for later calls.
        if (stream != null) {
            return stream;
        }
        if (FusionReactor.serializerMode == 2) {
            stream = new TeedServletOutputStream(super.getOutputStream(),
                            HttpTransactionXmlSerializer.getResponseBodyOutputStream(request, id, path, fusionRequest));
        } else {
            stream = super.getOutputStream();
        }
        return stream;
    }

    /**
     * Gets the redirect.
     *
     * @return the redirect
     */
    public String getRedirect() {
        return redirect;
    }

    /**
     * Gets the status.
     *
     * @return the status
     */
    public int getStatus() {
        return status;
    }

    /**
     * Gets the status msg.
     *
     * @return the status msg
     */
    public String getStatusMsg() {
        return statusMsg;
    }

    /**
     * Gets the writer.
     *
     * @return the writer
     * @throws IOException
     *             Signals that an I/O exception has occurred.
     */
    public PrintWriter getWriter() throws IOException {
        if (writer != null) {
            return writer;
        }
        // Mirrors the servlet rule that a writer cannot follow getOutputStream; getOutputStream
        // itself does not check for an existing writer.
        if (stream != null) {
            throw new java.lang.IllegalStateException("getOutputStream() has already been called for this response");
        }
        String charEnc = super.getCharacterEncoding();

        // use the response character encoding when one is set
        if (charEnc != null) {
            // Without an explicit encoding, the PrintWriter uses the platform default charset.
            writer = new PrintWriter(new OutputStreamWriter(getOutputStream(), charEnc));
        } else {
            writer = new PrintWriter(getOutputStream());
        }
        return writer;
    }

    /**
     * Send error.
     *
     * @param sc
     *            the sc
     * @throws IOException
     *             Signals that an I/O exception has occurred.
     */
    public void sendError(int sc) throws IOException {
        super.sendError(sc);
        error = sc;
    }

    /**
     * Send error.
     *
     * @param sc
     *            the sc
     * @param msg
     *            the msg
     * @throws IOException
     *             Signals that an I/O exception has occurred.
     */
    public void sendError(int sc, String msg) throws IOException {
        super.sendError(sc, msg);
        error = sc;
        errorMsg = msg;
    }

    /**
     * Send redirect.
     *
     * @param location
     *            the location
     * @throws IOException
     *             Signals that an I/O exception has occurred.
     */
    public void sendRedirect(String location) throws IOException {
        super.sendRedirect(location);
        redirect = location;
    }

    /**
     * Sets the content length.
     *
     * @param len
     *            the new content length
     */
    public void setContentLength(int len) {
        super.setContentLength(len);
        recordContentLength(len);
    }

    /**
     * Sets the content length2.
     *
     * @param len
     *            the new content length2
     */
    public void recordContentLength(int len) {
        contentLength = len;
    }

    /**
     * Sets the content type.
     *
     * @param type
     *            the new content type
     */
    public void setContentType(String type) {
        super.setContentType(type);
        contentType = type;
    }

    /**
     * Sets the date header.
     *
     * @param name
     *            the name
     * @param date
     *            the date
     */
    public void setDateHeader(String name, long date) {
        super.setDateHeader(name, date);

        // Replaces any values already recorded under this name, matching set semantics.
        Vector dates = new Vector();
        dates.add(df.format(new Date(date)));

        headers.put(name, dates);
    }

    /**
     * Sets the header.
     *
     * @param name
     *            the name
     * @param value
     *            the value
     */
    public void setHeader(String name, String value) {
        super.setHeader(name, value);
        recordHeader(name, value);
    }

    /**
     * Sets the header2.
     *
     * @param name
     *            the name
     * @param value
     *            the value
     */
    public void recordHeader(String name, String value) {
        if (name.equalsIgnoreCase("Content-Type")) {
            contentType = value;
        } else {
            Vector values = new Vector();
            values.add(value);
            try {
                // Put failures are logged instead of thrown so header recording never breaks the
                // response.
                headers.put(name, values);
            } catch (Exception e) {
                FusionReactorCoreFilter.log("Name: " + name + " Value: "
                                + value, e);
            }
        }
    }

    /**
     * Sets the int header.
     *
     * @param name
     *            the name
     * @param value
     *            the value
     */
    public void setIntHeader(String name, int value) {
        super.setIntHeader(name, value);
        recordIntHeader(name, value);
    }

    /**
     * Sets the int header2.
     *
     * @param name
     *            the name
     * @param value
     *            the value
     */
    public void recordIntHeader(String name, int value) {
        Vector values = new Vector();
        values.add("" + value);
        headers.put(name, values);
    }

    /**
     * Sets the status.
     *
     * @param sc
     *            the sc
     */
    public void setStatus(int sc) {
        super.setStatus(sc);
        status = sc;
    }

    /**
     * Sets the status.
     *
     * @param sc
     *            the sc
     * @param sm
     *            the sm
     */
    public void setStatus(int sc, String sm) {
        super.setStatus(sc, sm);
        status = sc;
        statusMsg = sm;
    }
}
