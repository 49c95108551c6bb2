/*
 * Instruments DispatcherServlet.render so that each call opens a transaction with the Spring
 * flavour and the Render sub-flavour, whose description names the view being rendered. Matching
 * uses the class and method names only. The advice built for each call reads the view from the
 * intercepted method's first argument by reflection, and it prefers a view name over a view
 * object.
 */
package com.valbevan.fusionreactor.agent.pointcuts.frameworks.spring;

import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.agent.advice.TransactionAdvice;
import com.valbevan.fusionreactor.agent.pointcuts.TransactionPointCut;
import com.valbevan.fusionreactor.agent.utils.Reflection;
import com.valbevan.fusionreactor.ext.asm.ClassReader;

/**
 * Collect render view details
 *
 */
public class DispatcherServletRender extends TransactionPointCut {

    /**
     * Returned by getFlavor below, so render transactions report the same flavour string as the
     * other Spring advices.
     */
    private static final String SPRING_FLAVOUR = "Spring";

    @Override
    public boolean classMatches(String className, ClassReader classReader, Class<?> classBeingRedefined,
            ClassLoader loader) {
        return "org/springframework/web/servlet/DispatcherServlet".equals(className);
    }

    @Override
    public boolean matches(ClassLoader classLoader, ClassReader classReader, Class<?> clazz, String className,
            int access, String name, String desc, String signature, String[] exceptions) {
        return "render".equals(name);
    }

    @Override
    public TransactionAdvice getAdvice(Object[] args) {
        return new TransactionAdvice(args) {

            @Override
            public void start(Object[] args) {
                super.start(args);
                BaseTransaction transaction = getTransaction();
                transaction.setSubFlavour("Render");

                // args[4] holds the arguments of render, and its first element is the
                // model-and-view object whose getViewName and getView are called below.
                Object modelAndView = ((Object[]) args[4])[0];

                String viewName;
                boolean reference;
                Object view;

                Object viewNameObject = Reflection.callMethod("getViewName", null, modelAndView, null);
                if (viewNameObject != null) {
                    viewName = viewNameObject.toString();
                    reference = true;
                    view = null;
                } else {
                    view = Reflection.callMethod("getView", null, modelAndView, null);
                    if (view != null) {
                        viewName = view.toString();
                        reference = false;
                    } else {
                        viewName = null;
                        reference = true;
                    }
                }

                // A view name gives the reference form. So does having neither a name nor a view,
                // and then the text reads "Reference to view with name 'null'". Only a view object
                // without a name gives the materialized form, which is built from its toString.
                if (reference) {
                    transaction.setDescription("Reference to view with name '" + viewName + '\'');
                } else {
                    transaction.setDescription("Materialized View is ['" + view + "']");
                }
            }

            @Override
            public String getFlavor(Object[] args) {
                return SPRING_FLAVOUR;
            }

        };
    }
}
