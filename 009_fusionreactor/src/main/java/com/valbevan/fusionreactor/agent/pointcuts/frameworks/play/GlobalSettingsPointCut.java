/*
 * Instruments the Play GlobalSettings$class implementation, or a class that directly extends it,
 * at onRequestReceived and onError. The two are linked through async transactions keyed by the
 * request header id. For onRequestReceived, getAdvice returns advice whose start opens a "Router"
 * transaction and registers it under that id. Its finish then names the transaction from the
 * routing tags of the returned request header. For onError, no advice is returned: the id is
 * looked up and the thrown error is attached to the active transaction.
 */
package com.valbevan.fusionreactor.agent.pointcuts.frameworks.play;

import com.valbevan.apm.transit.api.hook.AgentImplementationHook;
import com.valbevan.apm.transit.txn.TransactionName;
import com.valbevan.fusionreactor.agent.advice.AbstractAdvice;
import com.valbevan.fusionreactor.agent.advice.TransactionAdvice;
import com.valbevan.fusionreactor.agent.pointcuts.AbstractPointCut;
import com.valbevan.fusionreactor.agent.utils.Reflection;
import com.valbevan.fusionreactor.ext.asm.ClassReader;

import java.mixins.fusionreactor.api.play.FusionReactorHashMapMixin;
import java.mixins.fusionreactor.api.play.FusionReactorPlayDefaultUpstreamHandler$$anon$1;
import java.mixins.fusionreactor.api.play.FusionReactorRequestHeader$$anon$4Mixin;
import java.mixins.fusionreactor.api.play.FusionReactorSomeMixin;
import java.mixins.fusionreactor.api.play.FusionReactorTuple2Mixin;

public class GlobalSettingsPointCut extends AbstractPointCut {

    @Override
    public boolean isActive() {
        return false;
    }

    @Override
    public boolean classMatches(String className, ClassReader classReader, Class<?> classBeingRedefined, ClassLoader loader) {
        return "play/api/GlobalSettings$class".equals(className) ||
               "play/api/GlobalSettings$class".equals(classReader.getSuperName());
    }

    @Override
    public boolean matches(ClassLoader classLoader, ClassReader classReader, Class<?> clazz, String className, int access, String name, String desc, String signature, String[] exceptions) {
        return "onRequestReceived".equals(name) || "onError".equals(name);
    }

    @Override
    public AbstractAdvice getAdvice(Object[] args) {
        AbstractAdvice advice = null;

        // args[2] holds the intercepted method name. onError is handled here at once, and
        // getAdvice returns null for it.
        if ("onError".equals(args[2])) {
            try {
                Object requestHeader = ((Object[]) args[4])[1];
                // The returned transaction is not kept; the lookup by request id only has to
                // happen before getActiveTransaction is asked for the transaction that receives
                // the error.
                AgentImplementationHook.getTransit().getAsyncTransaction(Reflection.callMethod("id", null, requestHeader, null));
                // The third argument of onError is cast to Throwable. A ClassCastException here is
                // swallowed, and then no error is recorded.
                Throwable e = (Throwable) ((Object[]) args[4])[2];
                AgentImplementationHook.getTransit().getActiveTransaction().setTrappedThrowable(e);
            } catch (Exception ex) {
            }
        } else {
            advice = new TransactionAdvice(args) {

                @Override
                public void start(Object[] args) {
                    try {
                        super.start(args);
                        if (getTransaction() == null) {
                            return;
                        }

                        getTransaction().setSubFlavour("Router");
                        FusionReactorPlayDefaultUpstreamHandler$$anon$1 requestHeader = (FusionReactorPlayDefaultUpstreamHandler$$anon$1) ((Object[]) args[4])[1];
                        // Registers the transaction under the header's id, which is the key that
                        // the onError branch and both Play action pointcuts use to find it.
                        AgentImplementationHook.getTransit().addAsyncTransaction(requestHeader.id(), getTransaction());
                    } catch (Exception e) {
                    }
                }

                @Override
                public void finish(Object[] args) {
                    try {
                        String transName = null;
                        if (getTransaction() == null) {
                            return;
                        }
                        // The argument's toString is the fallback name. It is kept only when the
                        // routing tags are empty.
                        transName = ((Object[]) args[4])[1].toString();
                        StringBuilder sb = new StringBuilder();
                        // args[9] is cast to a tuple whose first element is a request header that
                        // carries the routing tags.
                        FusionReactorTuple2Mixin oTuple = (FusionReactorTuple2Mixin) args[9];
                        Object obj = oTuple._1();
                        FusionReactorHashMapMixin tags = (FusionReactorHashMapMixin) ((FusionReactorRequestHeader$$anon$4Mixin) obj).tags();
                        if (tags.size() > 0) {
                            // With tags present the name is controller "." action method. For
                            // example, ROUTE_CONTROLLER "controllers.Application" and
                            // ROUTE_ACTION_METHOD "index" give "controllers.Application.index".
                            sb.append(((FusionReactorSomeMixin) tags.get("ROUTE_CONTROLLER")).x()).append(".").append(((FusionReactorSomeMixin) tags.get("ROUTE_ACTION_METHOD")).x());
                            transName = sb.toString();
                            this.getTransaction().setPropertyUnsafe("description", transName);
                        } else {
                            // Without tags the description reads "Action Not Found", yet the
                            // transaction is still named from the fallback toString.
                            this.getTransaction().setPropertyUnsafe("description", "Action Not Found");
                        }
                        AgentImplementationHook.getTransit().getTransactionNamingService().setTransactionName(this.getTransaction(), new TransactionName(transName, TransactionName.Source.FRAMEWORK));
                    } catch (Exception e) {
                    } finally {
                        // Because this runs in finally, the base finish still runs after the early
                        // return for a missing transaction and after any naming failure.
                        super.finish(args);
                    }
                }

                @Override
                public String getFlavor(Object[] args) {
                    return "Play";
                }
            };
        }
        return advice;
    }
}
