/*
 * Stands in for a response after the swap, holding a snapshot of the encoding, buffer size, commit
 * state and locale taken from the response it replaces, along with the cookies, header handler,
 * status and status text passed in. The encoding, buffer size, commit state and locale getters
 * return those copies, and containsHeader queries the shared header handler. Most methods that
 * would write, reset or change the response throw IllegalStateException with one message, while
 * setCharacterEncoding and setContentLengthLong do nothing.
 */
package com.valbevan.fusionreactor.j2ee.jakarta.filter.surrogate;

import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.Locale;

public class ShadowServletResponse implements HttpServletResponse
{
	private final String characterEncoding;
	private final int bufferSize;
	private final boolean isCommitted;
	private final Locale locale;
	/**
	 * Receives the response proxy's own array snapshot of the cookies it recorded.
	 */
	private final Cookie[] cookies;
	/**
	 * The same instance the response proxy keeps recording into.
	 */
	private final HeaderHandler headerHandler;
	private final int status;
	private final String statusString;
	/**
	 * Shared message for every refused call.
	 */
	private static final String ISE = "This method is not valid on a closed response.";

	public ShadowServletResponse( HttpServletResponse responseToCopy,
			                      Cookie[] cookies, 
			                      HeaderHandler headerHandler,
			                      int status,
			                      String statusString)
	{
		this.cookies = cookies;
		this.headerHandler = headerHandler;
		this.status = status;
		this.statusString = statusString;
		// The replaced response must report a non-null encoding, because the String copy
		// constructor throws NullPointerException on null.
		characterEncoding = new String( responseToCopy.getCharacterEncoding() );
		bufferSize = responseToCopy.getBufferSize();
		// Frozen at construction; later commits of the replaced response are not reflected here.
		isCommitted = responseToCopy.isCommitted();
		locale = responseToCopy.getLocale();
	}

	public String getCharacterEncoding()
	{
		return characterEncoding;
	}

	public String getContentType()
	{
		return null;
	}

	public ServletOutputStream getOutputStream() throws IOException
	{
		// Once the proxies have cleared their cached writer and stream, a new request for either
		// ends here and fails.
		throw new IllegalStateException( ISE );
	}

	public PrintWriter getWriter() throws IOException
	{
		throw new IllegalStateException( ISE );
	}

	public void setCharacterEncoding( String charset )
	{
		// ignored on a closed response
	}

	public int getBufferSize()
	{
		return bufferSize;
	}

	public void flushBuffer() throws IOException
	{
		throw new IllegalStateException( ISE );
	}

	public boolean isCommitted()
	{
		return isCommitted;
	}

	public void reset()
	{
		throw new IllegalStateException( ISE );
	}

	public Locale getLocale()
	{
		return locale;
	}

	public void resetBuffer()
	{
		throw new IllegalStateException( ISE );
	}

	public void setContentLength( int len )
	{
		throw new IllegalStateException( ISE );
	}
	
	public void setContentLengthLong( long len ) {
		// ignored on a closed response
	}

	public void setContentType( String type )
	{
		throw new IllegalStateException( ISE );
	}

	public void setBufferSize( int size )
	{
		throw new IllegalStateException( ISE );
	}

	public void setLocale( Locale loc )
	{
		throw new IllegalStateException( ISE );
	}

	public void addCookie( Cookie cookie )
	{
		throw new IllegalStateException( ISE );
	}

	public boolean containsHeader( String name )
	{
		// Uses the handler shared with the response proxy, so headers recorded before the swap are
		// visible; matching follows the pair type's equality.
		return headerHandler.contains( name );
	}

	public String encodeURL( String url )
	{
		return null;
	}

	public String encodeRedirectURL( String url )
	{
		return null;
	}
	
	@SuppressWarnings("deprecation")
	public String encodeUrl( String url )
	{
		return null;
	}

	@SuppressWarnings("deprecation")
	public String encodeRedirectUrl( String url )
	{
		return null;
	}

	public void sendError( int sc, String msg ) throws IOException
	{
		throw new IllegalStateException( ISE );
	}

	public void sendError( int sc ) throws IOException
	{
		throw new IllegalStateException( ISE );
	}

	public void sendRedirect( String location ) throws IOException
	{
		throw new IllegalStateException( ISE );
	}

	/**
	 * Refused here, though the response proxy records the header in the shared handler before
	 * delegating to this method.
	 */
	public void setDateHeader( String name, long date )
	{
		throw new IllegalStateException( ISE );
	}

	public void addDateHeader( String name, long date )
	{
		throw new IllegalStateException( ISE );
	}

	public void setHeader( String name, String value )
	{
		throw new IllegalStateException( ISE );
	}

	public void addHeader( String name, String value )
	{
		throw new IllegalStateException( ISE );
	}

	public void setIntHeader( String name, int value )
	{
		throw new IllegalStateException( ISE );
	}

	public void addIntHeader( String name, int value )
	{
		throw new IllegalStateException( ISE );
	}

	public void setStatus( int sc )
	{
		throw new IllegalStateException( ISE );
	}

	@SuppressWarnings("deprecation")
	public void setStatus( int sc, String sm )
	{
		throw new IllegalStateException( ISE );
	}

	public int getStatus() {
		return 0;
	}

	@Override
	public String getHeader(String name) {
		return null;
	}

	@Override
	public Collection<String> getHeaders(String name) {
		return null;
	}

	@Override
	public Collection<String> getHeaderNames() {
		return null;
	}
}
