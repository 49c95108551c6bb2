/*
 * Advice for CfJspPage._setCurrentLineNo(int) that hands each reported line to the "cflpi"
 * line-performance instrumentation with a nanoTime stamp, the class name from args[0] and the
 * current page path. The path comes from FusionContext, looked up reflectively through the loader
 * of the intercepted page object. If that fails, the advice searches the object's class and its
 * superclasses for a declared GetCurrentTemplatePath. isActive returns false.
 */
package com.valbevan.fusionreactor.agent.pointcuts;

import com.valbevan.fusionreactor.agent.Agent;
import com.valbevan.fusionreactor.agent.advice.AbstractAdvice;
import com.valbevan.fusionreactor.ext.asm.ClassReader;
import com.valbevan.fusionreactor.plugin.coldfusion.lineperformance.ILinePerformanceInstrumentation;

import java.lang.reflect.Method;

/**
 * The CFLP point cut
 * 
 */
public class ColdFusionLinePerformancePointCut extends AbstractPointCut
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
				// Taken first so the stamp is not delayed by the lookups below.
				long ns = System.nanoTime();
				// This call is coming from coldfusion.
				Class cls = null;
				Object that = null;

				try
				{
					// It is already executing; there is a classloader already realized.
					that = args[1];
					cls = that.getClass();
					Class<?> fusionContext = Class.forName("coldfusion.filter.FusionContext", true, cls.getClassLoader());
					// The null Class[] asks for the no-parameter overload and the null Object[] on
					// invoke passes no arguments; the null target suits a static call.
					Method method = fusionContext.getDeclaredMethod("getCurrent", (java.lang.Class[])null); //$NON-NLS-1$
					method.setAccessible(true);
					Object currentFusionContext = method.invoke(null, (Object[])null);
					method = fusionContext.getDeclaredMethod("getPagePath"); //$NON-NLS-1$
					method.setAccessible(true);
					// The line number passed on is the int argument of _setCurrentLineNo, read
					// from the first element of args[4].
					String fullPath = (String)method.invoke(currentFusionContext, (Object[])null);
					((ILinePerformanceInstrumentation)Agent.getAgentInstrumentation().get("cflpi")).setCurrentLineNo((Integer)((Object[])args[4])[0],
							(String)args[0], fullPath, ns);
				}
				catch (Throwable t)
				{
					// Fall back to the template path reported by the calling page's class hierarchy
					while (cls != null)
					{
						try
						{
							Method templatePathMethod = cls.getDeclaredMethod("GetCurrentTemplatePath"); //$NON-NLS-1$
							String fullPath = (String)templatePathMethod.invoke(that);
							((ILinePerformanceInstrumentation)Agent.getAgentInstrumentation().get("cflpi")).setCurrentLineNo((Integer)((Object[])args[4])[0],
									(String)args[0], fullPath, ns);
							return;
						}
						catch (NoSuchMethodException nsm)
						{
							// A class without its own GetCurrentTemplatePath sends the search one
							// level up; reaching null ends it with nothing recorded.
							cls = cls.getSuperclass();
						}
						catch (Throwable e)
						{
							// Any other failure stops the search at once.
							e.printStackTrace();
							return;
						}
					}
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
		return "coldfusion/runtime/CfJspPage".equals(className); //$NON-NLS-1$
	}

	/* (non-Javadoc)
	 * @see com.valbevan.fusionreactor.agent.pointcuts.AbstractPointCut#matches(java.lang.ClassLoader, com.valbevan.fusionreactor.ext.asm.ClassReader,
	 * java.lang.Class, java.lang.String, int, java.lang.String, java.lang.String, java.lang.String, java.lang.String[])
	 */
	@Override
	public boolean matches(ClassLoader classLoader, ClassReader classReader, Class<?> classBeingRedefined, String className, int access, String name,
			String desc, String signature, String[] exceptions)
	{
		// Name and the (I)V descriptor must both match, so only the single-int overload is
		// advised.
		return "_setCurrentLineNo".equals(name) && "(I)V".equals(desc); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/* (non-Javadoc)
	 * @see com.valbevan.fusionreactor.agent.pointcuts.AbstractPointCut#isActive()
	 */
	@Override
	public boolean isActive()
	{
		return false;
	}
}
