/*
 * Intercepts every method of Railo's CFMLCompilerImpl whose name begins with "compile", and drops
 * an entry from the line-performance instrumentation registered under "cflpi" just before the
 * method body runs. getAdvice supplies an advice whose start hook does all the work. Any failure
 * there is caught, so the advised compile call is not disturbed, and the stack trace is printed
 * only when debug is on.
 */
package com.valbevan.fusionreactor.agent.pointcuts.railo;

import com.valbevan.fusionreactor.agent.Agent;
import com.valbevan.fusionreactor.agent.advice.AbstractAdvice;
import com.valbevan.fusionreactor.agent.pointcuts.AbstractPointCut;
import com.valbevan.fusionreactor.capi.log.FusionLoggerServiceHook;
import com.valbevan.fusionreactor.ext.asm.ClassReader;
import com.valbevan.fusionreactor.plugin.coldfusion.lineperformance.ILinePerformanceInstrumentation;

public class RailoLinePerformanceCachePointCut extends AbstractPointCut
{

    @Override
    public boolean classMatches(String className, ClassReader classReader, Class<?> classBeingRedefined,
                                ClassLoader loader)
    {
        // Classes are matched by their internal slash-separated JVM name, so the dotted Java name
        // would never match here.
        return "railo/runtime/compiler/CFMLCompilerImpl".equals(className);
    }

    @Override
    public boolean matches(ClassLoader classLoader, ClassReader classReader, Class<?> clazz, String className, int access,
            String name, String desc, String signature, String[] exceptions)
    {
        // Matching is by name prefix only, with no descriptor check, so every compile overload is
        // advised; a null name is rejected.
        if(name != null && name.startsWith("compile"))
            return true;
        
        return false;
    }

    @Override
    public AbstractAdvice getAdvice(final Object[] args)
    {

        return new AbstractAdvice(args)
        {
            
            @Override
            public void start(Object[] args)
            {
                try
                {
                    //get the class and remove it
                    if(FusionLoggerServiceHook.FR_DEBUG)
                    {
                        System.out.println("Railo#CFMLCompilerImpl#" + args[2] + ": " + ((Object[]) args[4])[1]);
                    }
                    // A missing "cflpi" registration, a wrong type or a null second element in
                    // args[4] throws here and lands in the catch below.
                    ILinePerformanceInstrumentation agentInstrumentation = (ILinePerformanceInstrumentation) Agent.getAgentInstrumentation().get("cflpi");
                    // The removal key is the string form of the second element of the array held
                    // in args[4], the same value the debug line prints.
                    agentInstrumentation.remove(((Object[]) args[4])[1].toString());
                }
                catch (Throwable t)
                {
                    // Outside debug mode the failure is dropped silently and the intercepted call
                    // carries on.
                    if(FusionLoggerServiceHook.FR_DEBUG)
                    {
                        t.printStackTrace();
                    }
                }
            }
        };
    }

    @Override
    public boolean isActive()
    {
        return true;
    }

}
