/*
 * Records each execute call on driver classes implementing WriteOperation as a sub-transaction
 * describing the write and its outcome. start reads the namespace, ordered flag, write concern,
 * bypass-validation flag and write request list from the operation and joins the present ones into
 * a comma-separated description. finish prefixes any host and port already stored on the
 * transaction, then appends a summary of the result. That summary holds counts and flags from a
 * bulk write result, or otherwise a length-limited text form of the returned value. Both halves
 * return before doing anything while MongoUtils reports instrumentation off; in finish that check
 * sits outside the try, so super.finish is skipped too.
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

public class WriteOperation extends TransactionPointCut {
    @Override
    public boolean classMatches(String className, ClassReader classReader, Class<?> classBeingRedefined, ClassLoader loader) {
        // The slash-form prefix test rejects non-driver classes before the interface lookup.
        if (!className.startsWith("com/mongodb")) {
            return false;
        }

        return PointCutUtil.implementsInterface(classReader,
                                                "com/mongodb/operation/WriteOperation", loader);
    }

    @Override
    public boolean matches(ClassLoader classLoader,
                           ClassReader classReader,
                           Class<?> clazz,
                           String className,
                           int access,
                           String name,
                           String desc,
                           String signature,
                           String[] exceptions) {
        // Every method named execute on a matched class is advised.
        return "execute".equals(name);
    }

    @Override
    public TransactionAdvice getAdvice(Object[] args) {
        return new TransactionAdvice(args) {
            @Override
            public void start(Object[] args) {
                // The check precedes both the try and super.start, so no transaction is opened
                // while instrumentation is off.
                if (!MongoUtils.isOn()) return;

                try {
                    super.start(args);
                    BaseTransaction transaction = getTransaction();
                    if (null == transaction) {
                        return;
                    }
                    Object target = PointCutUtil.getTarget(args);

                    // get properties
                    Object nameSpace = Reflection.castGetDeclaredFieldRecursiveByPath("namespace/fullName", target);
                    // Each found value is appended with a trailing comma, and the last one is cut
                    // off at the end.
                    StringBuilder description = new StringBuilder();
                    if (nameSpace != null) {
                        transaction.setProperty("nameSpace", nameSpace);
                        description.append(nameSpace).append(',');
                    }

                    // The ordered and bypass flags are kept as plain objects and shown through
                    // their string form, e.g. " Ordered: true,".
                    Object ordered = Reflection.castGetDeclaredFieldRecursiveByPath("ordered", target);
                    if (ordered != null) {
                        transaction.setProperty("ordered", ordered);
                        description.append(" Ordered: ").append(ordered).append(',');
                    }

                    Object writeConcern = Reflection.castGetDeclaredFieldRecursiveByPath("writeConcern", target);
                    if (writeConcern != null) {
                        // try to get name
                        String writeConcernName = MongoUtils.getWriteConcernName(writeConcern);
                        if (writeConcernName != null) {
                            description.append(" WriteConcern: ").append(writeConcernName).append(',');
                            transaction.setPropertyUnsafe("writeConcernName", writeConcernName);
                        } else {
                            description.append(" WriteConcern: ").append(writeConcern).append(',');
                        }

                        transaction.setProperty("writeConcern", writeConcern);
                    }

                    Object byPass = Reflection.castGetDeclaredFieldRecursiveByPath("bypassDocumentValidation", target);
                    if (byPass != null) {
                        transaction.setProperty("byPass", byPass);
                        description.append(" ByPassValidation: ").append(byPass).append(',');
                    }

                    // Only the size of the writeRequests list is used; three requests add " Size:
                    // 3,".
                    List size = (List) Reflection.castGetDeclaredFieldRecursiveByPath("writeRequests", target);
                    if (size != null) {
                        transaction.setProperty("size", size.size());
                        description.append(" Size: ").append(size.size()).append(',');
                    }

                    // For namespace "db.users", ordered true and three requests the description
                    // becomes "db.users, Ordered: true, Size: 3". With nothing appended,
                    // substring(0, -1) throws into the catch block.
                    transaction.setDescription(description.substring(0, description.length() - 1).trim());
                } catch (Throwable t) {
                    // Failures are printed and swallowed, so no exception leaves start.
                    t.printStackTrace();
                }
            }

            @Override
            public String getFlavor(Object[] args) {
                return "WriteOperation";
            }

            @Override
            public boolean isTrackedTransaction(Object[] args) {
                return false;
            }

            @Override
            public boolean canBeARecursiveSubTransaction() {
                return false;
            }

            @Override
            public void finish(Object[] args) {
                // Sits before the try, so when instrumentation is off super.finish is not called.
                if (!MongoUtils.isOn()) return;

                try {
                    BaseTransaction transaction = getTransaction();
                    if (null == transaction) {
                        return;
                    }

                    // Host and port are read back from the transaction's own properties. With host
                    // localhost and port 27017, "db.users, Size: 3" becomes "Host: localhost:27017
                    // db.users, Size: 3".
                    Object address = transaction.getPropertyUnsafe("host");
                    Object port = transaction.getPropertyUnsafe("port");
                    if (address != null) {
                        if (port != null) {
                            transaction.setPropertyUnsafe("port", port);
                            transaction.setDescription("Host: " + address + ":" + port + " " +
                                                       transaction.getDescription());
                        } else {
                            transaction.setDescription("Host: " + address + " " +
                                                       transaction.getDescription());
                        }
                        transaction.setPropertyUnsafe("host", address);
                    }

                    // get return
                    Object returnValue = PointCutUtil.getReturnedValue(args);
                    // A null result appends " Result: null" and returns; the finally block still
                    // calls super.finish.
                    if (returnValue == null) {
                        transaction.setDescription(transaction.getDescription() + " Result: null");
                        return;
                    }
                    // Counts are read only when the runtime class name is exactly
                    // BulkWriteResult$1; any other result takes the text branch.
                    if (returnValue.getClass().getName().equals("com.mongodb.bulk.BulkWriteResult$1")) {
                        // Each count is fetched by a no-argument declared method and skipped when
                        // null, following the same trailing-comma pattern as start.
                        Number insertedCount = (Number) Reflection.castCallDeclaredMethod("getInsertedCount",
                                                                                          null,
                                                                                          returnValue,
                                                                                          null);
                        StringBuilder description = new StringBuilder();
                        if (insertedCount != null) {
                            transaction.setProperty("insertedCount", insertedCount);
                            description.append(" Inserted: ").append(insertedCount).append(',');
                        }

                        Number matchedCount = (Number) Reflection.castCallDeclaredMethod("getMatchedCount",
                                                                                         null,
                                                                                         returnValue,
                                                                                         null);
                        if (matchedCount != null) {
                            transaction.setProperty("matchedCount", matchedCount);
                            description.append(" Matched: ").append(matchedCount).append(',');
                        }

                        Number removedCount = (Number) Reflection.castCallDeclaredMethod("getDeletedCount",
                                                                                         null,
                                                                                         returnValue,
                                                                                         null);
                        if (removedCount != null) {
                            transaction.setProperty("removedCount", removedCount);
                            description.append(" Removed: ").append(removedCount).append(',');
                        }

                        Number modifiedCount = (Number) Reflection.castCallDeclaredMethod("getModifiedCount",
                                                                                          null, returnValue,
                                                                                          null);
                        if (modifiedCount != null) {
                            transaction.setProperty("modifiedCount", modifiedCount);
                            description.append(" Modified: ").append(modifiedCount).append(',');
                        }

                        // Only the number of upserts is recorded, not the entries themselves.
                        List upserts = (List) Reflection.castCallDeclaredMethod("getUpserts", null, returnValue, null);
                        if (upserts != null) {
                            transaction.setProperty("upserts", upserts.size());
                            description.append(" Upserts: ").append(upserts.size()).append(',');
                        }

                        Boolean wasAcknowledged = (Boolean) Reflection.castCallDeclaredMethod("wasAcknowledged",
                                                                                               null, returnValue, null);
                        if (wasAcknowledged != null) {
                            transaction.setProperty("wasAcknowledged", wasAcknowledged);
                            description.append(" Acknowledged: ").append(wasAcknowledged).append(',');
                        }

                        // The builder starts with a space, so cutting the last comma and trimming
                        // gives e.g. "Host: localhost:27017 db.users, Size: 3 Inserted: 3,
                        // Matched: 0, Removed: 0, Modified: 0, Upserts: 0, Acknowledged: true".
                        transaction.setDescription(transaction.getDescription() +
                                                   " " + description.substring(0, description.length() - 1)
                                                                    .trim());
                    } else {
                        // The result is passed as a one-element array together with the configured
                        // text limit, which bounds the length of the text appended.
                        String string = MongoUtils.methodArgsToString(null,
                                                                      new Object[]{returnValue},
                                                                      MongoDBConfig.getTextLimit());
                        transaction.setDescription(
                                transaction.getDescription() + " Result: " + string);
                    }
                } catch (Throwable t) {
                    // Failures are printed and swallowed, so no exception leaves finish.
                    t.printStackTrace();
                } finally {
                    // Runs on every path inside the try, including the null-result return.
                    super.finish(args);
                }
            }
        };
    }

    @Override
    public boolean isActive() {
        // The pointcut is used only when the advanced Mongo pointcuts setting is on.
        return MongoDBConfig.advancedMongoPointCutsActive();
    }
}
