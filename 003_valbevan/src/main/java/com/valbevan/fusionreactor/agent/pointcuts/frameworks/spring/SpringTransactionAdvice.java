/*
 * Shares start and finish logic across Spring transaction advices. Start names the transaction
 * after the handler Method that a subclass returns from getMethod. Finish appends the returned
 * view, and optionally the model, to the description. A subclass can override overrideStart to
 * skip the method-based naming and set fields itself, and getSubFlavour to change the sub-flavour.
 * Start and finish both discard any exception they raise.
 */
package com.valbevan.fusionreactor.agent.pointcuts.frameworks.spring;

import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.apm.transit.txn.TransactionName;
import com.valbevan.fusionreactor.agent.advice.TransactionAdvice;
import com.valbevan.fusionreactor.agent.utils.Reflection;

import java.lang.reflect.Method;

/**
 * Abstract base class that other Spring advices can extend to reduce code.
 *
 */
public abstract class SpringTransactionAdvice extends TransactionAdvice {

    public SpringTransactionAdvice(final Object[] args) {
        super(args);
    }

    @Override
    public void start(Object[] args) {
        try {
            super.start(args);

            // When overrideStart returns true, neither the sub-flavour nor the method details are
            // set here, so the subclass sets them after calling super.start.
            if (!overrideStart()) {
                getTransaction().setSubFlavour(getSubFlavour());
                doStart(getMethod(args));
            }
        } catch (Exception ignored) {
        }
    }

    protected boolean overrideStart() {
        return false;
    }

    protected abstract Method getMethod(Object[] args);

    protected String getSubFlavour() {
        return "RequestMapping";
    }

    @Override
    public String getFlavor(Object[] args) {

        return "Spring";
    }

    @Override
    public void finish(Object[] args) {
        try {
            // A Throwable in args[9] skips the view details. Otherwise args[9] is treated as the
            // returned model-and-view or view name.
            if (args[9] instanceof Throwable) {
                super.finish(args);
                return;
            }
            BaseTransaction transaction = getTransaction();
            if (transaction == null) {
                super.finish(args);
                return;
            }

            final Object modelView = args[9];
            if (modelView != null) {
                Object view;
                String viewName;
                boolean reference;
                // A String return is itself the view name, so a returned "orders" becomes a
                // reference to orders. Any other object is probed with getViewName first, then
                // getView.
                if (modelView instanceof String) {
                    viewName = modelView.toString();
                    view = null;
                    reference = true;
                } else {
                    Object viewNameObject = Reflection.callMethod("getViewName", null, modelView, null);
                    if (viewNameObject != null) {
                        viewName = viewNameObject.toString();
                        view = null;
                        reference = true;
                    } else {
                        view = Reflection.callMethod("getView", null, modelView, null);
                        if (view != null) {
                            viewName = view.toString();
                            reference = false;
                        } else {
                            viewName = null;
                            reference = true;
                        }
                    }
                }

                if (viewName != null && !viewName.isEmpty()) {
                    transaction.setPropertyUnsafe("returnedView", viewName);
                }
                // Boolean.valueOf is true only for the text true in any letter case, so the model
                // is fetched and recorded only when this property is set that way.
                final Boolean trackModel = Boolean.valueOf(System.getProperty("fr.pointcut.spring.model.retention",
                        "false"));

                final String description = transaction.getDescription();

                Object model = null;
                if (trackModel) {
                    model = truncate(Reflection.callMethod("getModel", null, modelView, null));

                    if (model != null) {
                        transaction.setPropertyUnsafe("returnedModel", model.toString());
                    }
                }

                // The suffix is added only to a non-empty description left by start. For example,
                // "OrderController#list" with view name orders becomes "OrderController#list;
                // Reference to view with name 'orders'".
                if (description != null && !description.isEmpty()) {
                    if (modelView instanceof String) {
                        transaction.setDescription(description + "; Reference to view with name '" + viewName + '\''
                                + (trackModel ? "; Model is null" : ""));
                    } else if (reference) {
                        transaction.setDescription(
                                description + "; Reference to view with name '" + viewName + '\'' + (trackModel ?
                                        "; Model is " + model : ""));
                    } else {
                        transaction.setDescription(
                                description +
                                        "; Materialized View is ['" + view + "']" +
                                        (trackModel ? "; Model is " + model : "")
                        );
                    }
                }
            }

        } catch (Exception ignored) {
        } finally {
            super.finish(args);
        }
    }

    /**
     * Converts the model to text and cuts it to the size property. An unset or unparsable property
     * gives -1, and any negative limit keeps the whole text. A limit of 0 gives an empty string,
     * and with 10 a 25-character string keeps its first 10 characters. A null model returns null.
     */
    public static String truncate(Object model) {
        if (model == null) {
            return null;
        }

        Integer limit = Integer.getInteger("fr.pointcut.spring.model.retention.size", -1);
        if (limit == 0) {
            return "";
        }

        String modelStr = String.valueOf(model);
        if (limit > -1 && modelStr.length() > limit) {
            modelStr = modelStr.substring(0, limit);
        }
        return modelStr;

    }

    /**
     * Records controller and method properties, names the transaction after the method with the
     * framework source, and sets the description to Class#method, such as OrderController#list.
     */
    private void doStart(Method method) {
        String name = method.getName();
        String controller = method.getDeclaringClass().getSimpleName();

        BaseTransaction transaction = getTransaction();

        transaction.setPropertyUnsafe("controller", controller);
        transaction.setPropertyUnsafe("method", name);

        transaction.setTransactionName(new TransactionName(name, TransactionName.Source.FRAMEWORK));
        transaction.setDescription(controller + '#' + name);
    }
}
