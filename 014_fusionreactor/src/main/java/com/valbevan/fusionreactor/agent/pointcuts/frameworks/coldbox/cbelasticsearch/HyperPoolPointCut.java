package com.valbevan.fusionreactor.agent.pointcuts.frameworks.coldbox.cbelasticsearch;

import com.valbevan.fusionreactor.agent.advice.AbstractAdvice;
import com.valbevan.fusionreactor.agent.pointcuts.AbstractPointCut;
import com.valbevan.fusionreactor.agent.utils.PointCutUtil;
import com.valbevan.fusionreactor.ext.asm.ClassReader;

/**
 * gets the ITransaction from the HyperPool and attach it to the HyperRequest
 * <p>This class is an {@link AbstractPointCut} and implements the {@link #classMatches(String, ClassReader, Class, ClassLoader)}
 * and {@link #matches(ClassLoader, ClassReader, Class, String, int, String, String, String, String[])} to make sure the advice is targeted correctly.
 */
public class HyperPoolPointCut extends AbstractPointCut {

    /**
     * Class must be models.io.HyperPool
     */
    @Override
    public boolean classMatches(String className, ClassReader classReader, Class<?> classBeingRedefined, ClassLoader loader) {
        // Matches the compiled Lucee class name of the HyperPool component.
        return "models/io/hyperpool_cfc$cf".equals(className);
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
        // Nothing happens at call start; the transaction is copied after the call, once the
        // returned request exists.
        return new AbstractAdvice(args) {
            @Override
            public void finish(Object[] args) {
                try {
                    // sets the txn on the returned request
                    CBElasticsearchUtils.setTransactionOnReturnValue(args, "newRequest");
                } catch (Throwable t) {
                    PointCutUtil.debugLogException(t);
                }
            }
        };
    }
}
