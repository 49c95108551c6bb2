/*
 * Records each execute call on driver classes implementing ReadOperation as a sub-transaction
 * describing the namespace and query options. start pulls the namespace, skip, limit, batch size
 * and read concern from the operation's fields and joins the ones present into a comma-separated
 * description. It then links the transaction to the id returned by MongoUtils.get(). finish
 * inspects the returned value: a Number is treated as a count result, and anything else as a
 * cursor from which server host, port and a count field are read. Both halves return early when
 * MongoUtils reports instrumentation off, but finish still calls super.finish from its finally
 * block.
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

public class ReadOperation extends TransactionPointCut {
    @Override
    public boolean classMatches(String className, ClassReader classReader, Class<?> classBeingRedefined, ClassLoader loader) {
        // The slash-form prefix test rejects non-driver classes before the interface lookup.
        if (!className.startsWith("com/mongodb")) {
            return false;
        }

        return PointCutUtil.implementsInterface(classReader,
                                                "com/mongodb/operation/ReadOperation", loader);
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
                try {
                    // Checked before super.start, so no transaction is opened while
                    // instrumentation is off.
                    if (!MongoUtils.isOn()) return;

                    super.start(args);
                    BaseTransaction transaction = getTransaction();
                    if (null == transaction) {
                        return;
                    }
                    Object target = PointCutUtil.getTarget(args);

                    // set properties
                    String nameSpace = (String) Reflection.castGetDeclaredFieldRecursiveByPath("namespace/fullName",
                                                                                               target);
                    // Read as Number, so boxed Integer and Long values both fit.
                    Number batchSize = (Number) Reflection.castGetDeclaredFieldRecursiveByPath("batchSize",
                                                                                               target);
                    Number limit = (Number) Reflection.castGetDeclaredFieldRecursiveByPath("limit",
                                                                                           target);
                    Number skip = (Number) Reflection.castGetDeclaredFieldRecursiveByPath("skip",
                                                                                          target);
                    Object readConcern = Reflection.castGetDeclaredFieldRecursiveByPath("readConcern",
                                                                                        target);

                    // Each present value is appended followed by a comma, and the last comma is
                    // cut off afterwards.
                    StringBuilder description = new StringBuilder();
                    if (nameSpace != null) {
                        transaction.setProperty("nameSpace", nameSpace);
                        description.append(nameSpace).append(',');
                    }
                    if (skip != null) {
                        transaction.setProperty("skip", skip);
                        description.append(" Skip: ").append(skip).append(',');
                    }
                    if (limit != null) {
                        transaction.setProperty("limit", limit);
                        description.append(" Limit: ").append(limit).append(',');
                    }
                    if (batchSize != null) {
                        transaction.setProperty("batchSize", batchSize);
                        description.append(" Batch Size: ").append(batchSize).append(',');
                    }
                    if (readConcern != null) {
                        transaction.setProperty(" readConcern", readConcern);
                    }
                    // Drops the final character and trims. For namespace "db.users" and limit 10
                    // the builder holds "db.users, Limit: 10," and the description becomes
                    // "db.users, Limit: 10". With nothing appended, substring(0, -1) throws,
                    // ending start in the catch block before the link is made.
                    transaction.setDescription(description.substring(0, description.length() - 1).trim());

                    // link to real mongo transaction
                    Long transactionId = MongoUtils.get();
                    // The id comes from MongoUtils.get() and is linked directly, instead of being
                    // read from the target object as the cursor pointcut does.
                    MongoUtils.linkToRealTxnDirectly(transactionId, transaction);
                } catch (Throwable t) {
                    // Failures are printed and swallowed, so no exception leaves start.
                    t.printStackTrace();
                }
            }

            @Override
            public String getFlavor(Object[] args) {
                return "ReadOperation";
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
                try {
                    // Because this return is inside the try, the finally block still calls
                    // super.finish when instrumentation is off.
                    if (!MongoUtils.isOn()) return;

                    BaseTransaction transaction = getTransaction();
                    if (null == transaction) {
                        return;
                    }

                    // return value
                    Object returnValue = PointCutUtil.getReturnedValue(args);
                    // if it is a Number it is the result
                    if (returnValue instanceof Number) {
                        // For a count, host and port come from properties already on the
                        // transaction. With host localhost, port 27017 and result 5, "db.users,
                        // Limit: 10" becomes "Host: localhost:27017 db.users, Limit: 10, Result:
                        // 5".
                        Object host = transaction.getPropertyUnsafe("host");
                        Object port = transaction.getPropertyUnsafe("port");
                        if (host != null) {
                            if (port != null) {
                                transaction.setDescription("Host: " + host + ":" + port + " " +
                                                           transaction.getDescription() +
                                                           ", Result: " + returnValue);
                            } else {
                                transaction.setDescription("Host: " + host + " " + transaction.getDescription() +
                                                           ", Result: " + returnValue);
                            }
                        } else {
                            transaction.setDescription(transaction.getDescription() +
                                                       ", Result: " + returnValue);
                        }
                    } else {
                        // if not it is a cursor
                        String actualHost = (String) Reflection.castGetDeclaredFieldRecursiveByPath(
                                "connectionSource/server/serverAddress/host",
                                returnValue);

                        Number port = (Number) Reflection.castGetDeclaredFieldRecursiveByPath(
                                "connectionSource/server/serverAddress/port",
                                returnValue);

                        // The cursor's server address is read by the same field path as the
                        // getMore pointcut. The host is stored and prefixed only when found, e.g.
                        // "Host: localhost:27017, db.users, Limit: 10".
                        if (actualHost != null) {
                            transaction.setPropertyUnsafe("host", actualHost);
                            if (port != null) {
                                transaction.setPropertyUnsafe("port", port);
                                transaction.setDescription("Host: " + actualHost + ":" + port + ", " +
                                                           transaction.getDescription());
                            } else {
                                transaction.setDescription("Host: " + actualHost + ", " +
                                                           transaction.getDescription());
                            }
                        }

                        // The count field of the cursor is appended as is. It is then unboxed for
                        // the results aggregate, so a null count throws into the catch block after
                        // the description is set.
                        Integer count = (Integer) Reflection.castGetDeclaredFieldRecursiveByPath("count",
                                                                                                 returnValue);
                        transaction.setDescription(transaction.getDescription() +
                                                   ", Results: " + count);

                        transaction.addAggregate("results", count.intValue());
                    }
                } catch (Throwable t) {
                    t.printStackTrace();
                } finally {
                    // Runs on every path, including the early returns above.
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
