/*
 * Brackets each first() call on a driver find iterable so that MongoUtils holds the transaction id
 * tied to that iterable for the length of the call. A class matches either by one exact
 * inner-class name or by living under com/mongodb and implementing FindIterable, and only methods
 * named first are advised. start reads the id from the call's target and stores it, and both
 * finish and error clear it, so each store is paired with a clear whether first() returns or
 * throws.
 */
package com.valbevan.fusionreactor.agent.pointcuts.database.mongodb.version3;

import com.valbevan.fusionreactor.agent.advice.AbstractAdvice;
import com.valbevan.fusionreactor.agent.advice.IAdvice;
import com.valbevan.fusionreactor.agent.pointcuts.AbstractPointCut;
import com.valbevan.fusionreactor.agent.pointcuts.database.mongodb.MongoUtils;
import com.valbevan.fusionreactor.agent.utils.PointCutUtil;
import com.valbevan.fusionreactor.ext.asm.ClassReader;

public class FindIterableImplFirst extends AbstractPointCut {

    @Override
    public boolean classMatches(String className, ClassReader classReader, Class<?> classBeingRedefined, ClassLoader loader) {
        return "com/mongodb/FindIterableImpl$FindOperationIterable".equals(className)
                || (className.startsWith("com/mongodb") && PointCutUtil.implementsInterface(classReader, "com/mongodb/client/FindIterable", loader));
    }

    @Override
    public boolean matches(ClassLoader classLoader, ClassReader cn, Class<?> classBeingRedefined, String className, int access, String name, String desc, String signature, String[] exceptions) {
        return "first".equals(name);
    }

    @Override
    public IAdvice getAdvice(Object[] args) {
        return new AbstractAdvice(args) {
            @Override
            public void start(Object[] args) {
                try {
                    // Failures here are only debug-logged, so the instrumented first() call still
                    // runs.
                    Object target = PointCutUtil.getTarget(args);

                    Long txnId = MongoUtils.getTransactionId(target);

                    MongoUtils.set(txnId);
                } catch (Throwable t) {
                    PointCutUtil.debugLogException(t);
                }
            }

            @Override
            public void finish(Object[] args) {
                try {
                    MongoUtils.remove();
                } catch (Throwable t) {
                    PointCutUtil.debugLogException(t);
                }
            }

            @Override
            public void error(Object[] args) {
                try {
                    MongoUtils.remove();
                } catch (Throwable t) {
                    PointCutUtil.debugLogException(t);
                }
            }
        };
    }
}
