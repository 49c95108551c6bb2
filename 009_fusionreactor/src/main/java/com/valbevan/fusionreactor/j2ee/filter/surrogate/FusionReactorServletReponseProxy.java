/*
 * Wraps an HTTP response and mirrors status, content type, content length, cookies and headers
 * into its own fields while passing each call on. As a result getStatus and getContentType answer
 * from the recorded values, and a ShadowServletResponse can be built from them. finish replaces
 * the wrapped response with that shadow unless the request is an async-started
 * FusionReactorServletRequestProxy and deferred swapping is on. getWriter builds on
 * getOutputStream, so subclasses that override the stream also shape the writer.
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

public class FusionReactorServletReponseProxy extends HttpServletResponseWrapper
{
    private FusionRequest fusionRequest = null;
    /**
     * Starts at 200 and follows setStatus, sendError and sendRedirect; getStatus and the shadow
     * response both receive it.
     */
    private int statusCode = HttpServletResponse.SC_OK;
    private String statusString;
    /**
     * Every cookie passed to addCookie, in order and including null, kept for the shadow response.
     */
    private Vector cookies = new Vector();
    private HeaderHandler headerHandler = new HeaderHandler();

    /**
     * Protected so subclasses can tell whether the body is written through a writer.
     */
    protected PrintWriter writer;

    private String contentType;
    /**
     * Zero until setContentLength is called on this class.
     */
    private int contentLength;

    private final boolean deferredSwapEnable;

    public FusionReactorServletReponseProxy( HttpServletResponse response )
    {
        super( response );

        // Read once per instance; only "true" in any letter case enables it, so "yes" or "1"
        // disables deferral.
        deferredSwapEnable = Boolean.parseBoolean(System.getProperty("fr.async.deferredswap.enable", "true"));
    }

    public int getContentLength()
    {
        return contentLength;
    }

    public void setContentLength(int len)
    {
        contentLength = len;
        super.setContentLength(len);
    }

    public String getContentType()
    {
        return contentType;
    }

    public void setContentType(String type)
    {
        contentType = type;
        super.setContentType(type);
    }

    public int getStatus()
    {
        return statusCode;
    }

    public void sendRedirect(String location) throws IOException
    {
        super.sendRedirect(location);
        // Set after the redirect call, so a redirect that throws leaves the recorded status
        // unchanged.
        statusCode = HttpServletResponse.SC_MOVED_TEMPORARILY;
    }

    public void swapToShadow()
    {
        // The cookie list is copied into an array here, so cookies added after the swap are not in
        // it; the header handler is passed as the same object.
        setResponse(new ShadowServletResponse(
            (HttpServletResponse) getResponse(),
            (Cookie[]) cookies.toArray(new Cookie[cookies.size()]),
            headerHandler, statusCode, statusString));
    }

    /**
     * fusionRequest is set only by setFusionRequest, so without that call every finish swaps.
     */
    public void finish() throws IOException
    {
        // we don't have a request, swap to shadow response. Otherwise, defer unless told not to.
        if( fusionRequest == null ||
            !(fusionRequest.getServletRequest() instanceof FusionReactorServletRequestProxy) ||
            !((FusionReactorServletRequestProxy)fusionRequest.getServletRequest()).isAsyncBegun() ||
            !deferredSwapEnable )
        {
            swapToShadow();
        }
    }

    /**
     * The cookie is recorded first and forwarded in the finally block. A failure while copying a
     * cfid or cftoken value (names matched in any case) into the FusionRequest therefore never
     * stops it reaching the response.
     */
    public void addCookie(Cookie cookie)
    {
        cookies.add(cookie);
        try
        {
            if ((cookie != null) && (fusionRequest != null))
            {
                if (cookie.getName().equalsIgnoreCase("cfid"))
                {
                    fusionRequest.setCfid(cookie.getValue());
                } else if (cookie.getName().equalsIgnoreCase("cftoken"))
                {
                    fusionRequest.setCftoken(cookie.getValue());
                }
            }
        }
        catch (Exception e)
        {
            // ignore - fail silent
        }
        finally
        {
            super.addCookie(cookie);
        }
    }

    /**
     * Built once; it uses the wrapped response's character encoding and wraps this object's
     * getOutputStream, which a subclass may override.
     */
    public PrintWriter getWriter() throws IOException
    {
        if (writer != null)
        {
            return writer;
        } else
        {
            String charEnc = super.getCharacterEncoding();
            // without a character encoding the platform default is used
            if (charEnc != null)
            {
                writer = new PrintWriter(new OutputStreamWriter(getOutputStream(), charEnc));
            } else
            {
                writer = new PrintWriter(getOutputStream());
            }
        }
        return writer;
    }

    public void sendError(int status) throws IOException
    {
        statusCode = status;
        super.sendError(status);
    }

    public void sendError(int status, String error) throws IOException
    {
        statusCode = status;
        super.sendError(status, error);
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

    /**
     * The header handler gets Date.toString text in the JVM default time zone, not the HTTP date
     * format the container writes.
     */
    public void setDateHeader(String name, long date)
    {
        headerHandler.setHeader(name, new Date(date).toString());
        super.setDateHeader(name, date);
    }

    public void setHeader(String name, String value)
    {
        headerHandler.setHeader(name, value);
        super.setHeader(name, value);
    }

    public void setIntHeader(String name, int value)
    {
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

    public void reset()
    {
        super.reset();
    }

    public void resetBuffer()
    {
        super.resetBuffer();
    }

    /**
     * Same one-level reflective unwrap as the response wrapper subclass: the wrapped response's
     * exact class must declare the method, otherwise the wrapped response is returned.
     */
    private ServletResponse _getFusionReactorWrappedResponse()
    {
        ServletResponse sr = super.getResponse();
        if (sr != null) {
            try {
                Method m = sr.getClass().getDeclaredMethod("_getFusionReactorWrappedResponse", null);
                m.setAccessible(true);
                sr = (ServletResponse) m.invoke(sr, null);
            } catch (NoSuchMethodException e) {
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        return sr;

    }
}
