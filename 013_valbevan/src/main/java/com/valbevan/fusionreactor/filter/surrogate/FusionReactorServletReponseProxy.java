/*
 * Wraps an HTTP response so that the status, cookies and headers set by downstream code are passed
 * to the wrapped response and also recorded here. Each setter updates its local record and then
 * calls the wrapped response. sendRedirect records its status only after the call returns. When a
 * FusionRequest is attached, cfid and cftoken cookies are copied into it as they are added.
 * finish() then replaces the wrapped response with a ShadowServletResponse built from the recorded
 * cookies, headers and status, so later delegated calls go to that object instead of the original.
 */
package com.valbevan.fusionreactor.filter.surrogate;

import com.valbevan.fusionreactor.core.FusionRequest;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Date;
import java.util.Vector;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

public class FusionReactorServletReponseProxy extends
        HttpServletResponseWrapper
{

    /**
     * Stays null until setFusionRequest is called. While it is null, addCookie skips the
     * cfid/cftoken capture.
     */
    private FusionRequest fusionRequest = null;

    // Status information
    private int statusCode = SC_OK;
    private String statusString;

    // Cookie info
    private Vector cookies = new Vector();

    // Headers
    private HeaderHandler headerHandler = new HeaderHandler();

    /**
     * Created lazily by getWriter and reused, so every call returns the same PrintWriter.
     */
    protected PrintWriter writer;
    private String contentType;
    /**
     * Holds the last value passed to setContentLength and is 0 until then. It is never read back
     * from the wrapped response.
     */
    private int contentLength;

    public FusionReactorServletReponseProxy(HttpServletResponse response)
    {
        super(response);
    }

    public int getContentLength()
    {
        return contentLength;
    }

    public void setContentLength(int len)
    {
        this.contentLength = len;

        super.setContentLength(len);
    }

    public String getContentType()
    {
        return contentType;
    }

    public void setContentType(String type)
    {
        this.contentType = type;

        super.setContentType(type);
    }

    public int getStatus()
    {
        return statusCode;
    }

    public void sendRedirect(String location) throws IOException
    {
        super.sendRedirect(location);
        // If the redirect throws, this line is not reached and statusCode keeps its earlier value.
        statusCode = SC_MOVED_TEMPORARILY;
    }

    public void finish() throws IOException
    {
        // The cookie Vector is copied into an array sized to its current count, so the shadow
        // receives every cookie added up to this call.
        setResponse(new ShadowServletResponse(
                (HttpServletResponse) getResponse(),
                ((Cookie[]) cookies.toArray(new Cookie[cookies.size()])),
                headerHandler, statusCode, statusString));
    }

    public void addCookie(Cookie cookie)
    {
        // Recorded before the null check below, so a null cookie is also kept and later handed to
        // finish().
        cookies.add(cookie);
        
        try
        {
			// Store the cfid/cftoken for reference in the request
	        if (cookie != null && fusionRequest != null) {
	            // The names are compared without regard to case, so a cookie named "CFID" is
	            // captured just like "cfid".
	            if (cookie.getName().equalsIgnoreCase("cfid")) {
	                fusionRequest.setCfid(cookie.getValue());
	            } else if (cookie.getName().equalsIgnoreCase("cftoken")) {
	                fusionRequest.setCftoken(cookie.getValue());
	            }   
	        }
        }
        catch (Exception e)
        {
			// Ignored; the cookie is still passed on below
        }
        finally
        {
			super.addCookie(cookie);
        }
    }

    public PrintWriter getWriter() throws IOException
    {
        if (writer != null)
            return (writer);

        // Uses the wrapped response's encoding. When that is null, PrintWriter(OutputStream) falls
        // back to the platform default charset.
        String charEnc = super.getCharacterEncoding();
        if (charEnc != null)
        {
            writer = new PrintWriter(new OutputStreamWriter(getOutputStream(),
                    charEnc));
        }
        else
        {
            writer = new PrintWriter(getOutputStream());
        }

        return (writer);
    }

    public void sendError(int status) throws IOException
    {
        statusCode = status;
        super.sendError(status);
    }

    public void sendError(int status, String error) throws IOException
    {
        statusCode = status;
        super.sendError(status,error);
    }

    public void setStatus(int status)
    {
        statusCode = status;
        super.setStatus(status);
    }

    public void setStatus(int status, String message)
    {
        statusCode = status;
        super.setStatus(status, message);
    }

    public void setFusionRequest(FusionRequest fusionRequest)
    {
        this.fusionRequest = fusionRequest;
    }

    public void setDateHeader(String name, long date)
    {
        // The local record stores the text of Date.toString() rather than an HTTP date, while the
        // wrapped response gets the raw milliseconds.
        headerHandler.setHeader(name, new Date(date).toString());
        super.setDateHeader(name, date);
    }

    public void setHeader(String name, String value)
    {
        // setHeader drops every recorded value with this name before storing the new one, while
        // the add methods below append a further value.
        headerHandler.setHeader(name, value);
        super.setHeader(name, value);
    }

    public void setIntHeader(String name, int value)
    {
        // Ints are recorded as decimal text, so 42 becomes "42".
        headerHandler.setHeader(name, String.valueOf(value));
        super.setIntHeader(name, value);
    }

    public void addDateHeader(String name, long date)
    {
        headerHandler.addHeader(name, new Date(date).toString());
        super.addDateHeader(name, date);
    }

    public void addHeader(String name, String value)
    {
        headerHandler.addHeader(name, value);
        super.addHeader(name, value);
    }

    public void addIntHeader(String name, int value)
    {
        headerHandler.addHeader(name, String.valueOf(value));
        super.addIntHeader(name, value);
    }

    /**
     * Only passes the call through. The recorded status, cookies and headers stay as they were.
     */
    public void reset()
    {
        super.reset();
    }

    public void resetBuffer()
    {
        super.resetBuffer();
    }

}
