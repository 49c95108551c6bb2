/*
 * Instruments invoke on classes that implement Grails 3's GrailsControllerClass and names the
 * transaction "<SimpleClassName>::<action>". Both parts come from the fifth advice argument, read
 * as an array: the simple class name of its first element and the string form of its second. Any
 * exception during start is swallowed, so a failed lookup leaves the transaction unnamed and does
 * not fail the call. isActive reports false.
 */
package com.valbevan.fusionreactor.agent.pointcuts.frameworks.grails;

import com.valbevan.apm.transit.api.hook.AgentImplementationHook;
import com.valbevan.apm.transit.txn.TransactionName;
import com.valbevan.fusionreactor.agent.advice.TransactionAdvice;
import com.valbevan.fusionreactor.agent.pointcuts.TransactionPointCut;
import com.valbevan.fusionreactor.ext.asm.ClassReader;

public class Grails3ControllerPointCut extends TransactionPointCut {
    @Override
    public boolean classMatches(String className, ClassReader classReader, Class<?> classBeingRedefined, ClassLoader loader) {
        return implementsInterface("grails/core/GrailsControllerClass", classReader, loader);
    }

    @Override
    public boolean matches(ClassLoader classLoader, ClassReader classReader, Class<?> clazz, String className, int access, String name, String desc, String signature, String[] exceptions) {
        return "invoke".equals(name);
    }

    @Override
    public TransactionAdvice getAdvice(Object[] args) {
        return new TransactionAdvice(args) {
            @SuppressWarnings("unchecked")
            @Override
            public void start(Object[] args) {
                try {
                    super.start(args);
                    // Naming is skipped when super.start leaves no transaction.
                    if (getTransaction() != null) {

                        StringBuilder name = new StringBuilder();
                        // Example: a first element of class BookController and a second element
                        // "list" give "BookController::list". append uses String.valueOf, so a
                        // null second element yields "null".
                        name.append(((Object[])args[4])[0].getClass().getSimpleName());
                        name.append("::");
                        name.append(((Object[])args[4])[1]);

                        AgentImplementationHook.getTransit().getTransactionNamingService().setTransactionName(
                                getTransaction(),
                                new TransactionName(name.toString(), TransactionName.Source.FRAMEWORK)
                        );

                        // The name also serves as the description, and the sub-flavour is fixed to
                        // Action.
                        getTransaction().setDescription(name.toString());
                        getTransaction().setSubFlavour("Action");
                    }
                } catch (Exception e) {

                }
            }

            @Override
            public String getFlavor(Object[] args) {
                return "Grails";
            }

            @Override
            public boolean canBeARecursiveSubTransaction() {
                return true;
            }
        };
    }

    @Override
    public boolean isActive() {
        return false;
    }
}
