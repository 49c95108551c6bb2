/*
 * Records each execute call on Mongo driver classes implementing ReadOperation as a
 * sub-transaction. start reads the namespace, skip, limit, batch size and read concern from the
 * operation by reflection. When the target holds an operation or wrapped field, the values come
 * from that inner object. start then links the transaction through the id returned by
 * MongoUtils.get(). finish branches on the return value. A Number is appended as the result,
 * prefixed with any host and port already stored on the transaction. Any other object is searched
 * for a server address and a count field. Both halves return early while MongoUtils is off, and
 * failures are only debug-logged.
 */
package com.valbevan.fusionreactor.agent.pointcuts.database.mongodb.version3;

import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.agent.advice.TransactionAdvice;
import com.valbevan.fusionreactor.agent.pointcuts.TransactionPointCut;
import com.valbevan.fusionreactor.agent.pointcuts.database.mongodb.MongoDBConfig;
import com.valbevan.fusionreactor.agent.pointcuts.database.mongodb.MongoUtils;
import com.valbevan.fusionreactor.agent.utils.PointCutUtil;
import com.valbevan.fusionreactor.agent.utils.Reflection;
import com.valbevan.fusionreactor.ext.asm.ClassReader;

/**
 * I pointcut the Read operations.
 * </p>
 * This pointcut is used to provide additional configuration information such as read concern, batch size, skip, limit.
 *
 */
public class ReadOperation extends TransactionPointCut
{

    @Override
    public boolean classMatches(final String className, final ClassReader classReader, final Class<?> classBeingRedefined, final ClassLoader loader)
    {
        if (!className.startsWith("com/mongodb")) return false;

        // The prefix test keeps the interface check to classes under com/mongodb.
        return (PointCutUtil.implementsInterface(classReader, "com/mongodb/operation/ReadOperation", loader));
    }

    @Override
    public boolean matches(final ClassLoader classLoader, final ClassReader classReader, final Class<?> clazz, final String className,
            final int access, final String name, final String desc, final String signature, final String[] exceptions)
    {
        // Every execute overload in a matching class is advised.
        return "execute".equals(name);
    }


    @Override
    public TransactionAdvice getAdvice(final Object[] args)
    {
        return new TransactionAdvice(args)
        {

            @Override
            public void start(final Object[] args)
            {
                // super.start runs before the try, so it is not skipped by the tracing check or by
                // reflection failures.
                super.start(args);
                try
                {
                    if (!MongoUtils.isOn()) return;

                    final BaseTransaction transaction = getTransaction();
                    if (transaction == null) return;

                    // The private getTarget below is used here instead of PointCutUtil.getTarget,
                    // so these fields are read from the inner operation when there is one.
                    final Object target = getTarget(args);

                    // Any value that comes back null is left out of both the properties and the
                    // description.
                    String nameSpace = (String) Reflection.castGetDeclaredFieldRecursiveByPath("namespace/fullName", target);
                    Number batchSize = (Number) Reflection.castGetDeclaredFieldRecursiveByPath("batchSize", target);
                    Number limit = (Number) Reflection.castGetDeclaredFieldRecursiveByPath("limit", target);
                    Number skip = (Number) Reflection.castGetDeclaredFieldRecursiveByPath("skip", target);

                    Object readConcern = Reflection.castGetDeclaredFieldRecursiveByPath("readConcern", target);
                    // Each found value is appended with a trailing comma, and only the last comma
                    // is cut. Example: namespace "db.users", skip 0 and limit 10 build "db.users,
                    // Skip: 0, Limit: 10,", which is stored as "db.users, Skip: 0, Limit: 10".
                    final StringBuilder description = new StringBuilder();

                    if (nameSpace != null) {
                        transaction.setProperty("nameSpace", nameSpace);
                        description.append(nameSpace).append(",");
                    }
                    if (skip != null) {
                        transaction.setProperty("skip", skip);
                        description.append(" Skip: ").append(skip).append(",");
                    }
                    if (limit != null) {
                        transaction.setProperty("limit", limit);
                        description.append(" Limit: ").append(limit).append(",");
                    }
                    if (batchSize != null) {
                        transaction.setProperty("batchSize", batchSize);
                        description.append(" Batch Size: ").append(batchSize).append(",");
                    }
                    if (readConcern != null) {
                        // The read concern is stored as a property but never added to the
                        // description.
                        transaction.setProperty(" readConcern", readConcern);
                    }

                    // An empty builder leaves the description untouched, which also keeps the
                    // substring end from going negative.
                    if (description.length() > 0)
                        transaction.setDescription(description.substring(0, description.length() - 1).trim());

                    // Linking uses the id held by MongoUtils, unlike QueryBatchCursor, which links
                    // through the cursor object.
                    Long transactionId = MongoUtils.get();
                    MongoUtils.linkToRealTxnDirectly(transactionId, transaction);


                }
                catch (final Throwable t)
                {
                    PointCutUtil.debugLogException(t);
                }
            }

            // Prefer the inner operation when the target wraps another one
            private Object getTarget(final Object[] args) {
                Object target = PointCutUtil.getTarget(args);
                Object wrapped = Reflection.getFieldValue("wrapped", target);
                // The operation field wins when both operation and wrapped are set. With neither
                // set, the intercepted object itself is returned.
                Object wrappedOperation = Reflection.getFieldValue("operation", target);
                if (wrappedOperation != null)
                  return wrappedOperation;
                if (wrapped != null)
                  return wrapped;
                return target;
            }

            @Override
            public String getFlavor(Object[] args)
            {
                return "ReadOperation";
            }

            @Override
            public void finish(final Object[] args)
            {
                try
                {
                    if (!MongoUtils.isOn()) return;

                    final BaseTransaction transaction = getTransaction();
                    if (transaction == null) return;

                    final Object returnedValue = PointCutUtil.getReturnedValue(args);
                    // A numeric result uses host and port properties already on this transaction,
                    // if any. Example: host "db1", port 27017, description "db.users, Limit: 10"
                    // and result 5 give "Host: db1:27017 db.users, Limit: 10, Result: 5".
                    if (returnedValue instanceof Number)
                    {
                        Object host = transaction.getPropertyUnsafe("host");
                        Object port = transaction.getPropertyUnsafe("port");
                        if (host != null)
                        {
                          if (port != null) {
                              transaction.setDescription("Host: " + host + ":" + port + " " + transaction.getDescription() + ", Result: " + returnedValue);
                          } else {
                              transaction.setDescription("Host: " + host + " " + transaction.getDescription() + ", Result: " + returnedValue);
                          }
                        }
                        else
                            transaction.setDescription(transaction.getDescription() + ", Result: " + returnedValue);
                    }
                    else
                    {
                        // For a non-numeric result, the address is read from the returned object's
                        // connectionSource/server/serverAddress path. Here the host prefix is
                        // joined with ", " rather than the space used in the numeric branch.
                        String host = (String) Reflection.castGetDeclaredFieldRecursiveByPath("connectionSource/server/serverAddress/host", returnedValue);
                        Number port = (Number) Reflection.castGetDeclaredFieldRecursiveByPath("connectionSource/server/serverAddress/port", returnedValue);
                        if (host != null) {
                            transaction.setPropertyUnsafe("host", host);
                            if (port != null) {
                                transaction.setPropertyUnsafe("port", port);
                                transaction.setDescription("Host: " + host + ":" + port + ", " + transaction.getDescription());
                            } else {
                                transaction.setDescription("Host: " + host + ", " + transaction.getDescription());
                            }
                        }

                        // The count is read as an Integer. When it is null, "Results: 0" is shown
                        // and 0L is added to results, so the aggregate is updated on every call
                        // that reaches this branch.
                        final Integer count = (Integer) Reflection.castGetDeclaredFieldRecursiveByPath("count", returnedValue);
                        if (count != null)
                        {
                            transaction.setDescription(transaction.getDescription() + ", Results: " + count);
                            transaction.addAggregate("results", count);
                        }
                        else
                        {
                            transaction.setDescription(transaction.getDescription() + ", Results: 0");
                            transaction.addAggregate("results", 0L);
                        }

                    }

                }
                catch (final Throwable t)
                {
                    PointCutUtil.debugLogException(t);
                }
                finally
                {
                    // super.finish is in finally, so it runs after early returns and exceptions
                    // alike.
                    super.finish(args);
                }
            }

            @Override
            public boolean isTrackedTransaction(Object[] args)
            {
                // Returns false for every call, and the next method also rules this advice out as
                // a recursive sub-transaction.
                return false;
            }

            @Override
            public boolean canBeARecursiveSubTransaction()
            {
                return false;
            }

        };
    }

    @Override
    public boolean isActive()
    {
        // Active only when MongoDBConfig enables the advanced Mongo pointcuts.
        return MongoDBConfig.advancedMongoPointCutsActive();
    }



}
