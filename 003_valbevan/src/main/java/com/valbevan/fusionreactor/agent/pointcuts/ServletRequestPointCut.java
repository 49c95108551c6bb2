package com.valbevan.fusionreactor.agent.pointcuts;

import com.valbevan.apm.transit.api.ITransit;
import com.valbevan.apm.transit.api.hook.AgentImplementationHook;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.agent.advice.AbstractAdvice;
import com.valbevan.fusionreactor.agent.utils.Reflection;
import com.valbevan.fusionreactor.ext.asm.ClassReader;

import java.util.Arrays;

/**
 * Instruments startAsync() on ServletRequest implementations: the request's transaction and the
 * time asynchronous processing began are stored as request attributes, where
 * {@link AsyncContextPointCut} reads them when the AsyncContext completes to relate the
 * asynchronous transaction to the request and date it back. Inactive like that pointcut; both are
 * switched on together through the agent properties.
 */
public class ServletRequestPointCut extends OnMethodEnterPointCut {

    @Override
    public boolean classMatches(String className, ClassReader cr, Class<?> classBeingRedefined, ClassLoader cl) {
        // Only direct interfaces are checked; wrappers in javax/servlet are excluded and
        // delegate to the container's request anyway.
        String[] interfaces = cr.getInterfaces();
        return interfaces != null
                && (Arrays.asList(interfaces).contains("javax/servlet/http/HttpServletRequest")
                || Arrays.asList(interfaces).contains("javax/servlet/ServletRequest"));
    }

    @Override
    public boolean matches(ClassLoader loader, ClassReader cr, Class<?> classBeingRedefined, String cName, int access, String mName, String mDesc,
                           String sig, String[] exceptions) {
        // Both overloads, startAsync() and startAsync(request, response), return the AsyncContext.
        return "startAsync".equals(mName) && mDesc.endsWith(")Ljavax/servlet/AsyncContext;");
    }

    @Override
    public AbstractAdvice getAdvice(Object[] args) {
        return new AbstractAdvice(args) {
            @Override
            public void start(Object[] args) {
                try {
                    ITransit transit = AgentImplementationHook.getTransit();
                    if (transit == null) {
                        return;
                    }
                    BaseTransaction transaction = transit.getActiveMasterTransaction();
                    if (transaction == null) {
                        return;
                    }
                    // args[1] is the request whose asynchronous processing starts.
                    Object request = args[1];
                    Class<?>[] setAttributeTypes = new Class<?>[]{String.class, Object.class};
                    Reflection.callMethod("setAttribute", new Object[]{"__FusionReactor_Async_Transaction", transaction}, request, setAttributeTypes);
                    Reflection.callMethod("setAttribute", new Object[]{"__FusionReactor_Async_Start_Time", Long.valueOf(System.currentTimeMillis())}, request,
                            setAttributeTypes);
                } catch (Throwable t) {
                }
            }
        };
    }

    @Override
    public boolean isActive() {
        return false;
    }
}
