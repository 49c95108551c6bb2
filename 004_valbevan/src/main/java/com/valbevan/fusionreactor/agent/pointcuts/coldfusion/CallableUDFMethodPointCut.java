/*
 * Wraps the call method of ColdFusion's CallableUDFMethod in a transaction of flavor CFUDF, named
 * after the UDF it runs. start labels the transaction and keeps the task's FusionContext in a
 * field of this advice instance. finish reads the transaction recorded on that context, such as
 * the one ExecutionServiceImplPointCut's advice sets. It then links that transaction's deepest
 * active child to this transaction's id. Errors in either step are only debug-logged.
 */
package com.valbevan.fusionreactor.agent.pointcuts.coldfusion;

import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.apm.transit.txn.TransactionName;
import com.valbevan.fusionreactor.agent.advice.TransactionAdvice;
import com.valbevan.fusionreactor.agent.pointcuts.TransactionPointCut;
import com.valbevan.fusionreactor.agent.utils.PointCutUtil;
import com.valbevan.fusionreactor.agent.utils.Reflection;
import com.valbevan.fusionreactor.ext.asm.ClassReader;

import java.management.fusionreactor.ITransaction;
import java.mixins.fusionreactor.api.coldfusion.CallableUDFMethodMixin;
import java.mixins.fusionreactor.api.coldfusion.FusionContextMixin;

public class CallableUDFMethodPointCut extends TransactionPointCut {

    @Override public boolean classMatches(String className, ClassReader classReader,
            Class<?> classBeingRedefined, ClassLoader loader) {
        return "coldfusion/runtime/async/CallableUDFMethod".equals(className);
    }

    @Override public boolean matches(ClassLoader classLoader, ClassReader classReader, Class<?> clazz,
            String className, int access, String name, String desc, String signature, String[] exceptions) {
        return "call".equals(name);
    }

    @Override public TransactionAdvice getAdvice(Object[] args) {
        return new TransactionAdvice(args) {

            // This is set in start only when the target implements the mixin; otherwise it stays
            // null and finish skips the linking.
            private FusionContextMixin.$fr$IFusionContextMixin fcContext;


            @Override public void start(Object[] args) {
                try {
                    super.start(args);

                    BaseTransaction txn = getTransaction();
                    if (txn != null) {
                        Object callableUDFMethodObject = PointCutUtil.getTarget(args);
                        // The instanceof check means a target not carrying the mixin is left
                        // unlabelled, without an exception.
                        if (callableUDFMethodObject instanceof CallableUDFMethodMixin.$fr$ICallableUDFMethodMixin) {
                            CallableUDFMethodMixin.$fr$ICallableUDFMethodMixin callableUDFMethod =
                                    ((CallableUDFMethodMixin.$fr$ICallableUDFMethodMixin) callableUDFMethodObject);

                            Object udfMethod = callableUDFMethod.$fr$getUDFMethod();

                            // getName is invoked reflectively on the UDF object. For example, name
                            // "loadUser" gives description "runAsync(loadUser)" and a
                            // FRAMEWORK-sourced transaction name "loadUser".
                            String name = (String) Reflection.castCallMethod("getName", null, udfMethod, null);

                            txn.setDescription("runAsync(" + name + ")");
                            txn.setInternalProperty("__txn_ds_type", "framework");
                            txn.setInternalProperty("__txn_data_source", "ColdFusion");

                            txn.setTransactionName(new TransactionName(name, TransactionName.Source.FRAMEWORK));
                            txn.setSubFlavour("runAsync");

                            this.fcContext = callableUDFMethod.$fr$getFusionContext();
                        }
                    }
                } catch (Throwable t) {
                    PointCutUtil.debugLogException(t);
                }
            }


            @Override public void finish(Object[] args) {
                try {
                    // The base finish runs before the link is made.
                    super.finish(args);
                    // if we have a FusionContext, and the content has a transaction
                    if (fcContext != null) {
                        ITransaction txn = fcContext.$fr$getTransaction();
                        BaseTransaction current = getTransaction();
                        // Both sides are required: the context may hold no transaction when none
                        // was recorded on it, and getTransaction is null when start found none.
                        if (current != null && txn != null) {
                            // The deepest active child is used, so the link is made from the
                            // innermost transaction still open in that context rather than from
                            // its root.
                            ITransaction child = txn.getDeepestActiveChild();
                            child.link(current.getTransactionId());
                        }
                    }
                } catch (Throwable t) {
                    PointCutUtil.debugLogException(t);
                }
            }

            @Override public String getFlavor(Object[] args) {
                return "CFUDF";
            }

            @Override public boolean canBeARecursiveSubTransaction() {
                return false;
            }
        };
    }
}
