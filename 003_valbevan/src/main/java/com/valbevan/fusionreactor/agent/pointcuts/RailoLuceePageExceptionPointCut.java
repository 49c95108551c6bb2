package com.valbevan.fusionreactor.agent.pointcuts;

import com.valbevan.apm.transit.api.hook.AgentImplementationHook;
import com.valbevan.fusionreactor.agent.advice.AbstractAdvice;
import com.valbevan.fusionreactor.ext.asm.ClassReader;

/**
 * Attaches the exception that Railo or Lucee is handling for a page to the active master
 * transaction, as {@link ColdFusionExceptionFilterPointCut} does for ColdFusion.
 */
public class RailoLuceePageExceptionPointCut extends OnMethodEnterPointCut {

    @Override
    public AbstractAdvice getAdvice(Object[] arguments) {
        return new AbstractAdvice(arguments) {
            @Override
            public void start(Object[] arguments) {
                try {
                    // element 0 of the array at index 4 is the PageException being handled
                    Throwable pageException = (Throwable) ((Object[]) arguments[4])[0];
                    if (pageException != null) {
                        AgentImplementationHook.getTransit().getActiveMasterTransaction().setTrappedThrowable(pageException);
                    }
                } catch (Throwable t) {

                }
            }
        };
    }

    @Override
    public boolean classMatches(String className, ClassReader cr, Class<?> classBeingRedefined, ClassLoader cl) {
        return "lucee/runtime/PageContextImpl".equals(className) || "railo/runtime/PageContextImpl".equals(className);
    }

    /**
     * Matches handlePageException(PageException) and its overloads that take the PageException
     * first.
     */
    @Override
    public boolean matches(ClassLoader loader, ClassReader cr, Class<?> classBeingRedefined, String cName, int access, String mName, String mDesc, String sig,
                           String[] exceptions) {
        return "handlePageException".equals(mName)
                && (mDesc.startsWith("(Llucee/runtime/exp/PageException;") || mDesc.startsWith("(Lrailo/runtime/exp/PageException;"));
    }

    @Override
    public boolean isActive() {
        return true;
    }
}
