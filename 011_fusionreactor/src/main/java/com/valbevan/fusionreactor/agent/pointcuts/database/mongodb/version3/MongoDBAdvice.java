/*
 * Times MongoDB collection operations as transactions. start either creates a MongoTransaction or
 * works with the one that getTransaction returns. It then reads the database name, collection name
 * and host by reflection and records them with a description and the method name. It supports two
 * object layouts: a MongoCollectionImpl, and an older layout built on _name, _db and _mongo
 * fields. finish may replace the host with one from the master transaction, writes the transaction
 * id into the returned objects, may record a stack trace, and then calls super.finish. Both
 * methods catch every Throwable, so a reflection failure never reaches the instrumented call.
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
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MongoDBAdvice extends TransactionAdvice {

	public MongoDBAdvice(Object[] params) {
		super(params);
	}

	public void start(Object[] params) {
		try {
			String flavor = getFlavor(params);
			String methodName = PointCutUtil.getMethodName(params);

			ITransit agent = AgentImplementationHook.getTransit();
			if (agent == null) {
				return;
			}
			BaseTransaction parentTransaction = agent.getActiveTransaction();

			// A new transaction is created only when none is active or the active one has a
			// different flavor. Otherwise nothing is set here, and a null from getTransaction ends
			// start.
			if (parentTransaction == null || !parentTransaction.getFlavor().equals(flavor)) {
				BaseTransaction transaction = new MongoTransaction();
				setTransaction(transaction);
			}
			BaseTransaction transaction = getTransaction();
			if (transaction == null) {
				return;
			}

			Object that = PointCutUtil.getTarget(params);
			Object dbName;
			Object collName;
			Object host;
			// The simple class name decides which field layout the reflective paths below expect.
			if (that.getClass().getSimpleName().equals("MongoCollectionImpl")) {
				dbName = Reflection.castGetDeclaredFieldRecursiveByPath("namespace/databaseName", that);
				collName = Reflection.castGetDeclaredFieldRecursiveByPath("namespace/collectionName", that);
				Object cluster = Reflection.castGetDeclaredFieldRecursiveByPath("executor/this$0/cluster", that);
				String clusterType = (String) Reflection.castGetDeclaredFieldRecursiveByPath("clusterType/name", cluster);
				transaction.setInternalProperty("clusterType", clusterType);

				// With a known cluster type, the host is every key of addressToServerTupleMap,
				// each followed by a comma. For example, keys a:27017 and b:27017 give
				// "a:27017,b:27017,".
				if (clusterType != null) {
					@SuppressWarnings("unchecked") Map<Object, Object> map = (Map<Object, Object>) Reflection
							.castGetDeclaredFieldRecursiveByPath("addressToServerTupleMap", cluster);
					Set<Object> keys = map.keySet();
					StringBuilder sb = new StringBuilder();
					for (Object key : keys) {
						sb.append(key).append(",");
					}
					host = sb.toString();
					transaction.setProperty("clusterHost", host);

				} else {
					// With no cluster type, a single server address supplies the host.
					host = Reflection.castGetDeclaredFieldRecursiveByPath("server/serverAddress/host", cluster);
				}
			} else {
				collName = Reflection.getSuperDeclaredFieldValue("_name", that);
				Object db = Reflection.getSuperDeclaredFieldValue("_db", that);
				dbName = Reflection.getSuperDeclaredFieldValue("_name", db);
				Object mongo = Reflection.getSuperDeclaredFieldValue("_mongo", db);
				Object addr = Reflection.getSuperDeclaredFieldValue("_addr", mongo);
				// A non-null _addr means a single direct address, so its _host field is used.
				if (addr != null) {
					host = Reflection.getFieldValue("_host", addr);
				} else {
					Object clusterType = Reflection
							.castGetDeclaredFieldRecursiveByPath("_connector/cluster/clusterType/name", mongo);
					transaction.setInternalProperty("clusterType", clusterType);

					if (clusterType != null) {
						@SuppressWarnings("unchecked") Map<Object, Object> map = (Map<Object, Object>) Reflection
								.castGetDeclaredFieldRecursiveByPath("_connector/cluster/addressToServerTupleMap", mongo);
						Set<Object> keys = map.keySet();
						StringBuilder sb = new StringBuilder();
						for (Object key : keys) {
							sb.append(key).append(",");
						}
						host = sb.toString();
						transaction.setProperty("clusterHost", host);

					} else {

						// With no address field and no cluster type, the host comes from the
						// client's getAddress().getHost().
						Object clientAddr = Reflection.callMethod("getAddress", null, mongo, null);
						host = Reflection.callMethod("getHost", null, clientAddr, null);
					}
				}
			}

			transaction.setInternalProperty("__txn_db", dbName);
			transaction.setInternalProperty("__txn_coll_name", collName);
			transaction.setInternalProperty("__txn_host", host);

			int textLimit = MongoDBConfig.getTextLimit();
			Object[] args = (Object[]) PointCutUtil.getMethodArguments(params);

			// The description has the form db.coll: args. The argument text is built by MongoUtils
			// and bounded by the configured text limit.
			transaction.setDescription(
					dbName + "." + collName + ": " + MongoUtils.methodArgsToString(that, args, textLimit));
			transaction.setProperty("collection", collName);
			transaction.setSubFlavour(methodName);

			if (MongoDBConfig.isQueryPlanActive()) {
				Object mongo = Reflection.castGetDeclaredFieldRecursiveByPath("executor/this$0", that);
				if (mongo != null) {
					// A WeakReference keeps the stored client from holding it in memory.
					transaction.setInternalProperty("__mongo", new WeakReference<>(mongo));
				}
			}
		} catch (Throwable ignore) {
		}
	}

	public void finish(Object[] params) {
		try {
			BaseTransaction transaction = getTransaction();
			// With no transaction there is nothing to annotate. The early return keeps
			// super.finish from running twice.
			if (transaction == null) {
				super.finish(params);
				return;
			}

			BaseTransaction masterTransaction = transaction.getMasterTransaction();
			if (masterTransaction != null) {
				// A mongo_host property on the master transaction overrides the host recorded in
				// start.
				Object host = masterTransaction.getProperty("mongo_host");
				if (host != null) {
					transaction.setInternalProperty("__txn_host", host);
				}
			}

			Object returnObject = PointCutUtil.getReturnedValue(params);
			if (returnObject != null) {

				// A returned List has each element stamped, and any other value is stamped itself.
				// A failure to set the field is swallowed by the catch.
				if (returnObject instanceof List) {
					List<Object> objects = (List<Object>) returnObject;
					for (Object object : objects) {
						Reflection.setDeclaredField("$fusionreactorTransactionId", object,
								transaction.getTransactionId());
					}
				} else {
					Reflection.setDeclaredField("$fusionreactorTransactionId", returnObject,
							transaction.getTransactionId());
				}
			}

			if (MongoDBConfig.isStackTraceActive()) {
				// A trace is recorded only when the duration reaches the limit. For example, with
				// a limit of 100 a 150 duration records one and a 99 does not.
				if (transaction.getDuration() >= MongoDBConfig.getStackRecorderLimit()) {
					transaction.recordStackTrace(MongoDBConfig.getStackTracePatternList());
				}
			}
		} catch (Throwable ignore) {
		}

		// Placed after the try, so it runs even when the annotation steps throw.
		super.finish(params);
	}

	@Override
	public boolean canBeARecursiveSubTransaction() {
		return false;
	}

	public String getFlavor(Object[] params) {
		// This constant is the flavor that start compares with the active transaction's flavor.
		return "MongoDB";
	}
}
