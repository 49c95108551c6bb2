/*
 * Instruments the MongoDB driver class com/mongodb/DBCollectionImpl so that each listed read or
 * write method is recorded as a sub-transaction. The description is built from the collection
 * namespace, the call arguments and the returned value. classMatches and matches pick the class
 * and the methods by name. For each call, getAdvice then picks either ReadWriteOperationAdvice
 * alone or MongoDBCollection, which runs a MongoDBAdvice and a ReadWriteOperationAdvice together.
 * ReadWriteOperationAdvice fills in the description and properties in start, then prefixes,
 * extends or replaces that description in finish, so start must run before finish.
 */
package com.valbevan.fusionreactor.agent.pointcuts.database.mongodb.version2;

import com.valbevan.apm.transit.api.ITransit;
import com.valbevan.apm.transit.api.hook.AgentImplementationHook;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.agent.advice.TransactionAdvice;
import com.valbevan.fusionreactor.agent.pointcuts.TransactionPointCut;
import com.valbevan.fusionreactor.agent.pointcuts.database.mongodb.MongoDBConfig;
import com.valbevan.fusionreactor.agent.pointcuts.database.mongodb.MongoUtils;
import com.valbevan.fusionreactor.agent.pointcuts.database.mongodb.version3.MongoDBAdvice;
import com.valbevan.fusionreactor.agent.utils.PointCutUtil;
import com.valbevan.fusionreactor.agent.utils.Reflection;
import com.valbevan.fusionreactor.ext.asm.ClassReader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * DBCollectionImpl pointcuts for version 2
 */
public class DBCollectionImpl extends TransactionPointCut {

    // Methods that we deem as Read Operations
    private static final Set<String> READ_OPERATIONS = new HashSet<>(Arrays.asList("find",
            "aggregate",
            "parallelScan"));

    // Methods that we deem as Write Operations
    private static final Set<String> WRITE_OPERATIONS = new HashSet<>(Arrays.asList("executeBulkWriteOperation",
            "insertImpl", "remove",
            "updateImpl", "findAndModifyImpl",
            "drop", "createIndex", "dropIndex",
            "insertWithCommandProtocol", "writeWithCommandProtocol",
            "updateWithCommandProtocol", "removeWithCommandProtocol"));

    // Methods (name to descriptors) that get the combined MongoDB and read/write advice
    private static final Map<String, Set<String>> MONGO_COLLECTION_CALLS = new HashMap<>();

    // Populate the method lookup map
    static {
        // Keys are method names and values are JVM method descriptors, and getAdvice needs both to
        // match. For example, drop is listed only with ()V (no arguments, returning void), so any
        // other drop overload gets only the read/write advice.
        MONGO_COLLECTION_CALLS.put("aggregate", new HashSet<>(Arrays.asList("(Ljava/util/List;Lcom/mongodb/AggregationOptions;Lcom/mongodb/ReadPreference;)Lcom/mongodb/Cursor;")));
        MONGO_COLLECTION_CALLS.put("createIndex", new HashSet<>(Arrays.asList("(Lcom/mongodb/DBObject;Lcom/mongodb/DBObject;Lcom/mongodb/DBEncoder;)V")));
        MONGO_COLLECTION_CALLS.put("drop", new HashSet<>(Arrays.asList("()V")));
        MONGO_COLLECTION_CALLS.put("parallelScan", new HashSet<>(Arrays.asList("(Lcom/mongodb/ParallelScanOptions;)Ljava/util/List;")));
        MONGO_COLLECTION_CALLS.put("remove", new HashSet<>(Arrays.asList("(Lcom/mongodb/DBObject;Lcom/mongodb/WriteConcern;Lcom/mongodb/DBEncoder;)Lcom/mongodb/WriteResult;")));
    }

    @Override
    public boolean classMatches(final String className, final ClassReader classReader,
                                final Class<?> classBeingRedefined, final ClassLoader loader) {
        // The transformer passes the internal slash-separated class name, and an equality test
        // means only DBCollectionImpl itself matches, not classes extending it.
        return "com/mongodb/DBCollectionImpl".equals(className);
    }

    @Override
    public boolean matches(ClassLoader classLoader, ClassReader classReader, Class<?> clazz, String className,
                           int access, String name, String desc, String signature, String[] exceptions) {
        // Methods are selected by name alone, so every overload of a listed method is advised; the
        // descriptor is only checked later in getAdvice, and the same two sets also drive
        // getFlavor.
        return READ_OPERATIONS.contains(name) || WRITE_OPERATIONS.contains(name);
    }

    @Override
    public TransactionAdvice getAdvice(Object[] args) {
        // Any Throwable raised while choosing the advice is logged, and null is then returned
        // instead of an advice.
        try {

            String methodName = PointCutUtil.getMethodName(args);
            String description = PointCutUtil.getMethodDescription(args);

            ITransit transit = AgentImplementationHook.getTransit();
            // With no transit, or no active master transaction below, the combined MongoDB advice
            // is never chosen; only the read/write advice is returned.
            if (transit == null) {
                return new ReadWriteOperationAdvice(args);
            }

            BaseTransaction activeMasterTransaction = transit.getActiveMasterTransaction();
            if (activeMasterTransaction == null) {
                return new ReadWriteOperationAdvice(args);
            }

            // if the master transaction is already a MongoDB transaction, only the read/write advice is needed
            String flavor = activeMasterTransaction.getFlavor();
            // Example: under a master whose flavor is MongoDB, a call to drop() gets only
            // ReadWriteOperationAdvice, even though drop with ()V is listed in
            // MONGO_COLLECTION_CALLS.
            if (flavor.equals("MongoDB")) {
                return new ReadWriteOperationAdvice(args);
            }

            // Check to see if we have an entry in the MONGO_COLLECTION_CALLS that the methodName matches and the args
            Set<String> strings = MONGO_COLLECTION_CALLS.get(methodName);
            // Example: remove with (DBObject, WriteConcern, DBEncoder) returning WriteResult
            // matches its listed descriptor and gets MongoDBCollection. A remove with another
            // descriptor, or find with any descriptor, falls through to ReadWriteOperationAdvice.
            if (strings != null && strings.contains(description)) {
                return new MongoDBCollection(args);
            }
            // return readWriteOperationAdvice
            return new ReadWriteOperationAdvice(args);
        } catch (Throwable t) {
            PointCutUtil.debugLogException(t);
        }
        return null;
    }

    /**
     * Advice that records read and write operations on a collection.
     */
    private static class ReadWriteOperationAdvice extends TransactionAdvice {
        ReadWriteOperationAdvice(Object[] args) {
            super(args);
        }

        @Override
        public void start(final Object[] args) {
            try {
                // When tracking is off, the superclass start is skipped as well, so no description
                // or property is set for this call.
                if (!MongoUtils.isOn()) {
                    return;
                }
                super.start(args);
                BaseTransaction t = getTransaction();
                // super.start may leave no transaction; in that case nothing is recorded and the
                // reflection below is not attempted.
                if (t == null) {
                    return;
                }

                Object target = PointCutUtil.getTarget(args);

                // the default namespace for the collection
                String namespace = (String) Reflection.castGetDeclaredFieldRecursiveByPath("namespace", target);

                // Each fragment ends with a comma, so the last one can be dropped in a single
                // substring step before setDescription.
                StringBuilder desc = new StringBuilder();
                if (namespace != null) {
                    desc.append(namespace).append(",");
                    t.setPropertyUnsafe("namespace", namespace);
                }

                String methodName = PointCutUtil.getMethodName(args);

                // For find, argument index 6 is read as the read preference and index 2 as the
                // skip count; both are added to the description and stored as properties only when
                // non-null.
                if (methodName.equals("find")) {
                    Object readPref = PointCutUtil.getMethodArgument(args, 6);

                    // see if we have anything from the find
                    String name = (String) Reflection.castCallDeclaredMethod("getName", null, readPref, null);
                    if (name != null) {
                        desc.append(" ReadPreference: ").append(name).append(",");
                        t.setPropertyUnsafe("readPref", name);
                    }
                    Number skip = (Number) PointCutUtil.getMethodArgument(args, 2);
                    if (skip != null) {
                        desc.append(" Skip: ").append(skip).append(",");
                        t.setPropertyUnsafe("skip", skip);
                    }
                }

                // For createIndex, argument 1 is read as the options map. The index name appears
                // only when present, a missing unique entry is written as Unique: false, and
                // neither value is stored as a property.
                if (methodName.equals("createIndex")) {
                    Map options = (Map) PointCutUtil.getMethodArgument(args, 1);
                    String name = (String) options.get("name");
                    Boolean unique = (Boolean) options.get("unique");
                    if (name != null) {
                        desc.append(" IndexName: ").append(name).append(",");
                    }
                    if (unique != null) {
                        desc.append(" Unique: ").append(unique).append(",");
                    } else {
                        desc.append(" Unique: ").append(false).append(",");
                    }
                }

                // For aggregate, the read preference is argument index 2, which is the third
                // parameter in its listed descriptor (List, AggregationOptions, ReadPreference).
                if (methodName.equals("aggregate")) {
                    Object readPref = PointCutUtil.getMethodArgument(args, 2);
                    String name = (String) Reflection.castCallDeclaredMethod("getName", null, readPref, null);
                    if (name != null) {
                        desc.append(" ReadPreference: ").append(name).append(",");
                        t.setPropertyUnsafe("readPref", name);
                    }
                }

                // The raw write concern is always stored. The description shows the known name
                // from MongoUtils when one exists, otherwise the object's string form. Example:
                // namespace db.users with known name N builds "db.users, WriteConcern: N,", which
                // becomes "db.users, WriteConcern: N" once the last comma is stripped.
                if (methodName.equals("insertImpl")) {
                    Object writeConcern = PointCutUtil.getMethodArgument(args, 1);
                    if (writeConcern != null) {
                        String knownName = MongoUtils.getWriteConcernName(writeConcern, "version2");
                        t.setPropertyUnsafe("writeConcern", writeConcern);
                        if (knownName != null) {
                            t.setPropertyUnsafe("writeConcernKnownName", knownName);
                            desc.append(" WriteConcern: ").append(knownName).append(",");
                        } else {
                            desc.append(" WriteConcern: ").append(writeConcern).append(",");
                        }
                    }
                }

                // strip the last comma and set description
                t.setDescription(desc.substring(0, desc.length() - 1).trim());

                // link this operation to the transaction id recorded for the current thread
                Long transactionId = MongoUtils.get();
                // The thread's id is set by MongoCursorAdaptor2.start from a cursor's stored id,
                // so an operation run during a cursor call is linked to that cursor's transaction.
                if (transactionId != null) {
                    MongoUtils.linkToRealTxnDirectly(transactionId, t);
                }
            } catch (Throwable t) {
                PointCutUtil.debugLogException(t);
            }
        }

        @Override
        public String getFlavor(final Object[] args) {
            try {
                String methodName = PointCutUtil.getMethodName(args);
                // Any name outside READ_OPERATIONS is labelled WriteOperation, and so is a call
                // whose name lookup throws.
                if (!READ_OPERATIONS.contains(methodName)) {
                    return "WriteOperation";
                }
                return "ReadOperation";
            } catch (Throwable t) {
                PointCutUtil.debugLogException(t);
            }
            return "WriteOperation";
        }

        @Override
        public void finish(final Object[] args) {
            // super.finish sits in the finally block, so it runs on every path, including the
            // early returns when tracking is off or there is no transaction.
            try {
                if (!MongoUtils.isOn()) {
                    return;
                }
                BaseTransaction t = getTransaction();
                if (t == null) {
                    return;
                }
                Object o = PointCutUtil.getReturnedValue(args);
                // A null return keeps the description from start and adds "; Returned no results."
                // to it.
                if (o == null) {
                    t.setDescription(t.getDescription() + "; Returned no results.");
                    return;
                }

                if (o.getClass().getName().equals("com.mongodb.WriteResult")) {
                    // For a WriteResult, the serverUsed value is fetched through its getField
                    // method and put in front of the existing description.
                    String host = (String) Reflection.castCallDeclaredMethod("getField", new Object[]{"serverUsed"}, o,
                            new Class<?>[]{String.class});
                    if (host != null) {
                        t.setDescription("Host: " + host + ", " + t.getDescription());
                        // Example: host "h1:27017" sets port "27017" on this transaction and sets
                        // mongo_host "h1" and mongo_port "27017" on the master; a host with no
                        // colon becomes mongo_host whole, with no port.
                        if (host.contains(":")) {
                            String port = host.split(":")[1];
                            if (port != null) {
                                t.setPropertyUnsafe("port", port);
                                BaseTransaction master = t.getMasterTransaction();
                                if (master != null) {
                                    master.setPropertyUnsafe("mongo_host", host.split(":")[0]);
                                    master.setPropertyUnsafe("mongo_port", port);
                                }
                            }
                        } else {
                            BaseTransaction master = t.getMasterTransaction();
                            if (master != null) {
                                master.setPropertyUnsafe("mongo_host", host);
                            }
                        }
                    }
                } else if (o.getClass().getName().equals("com.mongodb.BasicDBObject")) {
                    // For a BasicDBObject result, the description from start is replaced, not
                    // extended, by the document text cut to the configured text limit, with host
                    // and port properties put in front when a host property exists.
                    String s = MongoUtils.methodArgsToString(null, new Object[]{o},
                            MongoDBConfig.getTextLimit());
                    Object host = t.getPropertyUnsafe("host");
                    Object port = t.getPropertyUnsafe("port");
                    StringBuilder builder = new StringBuilder();
                    if (host != null) {
                        builder.append("Host: ").append(host);
                        if (port != null) {
                            builder.append(":").append(port);
                        }
                        builder.append(" ");
                        BaseTransaction master = t.getMasterTransaction();
                        if (master != null) {
                            master.setPropertyUnsafe("mongo_host", host);
                            master.setPropertyUnsafe("mongo_port", port);
                        }
                    }
                    builder.append(s);
                    t.setDescription(builder.toString());
                } else {
                    StringBuilder s = new StringBuilder();
                    // Any other result is treated as a cursor, or as a list of cursors such as
                    // parallelScan returns. Each cursor is summarised by appendCursor and wrapped
                    // in brackets, so two cursors append ", [..],[..]," to the description.
                    if (o instanceof List) {
                        List cursorList = (List) o;
                        List<Map<String, Object>> list = new ArrayList<>();
                        for (Object o1 : cursorList) {
                            s.append('[');
                            Map<String, Object> c = appendCursor(o1, s);
                            list.add(c);
                            s.append("],");
                        }
                        t.setPropertyUnsafe("results", list);
                    } else {
                        Map<String, Object> c = appendCursor(o, s);
                        t.setPropertyUnsafe("results", c);
                    }
                    t.setDescription(t.getDescription() + ", " + s.toString());

                }
            } catch (Throwable t) {
                PointCutUtil.debugLogException(t);
            } finally {
                super.finish(args);
            }
        }

        /**
         * Create a {@link Map} from the provided returnedValue.
         * Uses the {@code builder} to add a human readable text desc of the returnedValue
         *
         * @param returnedValue the returned value from the method call
         * @param builder the StringBuilder to add the best text desc to
         * @return a map containing the metadata for the return.
         */
        private Map<String, Object> appendCursor(Object returnedValue, StringBuilder builder) {
            // Fields are read reflectively by path. Each value found is both appended to the text
            // and stored in the map, and missing ones are skipped. Example: host h, port 27017 and
            // limit 10 give "Host: h:27017 Limit: 10" and a map with host, port and limit.
            String host = (String) Reflection.castGetDeclaredFieldRecursiveByPath("_host/_host", returnedValue);
            Number port = (Number) Reflection.castGetDeclaredFieldRecursiveByPath("_host/_port", returnedValue);
            Map<String, Object> resultSet = new HashMap<>();
            if (host != null) {
                // A port is only recorded when a host was also found.
                if (port != null) {
                    resultSet.put("port", port);
                    builder.append("Host: ").append(host).append(":").append(port);
                } else {
                    builder.append("Host: ").append(host);
                }
                resultSet.put("host", host);
            }
            Number limit = (Number) Reflection.castGetDeclaredFieldRecursiveByPath("_limit", returnedValue);
            if (limit != null) {
                builder.append(" Limit: ").append(limit);
                resultSet.put("limit", limit);
            }
            Number batchSize = (Number) Reflection.castGetDeclaredFieldRecursiveByPath("_batchSize", returnedValue);
            if (batchSize != null) {
                builder.append(" BatchSize: ").append(batchSize);
                resultSet.put("batchsize", batchSize);
            }
            Number numFetched = (Number) Reflection.castGetDeclaredFieldRecursiveByPath("_numFetched", returnedValue);
            if (numFetched != null) {
                builder.append(" Fetched: ").append(numFetched);
                resultSet.put("fetched", numFetched);
            }
            Object n = Reflection.castGetDeclaredFieldRecursiveByPath("_n", returnedValue);
            if (n != null) {
                builder.append(" Affected: ").append(n);
                resultSet.put("affected", n);
            }

            return resultSet;
        }

        /* Turn off recursion */

        @Override
        public boolean canBeARecursiveSubTransaction() {
            return false;
        }

        @Override
        public boolean isTrackedTransaction(final Object[] args) {
            return false;
        }
    }

    /**
     * An advice wrapper for the MongoDB advice and the read/write op advice
     */
    private class MongoDBCollection extends TransactionAdvice {
        /**
         * Both delegates are created only in start when tracking is on, and finish uses them.
         */
        private MongoDBAdvice mongoDBAdive;
        private ReadWriteOperationAdvice readWriteOperationAdvice;

        MongoDBCollection(Object[] args) {
            super(args);
        }

        @Override
        public void start(Object[] args) {
            if (!MongoUtils.isOn()) {
                return;
            }
            // The MongoDB advice starts first and finishes last, so the two delegates are finished
            // in the reverse order of starting.
            this.mongoDBAdive = new MongoDBAdvice(args);
            this.mongoDBAdive.start(args);
            this.readWriteOperationAdvice = new ReadWriteOperationAdvice(args);
            this.readWriteOperationAdvice.start(args);
        }

        @Override
        public void finish(Object[] args) {
            if (!MongoUtils.isOn()) {
                return;
            }
            this.readWriteOperationAdvice.finish(args);
            this.mongoDBAdive.finish(args);
        }
    }

    @Override
    public boolean isActive() {
        // Every pointcut here depends on the advanced MongoDB pointcuts setting in MongoDBConfig.
        return MongoDBConfig.advancedMongoPointCutsActive();
    }
}
