/*
 * Drops the cached line-performance data of a Railo template each time the Railo CFML compiler
 * compiles it. The pointcut matches only CFMLCompilerImpl and any of its methods whose name starts
 * with "compile". The start advice looks up the line-performance instrumentation registered under
 * "cflpi" and removes the entry keyed by the text of the source being compiled.
 */
package com.valbevan.fusionreactor.agent.pointcuts.railo;

import com.valbevan.fusionreactor.agent.Agent;
import com.valbevan.fusionreactor.agent.advice.AbstractAdvice;
import com.valbevan.fusionreactor.agent.pointcuts.AbstractPointCut;
import com.valbevan.fusionreactor.capi.log.FusionLoggerServiceHook;
import com.valbevan.fusionreactor.ext.asm.ClassReader;
import com.valbevan.fusionreactor.plugin.coldfusion.lineperformance.ILinePerformanceInstrumentation;

public class RailoLinePerformanceCachePointCut extends AbstractPointCut {

    @Override
    public boolean classMatches(String className, ClassReader classReader, Class<?> classBeingRedefined, ClassLoader loader) {
        // Only the internal class name "railo/runtime/compiler/CFMLCompilerImpl" matches.
        if ("railo/runtime/compiler/CFMLCompilerImpl".equals(className)) {
            return true;
        }
        return false;
    }

    @Override
    public boolean matches(ClassLoader classLoader, ClassReader classReader, Class<?> clazz, String className, int access, String name, String desc,
            String signature, String[] exceptions) {
        // The prefix test matches every method whose name begins with "compile", across overloads.
        // A null name never matches.
        if (name != null && name.startsWith("compile")) {
            return true;
        }
        return false;
    }

    @Override
    public AbstractAdvice getAdvice(Object[] args) {
        return new AbstractAdvice(args) {

            @Override
            public void start(Object[] args) {
                try {
                    if (FusionLoggerServiceHook.FR_DEBUG) {
                        // The fifth element of the advice array is cast to Object[], and its
                        // second element gives the key, whose toString is printed here when debug
                        // logging is on and removed just below.
                        System.out.println("Railo#CFMLCompilerImpl#" + args[2] + ": " + ((Object[]) (Object[]) args[4])[1]);
                    }
                    // drop the cached line performance data of the source being compiled
                    ((ILinePerformanceInstrumentation)
                            Agent.getAgentInstrumentation().get("cflpi"))
                            .remove(((Object[]) (Object[]) args[4])[1].toString());
                } catch (Throwable t) {
                    // Any failure, such as a cast error or a missing "cflpi" instrumentation, is
                    // swallowed, and its stack trace is printed only in debug mode, so compilation
                    // is not affected.
                    if (FusionLoggerServiceHook.FR_DEBUG) {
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
