/*
 * Records each getMore call on Mongo driver classes that implement BatchCursor as its own
 * sub-transaction. classMatches and matches pick the class and method, and the advice from
 * getAdvice works in two halves. start reads the server host, port and batch size from the cursor
 * by reflection, then hands the cursor to MongoUtils.linkToRealTxn. finish adds the size of
 * nextBatch and the closed flag. Both halves return early while MongoUtils is off, and the
 * pointcut is only active when the advanced Mongo pointcuts are enabled.
 */
package com.valbevan.fusionreactor.agent.pointcuts.database.mongodb.version3;

import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.agent.advice.TransactionAdvice;
import com.valbevan.fusionreactor.agent.pointcuts.IClassPointCut;
import com.valbevan.fusionreactor.agent.pointcuts.TransactionPointCut;
import com.valbevan.fusionreactor.agent.pointcuts.database.mongodb.MongoDBConfig;
import com.valbevan.fusionreactor.agent.pointcuts.database.mongodb.MongoUtils;
import com.valbevan.fusionreactor.agent.utils.PointCutUtil;
import com.valbevan.fusionreactor.agent.utils.Reflection;
import com.valbevan.fusionreactor.ext.asm.ClassReader;
import com.valbevan.fusionreactor.ext.asm.ClassVisitor;

import java.util.List;

/**
 * I pointcut the Batch Cursor operations.
 * </p>
 * This pointcut is used to provide the address information of the Mongo server.
 *
 */
public class QueryBatchCursor extends TransactionPointCut implements IClassPointCut
{

    @Override
    public boolean classMatches(final String className, final ClassReader classReader, final Class<?> classBeingRedefined, final ClassLoader loader)
    {
        // The cheap prefix test runs first, so the interface check only happens for classes under
        // com/mongodb.
        if (!className.startsWith("com/mongodb")) return false;

        return (PointCutUtil.implementsInterface(classReader, "com/mongodb/operation/BatchCursor", loader));
    }

    @Override
    public boolean matches(final ClassLoader classLoader, final ClassReader classReader, final Class<?> clazz, final String className,
            final int access, final String name, final String desc, final String signature, final String[] exceptions)
    {
        // Matching is by name only, so every getMore overload in a matching class is advised.
        return "getMore".equals(name);
    }


    @Override
    public TransactionAdvice getAdvice(Object[] args)
    {
        return new TransactionAdvice(args)
        {

            @Override
            public void start(final Object[] args)
            {
                // super.start is called outside the try, so it runs even when tracing is off or a
                // later reflective read throws.
                super.start(args);
                try
                {
                    if (!MongoUtils.isOn()) return;

                    final BaseTransaction transaction = getTransaction();
                    if (transaction == null) return;

                    Object target = PointCutUtil.getTarget(args);

                    // The address is read from a serverAddress field on the cursor itself first,
                    // then from the nested connectionSource/server/serverAddress path, so cursor
                    // classes that store it either way are covered.
                    String host = (String) Reflection.castGetDeclaredFieldRecursiveByPath("serverAddress/host", target);
                    if (host == null) host = (String) Reflection.castGetDeclaredFieldRecursiveByPath("connectionSource/server/serverAddress/host", target);
                    Number port = (Number) Reflection.castGetDeclaredFieldRecursiveByPath("serverAddress/port", target);
                    if (port == null) port = (Number) Reflection.castGetDeclaredFieldRecursiveByPath("connectionSource/server/serverAddress/port", target);

                    transaction.setPropertyUnsafe("host", host);
                    transaction.setPropertyUnsafe("port", port);

                    int batchSize = (Integer) Reflection.castGetDeclaredFieldRecursiveByPath("batchSize", target);
                    transaction.setPropertyUnsafe("batchSize", batchSize);

                    String txnHost = host;
                    // Example: host "db1" and port 27017 give "db1:27017". A null port leaves only
                    // the host.
                    if (port != null) txnHost += ":" + port.intValue();

                    transaction.setDescription(String.format("Host: %s, BatchSize: %d", txnHost, batchSize));

                    // The cursor object, not an id, is passed to MongoUtils to tie this
                    // transaction to it.
                    MongoUtils.linkToRealTxn(target, transaction);

                }
                catch (final Throwable t)
                {
                    PointCutUtil.debugLogException(t);
                }
            }

            @Override
            public String getFlavor(Object[] args)
            {
                return "QueryBatch";
            }

            @Override
            public void finish(final Object[] args)
            {
                try
                {
                    if (!MongoUtils.isOn()) return;

                    final BaseTransaction transaction = getTransaction();
                    if (transaction == null) return;

                    Object target = PointCutUtil.getTarget(args);
                    List nextBatch = (List) Reflection.castGetDeclaredFieldRecursiveByPath("nextBatch", target);
                    // A null nextBatch counts as 0 fetched.
                    int count = (nextBatch == null) ? 0 : nextBatch.size();

                    transaction.setProperty("fetched", count);
                    // The same count goes to the results aggregate, the key ReadOperation also
                    // uses for its result counts.
                    transaction.addAggregate("results", count);

                    Object closed = Reflection.castGetDeclaredFieldRecursiveByPath("closed", target);
                    transaction.setPropertyUnsafe("closed", closed);

                    // Example: "Host: db1:27017, BatchSize: 100" becomes "Host: db1:27017,
                    // BatchSize: 100, Fetched: 100, Closed: false".
                    transaction.setDescription(transaction.getDescription() + ", Fetched: " + count + ", Closed: " + closed);
                }
                catch (final Throwable t)
                {
                    PointCutUtil.debugLogException(t);
                }
                finally
                {
                    // super.finish sits in finally so it runs on every path, including both early
                    // returns.
                    super.finish(args);
                }
            }

          @Override
          public boolean isTrackedTransaction(Object[] args)
          {
            return false;
          }

        };
    }

    @Override
    public boolean isActive()
    {
        return MongoDBConfig.advancedMongoPointCutsActive();
    }

    @Override
    public void adaptClass(ClassVisitor classVisitor)
    {
        // Besides advising getMore, the matched class is also changed through
        // MongoUtils.addTransactionId.
        MongoUtils.addTransactionId(classVisitor);
    }



}
