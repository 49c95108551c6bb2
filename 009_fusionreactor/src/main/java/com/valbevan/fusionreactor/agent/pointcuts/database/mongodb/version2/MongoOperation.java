/*
 * Times the MongoDB driver's execute method on classes under com/mongodb that implement
 * DBPort$Operation and fills the resulting transaction from the operation object and its result.
 * start reads fields of the target by reflective path to build a description and properties: a
 * write type with namespace and documents, a createIndexes argument, or a namespace, opCode and
 * query. finish reads the returned value: a bulk write result adds its counts to the parent's
 * description, while any other result adds host, port, cursor id and response length, and may emit
 * "Mongo Results" transactions. Both steps stop early unless MongoUtils.isOn() and a transaction
 * exists, and log errors instead of throwing.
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

import java.util.List;
import java.util.Map;

public class MongoOperation extends TransactionPointCut {

    @Override
    public boolean classMatches(String className, ClassReader classReader, Class<?> classBeingRedefined, ClassLoader loader) {
        // The cheap package-prefix test runs first so the interface lookup through the class
        // reader and loader only happens for driver classes.
        if (!className.startsWith("com/mongodb")) {
            return false;
        }

        return PointCutUtil.implementsInterface(classReader, "com/mongodb/DBPort$Operation", loader);
    }

    @Override
    public boolean matches(ClassLoader classLoader, ClassReader classReader, Class<?> clazz, String className, int access, String name, String desc, String signature, String[] exceptions) {
        // Matching is by name alone, so every overload of execute in a matched class is
        // instrumented whatever its descriptor.
        return "execute".equals(name);
    }

    @Override
    public TransactionAdvice getAdvice(Object[] args) {
        return new TransactionAdvice(args) {

            @Override
            public void start(Object[] args) {
                // super.start is called before the early returns, so the base advice runs even
                // when Mongo tracking is off or no transaction is found.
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
                    StringBuilder builder = new StringBuilder();
                    // A non-null write type selects the write-message form in the else branch;
                    // when it is null, the createIndexes argument is tried next and then the
                    // namespace, opCode and query fields.
                    String type = (String) Reflection.castGetDeclaredFieldRecursiveByPath("val$type/name", target);
                    if (type == null) {
                        Object createIndexes = Reflection.castGetDeclaredFieldRecursiveByPath("val$createIndexes", target);
                        if (createIndexes != null) {
                            String s = MongoUtils.methodArgsToString(null, new Object[]{createIndexes}, MongoDBConfig.getTextLimit());
                            // For createIndexes only the query property is set and the method
                            // returns, so the description is left as the base advice set it;
                            // finish later appends this property.
                            transaction.setPropertyUnsafe("query", s);
                            return;
                        }
                        // Each of the three values is optional and is skipped when null, e.g.
                        // namespace "db.users", opCode "OP_QUERY" and a query give "db.users,
                        // OpCode: OP_QUERY, <query text>".
                        String namespace = (String) Reflection.castGetDeclaredFieldRecursiveByPath("val$coll/namespace", target);
                        Object query = Reflection.castGetDeclaredFieldRecursiveByPath("val$msg/_query", target);
                        String opCode = (String) Reflection.castGetDeclaredFieldRecursiveByPath("val$msg/_opCode/name", target);
                        if (namespace != null) {
                            transaction.setPropertyUnsafe("namespace", namespace);
                            builder.append(namespace).append(", ");
                        }
                        if (opCode != null) {
                            transaction.setPropertyUnsafe("opCode", opCode);
                            builder.append("OpCode: ").append(opCode).append(",");
                        }
                        if (query != null) {
                            String s = MongoUtils.methodArgsToString(null, new Object[]{query}, MongoDBConfig.getTextLimit());
                            builder.append(" ").append(s);
                        }
                    } else {
                        // The namespace object is turned into text with String.valueOf, e.g.
                        // "db.users" with type INSERT gives "db.users, Type: INSERT, <documents
                        // text>"; the documents are formatted even when the lookup returned null.
                        Object namespaceObj = Reflection.castGetDeclaredFieldRecursiveByPath("val$message/writeNamespace", target);
                        if (namespaceObj != null) {
                            String str = String.valueOf(namespaceObj);
                            builder.append(str).append(",");
                            transaction.setPropertyUnsafe("namespace", str);
                        }

                        builder.append(" Type: ").append(type).append(", ");
                        Object query = Reflection.castGetDeclaredFieldRecursiveByPath("val$message/documents", target);
                        String text = MongoUtils.methodArgsToString(null, new Object[]{query}, MongoDBConfig.getTextLimit());
                        builder.append(text);
                    }

                    // Replaces the transaction description with the text built above; finish later
                    // prepends the host to it and appends to it.
                    transaction.setDescription(builder.toString());
                } catch (Throwable t) {
                    // Any reflection or cast failure is only logged, so the driver call goes on
                    // untouched.
                    PointCutUtil.debugLogException(t);
                }
            }

            @Override
            public String getFlavor(Object[] args) {
                return "MongoDBConnection";
            }

            // Returning false for both tracking and recursion makes this a plain, non-recursive
            // sub-transaction of whatever encloses the call.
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
                    if (!MongoUtils.isOn()) {
                        return;
                    }
                    BaseTransaction transaction = getTransaction();
                    if (transaction == null) {
                        return;
                    }
                    StringBuilder builder = new StringBuilder();
                    Object returnedValue = PointCutUtil.getReturnedValue(args);
                    // The result class is compared by name because the driver classes are reached
                    // only through reflection here.
                    if (returnedValue.getClass().getName().equals("com.mongodb.AcknowledgedBulkWriteResult")) {
                        Number insertedCount = (Number) Reflection.castGetDeclaredFieldRecursiveByPath("insertedCount", returnedValue);
                        if (insertedCount != null) {
                            // Every count present is written with a trailing comma, and the last
                            // character is removed afterwards, e.g. "Inserted: 2, Matched: 1,"
                            // becomes "Inserted: 2, Matched: 1". If no field is found the builder
                            // is empty, deleteCharAt throws, and the catch logs it without
                            // touching the parent.
                            builder.append("Inserted: ").append(insertedCount).append(",");
                            transaction.setPropertyUnsafe("insertedCount", insertedCount);
                        }
                        Number matchedCount = (Number) Reflection.castGetDeclaredFieldRecursiveByPath("matchedCount", returnedValue);
                        if (matchedCount != null) {
                            builder.append(" Matched: ").append(matchedCount).append(",");
                            transaction.setPropertyUnsafe("matchedCount", matchedCount);
                        }
                        Number removedCount = (Number) Reflection.castGetDeclaredFieldRecursiveByPath("removedCount", returnedValue);
                        if (removedCount != null) {
                            builder.append(" Removed: ").append(removedCount).append(",");
                            transaction.setPropertyUnsafe("removedCount", removedCount);
                        }
                        Number modifiedCount = (Number) Reflection.castGetDeclaredFieldRecursiveByPath("modifiedCount", returnedValue);
                        if (modifiedCount != null) {
                            builder.append(" Modified: ").append(modifiedCount).append(",");
                            transaction.setPropertyUnsafe("modifiedCount", modifiedCount);
                        }
                        List upserts = (List) Reflection.castGetDeclaredFieldRecursiveByPath("upserts", returnedValue);
                        if (upserts != null) {
                            builder.append(" Upserts: ").append(upserts.size()).append(",");
                            transaction.setPropertyUnsafe("upserts", upserts.size());
                        }
                        builder.deleteCharAt(builder.length() - 1);
                        BaseTransaction parent = transaction.getParent();
                        if (parent != null) {
                            // The bulk summary goes onto the parent's description, joined with ",
                            // ", rather than onto this transaction.
                            parent.setDescription(parent.getDescription() + ", " + builder.toString());
                        }
                    } else {
                        String host = (String) Reflection.castGetDeclaredFieldRecursiveByPath("_host/_host", returnedValue);
                        if (host != null) {
                            Number port = (Number) Reflection.castGetDeclaredFieldRecursiveByPath("_host/_port", returnedValue);
                            BaseTransaction parent = transaction.getParent();
                            BaseTransaction masterTransaction = transaction.getMasterTransaction();
                            // A port of -1 is treated as no port, so the description then shows
                            // only the host, e.g. "Host: localhost db.users, ...", and no port
                            // property is set.
                            if (port != null && port.intValue() != -1) {
                                // With a port the host is prepended, e.g. "Host: localhost:27017
                                // db.users, OpCode: OP_QUERY, ...".
                                transaction.setDescription("Host: " + host + ":" + port + " " + transaction.getDescription());
                                transaction.setPropertyUnsafe("port", port);
                                if (parent != null) {
                                    parent.setPropertyUnsafe("port", port);
                                }
                                if (masterTransaction != null) {
                                    masterTransaction.setPropertyUnsafe("mongo_host", host);
                                }
                            } else {
                                transaction.setDescription("Host: " + host + " " + transaction.getDescription());
                            }
                            transaction.setPropertyUnsafe("host", host);
                            if (parent != null) {
                                parent.setPropertyUnsafe("host", host);
                            }
                            if (masterTransaction != null) {
                                masterTransaction.setPropertyUnsafe("mongo_host", host);
                            }
                        }
                        // The cursor id is always stored as a property but added to the
                        // description only when start recorded the opCode OP_GETMORE.
                        Number cursorId = (Number) Reflection.castGetDeclaredFieldRecursiveByPath("_cursor", returnedValue);
                        if (cursorId != null) {
                            if ("OP_GETMORE".equals(transaction.getPropertyUnsafe("opCode"))) {
                                builder.append(" CursorId: " + cursorId);
                            }
                            transaction.setPropertyUnsafe("cursorId", cursorId);
                        }
                        Number len = (Number) Reflection.castGetDeclaredFieldRecursiveByPath("_len", returnedValue);
                        if (len != null) {
                            transaction.setPropertyUnsafe("responseLength", len);
                        }

                        // A CommandResult is also emitted whole as a "Mongo Results" transaction
                        // when result capture is on, before its _objects field is looked at.
                        if (returnedValue.getClass().getName().equals("com.mongodb.CommandResult") && MongoDBConfig.isResultCaptureActive()) {
                            wrapResults(returnedValue);
                        }

                        // When _objects is a map, its timing and counts entries become properties,
                        // and its results entry is emitted if present, otherwise the whole map; a
                        // list is emitted directly.
                        Object res = Reflection.castGetDeclaredFieldRecursiveByPath("_objects", returnedValue);
                        if (res != null && res instanceof Map) {
                            Map objectsMap = (Map) res;
                            // pull the timing and counts maps out and add them as properties
                            addPropertyMap(transaction, objectsMap, "timing");
                            addPropertyMap(transaction, objectsMap, "counts");

                            Object results = objectsMap.get("results");
                            if (results != null && MongoDBConfig.isResultCaptureActive()) {
                                wrapResults(results);
                            } else if (MongoDBConfig.isResultCaptureActive()) {
                                wrapResults(res);
                            }
                        } else if (res != null && res instanceof List && MongoDBConfig.isResultCaptureActive()) {
                            wrapResults(res);
                        }
                        // In this class, start sets the query property only in the createIndexes
                        // case, so only those calls get the query appended here.
                        Object query = transaction.getProperty("query");
                        if (query != null) {
                            builder.append(" ").append(query);
                        }
                        // The builder text begins with a space when it is not empty, so it joins
                        // onto the existing description without extra separators.
                        transaction.setDescription(transaction.getDescription() + builder.toString());
                    }
                } catch (Throwable t) {
                    PointCutUtil.debugLogException(t);
                } finally {
                    // super.finish is in finally, so the base advice completes on every path,
                    // including the early returns and logged exceptions.
                    super.finish(args);
                }
            }

        };
    }

    /**
     * Only a value that is a map is copied, through MongoUtils.copyBsonMap, and stored under the
     * same key; a missing key or a value of another type is ignored.
     */
    private void addPropertyMap(BaseTransaction transaction, Map res, String key) {
        Object o = res.get(key);
        if (o != null && o instanceof Map) {
            Map<String, Object> copiedMap = MongoUtils.copyBsonMap((Map) o);
            transaction.setPropertyUnsafe(key, copiedMap);
        }
    }

    private void wrapResults(Object res) {
        // Each call creates a separate "Mongo Results" transaction and closes it at once, so it
        // holds the formatted results, limited by the configured text limit, rather than a
        // measured duration.
        BaseTransaction baseTransaction = new BaseTransaction("Mongo Results", true, true);
        baseTransaction.setDescription(MongoUtils.methodArgsToString(null, new Object[]{res}, MongoDBConfig.getTextLimit()));
        baseTransaction.close();
    }

    @Override
    public boolean isActive() {
        // Both this pointcut and the query iterator one are switched by the same advanced-pointcut
        // setting.
        return MongoDBConfig.advancedMongoPointCutsActive();
    }
}
