package com.valbevan.fusionreactor.agent.pointcuts.lucee;

import com.valbevan.fusionreactor.agent.Agent;
import com.valbevan.fusionreactor.agent.advice.AbstractAdvice;
import com.valbevan.fusionreactor.agent.pointcuts.AbstractPointCut;
import com.valbevan.fusionreactor.capi.log.FusionLoggerServiceHook;
import com.valbevan.fusionreactor.ext.asm.ClassReader;
import com.valbevan.fusionreactor.plugin.coldfusion.lineperformance.ILinePerformanceInstrumentation;

/**
 * This pointcut for Lucee clears the cached line performance values for a template whenever the
 * Lucee compiler is called for it.
 */
public class LuceeLinePerformanceCachePointCut extends AbstractPointCut {

    @Override
    public boolean classMatches( String className, ClassReader classReader, Class<?> classBeingRedefined, ClassLoader loader ) {
        return "lucee/runtime/compiler/CFMLCompilerImpl".equals( className );
    }

    @Override
    public boolean matches( ClassLoader classLoader, ClassReader classReader, Class<?> clazz, String className, int access, String name, String desc,
            String signature, String[] exceptions ) {
        // match every compile method of the compiler
        if( name != null && name.startsWith( "compile" ) ) {
            return true;
        }
        return false;
    }

    /**
     * Removes the cached line data for the template being compiled.
     */
    @Override
    public AbstractAdvice getAdvice( Object[] args ) {
        return new AbstractAdvice( args ) {
            @Override
            public void start( Object[] arguments ) {

                try {
                    // Assumes the compile call has at least five arguments, the fifth being an
                    // array whose second entry names the template.
                    if( FusionLoggerServiceHook.FR_DEBUG ) {
                        System.out.println( "Lucee#CFMLCompilerImpl#" + arguments[2] + ": " + ((Object[])arguments[4])[1] );
                    }
                    // The template's cached line data is dropped before it is recompiled, so old
                    // line numbers do not carry over into the new build.
                    ILinePerformanceInstrumentation linePerformance = (ILinePerformanceInstrumentation)Agent.getAgentInstrumentation().get( "cflpi" );
                    linePerformance.remove( ((Object[])arguments[4])[1].toString() );
                } catch( Throwable t ) {
                    if (FusionLoggerServiceHook.FR_DEBUG) {
                        t.printStackTrace();
                    }
                }
            }
        };
    }

    /**
     * For this pointcut to be enabled we should always call it.
     */
    @Override
    public boolean isActive() {
        return true;
    }
}
