/*
 * Carries a transaction id from MongoDB driver iterables to the objects they return. adaptClass
 * passes each matched class to MongoUtils.addTransactionId. start of execute or iterator reads the
 * target's id and publishes it through MongoUtils.set. finish clears it with MongoUtils.remove and
 * copies the id onto the returned object, and onto its batchCursor when present.
 */
package com.valbevan.fusionreactor.agent.pointcuts.database.mongodb.version3;

import com.valbevan.fusionreactor.agent.advice.AbstractAdvice;
import com.valbevan.fusionreactor.agent.pointcuts.AbstractPointCut;
import com.valbevan.fusionreactor.agent.pointcuts.IClassPointCut;
import com.valbevan.fusionreactor.agent.pointcuts.database.mongodb.MongoDBConfig;
import com.valbevan.fusionreactor.agent.pointcuts.database.mongodb.MongoUtils;
import com.valbevan.fusionreactor.agent.utils.PointCutUtil;
import com.valbevan.fusionreactor.agent.utils.Reflection;
import com.valbevan.fusionreactor.ext.asm.ClassReader;
import com.valbevan.fusionreactor.ext.asm.ClassVisitor;

public class MongoIteratorAdaptor extends AbstractPointCut implements IClassPointCut {

    @Override
    public boolean classMatches(String className, ClassReader classReader, Class<?> classBeingRedefined, ClassLoader loader) {
        // The package prefix is checked first so the interface lookup runs only for driver
        // classes; a class matches only if it is under com/mongodb and implements MongoIterable.
        if (!className.startsWith("com/mongodb")) {
            return false;
        }
        return PointCutUtil.implementsInterface(classReader, "com/mongodb/client/MongoIterable", loader);
    }

    @Override
    public boolean matches(ClassLoader classLoader, ClassReader classReader, Class<?> clazz, String className, int access, String name, String desc, String signature, String[] exceptions) {
        // Both execute and iterator are advised, whatever their descriptor.
        return "execute".equals(name) || "iterator".equals(name);
    }

    @Override
    public AbstractAdvice getAdvice(Object[] args) {
        return new AbstractAdvice(args) {
            @Override
            public void start(Object[] args) {
                try {
                    if (!MongoUtils.isOn()) {
                        return;
                    }
                    Object target = PointCutUtil.getTarget(args);
                    // The id is read reflectively from the target, and MongoUtils.set receives it
                    // even when it is null.
                    Long transactionId = (Long) Reflection.castGetDeclaredFieldRecursiveByPath("$fusionreactorTransactionId", target);
                    MongoUtils.set(transactionId);
                } catch (Throwable t) {
                    PointCutUtil.debugLogException(t);
                }
            }

            @Override
            public void finish(Object[] args) {
                try {
                    if (!MongoUtils.isOn()) {
                        return;
                    }
                    // remove runs before the transfer, so the value published in start is cleared
                    // even if transferTxnId later throws.
                    MongoUtils.remove();

                    Object returnedValue = PointCutUtil.getReturnedValue(args);
                    Object target = PointCutUtil.getTarget(args);

                    // The id is copied to the returned object and then to its batchCursor, so the
                    // id follows the iteration chain; a result without a batchCursor gets only the
                    // first copy.
                    MongoUtils.transferTxnId(target, returnedValue);
                    Object batchCursor = Reflection.castGetDeclaredFieldRecursiveByPath("batchCursor", returnedValue);
                    if (batchCursor != null) {
                        MongoUtils.transferTxnId(target, batchCursor);
                    }
                } catch (Throwable t) {
                    PointCutUtil.debugLogException(t);
                }
            }
        };
    }

    @Override
    public boolean isActive() {
        return MongoDBConfig.advancedMongoPointCutsActive();
    }

    @Override
    public void adaptClass(ClassVisitor classVisitor) {
        MongoUtils.addTransactionId(classVisitor);
    }
}
