/*
 * Times the completion of servlet asynchronous processing by advising complete() on classes that
 * directly implement javax/servlet/AsyncContext. When a transaction starts, the advice fetches the
 * request and reads two attributes stored there under fixed keys: an earlier transaction and a
 * start time. It links the new transaction to that earlier one, moves its start back to the stored
 * time and describes it as asynchronous processing. isActive returns false, so it is switched off
 * by default.
 */
package com.valbevan.fusionreactor.agent.pointcuts;

import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.agent.advice.AsyncTransactionAdvice;
import com.valbevan.fusionreactor.agent.advice.TransactionAdvice;
import com.valbevan.fusionreactor.agent.utils.Reflection;
import com.valbevan.fusionreactor.ext.asm.ClassReader;

import java.util.Arrays;

public class AsyncContextPointCut extends TransactionPointCut {

    @Override
    public boolean classMatches(String className, ClassReader cr, Class<?> classBeingRedefined, ClassLoader cl) {
        // Only interfaces listed directly on the class count; a class that inherits AsyncContext
        // from a superclass is not matched.
        return Arrays.asList(cr.getInterfaces()).contains("javax/servlet/AsyncContext");
    }

    @Override
    public boolean matches(ClassLoader loader, ClassReader cr, Class<?> classBeingRedefined, String cName, int access, String mName, String mDesc, String sig, String[] exceptions) {
        return ("complete".equals(mName));
    }

    @Override
    public TransactionAdvice getAdvice(Object[] args) {
        return new AsyncTransactionAdvice(args) {
            @Override
            public void start(Object[] args) {
                try {
                    super.start(args);
                    if (getTransaction() != null) {
                        // args[1] is the AsyncContext instance, and its request is fetched by
                        // reflection so that the servlet API is not needed at compile time.
                        Object obj = Reflection.callMethod("getRequest", null, args[1], null);
                        setAsyncRelation((BaseTransaction) Reflection.callMethod("getAttribute", new Object[]{"__FusionReactor_Async_Transaction"}, obj, new Class[]{String.class}));
                        // Unboxing into a long throws when the attribute is missing. The catch
                        // then still sets the description.
                        long startTime = (Long) Reflection.callMethod("getAttribute", new Object[]{"__FusionReactor_Async_Start_Time"}, obj, new Class[]{String.class});
                        // The stored start time replaces this transaction's own start, so its
                        // timing runs from when that attribute was recorded.
                        getTransaction()._setTiming(startTime, -1L);
                        getTransaction().setDescription("Asynchronous Processing");
                    }
                } catch (Exception e) {
                    getTransaction().setDescription("Asynchronous Processing");
                }
            }

            @Override
            public String getFlavor(Object[] args) {
                return "Async";
            }
        };
    }

    @Override
    public boolean isActive() {
        return false;
    }
}
