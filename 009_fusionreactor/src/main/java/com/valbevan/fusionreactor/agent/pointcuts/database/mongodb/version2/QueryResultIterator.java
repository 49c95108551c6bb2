/*
 * Times each getMore call on the driver's QueryResultIterator as a "QueryBatch" transaction. start
 * reads the host, port and batch size from the iterator, sets them as the description and as
 * properties, and links the transaction to the iterator through MongoUtils.linkToRealTxn. finish
 * then appends the fetched count and the closed flag read after the batch arrives. Both steps stop
 * early unless MongoUtils.isOn() and a transaction exists, and log errors instead of throwing.
 */
package com.valbevan.fusionreactor.agent.pointcuts.database.mongodb.version2;

import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.agent.advice.TransactionAdvice;
import com.valbevan.fusionreactor.agent.pointcuts.TransactionPointCut;
import com.valbevan.fusionreactor.agent.pointcuts.database.mongodb.MongoDBConfig;
import com.valbevan.fusionreactor.agent.pointcuts.database.mongodb.MongoUtils;
import com.valbevan.fusionreactor.agent.utils.PointCutUtil;
import com.valbevan.fusionreactor.agent.utils.Reflection;
import com.valbevan.fusionreactor.ext.asm.ClassReader;

public class QueryResultIterator extends TransactionPointCut {

    @Override
    public boolean classMatches(String className, ClassReader classReader, Class<?> classBeingRedefined, ClassLoader loader) {
        // Only this one class matches, by its exact internal name.
        return "com/mongodb/QueryResultIterator".equals(className);
    }

    @Override
    public boolean matches(ClassLoader classLoader, ClassReader classReader, Class<?> clazz, String className, int access, String name, String desc, String signature, String[] exceptions) {
        // Every method named getMore in that class is instrumented, whatever its descriptor.
        return "getMore".equals(name);
    }

    @Override
    public TransactionAdvice getAdvice(Object[] args) {
        return new TransactionAdvice(args) {
            @Override
            public void start(Object[] args) {
                // super.start runs before the guards, so the base advice happens even when Mongo
                // tracking is off.
                super.start(args);
                try {
                    if (!MongoUtils.isOn()) {
                        return;
                    }
                    BaseTransaction transaction = getTransaction();
                    if (transaction == null) {
                        return;
                    }
                    Object target = PointCutUtil.getTarget(args);
                    String host = (String) Reflection.castGetDeclaredFieldRecursiveByPath("_host/_host", target);
                    Number port = (Number) Reflection.castGetDeclaredFieldRecursiveByPath("_host/_port", target);
                    Number batchSize = (Number) Reflection.castGetDeclaredFieldRecursiveByPath("_batchSize", target);
                    // A null port or batch size makes intValue throw, so the catch logs it and the
                    // description, the properties and the link are all skipped. Otherwise the
                    // result looks like "Host: localhost:27017, BatchSize: 100".
                    transaction.setDescription(String.format("Host: %s:%d, BatchSize: %d", host, port.intValue(), batchSize.intValue()));
                    transaction.setProperty("host", host);
                    transaction.setProperty("port", port);
                    transaction.setProperty("batchSize", batchSize);
                    // The link is made only after the description and properties are set, and only
                    // if nothing above threw.
                    MongoUtils.linkToRealTxn(target, transaction);
                } catch (Throwable t) {
                    PointCutUtil.debugLogException(t);
                }
            }

            @Override
            public String getFlavor(Object[] args) {
                return "QueryBatch";
            }

            @Override
            public boolean canBeARecursiveSubTransaction() {
                return false;
            }

            @Override
            public boolean isTrackedTransaction(Object[] args) {
                return false;
            }

            @Override
            public void finish(Object[] args) {
                try {
                    if (!MongoUtils.isOn()) {
                        return;
                    }
                    BaseTransaction transaction = getTransaction();
                    if (transaction == null) {
                        return;
                    }
                    Object target = PointCutUtil.getTarget(args);
                    // Read after getMore has run, so the values reflect the batch just fetched.
                    Number fetched = (Number) Reflection.castGetDeclaredFieldRecursiveByPath("_curSize", target);
                    Boolean closed = (Boolean) Reflection.castGetDeclaredFieldRecursiveByPath("closed", target);
                    transaction.setProperty("fetched", fetched);
                    transaction.setProperty("closed", closed);
                    // Both properties are set before the format, so a null fetched count still
                    // leaves them recorded while the append throws and is logged. Otherwise it
                    // extends the text, e.g. "Host: localhost:27017, BatchSize: 100, Fetched: 100,
                    // Closed: false".
                    transaction.setDescription(transaction.getDescription() + String.format(", Fetched: %d, Closed: %b", fetched.intValue(), closed));
                } catch (Throwable t) {
                    PointCutUtil.debugLogException(t);
                } finally {
                    // super.finish is in finally, so the base advice completes on every path,
                    // including the early returns.
                    super.finish(args);
                }
            }
        };


    }


    @Override
    public boolean isActive() {
        // Shares the advanced-pointcut setting with the operation pointcut, so both turn on or off
        // together.
        return MongoDBConfig.advancedMongoPointCutsActive();
    }
}
