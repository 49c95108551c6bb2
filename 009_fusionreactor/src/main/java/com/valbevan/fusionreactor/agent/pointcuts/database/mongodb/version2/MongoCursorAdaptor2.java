/*
 * Instruments classes under com/mongodb that implement com/mongodb/Cursor so that each cursor
 * carries a transaction id, and optionally captures a query plan. In start, the cursor's stored id
 * goes into the MongoUtils thread slot that DBCollectionImpl reads, and finish clears that slot in
 * its finally block. copy passes the id on to the new cursor, and _check passes it to the inner
 * _it object. For a DBCursor whose _check took at least the configured threshold, finish calls
 * explain once per transaction with tracking off, then attaches the result as a QueryPlan context.
 */
package com.valbevan.fusionreactor.agent.pointcuts.database.mongodb.version2;

import com.valbevan.apm.transit.api.Context;
import com.valbevan.apm.transit.api.ITransit;
import com.valbevan.apm.transit.api.hook.AgentImplementationHook;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.agent.advice.AbstractAdvice;
import com.valbevan.fusionreactor.agent.advice.IAdvice;
import com.valbevan.fusionreactor.agent.pointcuts.AbstractPointCut;
import com.valbevan.fusionreactor.agent.pointcuts.IClassPointCut;
import com.valbevan.fusionreactor.agent.pointcuts.database.mongodb.MongoDBConfig;
import com.valbevan.fusionreactor.agent.pointcuts.database.mongodb.MongoUtils;
import com.valbevan.fusionreactor.agent.utils.PointCutUtil;
import com.valbevan.fusionreactor.agent.utils.Reflection;
import com.valbevan.fusionreactor.ext.asm.ClassReader;
import com.valbevan.fusionreactor.ext.asm.ClassVisitor;

import java.util.HashMap;
import java.util.Map;

/**
 * MongoCursorAdaptor pointcuts for version 2
 */
public class MongoCursorAdaptor2 extends AbstractPointCut implements IClassPointCut {

    /**
     * The same key is used to look for an existing plan and to add a new one, which limits capture
     * to one plan per transaction.
     */
    private static final String QUERY_PLAN_CONTEXT_TYPE = "com.valbevan.fusionreactor.plugin.MongoQueryPlanContext";

    @Override
    public void adaptClass(ClassVisitor classVisitor) {
        MongoUtils.addTransactionId(classVisitor);
    }

    @Override
    public boolean classMatches(final String className, final ClassReader classReader,
                                final Class<?> classBeingRedefined, final ClassLoader loader) {
        // The cheap package-prefix test runs first, so the interface lookup through the class
        // reader and loader only happens for driver classes.
        if (!className.startsWith("com/mongodb")) {
            return false;
        }
        return PointCutUtil.implementsInterface(classReader, "com/mongodb/Cursor", loader);
    }

    @Override
    public boolean matches(ClassLoader classLoader, ClassReader classReader, Class<?> clazz, String className,
                           int access, String name, String desc, String signature, String[] exceptions) {
        // Matching is by name only, so every _check and copy overload is advised.
        return "_check".equals(name) || "copy".equals(name);
    }

    @Override
    public IAdvice getAdvice(Object[] args) {
        return new AbstractAdvice(args) {
            private long startMs;

            @Override
            public void start(Object[] args) {
                try {
                    // startMs is set before the isOn check, so the duration measured in finish
                    // covers the whole advised call.
                    startMs = System.currentTimeMillis();
                    if (!MongoUtils.isOn()) {
                        return;
                    }
                    // The id is read reflectively from the $fusionreactorTransactionId field. A
                    // null value fails the unboxing to long, which is caught and logged, so no
                    // thread id is set.
                    Object target = PointCutUtil.getTarget(args);
                    long txnId = (Long) Reflection.castGetDeclaredFieldRecursiveByPath("$fusionreactorTransactionId",
                            target);
                    MongoUtils.set(txnId);
                } catch (Throwable t) {
                    PointCutUtil.debugLogException(t);
                }
            }

            @Override
            public void finish(Object[] args) {
                try {
                    if (!MongoUtils.isOn()) {
                        return;
                    }

                    String methodName = PointCutUtil.getMethodName(args);
                    Object target = PointCutUtil.getTarget(args);

                    // copy hands the id to the cursor it returns and then leaves early, so no
                    // query plan is ever taken after copy.
                    if (methodName.equals("copy")) {
                        Object returned = PointCutUtil.getReturnedValue(args);
                        MongoUtils.transferTxnId(target, returned);
                        return;
                    }

                    // After _check, the id is copied to the _it object when present, so later
                    // calls on it see the same transaction.
                    Object next = Reflection.castGetDeclaredFieldRecursiveByPath("_it", target);
                    if (next != null) {
                        MongoUtils.transferTxnId(target, next);
                    }

                    // Example: with a threshold of 100 ms, a _check taking 80 ms skips the plan,
                    // while one taking 150 ms goes on to the transaction lookup.
                    long duration = System.currentTimeMillis() - startMs;

                    // query plans are only taken for DBCursor
                    if (!target.getClass().getName().equals("com.mongodb.DBCursor")) {
                        return;
                    }

                    // check configuration
                    if (!MongoDBConfig.isQueryPlanActive()) {
                        return;
                    }

                    // check time
                    if (duration < MongoDBConfig.getQueryPlanThreshold()) {
                        return;
                    }

                    Long transactionId = MongoUtils.getTransactionId(target);
                    if (transactionId == null) {
                        return;
                    }

                    ITransit transit = AgentImplementationHook.getTransit();
                    if (transit == null) {
                        return;
                    }

                    BaseTransaction transaction = transit.getTransaction(transactionId);
                    if (transaction == null) {
                        return;
                    }

                    Context existing = transaction.getContext(QUERY_PLAN_CONTEXT_TYPE);

                    if (existing != null) {
                        // a query plan was already captured for this transaction
                        return;
                    }

                    // Tracking is switched off around explain so that the driver calls it makes
                    // hit the isOn checks and are not recorded; the finally block turns tracking
                    // back on even if explain throws.
                    MongoUtils.off();

                    // it is a DBCursor so get the query plan
                    try {
                        // start and end hold System.nanoTime readings, so only their difference is
                        // meaningful, not the wall-clock time.
                        long pre = System.nanoTime();
                        Object explainResult = Reflection.castCallDeclaredMethod("explain", null, target, null);
                        long post = System.nanoTime();
                        if (explainResult == null) {
                            return;
                        }

                        // The explain output and the cursor's _query are copied into maps by
                        // MongoUtils.copyBasicDbObject before they are stored in the context.
                        Map<Object, Object> resultPayload = MongoUtils.copyBasicDbObject(explainResult);

                        Map<Object, Object> payload = new HashMap<>();
                        payload.put("start", pre);
                        payload.put("end", post);
                        payload.put("explainLevel", "default");
                        payload.put("collName", Reflection.castGetDeclaredFieldRecursiveByPath("_collection/_name", target));
                        payload.put("dbName", Reflection.castGetDeclaredFieldRecursiveByPath("_collection/_db/_name", target));

                        // build the query
                        Map<String, Object> query = new HashMap<>();
                        // The query is stored as {$query: the cursor's query, $explain: true},
                        // next to the collection and database names read through the cursor's
                        // _collection fields.
                        query.put("$query",
                                MongoUtils.copyBasicDbObject(Reflection.castGetDeclaredFieldRecursiveByPath("_query", target))
                        );
                        query.put("$explain", true);

                        payload.put("query", query);
                        payload.put("results", resultPayload);
                        transaction.addContext(new Context(QUERY_PLAN_CONTEXT_TYPE, "QueryPlan", payload));
                    } finally {
                        MongoUtils.on();
                    }
                } catch (Throwable t) {
                    PointCutUtil.debugLogException(t);
                } finally {
                    // clear the transaction id set in start()
                    MongoUtils.remove();
                }
            }
        };
    }

    @Override
    public boolean isActive() {
        return MongoDBConfig.advancedMongoPointCutsActive();
    }
}
