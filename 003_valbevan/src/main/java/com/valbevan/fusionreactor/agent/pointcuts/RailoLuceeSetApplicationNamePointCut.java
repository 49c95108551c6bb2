package com.valbevan.fusionreactor.agent.pointcuts;

import com.valbevan.apm.transit.txn.ApplicationName;
import com.valbevan.fusionreactor.agent.advice.AbstractAdvice;
import com.valbevan.fusionreactor.agent.service.ServiceRegistry;
import com.valbevan.fusionreactor.agent.utils.Reflection;
import com.valbevan.fusionreactor.ext.asm.ClassReader;

/**
 * A PointCut to support the Railo and Lucee {@code <cfapplication name="..">} tag and
 * Application.cfc: whenever a page context is given its application context, the application is
 * named after that context, as {@link ColdFusionSetApplicationNamePointCut} does for ColdFusion.
 */
public class RailoLuceeSetApplicationNamePointCut extends OnMethodEnterPointCut
{

	@Override
	public AbstractAdvice getAdvice(Object[] arguments)
	{
		return new AbstractAdvice(arguments){

			@Override
			public void start(Object[] arguments)
			{
				try
				{
					// The single ApplicationContext argument of setApplicationContext is taken
					// from the method arguments at args[4]; its getName() is the application name.
					Object applicationContext = ((Object[]) (arguments[4]))[0];
					String name = (String) Reflection.callMethod("getName", null, applicationContext, null);
					// Null and empty names are ignored, so they never replace the current
					// application name.
					if (name != null && (name.length() > 0))
					{
						ServiceRegistry.getApplicationNamingService().updateApplicationName(name, ApplicationName.Source.APPLICATION);
					}
				}
				catch (Throwable t)
				{
				}
			}
		};
	}

	@Override
	public boolean classMatches(String className, ClassReader classReader, Class<?> classBeingRedefined, ClassLoader loader)
	{
		// Only the page context is matched, because that is where the application context is set.
		return className != null
			&& (className.equals("lucee/runtime/PageContextImpl") || className.equals("railo/runtime/PageContextImpl"));
	}

	@Override
	public boolean matches(ClassLoader classLoader, ClassReader classReader, Class<?> classBeingRedefined, String className, int access, String name,
			String desc, String signature, String[] exceptions)
	{
		// The descriptor pins the single ApplicationContext overload, which is the one the cast
		// above relies on.
		return "setApplicationContext".equals(name)
			&& ("(Llucee/runtime/listener/ApplicationContext;)V".equals(desc) || "(Lrailo/runtime/listener/ApplicationContext;)V".equals(desc));
	}

	@Override
	public boolean isActive()
	{
		return true;
	}
}
