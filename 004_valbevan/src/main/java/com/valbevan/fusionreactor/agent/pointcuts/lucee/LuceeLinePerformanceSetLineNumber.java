package com.valbevan.fusionreactor.agent.pointcuts.lucee;

import com.valbevan.fusionreactor.agent.Agent;
import com.valbevan.fusionreactor.agent.advice.AbstractAdvice;
import com.valbevan.fusionreactor.agent.advice.IAdvice;
import com.valbevan.fusionreactor.agent.pointcuts.AbstractPointCut;
import com.valbevan.fusionreactor.ext.asm.ClassReader;
import com.valbevan.fusionreactor.plugin.coldfusion.lineperformance.ILinePerformanceInstrumentation;

/**
 * We use this to listen to the wrapped call from lucee that emits the line number data.
 */
public class LuceeLinePerformanceSetLineNumber extends AbstractPointCut {

    /**
     * Never matches any class on its own; it only handles line-number calls passed to it through
     * getAdvice.
     */
    @Override
    public boolean classMatches( String className, ClassReader classReader, Class<?> classBeingRedefined, ClassLoader loader ) {
        return false;
    }

    @Override
    public boolean matches( ClassLoader classLoader, ClassReader classReader, Class<?> clazz, String className, int access, String name, String desc,
            String signature, String[] exceptions ) {
        return false;
    }

    /**
     * Forwards the current line number data to the line performance instrumentation.
     */
    @Override
    public IAdvice getAdvice( Object[] args ) {
        return new AbstractAdvice( args ) {
            @Override
            public void start( Object[] arguments ) {
                // The second argument is the wrapped call's argument array: line number, two
                // strings, and a Long, in that order.
                Object[] callArgs = (Object[])arguments[1];
                ILinePerformanceInstrumentation linePerformance = (ILinePerformanceInstrumentation)Agent.getAgentInstrumentation().get( "cflpi" );

                // There is no try/catch here, so a missing "cflpi" entry or a wrong argument type
                // throws straight back into the calling code.
                linePerformance.setCurrentLineNo( (Integer)callArgs[0], (String)callArgs[1], (String)callArgs[2], (Long)callArgs[3] );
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
