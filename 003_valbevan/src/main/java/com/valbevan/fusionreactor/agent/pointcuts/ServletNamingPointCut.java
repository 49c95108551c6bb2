package com.valbevan.fusionreactor.agent.pointcuts;

import com.valbevan.fusionreactor.agent.advice.AbstractAdvice;
import com.valbevan.fusionreactor.agent.filter.FusionReactorStaticFilter;
import com.valbevan.fusionreactor.agent.filter.FusionReactorStaticServlet;
import com.valbevan.fusionreactor.ext.asm.ClassReader;

/**
 * Names the web transaction after the servlet serving it: on entry to service(request, response)
 * the servlet is handed to the request handler, which sets the application and transaction names
 * from the servlet's configuration (init parameters, context, JSP class name).
 * <p>
 * It matches the same methods as {@link ServletPointCut}. Being registered after it, its advice
 * runs behind the servlet pointcut's check, so only the call made inside the transaction is named.
 */
public class ServletNamingPointCut extends OnMethodEnterPointCut
{

	@Override
	public AbstractAdvice getAdvice( Object[] args )
	{
		return new AbstractAdvice( args )
		{
			// args[1] holds the servlet instance, args[3] the method descriptor and args[4] the
			// call arguments.
			@Override
			public void start( Object[] args )
			{
				try
				{
					Object[] methodArgs = (Object[]) args[4];

					Object request = methodArgs[0];
					Object response = methodArgs[1];

					if( ServletPointCut.JAKARTA_SERVICE_DESC.equals( args[3] ) )
					{
						FusionReactorStaticServlet.setNamesJakarta( request, response, args[1] );
					}
					else
					{
						FusionReactorStaticFilter.setNames( request, response, args[1] );
					}
				}
				catch( Throwable t )
				{
					if( System.getProperty( "_FR_DEBUG" ) != null )
						t.printStackTrace();
				}
			}
		};
	}

	@Override
	public boolean classMatches( String className, ClassReader classReader, Class<?> classBeingRedefined, ClassLoader loader )
	{
		return ServletPointCut.isServletClass( className, classReader );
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
		return ServletPointCut.isServiceMethod( access, name, desc );
	}

	/**
	 * HttpServlet is let through the default javax/servlet exclusion, as for the servlet pointcut.
	 */
	@Override
	public boolean classIncludes( final String className )
	{
		return "javax/servlet/http/HttpServlet".equals( className );
	}

	@Override
	public boolean isActive()
	{
		return true;
	}
}
