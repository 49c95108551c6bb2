/*
 * Records each execute call on Mongo driver classes implementing WriteOperation as a
 * sub-transaction. start reads the namespace, ordered flag, write concern,
 * bypassDocumentValidation flag and number of write requests from the operation by reflection. It
 * joins them into a comma-separated description and also stores them as properties. finish puts
 * any host and port already stored on the transaction in front of that description. It then
 * appends the result: the counts and acknowledged flag of a BulkWriteResult$1, a null marker, or
 * the text form of any other value, capped by MongoDBConfig.getTextLimit(). Both halves return
 * early while MongoUtils is off, and failures are only debug-logged.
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

import java.util.List;

/**
 * I pointcut the Write operations.
 * </p>
 * This pointcut is used to provide additional configuration information such as write concern & whether this is an ordered write.
 *
 */
public class WriteOperation extends TransactionPointCut
{

    @Override
    public boolean classMatches(final String className, final ClassReader classReader, final Class<?> classBeingRedefined, final ClassLoader loader)
    {
        if (!className.startsWith("com/mongodb")) return false;

        // The prefix test keeps the interface check to classes under com/mongodb.
        return (PointCutUtil.implementsInterface(classReader, "com/mongodb/operation/WriteOperation", loader));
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
                // super.start runs before the try, so tracing being off or a reflection failure
                // doesn't skip it.
                super.start(args);
                try
                {
                    if (!MongoUtils.isOn()) return;

                    final BaseTransaction transaction = getTransaction();
                    if (transaction == null) return;

                    final Object target = PointCutUtil.getTarget(args);

                    // Each found value is appended as " Label: value," and the final comma is
                    // removed once all fields are read.
                    final Object nameSpace = Reflection.castGetDeclaredFieldRecursiveByPath("namespace/fullName", target);
                    final StringBuilder description = new StringBuilder();

                    if (nameSpace != null) {
                        transaction.setProperty("nameSpace", nameSpace);
                        description.append(nameSpace).append(",");
                    }

                    Object ordered = Reflection.castGetDeclaredFieldRecursiveByPath("ordered", target);
                    if (ordered != null) {
                        transaction.setProperty("ordered", ordered);
                        description.append(" Ordered: ").append(ordered).append(",");
                    }

                    Object writeConcern= Reflection.castGetDeclaredFieldRecursiveByPath("writeConcern", target);
                    if (writeConcern != null) {
                        // The "version3" tag is passed to MongoUtils.getWriteConcernName. If a
                        // name comes back, it is shown and stored as writeConcernName. Otherwise
                        // the concern object's string form is shown. Either way, the raw object is
                        // stored as writeConcern.
                        final String knownName = MongoUtils.getWriteConcernName(writeConcern, "version3");
                        if (knownName != null) {
                          description.append(" WriteConcern: ").append(knownName).append(",");
                          transaction.setPropertyUnsafe("writeConcernName", knownName);
                        }
                        else description.append(" WriteConcern: ").append(writeConcern).append(",");
                        transaction.setProperty("writeConcern", writeConcern);
                    }

                    Object byPass = Reflection.castGetDeclaredFieldRecursiveByPath("bypassDocumentValidation", target);
                    if (byPass != null) {
                        transaction.setProperty("byPass", byPass);
                        description.append(" ByPassValidation: ").append(byPass).append(",");
                    }

                    // Only the number of write requests is recorded, not their contents. Example:
                    // three requests add " Size: 3,".
                    List<Object> size = (List<Object>) Reflection.castGetDeclaredFieldRecursiveByPath("writeRequests", target);
                    if (size!= null) {
                        transaction.setProperty("size", size.size());
                        description.append(" Size: ").append(size.size()).append(",");
                    }

                    // Example: namespace "db.orders", ordered true and size 2 build "db.orders,
                    // Ordered: true, Size: 2,", which is stored as "db.orders, Ordered: true,
                    // Size: 2".
                    transaction.setDescription(description.substring(0, description.length()-1).trim());
                }
                catch (final Throwable t)
                {
                    PointCutUtil.debugLogException(t);
                }
            }

            @Override
            public String getFlavor(Object[] args)
            {
                return "WriteOperation";
            }

            @Override
            public void finish(final Object[] args)
            {
                try
                {
                    if (!MongoUtils.isOn()) return;

                    final BaseTransaction transaction = getTransaction();
                    if (transaction == null) return;
                    // Host and port are read from properties set on this transaction elsewhere;
                    // start here does not set them.
                    final Object address = transaction.getPropertyUnsafe("host");
                    final Object port = transaction.getPropertyUnsafe("port");

                    if (address != null) {
                        if (port != null) {
                            transaction.setPropertyUnsafe("port", port);
                            // Example: host "db1", port 27017 and description "db.orders, Size: 2"
                            // give "Host: db1:27017 db.orders, Size: 2", with a space rather than
                            // a comma after the address.
                            transaction.setDescription("Host: " + address + ":" + port + " " + transaction.getDescription());
                        } else {
                          transaction.setDescription("Host: " + address + " " + transaction.getDescription());
                        }
                        transaction.setPropertyUnsafe("host", address);
                    }

                    final Object returnedValue = PointCutUtil.getReturnedValue(args);
                    if (returnedValue == null)
                    {
                        // A null return is shown as " Result: null" and records no counts.
                        transaction.setDescription(transaction.getDescription() + " Result: null");
                    }
                    else if (returnedValue.getClass().getName().equals("com.mongodb.bulk.BulkWriteResult$1"))
                    {
                        // This branch is taken only for the exact class name
                        // com.mongodb.bulk.BulkWriteResult$1. Each getter is called reflectively,
                        // and any getter that returns null is left out. The deleted count is
                        // stored as removedCount, and upserts are recorded as the size of the
                        // returned list.
                        Number getInsertedCount = (Number) Reflection.castCallDeclaredMethod("getInsertedCount", null, returnedValue, null);
                        StringBuilder resultInfo = new StringBuilder();
                        if (getInsertedCount != null) {
                            transaction.setProperty("insertedCount", getInsertedCount);
                            resultInfo.append(" Inserted: ").append(getInsertedCount).append(",");
                        }

                        Number getMatchedCount = (Number) Reflection.castCallDeclaredMethod("getMatchedCount", null, returnedValue, null);
                        if (getMatchedCount != null) {
                            transaction.setProperty("matchedCount", getMatchedCount);
                            resultInfo.append(" Matched: ").append(getMatchedCount).append(",");
                        }
                        Number getDeletedCount = (Number) Reflection.castCallDeclaredMethod("getDeletedCount", null, returnedValue, null);
                        if (getDeletedCount != null) {
                          transaction.setProperty("removedCount", getDeletedCount);
                          resultInfo.append(" Removed: ").append(getDeletedCount).append(",");
                        }
                        Number getModifiedCount = (Number) Reflection.castCallDeclaredMethod("getModifiedCount", null, returnedValue, null);
                        if (getModifiedCount != null) {
                          transaction.setProperty("modifiedCount", getModifiedCount);
                          resultInfo.append(" Modified: ").append(getModifiedCount).append(",");
                        }
                        List getUpserts = (List) Reflection.castCallDeclaredMethod("getUpserts", null, returnedValue, null);
                        if (getUpserts != null) {
                          transaction.setProperty("upserts", getUpserts.size());
                          resultInfo.append(" Upserts: ").append(getUpserts.size()).append(",");
                        }

                        Boolean wasAcknowledged = (Boolean) Reflection.castCallDeclaredMethod("wasAcknowledged", null, returnedValue, null);
                        if (wasAcknowledged != null) {
                          transaction.setProperty("wasAcknowledged", wasAcknowledged);
                          resultInfo.append(" Acknowledged: ").append(wasAcknowledged).append(",");
                        }

                        // Example: 2 inserted, 0 matched, 0 removed, 0 modified, an empty upsert
                        // list and acknowledged true append "Inserted: 2, Matched: 0, Removed: 0,
                        // Modified: 0, Upserts: 0, Acknowledged: true" after a space.
                        transaction.setDescription(transaction.getDescription() + " " + resultInfo.substring(0, resultInfo.length()-1).trim());
                    }
                    else
                    {
                        // Any other result is passed as a one-element array, with a null first
                        // argument, so MongoUtils renders it as text no longer than the configured
                        // limit.
                        final String methodReturnsToString = MongoUtils.methodArgsToString(null, new Object[] { returnedValue }, MongoDBConfig.getTextLimit());
                        transaction.setDescription(transaction.getDescription() + " Result: " + methodReturnsToString);
                    }
                }
                catch (final Throwable t)
                {
                    PointCutUtil.debugLogException(t);
                }
                finally
                {
                    // super.finish is in finally, so it runs on every path, including early
                    // returns and exceptions.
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
