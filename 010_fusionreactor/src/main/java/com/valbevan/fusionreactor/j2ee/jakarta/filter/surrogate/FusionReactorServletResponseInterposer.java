/*
 * Extends the response proxy so the output stream can be replaced by one from the transit agent,
 * and, when a system property enables it, also copies a gzip content-encoding header onto the
 * previously wrapped response. getOutputStream builds the stream once and caches it. The inherited
 * getWriter wraps this stream, so writer output takes the same route. finish runs the parent's
 * swap logic and then drops the cached stream, so a later call builds a new one over whatever
 * response is wrapped then.
 */
package com.valbevan.fusionreactor.j2ee.jakarta.filter.surrogate;

import com.valbevan.apm.transit.api.ITransit;
import com.valbevan.apm.transit.api.hook.AgentImplementationHook;

import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.WriteListener;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class FusionReactorServletResponseInterposer extends FusionReactorServletReponseProxy
{
	/**
	 * Built lazily and cached until finish clears it.
	 */
	private ServletOutputStream sos = null;
	// special case for the JIRA gzip interceptor

    private HttpServletResponse response;
    /**
     * Read once at class load; Boolean.getBoolean enables this only when the property equals true
     * ignoring case.
     */
    private final static boolean JIRA_GZIP_INTERCEPTOR =
            Boolean.getBoolean("fr.jira.gzip.enabled");

	public FusionReactorServletResponseInterposer(HttpServletResponse response)
	{
		super(response );
	}

	public ServletOutputStream getOutputStream() throws IOException
	{
		if ( sos == null )
		{			
			// The container stream is fetched first so the agent receives it to wrap.
			final ServletOutputStream superStream = super.getOutputStream();
			ITransit transit;
			
			if ((transit = AgentImplementationHook.getTransit()) != null)
			{				
				final OutputStream os = transit.getInterposedOutputStream(superStream, this.getContentType());
				// If the agent returns the same stream, it is used as is. Otherwise an adapter
				// sends writes, flush and close to the agent's stream, while readiness and write
				// listeners stay with the container stream.
				if (superStream == os)
					sos = superStream;
				else
					sos = new ServletOutputStream() {

						@Override
						public boolean isReady() {
							return superStream.isReady();
						}

						@Override
						public void setWriteListener(WriteListener writeListener) {
							superStream.setWriteListener(writeListener);

						}

						@Override
						public void write(int b) throws IOException {
							os.write(b);
						}

						@Override
						public void write(byte[] b) throws IOException {
							os.write(b);
						}

						@Override
						public void write(byte[] b, int off, int len) throws IOException {
							os.write(b, off, len);
						}

						@Override
						public void flush() throws IOException {
							os.flush();
						}
						
						public void close() throws IOException {
							os.close(); 
						}
					};
			} else {
				sos = superStream;
			}
		}

		return sos;
	}

	/**
	 * Declared again here because getDeclaredMethod on this subclass does not see the parent's
	 * private method of the same name.
	 */
	private ServletResponse _getFusionReactorWrappedResponse()
	{
		ServletResponse sr = super.getResponse();
		if ( sr != null )
		{
			try
			{
				Method m = sr.getClass().getDeclaredMethod( 	"_getFusionReactorWrappedResponse", 
																new Class[] {} );
				m.setAccessible( true );
				sr = ( ServletResponse )m.invoke( sr, new Object[] {} );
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
	
	public void setResponse(final ServletResponse response)
	{
	    // When the flag is on and the incoming response has exactly the named class, the response
	    // wrapped before the replacement is kept in the field for setHeader to reach directly.
	    if(JIRA_GZIP_INTERCEPTOR && response.getClass().getName()
	            .equals("org.apache.catalina.core.ApplicationHttpResponse"))
	    {
	        final ServletResponse servletRespsonse = super.getResponse();
	        if(servletRespsonse instanceof HttpServletResponse)
	        {
	            this.response = (HttpServletResponse)servletRespsonse;
	        }
	    }
	    super.setResponse(response);
	}

	public void setHeader(final String name, final String value)
	{
	    // With no remembered response, headers take only the parent path. With one, a
	    // content-encoding of gzip, compared ignoring case, is also set on it, and every header
	    // still goes through the parent path.
	    if(response==null)
	    {
	        super.setHeader(name, value);
	        return;
	    }
	    else if(name.equalsIgnoreCase("content-encoding") && value.equalsIgnoreCase("gzip"))
	    {
	        response.setHeader(name, value);
	    }
	    super.setHeader(name, value);
	}
	
	@Override
	public void finish() throws IOException
	{
	    super.finish();
	    // Cleared on both the immediate and the deferred path of the parent's finish.
	    sos = null;
	}
}
