/*
 * Sets up the ColdFusion plugin once CFService.setupMonitoringService has returned, using the
 * loader that defined the intercepted CFService object's class. finish builds a ServletComponent
 * with that loader and hands it to the sessions tracker, server stats and line-performance
 * instrumentation. It then calls ColdFusionPluginStarter.start, so the starter runs only after
 * every component has its loader. start does nothing, and error prints the throwable from args[9].
 */
package com.valbevan.fusionreactor.agent.pointcuts;

import com.valbevan.fusionreactor.agent.advice.AbstractAdvice;
import com.valbevan.fusionreactor.ext.asm.ClassReader;
import com.valbevan.fusionreactor.plugin.coldfusion.ColdFusionLinePerformanceInstrumentation;
import com.valbevan.fusionreactor.plugin.coldfusion.ColdFusionPluginStarter;
import com.valbevan.fusionreactor.plugin.coldfusion.ColdFusionServerStats;
import com.valbevan.fusionreactor.plugin.coldfusion.ColdFusionSessionsTracker;
import com.valbevan.fusionreactor.plugin.coldfusion.ServletComponent;

/**
 * A PointCut to hook into the ColdFusion {@code CFService.setupMonitoringService} to hand the ColdFusion class loader to the plugin components and
 * start the ColdFusion plugin
 * 
 */
public class ColdFusionMonitoringServicePointCut extends AbstractPointCut
{

	/* (non-Javadoc)
	 * @see com.valbevan.fusionreactor.agent.pointcuts.AbstractPointCut#getAdvice(java.lang.Object[])
	 */
	@Override
	public AbstractAdvice getAdvice(Object[] arguments)
	{
		return new AbstractAdvice(arguments){
			// Nothing is needed before the method runs; the work waits for finish.
			@Override
			public void start(Object[] arguments)
			{
			}

			@Override
			public void finish(Object[] arguments)
			{
				try
				{
					ClassLoader classLoader = arguments[1].getClass().getClassLoader();
					// Constructed only for what its constructor does with the loader; no reference
					// is kept.
					new ServletComponent(classLoader);
					ColdFusionSessionsTracker.setClassLoader(classLoader);
					ColdFusionServerStats.setClassLoader(classLoader);
					ColdFusionLinePerformanceInstrumentation.setClassLoader(classLoader);
					// If any step above throws, start is skipped and the trace is printed instead.
					ColdFusionPluginStarter.start();
				}
				catch (Throwable t)
				{
					t.printStackTrace();
				}
			}

			@Override
			public void error(Object[] args)
			{
				try
				{
					// If args[9] is not a Throwable, the cast fails and that exception is printed
					// instead.
					Throwable t = (Throwable)args[9];
					t.printStackTrace();
				}
				catch (Throwable t)
				{
					t.printStackTrace();
				}
			}

		};
	}

	/* (non-Javadoc)
	 * @see com.valbevan.fusionreactor.agent.pointcuts.AbstractPointCut#classMatches(java.lang.String, com.valbevan.fusionreactor.ext.asm.ClassReader, java.lang.Class, java.lang.ClassLoader)
	 */
	@Override
	public boolean classMatches(String className, ClassReader classReader, Class<?> classBeingRedefined, ClassLoader loader)
	{
		return "coldfusion/server/CFService".equals(className);
	}

	/* (non-Javadoc)
	 * @see com.valbevan.fusionreactor.agent.pointcuts.AbstractPointCut#matches(java.lang.ClassLoader, com.valbevan.fusionreactor.ext.asm.ClassReader,
	 * java.lang.Class, java.lang.String, int, java.lang.String, java.lang.String, java.lang.String, java.lang.String[])
	 */
	@Override
	public boolean matches(ClassLoader classLoader, ClassReader classReader, Class<?> classBeingRedefined, String className, int access, String name,
			String desc, String signature, String[] exceptions)
	{
		// Matched by name alone, so every overload is advised.
		return "setupMonitoringService".equals(name);
	}

	/* (non-Javadoc)
	 * @see com.valbevan.fusionreactor.agent.pointcuts.AbstractPointCut#isActive()
	 */
	@Override
	public boolean isActive()
	{
		return true;
	}

}
