/*
 * Wraps an HTTP request, capturing its headers and cookies at construction and optionally teeing
 * its body to a serializer; at finish it replaces the live request with a ShadowServletRequest
 * built from the captured headers. getInputStream builds the body stream lazily, lets the transit
 * agent interpose on it, and then tees it when the serializer settings ask for it; getReader reads
 * through it. finish either swaps at once or, for an async request with deferral on, leaves the
 * body open and stores the transaction id so swapToShadow can run later. setFusionRequest must
 * precede getInputStream and finish, which dereference the linked request.
 */
package com.valbevan.fusionreactor.j2ee.jakarta.filter.surrogate;

import com.valbevan.apm.transit.api.ITransit;
import com.valbevan.apm.transit.api.hook.AgentImplementationHook;
import com.valbevan.fusionreactor.j2ee.jakarta.core.FusionRequest;
import com.valbevan.fusionreactor.j2ee.jakarta.filter.HttpTransactionXmlSerializer;
import com.valbevan.fusionreactor.j2ee.jakarta.filter.TeedServletInputStream;

import jakarta.servlet.ReadListener;
import jakarta.servlet.ServletInputStream;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Vector;

public class FusionReactorServletRequestProxy extends HttpServletRequestWrapper 
{
	private HeaderHandler headerHandler;
	private ServletInputStream inputStream;
	private OutputStream out;
	private BufferedReader reader;
	private FusionRequest fr;

	/**
	 * A separate array copy of the wrapped request's cookies taken at construction; it stays null
	 * when the request has none.
	 */
	private Cookie[] cookieArray;
	
	/**
	 * Once true, getInputStream and getReader throw IOException.
	 */
	private boolean hasFinished = false;
	private boolean deferredSwapEnable = true;
	
	public FusionReactorServletRequestProxy( HttpServletRequest sr )
	{
		super( sr );
		
		deferredSwapEnable = Boolean.parseBoolean(System.getProperty("fr.async.deferredswap.enable", "true"));

		
		if(super.getCookies() != null)
		{
			Vector cookies = new Vector();
			cookies.addAll( Arrays.asList( super.getCookies() ) );
			cookieArray = ( Cookie[] )cookies.toArray( new Cookie[ 0 ] );
		}
		// Headers are snapshotted while the original request is still wrapped, so the shadow later
		// sees the values present at construction.
		headerHandler = new HeaderHandler(( HttpServletRequest )getRequest());
	}

	public void setFusionRequest(FusionRequest fr)
	{
		this.fr = fr;
	}

	public void swapToShadow() throws IOException
	{
		setRequest( new ShadowServletRequest( ( HttpServletRequest )getRequest(),
				headerHandler,
				fr ) );
		// On the deferred swap of an async request this ends the body that finish left open.
		hasFinished = true;
		// Only a tee is closed here; a plain container stream is left open.
		if ( inputStream instanceof TeedServletInputStream )
		{
			(( TeedServletInputStream )inputStream).close();
		}
	}

	public void finish() throws IOException
	{
		// Async requests keep the body, and its tee, open for the async handler until the
		// deferred swap.
		boolean deferred = this.isAsyncBegun() && deferredSwapEnable;
		try
		{
			if ( !deferred && inputStream instanceof TeedServletInputStream )
			{
				(( TeedServletInputStream )inputStream).close();
			}
		} finally {
			// Cleared in finally, so the reference is dropped even if closing the tee throws; on
			// the async path it is kept for the handler.
			if ( !deferred )
				this.inputStream = null;
		}

		// Async requests keep the live request and only record the transaction id
		if(deferred)
		{
			// fr must already be set, or this path throws NullPointerException; the id is stored
			// as a string under __transit_txn_id on the live request.
			getRequest().setAttribute( "__transit_txn_id", 
			                           String.valueOf(this.fr.getTransactionId()));   
		} else {		
			swapToShadow();
		}

		// Not set on the async path, so the async handler can still read the body.
		hasFinished = !deferred;
	}

	public ServletInputStream getInputStream() throws IOException
	{
		// Checked first, so even a cached stream is refused after a non-deferred finish.
		if ( hasFinished )
		{
			throw new IOException( "Can't call getInputStream() on a finished request." );
		}

		if ( inputStream == null )
		{
			ITransit transit = null;
			
			// The agent may return a replacement stream; if it returns the same object, the
			// container stream is used directly.
			if ((transit = AgentImplementationHook.getTransit()) != null)	
				
			{
				final ServletInputStream superStream = super.getInputStream();
				InputStream sis = transit.getInterposedInputStream(superStream, getContentType());
				if (sis == superStream)
					inputStream = superStream;
				else
					inputStream = new ServletInputStream()
					{
						// The adapter forwards only single-byte read to the interposed stream, so
						// bulk reads fall back to InputStream defaults that loop over read; the
						// non-blocking hooks report not ready and ignore listeners.
						@Override
						public boolean isFinished()
						{
							return false;
						}

						@Override
						public boolean isReady()
						{
							return false;
						}

						@Override
						public void setReadListener(ReadListener readListener)
						{

						}

						@Override
						public int read() throws IOException
						{
							return sis.read();
						}
					};
			} else {
				inputStream = super.getInputStream();
			}
				 

			
			// Tee the request body into the serializer when request tracking is on
			int serializerMode = this.fr.getConfiguration().getSerializerMode();
			 
			// Both conditions must hold. For example, mode 3 with tracking type 2 tees the body,
			// while mode 3 with tracking type 0 leaves the stream untouched.
			if ( serializerMode == 1 || 
					serializerMode == 3 )
			{
				int serializerTrackingType = this.fr.getConfiguration().getSerializerTrackingType();
				 
				if ( serializerTrackingType == 1 || 
						serializerTrackingType == 2 )
				{
					out =  
						HttpTransactionXmlSerializer.getRequestBodyOutputStream(
								this,
								fr.getRequestId(), 
								this.fr.getConfiguration().getWriteProbePath(), 
								fr );			
					// The tee is layered over whichever stream was chosen above, interposed or
					// not.
					inputStream = new TeedServletInputStream( inputStream, out );
				}
			}
		}

		return inputStream;
	}

	public BufferedReader getReader() throws IOException
	{
		// The order matters: a finished request fails with IOException before any cached reader is
		// returned, and a reader is refused with IllegalStateException once getInputStream has
		// been called, since both would consume one body.
		if ( hasFinished )
		{
			throw new IOException( "Can't call getReader() on a finished request" );
		}
		else if ( reader != null )
		{
			return reader;
		}
		else if ( inputStream != null )
		{
			throw new IllegalStateException( "getInputStream() has already been called for this response" );
		}

		// With no encoding on the wrapped request, InputStreamReader uses the platform default
		// charset.
		String charEnc = (( HttpServletRequest )getRequest()).getCharacterEncoding();
		 
		if ( charEnc != null )
		{

			// getInputStream fills inputStream here, so later getInputStream calls return the same
			// stream that lies under this reader.
			reader = new BufferedReader( new InputStreamReader( getInputStream(), charEnc ) );
		}
		else
		{
			reader = new BufferedReader( new InputStreamReader( getInputStream() ) );
		}
		return reader;
	}

	/**
	 * Unwraps one proxy level through a same-named private method declared on the wrapped
	 * request's own class; the wrapped request is returned unchanged when the method is absent or
	 * reflection fails.
	 */
	private ServletRequest _getFusionReactorWrappedRequest()
	{

		ServletRequest sr = super.getRequest();
		 
		if ( sr != null )
		{
			try
			{
				Method m = sr.getClass().getDeclaredMethod( 	"_getFusionReactorWrappedRequest", 
																new Class[] {} );
				m.setAccessible( true );
				sr = ( ServletRequest )m.invoke( sr, new Object[] {} );
			}
			catch ( NoSuchMethodException e )
			{}
			catch ( InvocationTargetException e )
			{
				e.printStackTrace();
			}
			catch ( IllegalAccessException e )
			{
				e.printStackTrace();
			}
		}
		return sr;
	}

	/**
	 * Called by the response proxy's finish as well as by finish here. The reflective
	 * isAsyncStarted call yields false on any failure, including a missing method or a null
	 * result.
	 */
	boolean isAsyncBegun()
	{
		Boolean ret;
		try
		{
			Method m = getRequest().getClass().getMethod( 	"isAsyncStarted", 
															new Class[0] );
			ret = (Boolean) m.invoke(getRequest());
			return ret.equals(Boolean.TRUE);
		}
		catch ( Throwable e )
		{ 					
			return false;
		}
	}
}
