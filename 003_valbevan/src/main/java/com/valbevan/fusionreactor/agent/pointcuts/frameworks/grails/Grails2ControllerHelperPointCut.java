/*
 * Instruments the invoke method of each class whose direct superclass is Grails 2's
 * AbstractGrailsControllerHelper, and names the transaction after the controller action being run.
 * The action comes from the fifth advice argument, read as an array whose second element is a
 * java.lang.reflect.Method. The name is the declaring class's simple name, then "::", then the
 * method name. isActive reports false.
 */
package com.valbevan.fusionreactor.agent.pointcuts.frameworks.grails;

import com.valbevan.apm.transit.api.hook.AgentImplementationHook;
import com.valbevan.apm.transit.txn.TransactionName;
import com.valbevan.fusionreactor.agent.advice.TransactionAdvice;
import com.valbevan.fusionreactor.agent.pointcuts.TransactionPointCut;
import com.valbevan.fusionreactor.ext.asm.ClassReader;

import java.lang.reflect.Method;

public class Grails2ControllerHelperPointCut extends TransactionPointCut {
    @Override
    public boolean classMatches(String className, ClassReader classReader, Class<?> classBeingRedefined, ClassLoader loader) {
        // Only the immediate superclass is checked, so a class that extends a subclass of the
        // helper does not match.
        return "org/codehaus/groovy/grails/web/servlet/mvc/AbstractGrailsControllerHelper".equals(classReader.getSuperName());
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
                    // When super.start leaves no transaction, nothing is named.
                    if (getTransaction() != null) {

                        // For an action show declared on UserController, the name built below is
                        // "UserController::show".
                        Method controllerMethod = (Method) ((Object[])args[4])[1];

                        StringBuilder name = new StringBuilder();
                        name.append(controllerMethod.getDeclaringClass().getSimpleName());
                        name.append("::");
                        name.append(controllerMethod.getName());

                        // The same string serves as the framework-sourced transaction name and as
                        // the description, and the sub-flavour marks the transaction as an action.
                        AgentImplementationHook.getTransit().getTransactionNamingService().setTransactionName(
                                getTransaction(),
                                new TransactionName(name.toString(), TransactionName.Source.FRAMEWORK)
                        );

                        getTransaction().setDescription(name.toString());
                        getTransaction().setSubFlavour("Action");
                    }
                } catch (Exception e) {
                    try{
                        // If building the name failed, for example because the element is not a
                        // Method, that element's toString is used instead. Any error here is
                        // ignored, so no exception leaves start.
                        AgentImplementationHook.getTransit().getTransactionNamingService().setTransactionName(
                                getTransaction(),
                                new TransactionName(((Object[])args[4])[1].toString(), TransactionName.Source.FRAMEWORK)
                        );

                        getTransaction().setDescription(((Object[])args[4])[1].toString());

                    }catch (Exception e1)
                    {

                    }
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
