package com.valbevan.fusionreactor.agent.pointcuts.frameworks.coldbox.cbelasticsearch;

import com.valbevan.fusionreactor.agent.advice.AbstractAdvice;
import com.valbevan.fusionreactor.agent.pointcuts.AbstractPointCut;
import com.valbevan.fusionreactor.agent.utils.PointCutUtil;
import com.valbevan.fusionreactor.ext.asm.ClassReader;

import java.management.fusionreactor.ITransaction;
import java.mixins.fusionreactor.api.JsonDataTrackerUtils;
import java.mixins.fusionreactor.api.lucee.LuceeComponentImplMixin;
import java.mixins.fusionreactor.api.lucee.LuceeComponentScopeShadowMixin;

/**
 * gets the ITransaction from the HyperRequest and attach it to the response, and tracks the json request body
 * <p>This class is an {@link AbstractPointCut} and implements the {@link #classMatches(String, ClassReader, Class, ClassLoader)}
 * and {@link #matches(ClassLoader, ClassReader, Class, String, int, String, String, String, String[])} to make sure the advice is targeted correctly.
 */
public class HyperRequestPointCut extends AbstractPointCut {
    /**
     * Class must be models.HyperRequest
     */
    @Override
    public boolean classMatches(String className, ClassReader classReader, Class<?> classBeingRedefined, ClassLoader loader) {
        // Matches the compiled Lucee class name of the HyperRequest component.
        return "models/hyperrequest_cfc$cf".equals(className);
    }

    /**
     * Function must be udfCall
     */
    @Override
    public boolean matches(ClassLoader classLoader, ClassReader classReader, Class<?> clazz, String className, int access, String name, String desc, String signature, String[] exceptions) {
        return "udfCall".equals(name);
    }

    @Override
    public AbstractAdvice getAdvice(Object[] args) {
        return new AbstractAdvice(args) {
            @Override
            public void finish(Object[] args) {
                try {
                    // sets the txn on the response
                    Object component = CBElasticsearchUtils.setTransactionOnReturnValue(args, "send");
                    if (!(component instanceof LuceeComponentImplMixin.IFRLuceeComponentImplMixin)) {
                        return;
                    }
                    LuceeComponentImplMixin.IFRLuceeComponentImplMixin restClient = (LuceeComponentImplMixin.IFRLuceeComponentImplMixin) component;
                    // get scope from the component
                    Object scopeShadow = restClient.$fr$getScope();
                    // The transaction comes from the request, which may have none when the pool
                    // had no transaction.
                    ITransaction txn = restClient.$fr$getTransaction();
                    if (!(scopeShadow instanceof LuceeComponentScopeShadowMixin.IFRLuceeComponentScopeShadowMixin) || txn == null) {
                        return;
                    }
                    LuceeComponentScopeShadowMixin.IFRLuceeComponentScopeShadowMixin scope = (LuceeComponentScopeShadowMixin.IFRLuceeComponentScopeShadowMixin) scopeShadow;
                    // get the bodyFormat from the scope
                    Object bodyFormat = scope.$fr$getVariable("bodyFormat");
                    // check if bodyFormat is json
                    if (!(bodyFormat instanceof String) || !"json".equals(bodyFormat)) {
                        return;
                    }
                    // get the json body from the scope
                    Object body = scope.$fr$getVariable("body");
                    // check if the body is set
                    if (!(body instanceof String)) {
                        return;
                    }
                    // track the json
                    JsonDataTrackerUtils.trackJsonInput(((String)body).getBytes(), "application/json", txn);
                } catch (Throwable t) {
                    PointCutUtil.debugLogException(t);
                }
            }
        };
    }
}
