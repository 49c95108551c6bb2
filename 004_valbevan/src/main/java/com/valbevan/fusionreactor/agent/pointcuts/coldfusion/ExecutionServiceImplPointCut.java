/*
 * Advises execute on ColdFusion's async ExecutionServiceImpl so that, during the call, the current
 * thread's FusionContext carries the transaction active on that thread. start finds that context
 * through the static ThreadLocal of the FusionContext class and records it in a ThreadLocal of its
 * own. finish removes the transaction from the context and clears that record, so start and finish
 * must run on the same thread. CallableUDFMethodPointCut's advice reads the transaction back from
 * the context.
 */
package com.valbevan.fusionreactor.agent.pointcuts.coldfusion;

import com.valbevan.fusionreactor.agent.advice.AbstractAdvice;
import com.valbevan.fusionreactor.agent.advice.IAdvice;
import com.valbevan.fusionreactor.agent.pointcuts.AbstractPointCut;
import com.valbevan.fusionreactor.agent.utils.PointCutUtil;
import com.valbevan.fusionreactor.ext.asm.ClassReader;

import java.lang.reflect.Field;
import java.management.fusionreactor.ITransaction;
import java.management.fusionreactor.ITransactionFactory;
import java.management.fusionreactor.Management;
import java.mixins.fusionreactor.api.coldfusion.FusionContextMixin;

public class ExecutionServiceImplPointCut extends AbstractPointCut {

    @Override public boolean classMatches(String className, ClassReader classReader,
            Class<?> classBeingRedefined, ClassLoader loader) {
        return "coldfusion/runtime/async/ExecutionServiceImpl".equals(className);
    }

    @Override public boolean matches(ClassLoader classLoader, ClassReader classReader, Class<?> clazz,
            String className, int access, String name, String desc, String signature, String[] exceptions) {
        return name.equals("execute");
    }

    /**
     * This is static and per thread: all advice instances share it, and it carries the context
     * from start to finish on one thread.
     */
    private static final ThreadLocal<FusionContextMixin.$fr$IFusionContextMixin> fcMixinContent = new ThreadLocal<>();

    @Override public IAdvice getAdvice(Object[] args) {

        return new AbstractAdvice(args) {

            /*
             * hit start when we are exec the method
             */
            @Override public void start(Object[] args) {
                try {
                    super.start(args);

                    ITransactionFactory txnFactory = Management.getTransactionFactory();
                    if (txnFactory == null) {
                        return;
                    }
                    // Nothing is attached when no transaction is current on this thread.
                    ITransaction txn = txnFactory.currentTransaction();
                    if (txn == null) {
                        return;
                    }
                    Object[] realArgs = (Object[]) PointCutUtil.getMethodArguments(args);
                    // Only calls with at least one argument are handled.
                    if (realArgs.length > 0) {
                        // step 1 - we want the current FusionContext
                        Object target = PointCutUtil.getTarget(args);
                        // get the ClassLoader for this entity
                        ClassLoader cl = target.getClass().getClassLoader();
                        // from this classloader get the fusionContext
                        Class c = Class.forName("coldfusion.filter.FusionContext", false, cl);
                        // now we need to get the current var for the fusionContext
                        Field current = c.getDeclaredField("current");
                        // break the private nature
                        current.setAccessible(true);
                        // get the content out
                        final ThreadLocal tl = (ThreadLocal) current.get(null);

                        // The FusionContext class is loaded through the target's class loader
                        // without running its static initialiser, and its private static current
                        // field is read as a ThreadLocal; a context that does not carry the mixin
                        // raises ClassCastException, which the catch logs.
                        final FusionContextMixin.$fr$IFusionContextMixin fcMixin = (FusionContextMixin.$fr$IFusionContextMixin) tl.get();
                        // The context is recorded before the transaction is set, so finish can
                        // find the same context.
                        fcMixinContent.set(fcMixin);

                        fcMixin.$fr$setTransaction(txn);
                    }
                } catch (Throwable t) {
                    PointCutUtil.debugLogException(t);
                }
            }

            @Override public void finish(Object[] args) {
                try {
                    super.finish(args);

                    final FusionContextMixin.$fr$IFusionContextMixin fcMixin = fcMixinContent.get();
                    if (fcMixin != null) {
                        // This detaches the transaction so the context no longer holds it once
                        // execute has returned.
                        fcMixin.$fr$setTransaction(null);
                    }
                    // The record is removed even when it was null, so the next execute on a pooled
                    // thread finds no leftover context.
                    fcMixinContent.remove();
                } catch (Throwable t) {
                    PointCutUtil.debugLogException(t);
                }
            }
        };
    }
}
