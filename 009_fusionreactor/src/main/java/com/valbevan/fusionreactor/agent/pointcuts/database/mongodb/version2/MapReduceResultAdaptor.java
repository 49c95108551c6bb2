/*
 * Instruments the driver's MapReduceOutput class so that the cursor returned by its results method
 * carries the same transaction id as the output object. adaptClass changes the class through
 * MongoUtils.addTransactionId when it is transformed. The finish advice then copies the id to a
 * returned DBCursor with MongoUtils.transferTxnId. MongoCursorAdaptor2 later reads a transaction
 * id from such cursors, which lets queries run through the map-reduce results stay linked to the
 * same transaction.
 */
package com.valbevan.fusionreactor.agent.pointcuts.database.mongodb.version2;

import com.valbevan.fusionreactor.agent.advice.AbstractAdvice;
import com.valbevan.fusionreactor.agent.advice.IAdvice;
import com.valbevan.fusionreactor.agent.pointcuts.AbstractPointCut;
import com.valbevan.fusionreactor.agent.pointcuts.IClassPointCut;
import com.valbevan.fusionreactor.agent.pointcuts.database.mongodb.MongoDBConfig;
import com.valbevan.fusionreactor.agent.pointcuts.database.mongodb.MongoUtils;
import com.valbevan.fusionreactor.agent.utils.PointCutUtil;
import com.valbevan.fusionreactor.ext.asm.ClassReader;
import com.valbevan.fusionreactor.ext.asm.ClassVisitor;

/**
 * MapReduceResultAdaptor pointcut; passes the transaction id on to the returned cursor
 */
public class MapReduceResultAdaptor extends AbstractPointCut implements IClassPointCut {

    @Override
    public void adaptClass(ClassVisitor classVisitor) {
        MongoUtils.addTransactionId(classVisitor);
    }

    @Override
    public boolean classMatches(final String className, final ClassReader classReader,
                                final Class<?> classBeingRedefined, final ClassLoader loader) {
        return "com/mongodb/MapReduceOutput".equals(className);
    }

    @Override
    public boolean matches(ClassLoader classLoader, ClassReader classReader, Class<?> clazz, String className,
                           int access, String name, String desc, String signature, String[] exceptions) {
        // Matching is by name only, so every results overload is advised.
        return "results".equals(name);
    }

    @Override
    public IAdvice getAdvice(Object[] args) {
        return new AbstractAdvice(args) {
            @Override
            public void finish(Object[] args) {
                try {
                    if (!MongoUtils.isOn()) {
                        return;
                    }

                    Object o = PointCutUtil.getReturnedValue(args);
                    if (o == null) {
                        return;
                    }

                    // Only a result whose class is exactly com.mongodb.DBCursor gets the id; null
                    // and other return types are left alone.
                    if (o.getClass().getName().equals("com.mongodb.DBCursor")) {
                        MongoUtils.transferTxnId(PointCutUtil.getTarget(args), o);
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
}
