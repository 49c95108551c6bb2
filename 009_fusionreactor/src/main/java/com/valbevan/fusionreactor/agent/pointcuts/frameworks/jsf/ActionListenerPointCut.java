/*
 * Opens a JSF-flavoured transaction around processAction on any class whose own declared
 * interfaces include javax/faces/event/ActionListener. classMatches filters classes by that
 * interface list and matches picks the method by its name. getAdvice supplies advice whose start
 * first lets the base advice open the transaction. It then labels the transaction from the event's
 * source component: the component id becomes the "source" property, and the action expression
 * string becomes both the description and the transaction name.
 */
package com.valbevan.fusionreactor.agent.pointcuts.frameworks.jsf;

import com.valbevan.apm.transit.api.hook.AgentImplementationHook;
import com.valbevan.apm.transit.txn.TransactionName;
import com.valbevan.fusionreactor.agent.advice.TransactionAdvice;
import com.valbevan.fusionreactor.agent.pointcuts.TransactionPointCut;
import com.valbevan.fusionreactor.agent.utils.Reflection;
import com.valbevan.fusionreactor.ext.asm.ClassReader;

import java.util.Arrays;

public class ActionListenerPointCut extends TransactionPointCut {

    @Override
    public boolean isActive() {
        return false;
    }

    @Override
    public boolean classMatches(String className, ClassReader classReader, Class<?> classBeingRedefined, ClassLoader loader) {
        // Only the interfaces the class declares itself are checked, so a class that gets
        // ActionListener through a superclass or a super-interface does not match.
        return Arrays.asList(classReader.getInterfaces()).contains("javax/faces/event/ActionListener");
    }

    @Override
    public boolean matches(ClassLoader classLoader, ClassReader classReader, Class<?> clazz, String className, int access, String name, String desc, String signature, String[] exceptions) {
        // Every method named processAction matches, whatever its descriptor.
        return "processAction".equals(name);
    }

    @Override
    public TransactionAdvice getAdvice(Object[] args) {
        return new TransactionAdvice(args) {

            @Override
            public void start(Object[] args) {
                try {
                    super.start(args);
                    // super.start may leave no transaction; in that case nothing is labelled.
                    if (getTransaction() == null) {
                        return;
                    }

                    // The first intercepted argument is taken as the ActionEvent. The reflective
                    // chain runs from the event to getSource, then getActionExpression, then
                    // getExpressionString.
                    Object actionEvent = ((Object[]) args[4])[0];
                    Object source;
                    source = Reflection.callMethod("getSource", null, actionEvent, null);
                    getTransaction().setPropertyUnsafe("source", Reflection.callMethod("getId", null, source, null));

                    source = Reflection.callMethod("getActionExpression", null, source, null);
                    // Set the description to be the "processAction" EL expression
                    String desc = (String) Reflection.callMethod("getExpressionString", null, source, null);
                    getTransaction().setDescription(desc);
                    // Set the txn name to be the "processAction" EL expression
                    AgentImplementationHook
                        .getTransit()
                        .getTransactionNamingService()
                        .setTransactionName(this.getTransaction(), new TransactionName(desc, TransactionName.Source.FRAMEWORK));

                    // If any reflective step throws, the empty catch below skips the rest, so the
                    // sub-flavour is set only when every earlier step succeeded.
                    getTransaction().setSubFlavour("Action");
                } catch (Exception e) {
                }
            }

            @Override
            public String getFlavor(Object[] args) {
                return "JSF";
            }
        };
    }
}
