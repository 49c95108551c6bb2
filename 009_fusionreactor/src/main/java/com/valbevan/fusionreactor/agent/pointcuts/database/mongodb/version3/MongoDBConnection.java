/*
 * Instruments executeProtocol on the MongoDB driver's DefaultServerConnection so that each
 * protocol run becomes a tracked transaction. On start, the advice reflectively reads the protocol
 * argument and the connection. It builds a description from host, port, namespace and a query text
 * chosen by protocol type, and stores connection mode, server version, server type, host and port
 * on the transaction. On finish, it copies timing, counts and stats from a Map reply and can
 * record results as "Mongo Results" transactions. When query-plan capture is on and the call ran
 * long enough, it rebuilds the command for explain, relying on the host, port and serverVersion
 * properties that start stored.
 */
package com.valbevan.fusionreactor.agent.pointcuts.database.mongodb.version3;

import com.valbevan.apm.transit.api.hook.AgentImplementationHook;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.agent.advice.TransactionAdvice;
import com.valbevan.fusionreactor.agent.pointcuts.TransactionPointCut;
import com.valbevan.fusionreactor.agent.pointcuts.database.mongodb.MongoDBConfig;
import com.valbevan.fusionreactor.agent.pointcuts.database.mongodb.MongoUtils;
import com.valbevan.fusionreactor.agent.utils.PointCutUtil;
import com.valbevan.fusionreactor.agent.utils.Reflection;
import com.valbevan.fusionreactor.ext.asm.ClassReader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MongoDBConnection extends TransactionPointCut {

    @Override
    public boolean classMatches(String className, ClassReader classReader, Class<?> classBeingRedefined, ClassLoader loader) {
        // className arrives in internal slash form, so only this exact driver class matches.
        return "com/mongodb/connection/DefaultServerConnection".equals(className);
    }

    @Override
    public boolean matches(ClassLoader classLoader, ClassReader classReader, Class<?> clazz, String className, int access, String name, String desc, String signature, String[] exceptions) {
        // Any method named executeProtocol matches whatever its descriptor, so every overload is
        // advised.
        return "executeProtocol".equals(name);
    }

    @Override
    public TransactionAdvice getAdvice(Object[] args) {
        // The anonymous advice declares no fields of its own, so start and finish share data only
        // through properties written on the transaction.
        return new TransactionAdvice(args) {
            @Override
            public void start(Object[] args) {
                // super.start runs before the isOn check, so the base advice does its own work
                // even when MongoUtils.isOn() is false.
                super.start(args);
                try {
                    if (!MongoUtils.isOn()) {
                        return;
                    }

                    BaseTransaction transaction = getTransaction();
                    if (transaction == null) {
                        return;
                    }

                    // Argument 0 is the protocol object; queryDocument and command are both read
                    // up front so the last two branches below can choose between them.
                    Object query = PointCutUtil.getMethodArgument(args, 0);
                    Object queryDocument = Reflection.castGetDeclaredFieldRecursiveByPath("queryDocument", query);
                    Object command = Reflection.castGetDeclaredFieldRecursiveByPath("command", query);

                    String queryText;
                    // Query text depends on the protocol's simple class name: GetMore shows only
                    // the cursor id, the update, delete and insert command protocols render their
                    // request lists, and any other protocol renders queryDocument if present or
                    // else command, each with getTextLimit() as the limit.
                    if (query.getClass().getSimpleName().equals("GetMoreProtocol")) {
                        Object cursorId = Reflection.castGetDeclaredFieldRecursiveByPath("cursorId", query);
                        queryText = "GetMoreProtocol CursorId: " + cursorId;
                    } else if (query.getClass().getSimpleName().equals("UpdateCommandProtocol")) {
                        List deleteRequests = (List) Reflection.castGetDeclaredFieldRecursiveByPath("updates", query);
                        queryText = MongoUtils.methodArgsToString(null, deleteRequests.toArray(), MongoDBConfig.getTextLimit());
                    } else if (query.getClass().getSimpleName().equals("DeleteCommandProtocol")) {
                        List deleteRequests = (List) Reflection.castGetDeclaredFieldRecursiveByPath("deleteRequests", query);
                        queryText = MongoUtils.methodArgsToString(null, deleteRequests.toArray(), MongoDBConfig.getTextLimit());
                    } else if (query.getClass().getSimpleName().equals("InsertCommandProtocol")) {
                        List insertRequests = (List) Reflection.castGetDeclaredFieldRecursiveByPath("insertRequests", query);
                        queryText = MongoUtils.methodArgsToString(null, insertRequests.toArray(), MongoDBConfig.getTextLimit());
                    } else if (queryDocument != null) {
                        queryText = MongoUtils.methodArgsToString(null, new Object[]{queryDocument}, MongoDBConfig.getTextLimit());
                    } else {
                        queryText = MongoUtils.methodArgsToString(null, new Object[]{command}, MongoDBConfig.getTextLimit());
                    }
                    String namespace = (String) Reflection.castGetDeclaredFieldRecursiveByPath("namespace/fullName", query);

                    Object target = PointCutUtil.getTarget(args);
                    String connectionMode = (String) Reflection.castGetDeclaredFieldRecursiveByPath("clusterConnectionMode/name", target);

                    // Host, port and the server description are reached through three nested
                    // wrapped fields of the connection down to its stream address and description.
                    String address = (String) Reflection.castGetDeclaredFieldRecursiveByPath("wrapped/wrapped/wrapped/stream/address/host", target);
                    Number port = (Number) Reflection.castGetDeclaredFieldRecursiveByPath("wrapped/wrapped/wrapped/stream/address/port", target);
                    Object serverVersion = Reflection.castGetDeclaredFieldRecursiveByPath("wrapped/wrapped/wrapped/description/serverVersion", target);
                    Object serverType = Reflection.castGetDeclaredFieldRecursiveByPath("wrapped/wrapped/wrapped/description/serverType", target);
                    // For example host db1, port 27017 and namespace shop.orders give "Host:
                    // db1:27017 shop.orders: " followed by the query text.
                    transaction.setDescription("Host: " + address + ":" + port + " " + namespace + ": " + queryText);

                    transaction.setPropertyUnsafe("connectionMode", connectionMode);
                    // serverVersion is stored as a major/minor/micro map because finish reads this
                    // map back to decide whether explain can run.
                    transaction.setPropertyUnsafe("serverVersion", toVersion(serverVersion));
                    // String.valueOf turns a null serverType into the text "null" rather than
                    // failing.
                    transaction.setPropertyUnsafe("serverType", String.valueOf(serverType));
                    transaction.setPropertyUnsafe("host", address);
                    transaction.setPropertyUnsafe("port", port);

                    // Host and port are also copied to the parent, and to the master transaction
                    // with the host under mongo_host, so enclosing transactions show which server
                    // was reached.
                    BaseTransaction parent = transaction.getParent();
                    if (parent != null) {
                        parent.setPropertyUnsafe("host", address);
                        parent.setPropertyUnsafe("port", port);
                    }
                    BaseTransaction masterTransaction = transaction.getMasterTransaction();
                    if (masterTransaction != null) {
                        masterTransaction.setPropertyUnsafe("mongo_host", address);
                        masterTransaction.setPropertyUnsafe("port", port);
                    }
                } catch (Throwable t) {
                    // Any failure, such as a cast of an unexpected field type or a missing request
                    // list, is only debug-logged and does not propagate into the intercepted
                    // driver call.
                    PointCutUtil.debugLogException(t);
                }
            }

            @Override
            public String getFlavor(Object[] args) {
                return "MongoDBConnection";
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

                    // The returned value picks the path: a Map is mined by key, anything else is
                    // checked for a results field.
                    Object returnedValue = PointCutUtil.getReturnedValue(args);

                    // timing, counts and stats are stored through copyBsonMap only when each is
                    // present as a nested Map.
                    if (returnedValue instanceof Map) {
                        Object timing = ((Map) returnedValue).get("timing");
                        if (timing instanceof Map) {
                            transaction.setPropertyUnsafe("timing", MongoUtils.copyBsonMap((Map) timing));
                        }
                        Object counts = ((Map) returnedValue).get("counts");
                        if (counts instanceof Map) {
                            transaction.setPropertyUnsafe("counts", MongoUtils.copyBsonMap((Map) counts));
                        }
                        Object stats = ((Map) returnedValue).get("stats");
                        if (stats instanceof Map) {
                            transaction.setPropertyUnsafe("stats", MongoUtils.copyBsonMap((Map) stats));
                        }
                        // Only one result source is captured, in this priority: results, values,
                        // value, cursor.firstBatch, then the whole reply. For example a reply with
                        // a cursor and no results key captures cursor.firstBatch, while a cursor
                        // that is not a Map captures nothing.
                        if (MongoDBConfig.isResultCaptureActive()) {
                            Object results = ((Map) returnedValue).get("results");
                            Object values = ((Map) returnedValue).get("values");
                            Object value = ((Map) returnedValue).get("value");
                            Object cursor = ((Map) returnedValue).get("cursor");
                            if (results != null) {
                                captureWrappedBson(results);
                            } else if (values != null) {
                                captureWrappedBson(values);
                            } else if (value != null) {
                                captureWrappedBson(value);
                            } else if (cursor != null) {
                                if (cursor instanceof Map) {
                                    Object firstBatch = ((Map) cursor).get("firstBatch");
                                    captureWrappedBson(firstBatch);
                                }
                            } else {
                                captureWrappedBson(returnedValue);
                            }
                        }
                    } else {
                        // For non-Map replies, a results field, if any, is rendered into a
                        // standalone "Mongo Results" transaction that is closed right away.
                        if (MongoDBConfig.isResultCaptureActive()) {
                            Object results = Reflection.castGetDeclaredFieldRecursiveByPath("results", returnedValue);
                            if (results != null) {
                                BaseTransaction baseTransaction = new BaseTransaction("Mongo Results");
                                baseTransaction.setDescription(MongoUtils.methodArgsToString(null, new Object[]{results}, MongoDBConfig.getTextLimit()));
                                baseTransaction.close();
                            }
                        }
                    }

                    // GetMoreProtocol calls stop here after result capture, so explain is never
                    // attempted for them.
                    Object query = PointCutUtil.getMethodArgument(args, 0);
                    if (query.getClass().getSimpleName().equals("GetMoreProtocol")) {
                        return;
                    }
                    Object host = transaction.getPropertyUnsafe("host");
                    Object port = transaction.getPropertyUnsafe("port");
                    // Built from what start stored; if start returned early both values read as
                    // "null", giving "null:null".
                    String connection = String.valueOf(host) + ":" + String.valueOf(port);
                    long duration = transaction.getDuration();

                    // Explain needs both the config switch and a duration of at least the
                    // threshold; with a threshold of 100 a call lasting 100 qualifies and one
                    // lasting 99 does not.
                    if (MongoDBConfig.isQueryPlanActive() && duration >= MongoDBConfig.getQueryPlanThreshold()) {
                        Object serverVersion = transaction.getPropertyUnsafe("serverVersion");
                        // serverVersion must be the map built by toVersion; if it is absent, start
                        // never stored it and no plan is attempted.
                        if (serverVersion != null && serverVersion instanceof Map) {
                            // The plan goes onto the original transaction from findOriginal, or
                            // onto this one when none is found.
                            BaseTransaction original = findOriginal(transaction);
                            BaseTransaction originalTransaction;
                            if (original == null) {
                                originalTransaction = transaction;
                            } else {
                                originalTransaction = original;
                            }
                            // A query plan context already on that transaction means this path
                            // adds no second plan.
                            if (originalTransaction.getContext("com.valbevan.fusionreactor.plugin.MongoQueryPlanContext") != null) {
                                // query plan already captured
                                return;
                            }
                            // org.bson.Document is loaded, without being initialized, from the
                            // protocol's own class loader, so the explain command is built from
                            // the same driver classes the application uses.
                            Class<?> bsonClazz = Class.forName("org.bson.Document", false, query.getClass().getClassLoader());
                            String subFlavour = originalTransaction.getSubFlavour();
                            // canRunExplain decides from the sub-flavour and the major and minor
                            // numbers held in the stored version map.
                            if (MongoUtils.canRunExplain(subFlavour, (Integer) ((Map) serverVersion).get("major"), (Integer) ((Map) serverVersion).get("minor"))) {
                                String dbName = (String) Reflection.castGetDeclaredFieldRecursiveByPath("namespace/databaseName", query);
                                String colName = (String) Reflection.castGetDeclaredFieldRecursiveByPath("namespace/collectionName", query);
                                // For aggregate, the original command is copied into a new
                                // LinkedHashMap so key order is kept and the driver's own map is
                                // not modified; explain:true is then added and the run is labelled
                                // "Aggregate".
                                if (subFlavour.equals("aggregate")) {
                                    Map command = (Map) Reflection.castGetDeclaredFieldRecursiveByPath("command", query);
                                    @SuppressWarnings("unchecked")
                                    Map<Object, Object> hashMap = new LinkedHashMap(command);
                                    hashMap.put("explain", true);
                                    MongoUtils.runQueryOnMongoVersion3Server(MongoUtils.newObject(bsonClazz, hashMap), originalTransaction, "Aggregate", dbName, colName, connection, query.getClass().getClassLoader());
                                    return;
                                } else {
                                    // Other sub-flavours rebuild a plain command plus an optional
                                    // read preference from the protocol type; any protocol not
                                    // handled below returns without explain.
                                    Map readPref;
                                    Map command;
                                    // Update: each request becomes {q: filter, u: update}, and the
                                    // command is {update: collection, updates, ordered}, with
                                    // writeConcern and bypassDocumentValidation added only when
                                    // present.
                                    if (query.getClass().getSimpleName().equals("UpdateCommandProtocol")) {
                                        readPref = null;
                                        List updateRequests = (List) Reflection.castGetDeclaredFieldRecursiveByPath("updates", query);
                                        List<Object> updates = new ArrayList<>();
                                        for (Object updateRequest : updateRequests) {
                                            HashMap<String, Object> updateRequestExplain = new HashMap<>();
                                            Object update = Reflection.castGetDeclaredFieldRecursiveByPath("update", updateRequest);
                                            Object filter = Reflection.castGetDeclaredFieldRecursiveByPath("filter", updateRequest);
                                            updateRequestExplain.put("q", filter);
                                            updateRequestExplain.put("u", update);
                                            updates.add(MongoUtils.newObject(bsonClazz, updateRequestExplain));
                                        }
                                        // LinkedHashMap keeps "update" as the first key, which the
                                        // server reads as the command name.
                                        Map<String, Object> mapCommand = new LinkedHashMap<>();
                                        mapCommand.put("update", colName);
                                        mapCommand.put("updates", updates);
                                        mapCommand.put("ordered", Reflection.castGetDeclaredFieldRecursiveByPath("ordered", query));

                                        Object writeConcern = Reflection.castGetDeclaredFieldRecursiveByPath("writeConcern", query);
                                        if (writeConcern != null) {
                                            Map value = MongoUtils.writeConcernAsMap(writeConcern);
                                            if (value != null) {
                                                mapCommand.put("writeConcern", value);
                                            }
                                        }

                                        Object bypassDocumentValidation = Reflection.castGetDeclaredFieldRecursiveByPath("bypassDocumentValidation", query);
                                        if (bypassDocumentValidation != null && bypassDocumentValidation instanceof Boolean) {
                                            mapCommand.put("bypassDocumentValidation", bypassDocumentValidation);
                                        }

                                        command = (Map) MongoUtils.newObject(bsonClazz, mapCommand);
                                    } else if (query.getClass().getSimpleName().equals("DeleteCommandProtocol")) {
                                        readPref = null;
                                        List deleteRequests = (List) Reflection.castGetDeclaredFieldRecursiveByPath("deleteRequests", query);
                                        List<Object> deletes = new ArrayList<>();
                                        for (Object deleteRequest : deleteRequests) {
                                            HashMap<String, Object> deleteRequestExplain = new HashMap<>();
                                            Object filter = Reflection.castGetDeclaredFieldRecursiveByPath("filter", deleteRequest);
                                            deleteRequestExplain.put("q", filter);
                                            // isMulti true maps to limit 0 (delete all matches),
                                            // while false or null maps to limit 1 (delete one).
                                            Boolean isMulti = (Boolean) Reflection.castGetDeclaredFieldRecursiveByPath("isMulti", deleteRequest);
                                            if (isMulti != null && isMulti) {
                                                deleteRequestExplain.put("limit", 0);
                                            } else {
                                                deleteRequestExplain.put("limit", 1);
                                            }
                                            deletes.add(MongoUtils.newObject(bsonClazz, deleteRequestExplain));
                                        }
                                        Map<String, Object> mapCommand = new LinkedHashMap<>();
                                        mapCommand.put("delete", colName);
                                        mapCommand.put("deletes", deletes);
                                        mapCommand.put("ordered", Reflection.castGetDeclaredFieldRecursiveByPath("ordered", query));
                                        Object writeConcern = Reflection.castGetDeclaredFieldRecursiveByPath("writeConcern", query);
                                        if (writeConcern != null) {
                                            Map value = MongoUtils.writeConcernAsMap(writeConcern);
                                            if (value != null) {
                                                mapCommand.put("writeConcern", value);
                                            }
                                        }
                                        command = (Map) MongoUtils.newObject(bsonClazz, mapCommand);
                                    } else if (query.getClass().getName().equals("com.mongodb.connection.CommandProtocol")) {
                                        Map topCommand = (Map) Reflection.castGetDeclaredFieldRecursiveByPath("command", query);
                                        Object $query = topCommand.get("$query");
                                        if ($query == null) {
                                            command = topCommand;
                                            readPref = null;
                                        } else {
                                            command = (Map) $query;
                                            readPref = (Map) topCommand.get("$readPreference");
                                        }
                                    } else {
                                        return;
                                    }
                                    // prepareDBQuery combines the command, the Document class and
                                    // the read preference into the explain query, which then runs
                                    // at the configured explain level.
                                    Object explainQuery = MongoUtils.prepareDBQuery(command, bsonClazz, readPref);
                                    String explainLevel = MongoDBConfig.getExplainLevel();
                                    MongoUtils.runQueryOnMongoVersion3Server(explainQuery, originalTransaction, explainLevel, dbName, colName, connection, query.getClass().getClassLoader());
                                }
                            }
                        }
                    }
                } catch (Throwable t) {
                    PointCutUtil.debugLogException(t);
                } finally {
                    // The finally block also runs on every early return inside the try, so
                    // super.finish is never skipped once finish is entered.
                    super.finish(args);
                }
            }

            @Override
            public boolean isTrackedTransaction(Object[] args) {
                // Returns true for every call, whether or not MongoUtils.isOn() holds.
                return true;
            }
        };
    }

    /**
     * Walks to the grandparent to find the MongoDB transaction that holds the query plan context.
     * Otherwise it looks the transaction up by the id stored on the parent. A transaction that has
     * no parent goes straight to the walk up the parents.
     */
    private BaseTransaction findOriginal(BaseTransaction transaction) {
        // The grandparent is read only when a parent exists; scanAllTxns also runs when the parent
        // exists but has no parent of its own.
        BaseTransaction parent = transaction.getParent() == null ? null : transaction.getParent()
                .getParent();
        if (parent == null) {
            return scanAllTxns(transaction);
        }
        // A grandparent whose flavor is "MongoDB" is taken as the original.
        if (parent.getFlavor().equals("MongoDB")) {
            return parent;
        }
        // Otherwise the id property stored on the direct parent is resolved through
        // getTransit().getTransaction; a missing id yields null.
        Object transactionId = transaction.getParent().getPropertyUnsafe("$fusionreactorTransactionId");
        if (transactionId == null) {
            return null;
        }
        return AgentImplementationHook.getTransit().getTransaction((Long) transactionId);
    }

    /**
     * Starts at the transaction itself and recurses up through parents, resolving the first stored
     * id it meets; reaching the top without one returns null. If only the parent carries an id,
     * this transaction is checked first and then the parent's id is resolved.
     */
    private BaseTransaction scanAllTxns(BaseTransaction transaction) {
        if (transaction == null) {
            return null;
        }
        Object transactionId = transaction.getPropertyUnsafe("$fusionreactorTransactionId");
        if (transactionId == null) {
            return scanAllTxns(transaction.getParent());
        }
        return AgentImplementationHook.getTransit().getTransaction((Long) transactionId);
    }

    /**
     * Takes the first three versionList entries, so [3, 6, 2] gives major 3, minor 6 and micro 2;
     * a shorter list throws, and start's catch logs it.
     */
    private Map toVersion(Object serverVersion) {
        HashMap<String, Integer> versionMap = new HashMap<String, Integer>();
        List<Integer> versionList = (List<Integer>) Reflection.castGetDeclaredFieldRecursiveByPath("versionList", serverVersion);
        versionMap.put("major", versionList.get(0));
        versionMap.put("minor", versionList.get(1));
        versionMap.put("micro", versionList.get(2));
        return versionMap;
    }

    /**
     * Unwraps the driver's BsonArrayWrapper or BsonDocumentWrapper to the array or document inside
     * before rendering; other values are rendered as they are, and null is ignored.
     */
    private void captureWrappedBson(Object results) {
        if (results == null) {
            return;
        }
        Object wrappedResults;
        if (results.getClass().getName().equals("com.mongodb.operation.BsonArrayWrapper")) {
            wrappedResults = Reflection.castGetDeclaredFieldRecursiveByPath("wrappedArray", results);
        } else if (results.getClass().getName().equals("org.bson.BsonDocumentWrapper")) {
            wrappedResults = Reflection.castGetDeclaredFieldRecursiveByPath("wrappedDocument", results);
        } else {
            wrappedResults = results;
        }
        // The rendered text sits on a "Mongo Results" transaction that is closed right after its
        // description is set.
        BaseTransaction baseTransaction = new BaseTransaction("Mongo Results", true, true);
        baseTransaction.setDescription(MongoUtils.methodArgsToString(null, new Object[]{wrappedResults}, MongoDBConfig.getTextLimit()));
        baseTransaction.close();
    }

    @Override
    public boolean isActive() {
        // Applied only when advanced Mongo pointcuts are enabled in MongoDBConfig.
        return MongoDBConfig.advancedMongoPointCutsActive();
    }
}
