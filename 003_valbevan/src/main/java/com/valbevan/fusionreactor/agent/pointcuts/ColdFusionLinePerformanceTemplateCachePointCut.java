/*
 * Keeps the "cflpi" line-performance data in step with ColdFusion's template cache by advising
 * TemplateClassLoader$TemplateCache methods named clear or starting with remove. When a clear call
 * starts, everything recorded is wiped. Any other matched method removes the entry keyed by the
 * call's first argument. All failures are swallowed and printed only in debug mode.
 */
package com.valbevan.fusionreactor.agent.pointcuts;

import com.valbevan.fusionreactor.agent.Agent;
import com.valbevan.fusionreactor.agent.advice.AbstractAdvice;
import com.valbevan.fusionreactor.ext.asm.ClassReader;
import com.valbevan.fusionreactor.plugin.coldfusion.lineperformance.ILinePerformanceInstrumentation;

/**
 * An agent Pointcut that can be used for ColdFusion template cache monitoring
 * 
 */
public class ColdFusionLinePerformanceTemplateCachePointCut extends AbstractPointCut
{

	/* (non-Javadoc)
	 * @see com.valbevan.fusionreactor.agent.pointcuts.AbstractPointCut#getAdvice(java.lang.Object[])
	 */
	@Override
	public AbstractAdvice getAdvice(Object[] args)
	{
		return new AbstractAdvice(args){

			@Override
			public void start(Object[] args)
			{
				try
				{
					// Debug mode means the __FR_AGENT_DEBUG system property is set to any value.
					if (System.getProperty("__FR_AGENT_DEBUG") != null)
						System.out.println("TemplateClassLoader$TemplateCache." + args[2] + ": " + ((Object[])args[4])[0]);
					// args[2] carries the method name; null or any remove variant falls to the
					// else branch, which removes by the first call argument, and a call with no
					// arguments throws there and is caught below.
					if (args[2] != null && ((String)args[2]).equals("clear"))
						((ILinePerformanceInstrumentation)Agent.getAgentInstrumentation().get("cflpi")).clear();
					else
						((ILinePerformanceInstrumentation)Agent.getAgentInstrumentation().get("cflpi")).remove(((Object[])args[4])[0]);
				}
				catch (Throwable t)
				{
					if (System.getProperty("__FR_AGENT_DEBUG") != null)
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
		return "coldfusion/runtime/TemplateClassLoader$TemplateCache".equals(className);
	}

	/* (non-Javadoc)
	 * @see com.valbevan.fusionreactor.agent.pointcuts.AbstractPointCut#matches(java.lang.ClassLoader, com.valbevan.fusionreactor.ext.asm.ClassReader,
	 * java.lang.Class, java.lang.String, int, java.lang.String, java.lang.String, java.lang.String, java.lang.String[])
	 */
	@Override
	public boolean matches(ClassLoader classLoader, ClassReader classReader, Class<?> classBeingRedefined, String className, int access, String name,
			String desc, String signature, String[] exceptions)
	{
		// A null name never matches; for example removeTemplate and clear match, but clearAll does
		// not.
		if (name != null && (name.startsWith("remove") || "clear".equals(name)))
			return true;
		return false;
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
