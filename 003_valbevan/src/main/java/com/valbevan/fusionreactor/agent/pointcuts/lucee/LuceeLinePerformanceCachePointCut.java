/*
 * Hooks each method of Lucee's CFMLCompilerImpl whose name starts with "compile". As each call
 * starts, it removes an entry from the "cflpi" line performance instrumentation registered by the
 * application filter pointcut, using a key taken from the call's arguments. Errors are swallowed
 * and printed only in debug mode.
 */
package com.valbevan.fusionreactor.agent.pointcuts.lucee;

import com.valbevan.fusionreactor.agent.Agent;
import com.valbevan.fusionreactor.agent.advice.AbstractAdvice;
import com.valbevan.fusionreactor.agent.pointcuts.AbstractPointCut;
import com.valbevan.fusionreactor.ext.asm.ClassReader;
import com.valbevan.fusionreactor.plugin.coldfusion.lineperformance.ILinePerformanceInstrumentation;

public class LuceeLinePerformanceCachePointCut extends AbstractPointCut {

    @Override
    public boolean classMatches(String className, ClassReader classReader, Class<?> classBeingRedefined, ClassLoader loader) {
        return "lucee/runtime/compiler/CFMLCompilerImpl".equals(className);
    }


    @Override
    public boolean matches(ClassLoader classLoader, ClassReader classReader, Class<?> clazz, String className,
            int access, String name, String desc, String signature, String[] exceptions) {

        //match all compile methods
        if (name!=null && name.startsWith("compile")) {
            // A null name is rejected first; names such as compile or compileFoo both match.
            return true;
        }

        return false;
    }

    @Override
    public AbstractAdvice getAdvice(final Object[] args) {
        return new AbstractAdvice(args) {

            @Override
            public void start(Object[] args) {
                try {
                    if (System.getProperty("__FR_AGENT_DEBUG") != null) {
                        // Element 1 of the array held at args[4] is logged with args[2], and its
                        // string form is the key removed from the cache below.
                        System.out.println("Lucee#CFMLCompilerImpl#" + args[2] + ": " +((Object[])(Object[])args[4])[1]);
                    }
                    //remove the cached line performance data for the template being compiled
                    ((ILinePerformanceInstrumentation) Agent.getAgentInstrumentation().get("cflpi")).remove(((Object[])(Object[])args[4])[1].toString());
                } catch (Throwable t) {
                    // Any failure, such as a cast or index that does not fit the arguments, is
                    // ignored unless __FR_AGENT_DEBUG is set.
                    if (System.getProperty("__FR_AGENT_DEBUG") != null) {
                        t.printStackTrace();
                    }
                }
            }

        };
    }

    @Override
    public boolean isActive() {
        return true;
    }
}
