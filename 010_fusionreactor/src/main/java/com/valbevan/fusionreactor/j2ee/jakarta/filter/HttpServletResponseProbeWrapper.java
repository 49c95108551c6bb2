package com.valbevan.fusionreactor.j2ee.jakarta.filter;

import com.valbevan.fusionreactor.j2ee.jakarta.core.FusionRequest;

import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpServletResponseWrapper;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

/**
 * Records status, headers, cookies and redirect for serialization while passing every call through
 * to the wrapped response.
 */
public class HttpServletResponseProbeWrapper extends HttpServletResponseWrapper {

    
    private String                    redirect;
    private String                    contentType;
    private int                       status              = HttpServletResponse.SC_OK;
    private int                       contentLength       = -1;
    private int                       error               = -1;
    private PrintWriter               writer              = null;
    private ServletOutputStream       stream;
    private HttpServletRequest        request             = null;
    private String                    id                  = "";
    private String                    path                = "";
    /**
     * Maps a header name to a Vector of its string values; names are case-sensitive keys, unlike
     * Content-Type handling.
     */
    private HashMap                   headers             = new HashMap();
    private Vector                    cookies             = new Vector();
    private String                    statusMsg;
    private String                    errorMsg;
    private DateFormat                df;
    private FusionRequest fusionRequest = null;

    public HttpServletResponseProbeWrapper(HttpServletRequest request, HttpServletResponse response, String id,
            String path,FusionRequest fusionRequest) throws IOException {
        super(response);
        this.request = request;
        this.id = id;
        this.path = path;
        this.fusionRequest = fusionRequest;

        int serializerMode = this.fusionRequest.getConfiguration().getSerializerMode();
        // Modes 1 and 3 serialize the request at construction; tracking types 0 and 2 include
        // headers.
        if (serializerMode == 3
                || serializerMode == 1) {
            int serializerTrackingType = this.fusionRequest.getConfiguration().getSerializerTrackingType();
            if ((serializerTrackingType == 0)
                    || (serializerTrackingType == 2)) {
                HttpTransactionXmlSerializer.requestToXml(request, id, path,fusionRequest);
            }
        }
        // Date headers are stored formatted in the default locale, not in HTTP date format.
        df = DateFormat.getDateTimeInstance();
    }

    
    @Override
    public void addCookie(Cookie cookie) {
        super.addCookie(cookie);
        cookies.add(cookie);
    }

    /**
     * adds the specified date value to the named header.
     * 
     * @param name
     *            the name of the header you want to add the value to.
     * @param date
     *            the date value you want to add to the named header.
     */
    @Override
    public void addDateHeader(String name, long date) {
        super.addDateHeader(name, date);
        if (headers.containsKey(name)) {
            ((Vector) headers.get(name)).add(df.format(new Date(date)));
        } else {
            // The first value for a name is recorded here without forwarding it again.
            Vector dates = new Vector();
            dates.add(df.format(new Date(date)));
            headers.put(name, dates);
        }
    }

    @Override
    public void addHeader(String name, String value) {
        super.addHeader(name, value);
        // The record* methods record without forwarding, so the proxy above can call them after it has
        // already forwarded the header itself.
        recordAddedHeader(name, value);
    }

    public void recordAddedHeader(String name, String value) {
        if (name.equalsIgnoreCase("Content-Type")) {
            contentType = value;
        } else {
            if (headers.containsKey(name)) {
                ((Vector) headers.get(name)).add(value);
            } else {
                // For a new name this records through recordHeader, without forwarding to the wrapped
                // response again.
                recordHeader(name, value);
            }
        }
    }

    @Override
    public void addIntHeader(String name, int value) {
        super.addIntHeader(name, value);
        recordAddedIntHeader(name, value);
    }

    /**
     * adds the value to the header with the specified name.
     * 
     * @param value
     *            is added as a String value to header with name.
     */
    public void recordAddedIntHeader(String name, int value) {
        if (headers.containsKey(name)) {
            ((Vector) headers.get(name)).add("" + value);
        } else {
            recordIntHeader(name, value);
        }
    }

    /**
     * Calls the finish() method of the wrapped stream and serializes the response if configured
     */
    public void finish() {
        try {
            // The tee is finished first so the captured body is complete before the response is
            // serialized.
            if (writer != null) {
                writer.flush();
            }
            if (stream instanceof TeedServletOutputStream) {
                ((TeedServletOutputStream) stream).finish();
            }
        } catch (IOException ioe) {
        }
        try {
            // Modes 2 and above serialize the response; any IOException is ignored.
            if (fusionRequest.getConfiguration().getSerializerMode() >= 2) {
                int serializerTrackingType = fusionRequest.getConfiguration().getSerializerTrackingType();
                if ((serializerTrackingType == 0)
                        || (serializerTrackingType == 2)) {
                    HttpTransactionXmlSerializer.responseToXml(request, this, id, path, fusionRequest);
                }
            }
        } catch (IOException ioe) {
        }
    }

    /**
     * @return the Content Length
     */
    public int getContentLength() {
        return contentLength;
    }

    /**
     * @return the Content Type
     */
    public String getContentType() {
        return contentType;
    }

    /**
     * @return the Cookies
     */
    public Iterator getCookies() {
        if (cookies != null) {
            return cookies.iterator();
        } else {
            return null;
        }
    }

    /**
     * @return the Error Code
     */
    public int getError() {
        return error;
    }

    /**
     * @return the Error Message
     */
    public String getErrorMsg() {
        return errorMsg;
    }

    /**
     * Get all the header names
     * 
     * @return an Iterator of Strings
     */
    public Iterator getProbeWrapperHeaderNames() {
        if (headers != null) {
            return headers.keySet().iterator();
        } else {
            return null;
        }
    }

    /**
     * Get the header by the given name.
     * 
     * @param name
     *            The String of the name of the header to get the value of.
     * 
     * @return The Vector of all the values of this header.
     */
    @Override
    public Vector getHeaders(String name) {
        return headers.containsKey(name) ? (Vector) headers.get(name) : new Vector();
    }

    /**
     * @return the output stream
     * @throws java.io.IOException
     */
    @Override
    public ServletOutputStream getOutputStream() throws IOException {
        if (stream != null)
            return (stream);
        if ((fusionRequest.getConfiguration().getSerializerMode() >= 2)
                && ((fusionRequest.getConfiguration().getSerializerTrackingType() == 1) || (fusionRequest
                        .getConfiguration().getSerializerTrackingType() == 2))) {
            // Tracking types 1 and 2 capture the body by teeing output into the serializer's
            // stream.
            stream = new TeedServletOutputStream(super.getOutputStream(),
                    HttpTransactionXmlSerializer.getResponseBodyOutputStream(request, this.id, this.path, fusionRequest));
        } else {
            stream = super.getOutputStream();
        }
        return stream;
    }

    /**
     * @return the redirect destination
     */
    public String getRedirect() {
        return redirect;
    }

    /**
     * @return the HTTP status of this response
     */
    public int getStatus() {
        return status;
    }

    /**
     * @return the status message
     */
    public String getStatusMsg() {
        return statusMsg;
    }

    /**
     * get the Writer for the stream
     * 
     * @return Writer the writer
     * @throws java.io.IOException
     */
    @SuppressWarnings("resource")
    @Override
    public PrintWriter getWriter() throws IOException {
        if (writer != null)
            return (writer);
        // After getOutputStream() a writer is refused, following the servlet contract.
        if (stream != null)
            throw new IllegalStateException("getOutputStream() has already been called for this response");
        // Lookup the response character encoding
        String charEnc = super.getCharacterEncoding();
        
        if (charEnc != null) {
            writer = new PrintWriter(new OutputStreamWriter(getOutputStream(), charEnc)); 
        } else {
            // Without a character encoding the PrintWriter uses the platform default charset.
            writer = new PrintWriter(getOutputStream());
        }
        return (writer);
    }

    /**
     * Sends the error and records the error code
     * 
     * @throws java.io.IOException
     */
    @Override
    public void sendError(int sc) throws IOException {
        super.sendError(sc);
        error = sc;
    }

    /**
     * @param sc must be a valid integer
     * @param msg the error message
     * @throws java.io.IOException
     */
    @Override
    public void sendError(int sc, String msg) throws IOException {
        super.sendError(sc, msg);
        error = sc;
        errorMsg = msg;
    }

    /**
     * @param location
     * @throws java.io.IOException
     */
    @Override
    public void sendRedirect(String location) throws IOException {
        super.sendRedirect(location);
        redirect = location;
    }

    /**
     * @param len must be a valid integer.
     */
    @Override
    public void setContentLength(int len) {
        super.setContentLength(len);
        recordContentLength(len);
    }

    /**
     * @param len
     */
    public void recordContentLength(int len) {
        contentLength = len;
    }

    /**
     * @param type the type of the content.
     */
    @Override
    public void setContentType(String type) {
        super.setContentType(type);
        contentType = type;
    }

    /**
     * @param name is the header variable name
     * @param date is the value to place in the header variable.
     */
    @Override
    public void setDateHeader(String name, long date) {
        super.setDateHeader(name, date);
        Vector dates = new Vector();
        dates.add(df.format(new Date(date)));
        headers.put(name, dates);
    }

    /**
     * Set a header
     * 
     * @param name The String of the name of the header
     * @param value The String of the value of the header
     */
    @Override
    public void setHeader(String name, String value) {
        super.setHeader(name, value);
        recordHeader(name, value);
    }

    /*
     * @param name is the name of the response header.
     * 
     * @param value is the value of the response header.
     */
    public void recordHeader(String name, String value) {

        // Content-Type is kept only in contentType, not in the header map.
        if (name.equalsIgnoreCase("Content-Type")) {
            contentType = value;
        } else {
            Vector values = new Vector();
            values.add(value);
            try {
                headers.put(name, values);
            } catch (Exception e) {
                Utils.log("Name: " + name + " Value: " + value, e);
            }

        }
    }

    /**
     * @param name
     * @param value the integer value of the header.
     */
    @Override
    public void setIntHeader(String name, int value) {
        super.setIntHeader(name, value);
        recordIntHeader(name, value);
    }

    /**
     * added the Int value to the header with the specified name.
     * 
     * @param value is added as a String value to the name specified
     */
    public void recordIntHeader(String name, int value) {
        // Unlike recordHeader, this stores Content-Type in the header map rather than in
        // contentType.
        Vector values = new Vector();
        values.add("" + value);
        headers.put(name, values);
    }

    /**
     * @param sc must be a valid integer.
     */
    @Override
    public void setStatus(int sc) {
        super.setStatus(sc);
        status = sc;
    }

    /**
     * @param sc must be a valid integer
     * @param sm is a status message
     */
    @Override
    public void setStatus(int sc, String sm) {
        super.setStatus(sc, sm);
        status = sc;
        statusMsg = sm;
    }
    
    //--------------------------------------------------------------
    // Follows the chain of FusionReactor proxies down to the response they wrap
    private ServletResponse _getFusionReactorWrappedResponse(){
        // Reflection lets this work through any proxy that declares the same private method; a
        // response without it ends the chain.
        ServletResponse servletResponse = super.getResponse();
        if(servletResponse != null){
            try {
                Method m = servletResponse.getClass().getDeclaredMethod("_getFusionReactorWrappedResponse", null);
                m.setAccessible(true);
                servletResponse = (ServletResponse)m.invoke(servletResponse, null);
            } catch (NoSuchMethodException e) {
                return servletResponse;
            } catch (InvocationTargetException e){
                e.printStackTrace();
            } catch (IllegalAccessException e){
                e.printStackTrace();
            }
        }
        return servletResponse;
    }
}
