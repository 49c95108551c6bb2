/*
 * Passes the name set by cfapplication to the agent's application naming service by advising
 * FusionContext.setApplicationName(String). At start the name is taken from the call's first
 * argument. Non-empty names are sent with source APPLICATION, and every failure is swallowed
 * within start.
 */
package com.valbevan.fusionreactor.agent.pointcuts;

import com.valbevan.apm.transit.txn.ApplicationName;
import com.valbevan.fusionreactor.agent.advice.AbstractAdvice;
import com.valbevan.fusionreactor.agent.service.ServiceRegistry;
import com.valbevan.fusionreactor.ext.asm.ClassReader;

/**
 * A PointCut to support the ColdFusion {@code <cfapplication name="..">} tag.
 * 
 */
public class ColdFusionSetApplicationNamePointCut extends AbstractPointCut
{

	/* (non-Javadoc)
	 * @see com.valbevan.fusionreactor.agent.pointcuts.AbstractPointCut#getAdvice(java.lang.Object[])
	 */
	@Override
	public AbstractAdvice getAdvice(Object[] arguments)
	{
		return new AbstractAdvice(arguments){

			@Override
			public void start(Object[] arguments)
			{
				try
				{
					// args[4] holds the call's arguments, and index 0 is the new name.
					String name = (String)((Object[])(arguments[4]))[0];
					// Null and empty names are skipped, so setApplicationName("") leaves the
					// naming service untouched.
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

	/* (non-Javadoc)
	 * @see com.valbevan.fusionreactor.agent.pointcuts.AbstractPointCut#classMatches(java.lang.String, com.valbevan.fusionreactor.ext.asm.ClassReader, java.lang.Class, java.lang.ClassLoader)
	 */
	@Override
	public boolean classMatches(String className, ClassReader classReader, Class<?> classBeingRedefined, ClassLoader loader)
	{
		if (className != null && className.equals("coldfusion/filter/FusionContext"))
			return true;
		return false;
	}

	/* (non-Javadoc)
	 * @see com.valbevan.fusionreactor.agent.pointcuts.AbstractPointCut#matches(java.lang.ClassLoader, com.valbevan.fusionreactor.ext.asm.ClassReader,
	 * java.lang.Class, java.lang.String, int, java.lang.String, java.lang.String, java.lang.String, java.lang.String[])
	 */
	@Override
	public boolean matches(ClassLoader classLoader, ClassReader classReader, Class<?> classBeingRedefined, String className, int access, String name,
			String desc, String signature, String[] exceptions)
	{
		// The descriptor limits matching to the overload taking one String and returning void.
		return "setApplicationName".equals(name) && "(Ljava/lang/String;)V".equals(desc);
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
