/*
 * Adds an async "Action" transaction when Play's Java action wrapper
 * play/core/j/JavaAction$$anon$1 runs call. start lets the base advice open the transaction, then
 * reads the Http context from the first intercepted argument. It looks up the transaction
 * registered under the context's id and sets it as this transaction's async relation. Unlike the
 * Scala action pointcut, it never registers itself under that id. On failure, it reads the second
 * argument as a request header and looks its id up reflectively.
 */
package com.valbevan.fusionreactor.agent.pointcuts.frameworks.play;

import com.valbevan.apm.transit.api.hook.AgentImplementationHook;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.agent.advice.AsyncTransactionAdvice;
import com.valbevan.fusionreactor.agent.advice.TransactionAdvice;
import com.valbevan.fusionreactor.agent.pointcuts.TransactionPointCut;
import com.valbevan.fusionreactor.agent.utils.Reflection;
import com.valbevan.fusionreactor.ext.asm.ClassReader;

import java.mixins.fusionreactor.api.play.FusionReactorHttp$ContextMixin;

public class PlayJavaActionPointCut extends TransactionPointCut {
    @Override
    public boolean isActive() {
        return false;
    }

    @Override
    public boolean classMatches(String className, ClassReader classReader, Class<?> classBeingRedefined, ClassLoader loader) {
        return "play/core/j/JavaAction$$anon$1".equals(className);
    }

    @Override
    public boolean matches(ClassLoader classLoader, ClassReader classReader, Class<?> clazz, String className, int access, String name, String desc, String signature, String[] exceptions) {
        // Only call methods with a generic signature match, which leaves out methods named call
        // that have none.
        return "call".equals(name) && signature != null;
    }

    @Override
    public TransactionAdvice getAdvice(Object[] args) {
        return new AsyncTransactionAdvice(args) {

            @Override
            public void start(Object[] args) {
                try {
                    super.start(args);
                    if (getTransaction() == null) {
                        return;
                    }

                    FusionReactorHttp$ContextMixin context = (FusionReactorHttp$ContextMixin) ((Object[]) args[4])[0];
                    // The relation is set from whatever the lookup returns for this id.
                    final BaseTransaction asyncTxn = AgentImplementationHook.getTransit().getAsyncTransaction(context.id());
                    this.setAsyncRelation(asyncTxn);
                    // The sub-flavour is set after the relation, so a failed cast or lookup leaves
                    // it unset.
                    getTransaction().setSubFlavour("Action");
                } catch (Exception e) {
                    try {
                        // The fallback's lookup result is discarded; errors inside it are ignored.
                        Object rh = ((Object[]) args[4])[1];
                        AgentImplementationHook.getTransit().getAsyncTransaction(Reflection.callMethod("id", null, rh, null));
                    } catch (Exception ex) {
                    }
                }
            }

            @Override
            public boolean setDescTransName() {
                return true;
            }

            @Override
            public boolean setTransName() {
                return true;
            }

            @Override
            public String getFlavor(Object[] args) {
                return "Play";
            }
        };
    }
}
