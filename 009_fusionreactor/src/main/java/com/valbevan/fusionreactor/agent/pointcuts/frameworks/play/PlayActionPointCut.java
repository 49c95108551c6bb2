/*
 * Adds an async "Action" transaction when Play's Scala action function
 * play/api/mvc/Action$$anonfun$apply$1 runs apply. start reads the captured request header from
 * the function's rh$1 field and takes its id. It looks up the transaction registered under that id
 * and sets it as this one's async relation. When the request body is a
 * play.core.j.JavaParsers$DefaultRequestBody, this transaction is also registered under the same
 * id and described as "ScalaAction". If anything fails, the header's id is looked up again by
 * reflection and the result is discarded.
 */
package com.valbevan.fusionreactor.agent.pointcuts.frameworks.play;

import com.valbevan.apm.transit.api.hook.AgentImplementationHook;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.agent.advice.AsyncTransactionAdvice;
import com.valbevan.fusionreactor.agent.advice.TransactionAdvice;
import com.valbevan.fusionreactor.agent.pointcuts.TransactionPointCut;
import com.valbevan.fusionreactor.agent.utils.Reflection;
import com.valbevan.fusionreactor.ext.asm.ClassReader;

import java.mixins.fusionreactor.api.play.FusionReactorRequestHeader$$anon$4Mixin;
import java.mixins.fusionreactor.api.play.FusionReactorRightMixin;

public class PlayActionPointCut extends TransactionPointCut {
    @Override
    public boolean isActive() {
        return false;
    }

    @Override
    public boolean classMatches(String className, ClassReader classReader, Class<?> classBeingRedefined, ClassLoader loader) {
        return "play/api/mvc/Action$$anonfun$apply$1".equals(className);
    }

    @Override
    public boolean matches(ClassLoader classLoader, ClassReader classReader, Class<?> clazz, String className, int access, String name, String desc, String signature, String[] exceptions) {
        // Only apply methods that carry a generic signature match; those without one are skipped.
        return "apply".equals(name) && signature != null;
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
                    // The sub-flavour is set before any lookup, so it stays even when the steps
                    // below throw.
                    getTransaction().setSubFlavour("Action");

                    // args[1] is read as the function instance. If it has no rh$1 value, no
                    // relation or registration is made.
                    Object rh = Reflection.getFieldValue("rh$1", args[1]);
                    if (rh != null) {
                        long id = ((FusionReactorRequestHeader$$anon$4Mixin) rh).id();
                        BaseTransaction txn = AgentImplementationHook.getTransit().getAsyncTransaction(id);
                        this.setAsyncRelation(txn);
                        // The first intercepted argument is treated as a FusionReactorRightMixin,
                        // and its b() gives the request body. Only the runtime class name of that
                        // body is checked.
                        Object request = ((FusionReactorRightMixin) ((Object[]) args[4])[0]).b();
                        String reqName = request.getClass().getName();
                        if (reqName.equals("play.core.j.JavaParsers$DefaultRequestBody")) {
                            // Only Java-parsed bodies make this transaction register itself under
                            // the request id. Other bodies leave the registration to the earlier
                            // transaction alone.
                            AgentImplementationHook.getTransit().addAsyncTransaction(id, getTransaction());
                            getTransaction().setProperty("description", "ScalaAction");
                        }
                    }
                } catch (Exception ex) {
                    // The fallback repeats the rh$1 read and looks the id up through reflective
                    // id(); any failure here is ignored too.
                    try {
                        Object rh = Reflection.getFieldValue("rh$1", args[1]);
                        AgentImplementationHook.getTransit().getAsyncTransaction(Reflection.callMethod("id", null, rh, null));
                    } catch (Exception e) {
                    }
                }
            }

            @Override
            public boolean setDesc() {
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
