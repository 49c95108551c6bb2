/*
 * Follows the servlet `Filter` lifecycle so each request can be tagged with the config of the
 * filter handling it. At entry to `init(FilterConfig)`, the advice stores that config in the
 * filter service keyed by `args[1]`. At `destroy()` it removes the entry. At any `doFilter` it
 * looks the config up and passes request, response and config to
 * `FusionReactorStaticFilter.setNames`. The pointcut is active, and `classIncludes` also accepts
 * Jersey class names.
 */
package com.valbevan.fusionreactor.agent.pointcuts;

import com.valbevan.fusionreactor.agent.advice.AbstractAdvice;
import com.valbevan.fusionreactor.agent.filter.FusionReactorStaticFilter;
import com.valbevan.fusionreactor.agent.service.ServiceRegistry;
import com.valbevan.fusionreactor.ext.asm.ClassReader;

import java.util.Arrays;

public class FilterPointCut extends OnMethodEnterPointCut
{

	@Override
	public AbstractAdvice getAdvice( Object[] args )
	{
		return new AbstractAdvice( args )
		{
			@Override
			public void start( Object[] args )
			{
				try
				{
					// `args[2]` carries the intercepted method's name and `args[4]` its argument
					// array, as the branches below read them.
					if( "doFilter".equals( args[2] ) )
					{
						Object filterConfig = ServiceRegistry.getFilterService().getFilterConfig( args[1] );

						Object[] methodArgs = (Object[]) args[4];

						Object request = methodArgs[0];
						Object response = methodArgs[1];

						FusionReactorStaticFilter.setNames( request, response, filterConfig );
					}
					else if( "init".equals( args[2] ) )
					{
						ServiceRegistry.getFilterService().addFilterConfig( args[1], ( (Object[]) args[4] )[0] );
					}
					else if( "destroy".equals( args[2] ) )
					{
						ServiceRegistry.getFilterService().removeFilterConfig( args[1] );
					}
				}
				catch( Throwable t )
				{
					// Any failure is swallowed so the filter call itself goes ahead. The stack
					// trace is printed only when the `_FR_DEBUG` system property exists.
					if( System.getProperty( "_FR_DEBUG" ) != null )
						t.printStackTrace();
				}
			}
		};
	}

	@Override
	public boolean classMatches( String className, ClassReader classReader, Class<?> classBeingRedefined, ClassLoader loader )
	{
		if( className == null )
			return false;

		// protect the filters added by some other applications
		if( className.startsWith( "net/bull/javamelody" ) )
			return false;

		if( classReader.getInterfaces().length > 0 && Arrays.asList( classReader.getInterfaces() ).contains( "javax/servlet/Filter" ) )
		{
			return true;
		}
		return false;
	}

	@Override
	public boolean matches( ClassLoader classLoader,
							ClassReader classReader,
							Class<?> clazz,
							String className,
							int access,
							String name,
							String desc,
							String signature,
							String[] exceptions )
	{
		// `init` and `destroy` must match exact descriptors, but `doFilter` matches by name alone.
		// That is why the advice reads only the first two arguments and relies on the catch for
		// odd shapes.
		if( ( "init".equals( name ) && "(Ljavax/servlet/FilterConfig;)V".equals( desc ) )
		|| ( "destroy".equals( name ) && "()V".equals( desc ) )
		|| "doFilter".equals( name ) )
		{
			return true;
		}
		return false;
	}

	@Override public boolean isActive()
	{
		return true;
	}

	@Override
	public boolean classIncludes( final String className )
	{
		// True for any name containing `com/sun/jersey/`, and false for null.
		return className != null && className.contains( "com/sun/jersey/" );
	}
}
