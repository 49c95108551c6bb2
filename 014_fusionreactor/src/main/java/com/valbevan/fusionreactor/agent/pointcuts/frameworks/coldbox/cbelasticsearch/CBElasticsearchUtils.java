package com.valbevan.fusionreactor.agent.pointcuts.frameworks.coldbox.cbelasticsearch;

import com.valbevan.fusionreactor.agent.utils.PointCutUtil;

import java.management.fusionreactor.ITransaction;
import java.mixins.fusionreactor.api.lucee.LuceeComponentImplMixin;
import java.mixins.fusionreactor.api.lucee.LuceeUDFImplMixin;

/**
 * Static helpers shared by the cbElasticsearch point cuts, which carry one ITransaction from
 * component to component along the client, pool, request and response chain.
 */
public class CBElasticsearchUtils {

    /**
     * Copies the ITransaction of the component that owns the called UDF onto the component returned by the call,
     * when the called UDF has the given function name
     *
     * @param args         arguments given to the method
     * @param functionName the name of the UDF function to check on
     * @return the component owning the UDF if the UDF and the returned value are Lucee components, otherwise null.
     */
    public static Object setTransactionOnReturnValue(Object[] args, String functionName) {
        final Object[] methodArguments =
                (Object[]) PointCutUtil.getMethodArguments(args);
        final Object returnedValue = PointCutUtil.getReturnedValue(args);
        // Index 1 of the udfCall arguments holds the called UDF, so fewer than two arguments means
        // there is nothing to inspect and null is returned.
        if (methodArguments.length >= 2) {
            if (methodArguments[1] instanceof LuceeUDFImplMixin.IFRLuceeUDFImplMixin && returnedValue instanceof LuceeComponentImplMixin.IFRLuceeComponentImplMixin) {
                LuceeUDFImplMixin.IFRLuceeUDFImplMixin fn = (LuceeUDFImplMixin.IFRLuceeUDFImplMixin) methodArguments[1];
                Object component = fn.$fr$getComponent();
                // The owning component is returned whenever it is a Lucee component, even if the
                // function name does not match or it has no transaction; only the copy onto the
                // returned value depends on those checks.
                if (component instanceof LuceeComponentImplMixin.IFRLuceeComponentImplMixin && functionName.equals(fn.getFunctionName())) {
                    // if the component has a TXN, set it on the returned component
                    LuceeComponentImplMixin.IFRLuceeComponentImplMixin componentMixin = (LuceeComponentImplMixin.IFRLuceeComponentImplMixin) component;
                    ITransaction txn = componentMixin.$fr$getTransaction();
                    // With no transaction on the owner there is nothing to pass on, so the
                    // returned component is left untouched.
                    if (txn == null) {
                        return component;
                    }
                    LuceeComponentImplMixin.IFRLuceeComponentImplMixin restClient = (LuceeComponentImplMixin.IFRLuceeComponentImplMixin) returnedValue;
                    restClient.$fr$setTransaction(txn);
                    return component;
                }
                return component;
            }
        }
        return null;
    }

}
