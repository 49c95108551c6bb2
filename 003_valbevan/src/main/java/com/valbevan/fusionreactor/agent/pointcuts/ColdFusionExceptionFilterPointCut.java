/*
 * Hands the exception that coldfusion/filter/ExceptionFilter.handleException is dealing with to
 * the active master transaction as its trapped throwable. The advice acts on method entry and digs
 * the exception out of the wrapped call arguments. Any failure, such as no active master
 * transaction or an unexpected argument layout, is swallowed so that the filter runs as normal.
 */
package com.valbevan.fusionreactor.agent.pointcuts;

import com.valbevan.apm.transit.api.hook.AgentImplementationHook;
import com.valbevan.fusionreactor.agent.advice.AbstractAdvice;
import com.valbevan.fusionreactor.ext.asm.ClassReader;

public class ColdFusionExceptionFilterPointCut extends AbstractPointCut {
    @Override
    public AbstractAdvice getAdvice(Object[] arguments) {
        return new AbstractAdvice(arguments) {
            @Override
            public void start(Object[] arguments) {
                try {
                    //element 2 of the array at index 4 is the exception being handled
                    AgentImplementationHook.getTransit().getActiveMasterTransaction().setTrappedThrowable(((Throwable) ((Object[]) arguments[4])[2]));
                } catch (Throwable t) {

                }

            }
        };
    }

    @Override
    public boolean classMatches(String className, ClassReader cr, Class<?> classBeingRedefined, ClassLoader cl) {
        return ("coldfusion/filter/ExceptionFilter".equals(className));
    }

    @Override
    public boolean matches(ClassLoader loader, ClassReader cr, Class<?> classBeingRedefined, String cName, int access, String mName, String mDesc, String sig, String[] exceptions) {
        // Every method with this name matches, so each must have the argument layout the advice
        // expects.
        return ("handleException".equals(mName));
    }

    @Override
    public boolean isActive() {
        return true;
    }
}
