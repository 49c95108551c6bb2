/*
 * Reports the ColdFusion line being executed to the line-performance instrumentation registered
 * under "cflpi", by two routes. The advice from getAdvice runs at the start of a matched call. It
 * passes setCurrentLineNo the line from the call's first argument, the class name from args[0],
 * the current page path and a nanoTime stamp. getAdapter instead wraps each matched method in a
 * LineAdapter, which emits calls to __setLineNumber that forward the same data from inside the
 * page code. classMatches and matches pick generated page classes and their runFunction, runPage
 * and _factor methods.
 */
package com.valbevan.fusionreactor.agent.pointcuts;

import coldfusion.filter.FusionContext;

import com.valbevan.fusionreactor.agent.Agent;
import com.valbevan.fusionreactor.agent.advice.AbstractAdvice;
import com.valbevan.fusionreactor.ext.asm.ClassReader;
import com.valbevan.fusionreactor.ext.asm.Label;
import com.valbevan.fusionreactor.ext.asm.MethodVisitor;
import com.valbevan.fusionreactor.ext.asm.Opcodes;
import com.valbevan.fusionreactor.ext.asm.commons.AdviceAdapter;
import com.valbevan.fusionreactor.ext.asm.tree.ClassNode;
import com.valbevan.fusionreactor.plugin.coldfusion.lineperformance.ILinePerformanceInstrumentation;

import java.lang.reflect.Method;

/**
 * This PointCut is currently inactive.
 * 
 */
public class ColdFusionLineNumberPerformancePointCut extends AbstractPointCut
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
				// The timestamp is taken before any reflective lookup, so the time passed on
				// reflects entry to the advice rather than the end of path resolution.
				long ns = System.nanoTime();
				// This call is coming from coldfusion.
				Class cls = null;
				// Both locals live outside the try so the fallback can start from them; if reading
				// args[1] fails before cls is set, cls stays null and the fallback loop never
				// runs.
				Object that = null;

				try
				{
					// It is already executing; there is a classloader already realized.
					that = args[1];
					cls = that.getClass();
					// FusionContext is resolved, and initialised if needed, through the loader of
					// the intercepted object's class rather than the agent's own loader.
					Class<?> fusionContext = Class.forName("coldfusion.filter.FusionContext", true, cls.getClassLoader());
					Method method = fusionContext.getDeclaredMethod("getCurrent");
					method.setAccessible(true);
					// A null target is passed because getCurrent is called as a static method; any
					// failure here or below drops into the fallback.
					Object currentFusionContext = method.invoke(null);
					method = fusionContext.getDeclaredMethod("getPagePath");
					method.setAccessible(true);
					String fullPath = (String)method.invoke(currentFusionContext);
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
							// getDeclaredMethod sees only methods declared on cls itself, so each
							// pass tries one class; past java.lang.Object getSuperclass gives null
							// and the loop ends with nothing recorded.
							Method templatePathMethod = cls.getDeclaredMethod("GetCurrentTemplatePath");
							String fullPath = (String)templatePathMethod.invoke(that);
							((ILinePerformanceInstrumentation)Agent.getAgentInstrumentation().get("cflpi")).setCurrentLineNo((Integer)((Object[])args[4])[0],
									(String)args[0], fullPath, ns);
							return;
						}
						catch (NoSuchMethodException nsm)
						{
							cls = cls.getSuperclass();
						}
						catch (Throwable e)
						{
							// Any other failure, such as the invoke or the cast throwing, ends the
							// search without trying superclasses.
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
		// For example "cfindex2ecfm123" is accepted, while "index2ecfm123" (no cf prefix) and
		// "cfindex" (neither fragment) are rejected; a null name is rejected.
		if (className != null && className.startsWith("cf") && (className.contains("2ecfm") || className.contains("2ecfc")))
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
		// Only the method name is compared, so every overload of these names is instrumented.
		return name.equals("runFunction") || name.equals("runPage") || name.startsWith("_factor");
	}

	/* (non-Javadoc)
	 * @see com.valbevan.fusionreactor.agent.pointcuts.AbstractPointCut#getAdapter(com.valbevan.fusionreactor.ext.asm.tree.ClassNode, com.valbevan.fusionreactor.ext.asm.MethodVisitor, java.lang.String, int, java.lang.String, java.lang.String)
	 */
	@Override
	public Object getAdapter(ClassNode cv, MethodVisitor mv, String className, int access, String name, String desc)
	{
        return new LineAdapter(Opcodes.ASM5, mv, className, access, name, desc);
	}

   /**
    * Injects a call to {@code __setLineNumber} at each line of the instrumented method that is not yet tracked.
    */
   private class LineAdapter extends AdviceAdapter {
      public String className = null;
      /* (non-Javadoc)
       * @see com.valbevan.fusionreactor.ext.asm.commons.AdviceAdapter#AdviceAdapter(int, com.valbevan
       * .fusionreactor.ext.asm.MethodVisitor, int, java.lang.String, java.lang.String)
       */
      protected LineAdapter(int api, MethodVisitor mv, String className, int access, String name, String desc) {
        super(api, mv, access, name, desc);
        this.className = className;
      }

      /* (non-Javadoc)
       * @see com.valbevan.fusionreactor.ext.asm.MethodVisitor#visitLineNumber(int,
       * com.valbevan.fusionreactor.ext.asm.Label)
       */
      @Override
      public void visitLineNumber(int line, Label start) {
         super.visitLineNumber(line, start);

         // After emitting the call, classLineNumber marks the pair, so a later visit of the same
         // line number for the same class, in this or another method, emits nothing.
         if (!((ILinePerformanceInstrumentation)Agent.getAgentInstrumentation().get("cflpi")).hasTrackedClassLineNumber(line, className)) {
            // Slot 0 is loaded as the receiver, and it holds this only in instance methods.
            mv.visitVarInsn(ALOAD, 0);
            mv.visitLdcInsn(new Integer(line));
            // The call is virtual on the instrumented class, so at run time it resolves to the
            // nearest __setLineNumber on that class or a superclass.
            mv.visitMethodInsn(INVOKEVIRTUAL, className, "__setLineNumber", "(I)V", false);
            ((ILinePerformanceInstrumentation)Agent.getAgentInstrumentation().get("cflpi")).classLineNumber(line, className);
         }
      }

   }

	/* (non-Javadoc)
	 * @see com.valbevan.fusionreactor.agent.pointcuts.AbstractPointCut#isActive()
	 */
	@Override
	public boolean isActive()
	{
		return false;
	}
	
	/**
	 * This method is meant to be called from injected code.
	 */
	public final void __setLineNumber(int i)
	{
		try
		{
			// Unlike the advice, this uses the receiver's runtime class name and FusionContext
			// directly; every Exception and Error is swallowed so the injected call never throws
			// into page code.
			long ns = System.nanoTime();
			((ILinePerformanceInstrumentation)Agent.getAgentInstrumentation().get("cflpi")).setCurrentLineNo(i,
					this.getClass().getName(), FusionContext.getCurrent().getPagePath(), ns);
		}
		catch (Exception e)
		{
		}
		catch (Error err)
		{
		}
	}
}
