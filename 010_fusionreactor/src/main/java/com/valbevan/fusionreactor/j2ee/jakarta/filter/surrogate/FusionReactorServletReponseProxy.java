/*
 * Wraps an HTTP response so that the status, cookies and headers the application sets are recorded
 * locally and also passed to the wrapped response. At finish, the wrapped response is swapped for
 * a ShadowServletResponse built from those records. The status field follows setStatus, sendError
 * and sendRedirect; cookies go into a vector and headers into a HeaderHandler, and swapToShadow
 * hands all three to the shadow. finish skips the swap only when the linked request proxy reports
 * a started async request and deferral is on, so setFusionRequest must run before finish for that
 * check to apply.
 */
package com.valbevan.fusionreactor.j2ee.jakarta.filter.surrogate;

import com.valbevan.fusionreactor.j2ee.jakarta.core.FusionRequest;

import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpServletResponseWrapper;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.Vector;

public class FusionReactorServletReponseProxy extends HttpServletResponseWrapper
{

	
	private FusionRequest fusionRequest = null;
	/**
	 * Starts at 200 and changes only through the status, error and redirect methods here;
	 * getStatus reads this field, not the wrapped response.
	 */
	private int statusCode = HttpServletResponse.SC_OK;
	private String statusString;
	/**
	 * Every cookie passed to addCookie, null included, in the order added; copied into a fresh
	 * array when the shadow is built.
	 */
	private Vector cookies = new Vector();
    private HeaderHandler headerHandler = new HeaderHandler();
    protected PrintWriter writer;
    private String contentType;
    /**
     * Holds the last value given to setContentLength, or 0 if it was never called.
     */
    private int contentLength;

	
	/**
	 * Read once per instance; Boolean.parseBoolean makes it true when the property is absent or
	 * equals true ignoring case, and any other value turns deferral off.
	 */
	private final boolean deferredSwapEnable;


	public FusionReactorServletReponseProxy(HttpServletResponse response)
	{
		super( response );
		deferredSwapEnable = Boolean.parseBoolean(System.getProperty("fr.async.deferredswap.enable", "true"));
	}
	
	public int getContentLength() {
		return contentLength;
	}
	
	public void setContentLength(int len) {		
		this.contentLength = len;		
		super.setContentLength(len);
	}

	public String getContentType() {
		return contentType;
	}
	
	public void setContentType(String type) {		
		this.contentType = type;		
		super.setContentType(type);
	}
	
	public int getStatus() {
		return this.statusCode;
	}
	
	@Override
	public void sendRedirect(String location) throws IOException
	{
		// Recorded as 302 before delegating, so the shadow response carries the redirect status.
		statusCode = HttpServletResponse.SC_FOUND;
		super.sendRedirect(location);
	}
	
	
	public void swapToShadow()
	{
		// Snapshots the currently wrapped response's encoding, buffer size, commit state and
		// locale through the shadow constructor, and passes the live HeaderHandler rather than a
		// copy.
		setResponse( new ShadowServletResponse(
				(HttpServletResponse)getResponse(),
				( Cookie[] )cookies.toArray( new Cookie[cookies.size()] ),
                headerHandler, statusCode, statusString));
	}


	// Swaps to the shadow response unless an async request defers the swap
	public void finish() throws IOException
	{
		// The swap runs now when no request is linked, when the linked servlet request is not the
		// request proxy, when the proxy reports no async start, or when deferral is off.
		if (this.fusionRequest == null ||
				!(this.fusionRequest.getServletRequest() instanceof FusionReactorServletRequestProxy)||
		        !((FusionReactorServletRequestProxy)this.fusionRequest.getServletRequest()).isAsyncBegun() 
		        || !this.deferredSwapEnable) {
			swapToShadow();
			// Flushed and then cleared so a later getWriter builds a new writer over whatever
			// response is wrapped then.
			if (writer != null) {
				writer.flush();
			}
			writer = null;
		} 
        
	} 
	@Override
	public void addCookie(Cookie cookie)
	{
		// Stored before the name checks, so the cookie is kept even if a check throws.
		cookies.add( cookie );
		try
		{
			// Names are compared ignoring case, so CFID also updates the linked request; any
			// exception here is swallowed and the cookie still reaches the wrapped response in
			// finally.
			if (cookie != null && this.fusionRequest != null)
			{ 
				if ( cookie.getName().equalsIgnoreCase( "cfid" ) )
				{
					fusionRequest.setCfid( cookie.getValue() );
				}
				else if ( cookie.getName().equalsIgnoreCase( "cftoken" ) )
				{
					fusionRequest.setCftoken( cookie.getValue() );
				}
			}
		}
		catch (Exception e)
		{}
		finally {
			super.addCookie(cookie);
		}

	}

    @Override
    public PrintWriter getWriter() throws IOException {
        // One writer is cached until finish clears it, so repeated calls share one buffer.
        if (writer != null) {
            return (writer);
        }
        // The writer sits on this object's getOutputStream, so a subclass that replaces the output
        // stream also receives writer output; with no encoding, the platform default charset
        // applies.
        String charEnc = super.getCharacterEncoding();
        if (charEnc != null) {
            writer = new PrintWriter(new OutputStreamWriter(getOutputStream(), charEnc));
        } else {
            writer = new PrintWriter(getOutputStream());
        }
        return (writer);
    }
    
	public void sendError(int status) throws IOException
	{
		// Recorded before delegating, so the status is kept even if the wrapped call throws.
		statusCode=status;
		super.sendError(status);
	} 

	public void sendError(int status, String error) throws IOException
	{
		statusCode=status;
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
	
	
    // Header changes are recorded locally as well as passed on

    @Override
    public void setDateHeader(String name, long date)
    {
        // The local record holds Date.toString text for the epoch millis, while the wrapped
        // response receives the raw long.
        headerHandler.setHeader(name, new Date(date).toString());
        super.setDateHeader(name, date);
    }

    @Override
    public void setHeader(String name, String value)
    {
        headerHandler.setHeader(name, value);
        super.setHeader(name, value);
    }

    @Override
    public void setIntHeader(String name, int value)
    {
        headerHandler.setHeader(name, String.valueOf(value));
        super.setIntHeader(name, value);
    }

    @Override
    public void addDateHeader(String name, long date)
    {
        headerHandler.addHeader(name, new Date(date).toString());
        super.addDateHeader(name, date);
    }

    @Override
    public void addHeader(String name, String value)
    {
        headerHandler.addHeader(name, value);
        super.addHeader(name, value);
    }

    @Override
    public void addIntHeader(String name, int value)
    {
        headerHandler.addHeader(name, String.valueOf(value));
        super.addIntHeader(name, value);
    }
    
    @Override
    public void reset() 
    {
    	super.reset();
    }
    
    @Override
    public void resetBuffer()
    {
    	super.resetBuffer();
    }
    
    /**
     * Reflectively calls a private method of the same name on the wrapped response, unwrapping one
     * level per proxy in a chain. getDeclaredMethod only searches the wrapped object's own class.
     * When the method is absent, or reflection fails after printing a trace, the wrapped response
     * itself is returned.
     */
    private ServletResponse _getFusionReactorWrappedResponse() 
    {
    	ServletResponse sr = super.getResponse();
    	if(sr != null) {
    		try {
    			Method m = sr.getClass().getDeclaredMethod("_getFusionReactorWrappedResponse",null); 
    			m.setAccessible(true);
    			sr = (ServletResponse)m.invoke(sr, null);
    		} catch (NoSuchMethodException e) {
     		} catch (InvocationTargetException e) {
     			e.printStackTrace();
     		} catch (IllegalAccessException e) {
     			e.printStackTrace();
     		}  			    		
    	}
    	return sr;
    }
    
    public HeaderHandler getHeaderHandler(){ return this.headerHandler; }
}
