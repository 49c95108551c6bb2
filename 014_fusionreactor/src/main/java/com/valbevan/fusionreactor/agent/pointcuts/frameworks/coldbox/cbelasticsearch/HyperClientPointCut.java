package com.valbevan.fusionreactor.agent.pointcuts.frameworks.coldbox.cbelasticsearch;

import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.agent.advice.TransactionAdvice;
import com.valbevan.fusionreactor.agent.pointcuts.TransactionPointCut;
import com.valbevan.fusionreactor.agent.utils.PointCutUtil;
import com.valbevan.fusionreactor.ext.asm.ClassReader;

import java.management.fusionreactor.Management;
import java.mixins.fusionreactor.api.lucee.LuceeComponentImplMixin;
import java.mixins.fusionreactor.api.lucee.LuceeComponentScopeShadowMixin;
import java.mixins.fusionreactor.api.lucee.LuceeUDFImplMixin;
import java.util.Arrays;

/**
 * Starts an Elasticsearch transaction for known HyperClient functions, using the function name as subflavour.
 * Marks the transaction as external and attaches it to the NODEPOOL.
 * <p>This class is a {@link TransactionPointCut} and implements the {@link #classMatches(String, ClassReader, Class, ClassLoader)}
 * and {@link #matches(ClassLoader, ClassReader, Class, String, int, String, String, String, String[])} to make sure the advice is targeted correctly.
 */
public class HyperClientPointCut extends TransactionPointCut {
    /**
     * Only these HyperClient functions start an Elasticsearch transaction; the called function
     * name becomes the subflavour, so adding a name here adds a new subflavour.
     */
    private static final String[] FUNCTION_NAMES = {
            "executeSearch",
            "count",
            "applyIndex",
            "deleteIndex",
            "reindex",
            "getIndices",
            "getAliases",
            "applyAliases",
            "applyMapping",
            "get",
            "getMultiple",
            "save",
            "delete",
            "deleteByQuery",
            "updateByQuery",
            "saveAll",
            "deleteAll",
            "applyPipeline",
            "getPipeline",
            "getPipelines",
            "deletePipeline"
    };

    /**
     * Class must be cbElasticsearch.models.io.HyperClient
     */
    @Override
    public boolean classMatches(String className, ClassReader classReader, Class<?> classBeingRedefined, ClassLoader loader) {
        // Matches the compiled Lucee class name of the component, not its dotted call path, which
        // start checks separately.
        return "models/io/hyperclient_cfc$cf".equals(className);
    }

    /**
     * Function must be udfCall
     */
    @Override
    public boolean matches(ClassLoader classLoader, ClassReader classReader, Class<?> clazz, String className, int access, String name, String desc, String signature, String[] exceptions) {
        return "udfCall".equals(name);
    }

    /**
     * Every udfCall on the class is advised, so start filters by function name and call path
     * before anything is created.
     */
    @Override
    public TransactionAdvice getAdvice(Object[] args) {
        return new TransactionAdvice(args) {

            /**
             * Sets the flavor as "Elasticsearch"
             * @param args the data the advice was injected with
             * @return the flavor of the transaction
             */
            @Override
            public String getFlavor(final Object[] args) {
                return "Elasticsearch";
            }

            /**
             * Starts the transaction, sets the subflavour to the called function and attaches the transaction to the NODEPOOL
             * @param args the data the advice was injected with
             */
            @Override
            public void start(final Object[] args) {
                // Any failure is only debug-logged so instrumentation never breaks the application
                // call.
                try {
                    final Object[] methodArguments =
                            (Object[]) PointCutUtil.getMethodArguments(args);
                    // check the function is called by a udfCall method
                    if (!(methodArguments.length >= 3 && methodArguments[1] instanceof LuceeUDFImplMixin.IFRLuceeUDFImplMixin)) {
                        return;
                    }

                    LuceeUDFImplMixin.IFRLuceeUDFImplMixin fn = (LuceeUDFImplMixin.IFRLuceeUDFImplMixin) methodArguments[1];
                    Object component = fn.$fr$getComponent();
                    String functionName = fn.getFunctionName();
                    // check the function is known
                    if (!(component instanceof LuceeComponentImplMixin.IFRLuceeComponentImplMixin)
                            || functionName == null
                            || !Arrays.asList(FUNCTION_NAMES).contains(functionName)) {
                        return;
                    }
                    // check the class of the udfCall
                    LuceeComponentImplMixin.IFRLuceeComponentImplMixin hyperClient = (LuceeComponentImplMixin.IFRLuceeComponentImplMixin) component;
                    // The compiled class name alone may match other components at the same
                    // relative path, so the full call path is checked before a transaction is
                    // started. Lucee's getCallPath gives the dotted path in parentheses.
                    if (!"(cbElasticsearch.models.io.HyperClient)".equals(hyperClient.$fr$getCallPath())) {
                        return;
                    }

                    // start transaction
                    super.start(args);
                    BaseTransaction t = getTransaction();
                    // The superclass may not have created a transaction, in which case there is
                    // nothing to label or attach.
                    if (t == null) {
                        return;
                    }
                    // get the HyperPool component from the scope of the HyperClient
                    Object hyperScope = hyperClient.$fr$getScope();
                    if (!(hyperScope instanceof LuceeComponentScopeShadowMixin.IFRLuceeComponentScopeShadowMixin)) {
                        return;
                    }
                    LuceeComponentScopeShadowMixin.IFRLuceeComponentScopeShadowMixin scope = (LuceeComponentScopeShadowMixin.IFRLuceeComponentScopeShadowMixin) hyperScope;
                    // The pool is read from the HyperClient scope; HyperPoolPointCut later copies
                    // this transaction from the pool onto each request it creates.
                    Object pool = scope.$fr$getVariable("NODEPOOL");
                    if (!(pool instanceof LuceeComponentImplMixin.IFRLuceeComponentImplMixin)) {
                        return;
                    }
                    // Subflavour and the external marker are set only once the pool is known to
                    // exist, so HyperResponsePointCut can build its description from the
                    // subflavour.
                    t.setSubFlavour(functionName);
                    t.setInternalProperty("__txn_ds_type", "external");
                    ((LuceeComponentImplMixin.IFRLuceeComponentImplMixin) pool).$fr$setTransaction(Management.getTransactionFactory().wrapTransaction(t));
                } catch (Throwable t) {
                    PointCutUtil.debugLogException(t);
                }
            }
        };
    }

    @Override
    public boolean isActive() {
        return true;
    }
}
