/*
 * Records outbound Apache HttpClient 4 calls as `"HTTPClient"` transactions. Classes that name
 * `org/apache/http/client/HttpClient` among their own interfaces have every `execute` method
 * advised. `start` opens the transaction through `super.start`. It then chooses a branch by the
 * descriptor in `args[3]`, reflects host, scheme, method and URI out of the request objects, and
 * hands them to `deconstructURI`. That method builds the description, pivot and properties.
 * `finish` reads the status code from the response before delegating to `super.finish`.
 */
package com.valbevan.fusionreactor.agent.pointcuts;

import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.agent.advice.TransactionAdvice;
import com.valbevan.fusionreactor.agent.utils.Reflection;
import com.valbevan.fusionreactor.api.FRAPI;
import com.valbevan.fusionreactor.ext.asm.ClassReader;

import java.net.URI;
import java.util.Arrays;

public class HTTPClient4ExecuteMethodPointCut extends TransactionPointCut
{

	@Override
	public boolean classMatches( final String className, final ClassReader classReader, final Class<?> classBeingRedefined,
								 final ClassLoader loader )
	{
		if( classReader.getInterfaces().length > 0 && Arrays.asList( classReader.getInterfaces() ).contains( "org/apache/http/client/HttpClient" ) )
			return true;
		return false;
	}

	@Override
	public boolean matches( final ClassLoader classLoader, final ClassReader classReader, final Class<?> clazz,
							final String className, final int access, final String name, final String desc,
							final String signature, final String[] exceptions )
	{
		// Every `execute` overload is matched. `start` handles only the two descriptor prefixes it
		// recognises and leaves the others with just the base transaction.
		return "execute".equals( name );
	}

	@Override
	public TransactionAdvice getAdvice( final Object[] args )
	{
		return new TransactionAdvice( args )
		{
			@Override
			public void start( final Object[] args )
			{
				try
				{
					super.start( args );

					BaseTransaction transaction = this.getTransaction();

					if( transaction == null ) return;

					String methodDescription = (String) args[3];
					if( methodDescription != null && methodDescription.startsWith( "(Lorg/apache/http/client/methods/HttpUriRequest;" ) )
					{
						Object request = ( (Object[]) args[4] )[0];

						// The first argument is an `HttpUriRequest`, so the method and full URI
						// come straight from it.
						String method = (String) Reflection.castCallMethod( "getMethod", null, request, null );

						URI uri = (URI) Reflection.castCallMethod( "getURI", null, request, null );
						String host = uri.getHost();

						deconstructURI( host, uri.getScheme(), uri, method, transaction );
					}
					else if( methodDescription != null && methodDescription.startsWith( "(Lorg/apache/http/HttpHost;Lorg/apache/http/HttpRequest;" ) )
					{
						Object serverDetails = ( (Object[]) args[4] )[0];

						// hope that it is an HttpHost meaning this will work...
						String host = null;
						String scheme = null;
						if( serverDetails != null )
						{
							host = (String) Reflection.castCallMethod( "getHostName", null, serverDetails, null );
							scheme = (String) Reflection.castCallMethod( "getSchemeName", null, serverDetails, null );
						}

						Object request = ( (Object[]) args[4] )[1];

						Object requestLine = Reflection.castCallMethodRecursive( "getRequestLine", null, request, null );

						URI uri = (URI) Reflection.castCallMethod( "getURI", null, request, null );
						String method = (String) Reflection.castCallMethod( "getMethod", null, requestLine, null );

						String uriHost = uri.getHost();

						// A null `HttpHost` (host and scheme still null) falls back to the host
						// and scheme inside the request's URI.
						deconstructURI( host == null ? uriHost : host,
										scheme == null ? uri.getScheme() : scheme,
										uri,
										method,
										transaction );
					}
				}
				catch( Throwable t )
				{
					// just catch - so that the real http connection doesn't fail.
					// set the description to be the args
					try
					{
						StringBuilder methodArgsString = new StringBuilder();

						Object[] methodArgs = (Object[]) args[4];

						for( Object methodArg : methodArgs )
						{
							if( methodArg != null )
							{
								methodArgsString.append( "[" );
								methodArgsString.append( String.valueOf( methodArg ) );
								methodArgsString.append( "]" );
							}
						}

						transaction.setDescription( methodArgsString.toString() );
					}
					catch( Throwable ignore )
					{
					}
				}
			}

			@Override public void finish( final Object[] args )
			{
				// `args[9]` is read as the call's return value. A null response, or a null status
				// code unboxed by the `int` cast, throws, and that is ignored.
				Object response = args[9];

				try
				{

					if( transaction != null )
					{
						Object statusLine = Reflection.castCallMethod( "getStatusLine", null, response, null );
						int statusCode = (int) Reflection.castCallMethod( "getStatusCode", null, statusLine, null );

						transaction.setProperty( "StatusCode", statusCode );
					}
				}
				catch( Throwable ignore )
				{
				}
				finally
				{
					// Runs whether or not the status lookup failed, so the transaction is always
					// finished.
					super.finish( args );
				}
			}

			@Override
			public boolean canBeARecursiveSubTransaction()
			{
				return false;
			}

			@Override
			public String getFlavor( final Object[] args )
			{
				return "HTTPClient";
			}
		};
	}

	/**
	 * Caps a description at the configured `transit.description_char_limit`, or 2048 when no
	 * `FRAPI` instance exists. For example, with a limit of 2048 a 3000-char text becomes its
	 * first 2047 chars plus `"..."`, 2050 chars in all.
	 */
	public static String truncateDescription( String description )
	{
		FRAPI instance = FRAPI.getInstance();
		int descriptionCharLimit = 2048;
		if( instance != null )
		{
			descriptionCharLimit = instance.getRunningConfiguration().getIntValue( "transit.description_char_limit", 2048 );
		}
		if( description.length() > descriptionCharLimit )
		{
			return description.substring( 0, descriptionCharLimit - 1 ) + "...";
		}
		return description;
	}

	/**
	 * Removes the query-string from the URI and adds it as a parameter value to the SubTransaction.
	 * @param host {@link String}
	 * @param scheme  {@link String}
	 * @param uri     {@link URI}
	 * @param method  {@link String}
	 * @param transaction  {@link BaseTransaction}
	 */
	static void deconstructURI( final String host, String scheme, final URI uri, final String method, final BaseTransaction transaction )
	{
		String query = uri.getQuery();

		StringBuilder desc = new StringBuilder();
		if( host == null || host.isEmpty() )
		{
			desc.append( scheme );
			desc.append( "://" );
			desc.append( uri.getAuthority() );
		}
		else
		{
			desc.append( scheme ).append( "://" );
			desc.append( host );

			int port = uri.getPort();
			// Only -1 (no port) and 80 are left out, so for example `:443` is still appended.
			if( port != -1
				&& port != 80 )
			{
				desc.append( ":" ).append( port );
			}
		}
		desc.append( uri.getPath() );

		// The data source is the host argument as passed, so it may be null or empty when the
		// authority branch was taken.
		transaction.setInternalProperty( "__txn_data_source", host );

		if( method != null && !method.isEmpty() )
		{
			transaction.setSubFlavour( method.toUpperCase() );
			transaction.setPropertyUnsafe( "method", method );
		}

		if( query != null && !query.isEmpty() )
		{
			transaction.setPropertyUnsafe( "QueryString", '?' + query );

			String secure = secure( query );

			transaction.setInternalProperty( "__txn_pivot", desc.toString() + secure );
			transaction.setDescription( truncateDescription(desc.toString() + '?' + query ) );
		}
		else
		{
			transaction.setInternalProperty( "__txn_pivot", desc.toString() );
			transaction.setDescription( truncateDescription( desc.toString() ) );
		}
	}

	/**
	 * Masks query values while keeping the parameter names. For `"id=5&q&name=bob"` the split
	 * gives `["id=5","q","name=bob"]`, and the result is `"?" + "id=?" + "q" + "name=?"` =
	 * `"?id=?qname=?"`. A part like `"a=b=c"` keeps only `"a"`.
	 */
	public static String secure( final String query )
	{
		String[] split = query.split( "&" );

		StringBuilder builder = new StringBuilder( "?" );
		for( String str : split )
		{
			if( str.contains( "=" ) )
			{
				String[] splits = str.split( "=" );
				String part1 = splits[0];
				builder.append( part1 ).append( "=?" );
			}
			else
			{
				builder.append( str );
			}
		}

		return builder.toString();
	}
}
