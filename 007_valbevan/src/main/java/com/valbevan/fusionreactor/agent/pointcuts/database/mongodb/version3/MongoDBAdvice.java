/*
 * Records each intercepted MongoDB collection operation as a MongoTransaction and tags the call's
 * inputs and results with that transaction. start opens a transaction unless one of the MongoDB
 * flavor is already active. It reads database, collection and host names from the collection
 * object by reflection, then fills in description, collection and method name. The host comes from
 * different field paths depending on the driver's object layout, with getFromCluster and
 * getFromAsyncCluster covering the MongoCollectionImpl classes. finish copies the transaction onto
 * whatever the call returned, may record a stack trace, and always ends in the parent finish.
 */
package com.valbevan.fusionreactor.agent.pointcuts.database.mongodb.version3;

import com.valbevan.apm.transit.api.ITransit;
import com.valbevan.apm.transit.api.hook.AgentImplementationHook;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.apm.transit.txn.MongoTransaction;
import com.valbevan.fusionreactor.agent.advice.TransactionAdvice;
import com.valbevan.fusionreactor.agent.pointcuts.database.mongodb.MongoDBConfig;
import com.valbevan.fusionreactor.agent.pointcuts.database.mongodb.MongoUtils;
import com.valbevan.fusionreactor.agent.utils.PointCutUtil;
import com.valbevan.fusionreactor.agent.utils.Reflection;

import java.lang.ref.WeakReference;
import java.management.fusionreactor.Management;
import java.mixins.fusionreactor.api.mongo.MapReduceIterable;
import java.mixins.fusionreactor.api.mongo.MongoIterable;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MongoDBAdvice extends TransactionAdvice {
    public MongoDBAdvice(Object[] args) {
        super(args);
    }

    @Override
    public void start(Object[] args) {
        try {
            String flavor = getFlavor(args);
            String methodName = PointCutUtil.getMethodName(args);

            ITransit transit = AgentImplementationHook.getTransit();
            if (transit == null) {
                return;
            }

            BaseTransaction activeTransaction = transit.getActiveTransaction();
            // A new transaction is opened only when none is active or the active one is not
            // MongoDB, so a call made while a MongoDB transaction is active opens none here;
            // getTransaction then decides whether there is anything to record, and a null result
            // stops start.
            if (activeTransaction == null || !activeTransaction.getFlavor().equals(flavor)) {
                BaseTransaction txn = new MongoTransaction();
                setTransaction(txn);
            }

            BaseTransaction txn = getTransaction();
            if (txn == null) {
                return;
            }
            Object[] methodArguments = (Object[]) PointCutUtil.getMethodArguments(args);
            // The last argument of the intercepted call, if there is one and it is non-null, gets
            // the transaction id written into a field named $fusionreactorTransactionId, e.g. a
            // call with three arguments tags the one at index 2.
            if (methodArguments.length >= 1) {
                Object eventWrapper = PointCutUtil.getMethodArgument(args, methodArguments.length - 1);
                if (eventWrapper != null) {
                    Reflection.setDeclaredField("$fusionreactorTransactionId", eventWrapper, txn.getTransactionId());
                }
            }

            Object target = PointCutUtil.getTarget(args);

            Object dbname;
            Object collectionName;
            Object hostName;

            // The simple-name match covers the synchronous and async MongoCollectionImpl classes
            // alike; getFromCluster tells them apart by full name.
            if (target.getClass().getSimpleName().equals("MongoCollectionImpl")) {
                dbname = Reflection.castGetDeclaredFieldRecursiveByPath("namespace/databaseName", target);
                collectionName = Reflection.castGetDeclaredFieldRecursiveByPath("namespace/collectionName", target);
                hostName = getFromCluster(target, txn);
            } else {
                Object[] pointCutProperties = PointCutUtil.getPointCutProperties(args);
                // With no property hint at all, the legacy _name reading path is used.
                if (pointCutProperties == null) {
                    pointCutProperties = new Object[1];
                    pointCutProperties[0] = "_name";
                }
                // An empty hint comes from MongoDBCollectionPointCut finding neither name field,
                // and all three values become Unknown.
                if (pointCutProperties.length == 0) {
                    collectionName = "Unknown";
                    hostName = "Unknown";
                    dbname = "Unknown";
                } else if (pointCutProperties[0].equals("_name")) {
                    // Legacy chain: the collection's _name, then its _db for the database _name,
                    // then that database's _mongo client for the host.
                    collectionName = Reflection.getSuperDeclaredFieldValue("_name", target);
                    Object db = Reflection.getSuperDeclaredFieldValue("_db", target);
                    dbname = Reflection.getSuperDeclaredFieldValue("_name", db);
                    Object _mongo = Reflection.getSuperDeclaredFieldValue("_mongo", db);
                    Object _addr = Reflection.getSuperDeclaredFieldValue("_addr", _mongo);
                    // A client with an _addr gives its _host directly. Otherwise a non-null
                    // cluster type makes the host each server-map key followed by a comma, e.g.
                    // keys a:27017 and b:27017 give "a:27017,b:27017,". With no cluster type the
                    // host is read through getAddress and getHost calls.
                    if (_addr != null) {
                        hostName = Reflection.getFieldValue("_host", _addr);
                    } else {
                        Object clusterType = Reflection.castGetDeclaredFieldRecursiveByPath("_connector/cluster/clusterType/name", _mongo);
                        txn.setInternalProperty("clusterType", clusterType);
                        if (clusterType != null) {
                            Map addressTuples = (Map) Reflection.castGetDeclaredFieldRecursiveByPath("_connector/cluster/addressToServerTupleMap", _mongo);
                            Set keySet = addressTuples.keySet();
                            StringBuilder cHost = new StringBuilder();
                            for (Object host : keySet) {
                                cHost.append(host).append(",");
                            }
                            hostName = cHost.toString();
                            txn.setProperty("clusterHost", hostName);
                        } else {
                            Object basicAddress = Reflection.callMethod("getAddress", null, _mongo, null);
                            hostName = Reflection.callMethod("getHost", null, basicAddress, null);
                        }
                    }
                } else if (pointCutProperties[0].equals("name")) { // fetch only 'name' field from the class
                    collectionName = Reflection.castGetDeclaredFieldRecursive("name", target);
                    Object db = Reflection.castGetDeclaredFieldRecursive("database", target);
                    dbname = Reflection.castGetDeclaredFieldRecursive("name", db);

                    hostName = getFromCluster(target, txn);
                } else {
                    collectionName = "Unknown";
                    hostName = "Unknown";
                    dbname = "Unknown";
                }
            }

            // Internal properties keep the raw values, which may be null where a reflective path
            // found nothing.
            txn.setInternalProperty("__txn_db", dbname);
            txn.setInternalProperty("__txn_coll_name", collectionName);
            txn.setInternalProperty("__txn_host", hostName);

            final int textLimit = MongoDBConfig.getTextLimit();
            Object[] methodArgs = (Object[]) PointCutUtil.getMethodArguments(args);
            // The description has the form db.collection: arguments, e.g. "shop.orders: " followed
            // by the argument text cut to the configured text limit.
            txn.setDescription(dbname + "." + collectionName + ": " + MongoUtils.methodArgsToString(target, methodArgs, textLimit));

            txn.setProperty("collection", collectionName);
            txn.setSubFlavour(methodName);

            // Only with query plans enabled is the client found at executor/this$0 kept, and only
            // through a weak reference, so the transaction does not stop the client from being
            // garbage collected.
            if (MongoDBConfig.isQueryPlanActive()) {
                Object mongoClient = Reflection.castGetDeclaredFieldRecursiveByPath("executor/this$0", target);

                if (mongoClient != null) {
                    txn.setInternalProperty("__mongo", new WeakReference<>(mongoClient));
                }

            }

        } catch (Throwable t) {
            PointCutUtil.debugLogException("Error processing MongoDB call.", t);
        }
    }

    /**
     * Async collections go to getFromAsyncCluster. Otherwise the cluster comes from
     * executor/this$0/cluster. A non-null cluster type yields every server key joined with commas
     * and the trailing comma trimmed, e.g. "h1:27017,h2:27017", which is also stored as
     * clusterHost. A null type means the host is read from server/serverAddress, falling back to
     * server/serverId/address.
     */
    private String getFromCluster(Object target, BaseTransaction txn) throws BaseTransaction.PathException {
        String hostName;
        if (target.getClass().getName().equals("com.mongodb.async.client.MongoCollectionImpl")) {
            hostName = getFromAsyncCluster(target, txn);
        } else {
            Object cluster = Reflection.castGetDeclaredFieldRecursiveByPath("executor/this$0/cluster", target);
            String clusterType = (String) Reflection.castGetDeclaredFieldRecursiveByPath("clusterType/name", cluster);
            txn.setInternalProperty("clusterType", clusterType);
            if (clusterType != null) {
                Map addressTuples = (Map) Reflection.castGetDeclaredFieldRecursiveByPath("addressToServerTupleMap", cluster);
                Set keySet = addressTuples.keySet();
                StringBuilder cHost = new StringBuilder();
                for (Object host : keySet) {
                    cHost.append(host).append(",");
                }

                hostName = trimLast(cHost, ',');
                txn.setProperty("clusterHost", hostName);
                return hostName;
            } else {
                hostName = (String) Reflection.castGetDeclaredFieldRecursiveByPath("server/serverAddress/host", cluster);
                if (hostName == null) {
                    hostName = (String) Reflection.castGetDeclaredFieldRecursiveByPath("server/serverId/address/host", cluster);
                }
            }
        }
        return hostName;
    }

    private String getFromAsyncCluster(Object target, BaseTransaction txn) {
        String hostName;

        // In the async layout the cluster is captured at executor/val$cluster and its type sits
        // under description/type/name.
        Object cluster = Reflection.castGetDeclaredFieldRecursiveByPath("executor/val$cluster", target);
        String clusterType = (String) Reflection.castGetDeclaredFieldRecursiveByPath("description/type/name", cluster);
        txn.setInternalProperty("clusterType", clusterType);
        Map addressTuples = (Map) Reflection.castGetDeclaredFieldRecursiveByPath("addressToServerTupleMap", cluster);
        // With a server map the host list is built as in getFromCluster; without one, the single
        // address is read from serverId/address or else serverAddress.
        if (addressTuples != null) {
            Set keySet = addressTuples.keySet();
            StringBuilder cHost = new StringBuilder();
            for (Object host : keySet) {
                cHost.append(host).append(",");
            }

            hostName = trimLast(cHost, ',');
            txn.setPropertyUnsafe("clusterHost", hostName);
            return hostName;
        } else {
            Object address = Reflection.castGetDeclaredFieldRecursiveByPath("server/serverId/address", cluster);
            if (address == null) {
                address = Reflection.castGetDeclaredFieldRecursiveByPath("server/serverAddress", cluster);
            }
            String host = (String) Reflection.castGetDeclaredFieldRecursiveByPath("host", address);
            Number port = (Number) Reflection.castGetDeclaredFieldRecursiveByPath("port", address);
            // A port of -1 leaves only the host, e.g. "db1"; any other port gives the "db1:27017"
            // form.
            if (port != null && port.longValue() == -1) {
                return String.valueOf(host);
            } else {
                return String.valueOf(host) + ':' + String.valueOf(port);
            }
        }
    }

    /**
     * Removes at most one trailing charToTrim, so "a,b," becomes "a,b" and an empty builder stays
     * empty.
     */
    private String trimLast(StringBuilder builder, char charToTrim) {
        if (builder.length() > 0 && builder.charAt(builder.length() - 1) == charToTrim) {
            builder.setLength(builder.length() - 1);
        }

        return builder.toString();
    }

    @Override
    public void finish(Object[] args) {
        try {
            BaseTransaction txn = getTransaction();
            if (txn == null) {
                return;
            }

            // A mongo_host property on the master transaction overrides the host found in start.
            BaseTransaction masterTransaction = txn.getMasterTransaction();
            if (masterTransaction != null) {
                Object mongoHost = masterTransaction.getProperty("mongo_host");
                if (mongoHost != null) {
                    txn.setInternalProperty("__txn_host", mongoHost);
                }
            }

            Object returnedValue = PointCutUtil.getReturnedValue(args);

            if (returnedValue != null) {
                // Lists are tagged element by element, the two FR iterable types receive the
                // wrapped transaction itself, and any other return value is tagged directly with
                // the id field.
                if (returnedValue instanceof List) {
                    List returnedList = (List) returnedValue;
                    for (Object current : returnedList) {
                        Reflection.setDeclaredField("$fusionreactorTransactionId", current, txn.getTransactionId());
                    }
                } else if (returnedValue instanceof MongoIterable.FRMongoIterable) {
                    MongoIterable.FRMongoIterable i = (MongoIterable.FRMongoIterable) returnedValue;
                    i.$fr$setTransaction(Management.getTransactionFactory().wrapTransaction(txn));
                } else if (returnedValue instanceof MapReduceIterable.FRMapReduceIterable) {
                    MapReduceIterable.FRMapReduceIterable i = (MapReduceIterable.FRMapReduceIterable) returnedValue;
                    i.$fr$setTransaction(Management.getTransactionFactory().wrapTransaction(txn));
                } else {
                    Reflection.setDeclaredField("$fusionreactorTransactionId", returnedValue, txn.getTransactionId());
                }
            }

            // A stack trace is recorded only when enabled and when the call lasted at least the
            // configured limit.
            if (MongoDBConfig.isStackTraceActive() && txn.getDuration() >= MongoDBConfig.getStackRecorderLimit()) {
                txn.recordStackTrace(MongoDBConfig.getStackTracePatternList());
            }
        } catch (Throwable t) {
            PointCutUtil.debugLogException(t);
        } finally {
            // This runs on every exit, including the early return when there is no transaction and
            // any caught failure, so the parent finish always completes the advice.
            super.finish(args);
        }
    }

    @Override
    public boolean canBeARecursiveSubTransaction() {
        return false;
    }

    /**
     * start compares this against the active transaction's flavor.
     */
    @Override
    public String getFlavor(Object[] args) {
        return "MongoDB";
    }
}
