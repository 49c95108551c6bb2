/*
 * Opens and fills a MongoDB transaction around an instrumented driver call. `start` runs only when
 * the transit hook is present and creates a `MongoTransaction` unless a MongoDB-flavoured one is
 * already active. It stamps the transaction id into the call's last argument and reads database,
 * collection and host from the target through reflective field paths. The path is chosen by the
 * target's class name or by the pointcut's first property. `getFromCluster` and
 * `getFromAsyncCluster` build the host string from the driver's cluster object, with `trimLast`
 * dropping a trailing comma. `finish` copies the transaction onto the returned value and always
 * ends in `TransactionAdvice.finish`.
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

    public MongoDBAdvice( Object[] args ) {
        super( args );
    }

    @Override
    public void start( final Object[] args ) {
        try {
            final String flavor = getFlavor(args);
            final String subFlavour = PointCutUtil.getMethodName(args);
            // Creating a new transaction
            ITransit transit = AgentImplementationHook.getTransit();
            // Without a transit hook no transaction is started and the call goes untracked.
            if (transit == null) {
                return;
            }

            BaseTransaction activeTransaction = transit.getActiveTransaction();
            // The flavour compared here is the constant "MongoDB" from `getFlavor`. When the
            // active transaction already has that flavour, no new transaction is set here, and
            // `getTransaction` below returns whatever the base class holds; a null there ends
            // `start`.
            if (activeTransaction == null || !activeTransaction.getFlavor().equals(flavor)) {
                setTransaction(new MongoTransaction());
            }

            BaseTransaction transaction = getTransaction();

            if (transaction == null) {
                return;
            }

            Object[] methodArguments = (Object[]) PointCutUtil.getMethodArguments(args);
            // With no arguments nothing is stamped. Otherwise the index used is length - 1, the
            // last argument: with three arguments that is index 2.
            if(methodArguments.length >= 1){
                Object firstArgument = PointCutUtil.getMethodArgument(args, methodArguments.length - 1);
                if(firstArgument != null){
                    // A `$fusionreactorTransactionId` field is written on that argument object,
                    // carrying the id to it.
                    Reflection.setDeclaredField("$fusionreactorTransactionId", firstArgument, transaction.getTransactionId());
                }
            }

            // Grab target object to get access to internal fields
            Object target = PointCutUtil.getTarget(args);

            Object dbName = null;
            Object collectionName = null;
            Object host = null;


            // The simple name matches both the blocking and the async `MongoCollectionImpl`. Their
            // database and collection names share the namespace path, and `getFromCluster` tells
            // the two apart by full class name for the host.
            if (target.getClass().getSimpleName().equals( "MongoCollectionImpl" ) ) {
                dbName = Reflection.castGetDeclaredFieldRecursiveByPath("namespace/databaseName", target);
                collectionName = Reflection.castGetDeclaredFieldRecursiveByPath("namespace/collectionName", target);
                host = getFromCluster( target, transaction );
            } else {

                Object[] properties = PointCutUtil.getPointCutProperties( args );

                // With no properties configured, the pointcut defaults to the "_name" field
                // layout. An empty array, or a first property other than "_name" or "name", yields
                // "Unknown" for all three values.
                if(properties == null){
                    properties = new Object[]{"_name"};
                }
                if ( properties.length == 0 ) {
                    // we don't have any information
                    collectionName = "Unknown";
                    host = "Unknown";
                    dbName = "Unknown";
                } else {
                    if ( properties[ 0 ].equals( "_name" ) ) {
                        // In the "_name" layout the target holds the collection name and a `_db`
                        // object, and that `_db` holds both the database name and the `_mongo`
                        // object whose `_addr` gives the host.
                        collectionName = Reflection.getSuperDeclaredFieldValue( "_name", target );
                        Object db = Reflection.getSuperDeclaredFieldValue( "_db", target );
                        dbName = Reflection.getSuperDeclaredFieldValue( "_name", db );
                        Object mongo = Reflection.getSuperDeclaredFieldValue( "_mongo", db );
                        Object addr = Reflection.getSuperDeclaredFieldValue( "_addr", mongo );

                        if ( addr != null ) {
                            host = Reflection.getFieldValue( "_host", addr );
                        } else {
                            // we don't have an addr, so this is either a clustered connector or an auth connector
                            Object clusterType = Reflection.castGetDeclaredFieldRecursiveByPath( "_connector/cluster/clusterType/name", mongo );
                            // `clusterType` is recorded even when null, and null then selects the
                            // `getAddress`/`getHost` fallback below.
                            transaction.setInternalProperty( "clusterType", clusterType );
                            if ( null != clusterType ) {
                                Map addressTuples = (Map) Reflection.castGetDeclaredFieldRecursiveByPath( "_connector/cluster/addressToServerTupleMap", mongo );
                                Set keySet = addressTuples.keySet();

                                StringBuilder builder = new StringBuilder();
                                // Here the trailing comma is kept, so keys a:27017 and b:27017
                                // give "a:27017,b:27017,".
                                for ( Object o : keySet ) {
                                    builder.append( o ).append( "," );
                                }

                                host = builder.toString();
                                transaction.setProperty( "clusterHost", host );
                            } else {
                                // `getAddress` is called on the mongo object and `getHost` on its
                                // result, both reflectively with no arguments.
                                Object address = Reflection.callMethod( "getAddress", null, mongo, null );
                                host = Reflection.callMethod( "getHost", null, address, null );
                            }
                        }
                    } else if ( properties[0].equals( "name" ) ) {
                            // In the "name" layout the fields are named "name" and "database", and
                            // the host comes from the cluster as for `MongoCollectionImpl`.
                            collectionName = Reflection.castGetDeclaredFieldRecursive( "name", target );
                            Object db = Reflection.castGetDeclaredFieldRecursive( "database", target );
                            dbName = Reflection.castGetDeclaredFieldRecursive( "name", db );

                            host = getFromCluster( target, transaction );
                    } else {
                        collectionName = "Unknown";
                        host = "Unknown";
                        dbName = "Unknown";
                    }
                }
            }
            transaction.setInternalProperty("__txn_db", dbName);
            transaction.setInternalProperty("__txn_coll_name", collectionName);
            transaction.setInternalProperty("__txn_host", host);

            final int textLimit = MongoDBConfig.getTextLimit();
            methodArguments = (Object[]) PointCutUtil.getMethodArguments(args);
            // Method arguments are read again and rendered by `MongoUtils` within the configured
            // text limit, e.g. "shop.orders: " followed by that text.
            transaction.setDescription(dbName + "." + collectionName + ": " + MongoUtils.methodArgsToString(target, methodArguments, textLimit) );
            transaction.setProperty( "collection", collectionName );
            // Setting sub-flavour the method name for example function `insertOne'
            transaction.setSubFlavour(subFlavour);

            if (MongoDBConfig.isQueryPlanActive()) {
                Object mongo = Reflection.castGetDeclaredFieldRecursiveByPath("executor/this$0", target);
                if (mongo != null) {
                    // A WeakReference is stored, so the transaction does not keep the driver
                    // object reachable for garbage collection.
                    transaction.setInternalProperty("__mongo", new WeakReference<>(mongo));
                }
            }
        } catch ( Throwable t ) {
            // Any failure stops filling the transaction at that point and is only logged, so the
            // driver call still proceeds.
            PointCutUtil.debugLogException( "Error processing MongoDB call.", t );
        }
    }

    private String getFromCluster(Object target, BaseTransaction transaction) throws BaseTransaction.PathException {

	    // check if we are calling to a async or blocking target
	    if( target.getClass().getName().equals("com.mongodb.async.client.MongoCollectionImpl") ){
	        return getFromAsyncCluster(target, transaction);
        }

        // First we check if we have information about the cluster, that we are attached to
        Object cluster = Reflection.castGetDeclaredFieldRecursiveByPath( "executor/this$0/cluster", target );
        String clusterType = (String) Reflection.castGetDeclaredFieldRecursiveByPath( "clusterType/name", cluster );

        transaction.setInternalProperty( "clusterType", clusterType );
        // A non-null cluster type means the cluster object has an address map: its keys are joined
        // and the trailing comma removed, e.g. keys a:27017 and b:27017 give "a:27017,b:27017". An
        // empty map leaves the builder empty, `trimLast` then throws, and `start`'s catch logs it.
        if (clusterType != null) {
            Map hosts = (Map) Reflection.castGetDeclaredFieldRecursiveByPath( "addressToServerTupleMap", cluster );
            Set keySet = hosts.keySet();

            StringBuilder builder = new StringBuilder();
            for (Object o : keySet) {
                builder.append( o ).append( "," );
            }

            String host = trimLast( builder, ',' );
            transaction.setProperty( "clusterHost", host );
            return host;
        }

        // if we don't have information about the cluster, we assume that we are using a singleton
        return (String) Reflection.castGetDeclaredFieldRecursiveByPath( "server/serverAddress/host", cluster );
    }

    private String getFromAsyncCluster(Object target, BaseTransaction transaction) {

        Object cluster = Reflection.castGetDeclaredFieldRecursiveByPath( "executor/val$cluster", target );
        String clusterType = (String) Reflection.castGetDeclaredFieldRecursiveByPath( "description/type/name", cluster );
        transaction.setInternalProperty( "clusterType", clusterType );

        Map hosts = (Map) Reflection.castGetDeclaredFieldRecursiveByPath( "addressToServerTupleMap", cluster );
        // Here the address map, not the cluster type, decides the branch, and the joined hosts are
        // stored with `setPropertyUnsafe`.
        if ( hosts != null ) {
            Set keySet = hosts.keySet();

            StringBuilder builder = new StringBuilder();
            for ( Object o : keySet ) {
                builder.append( o ).append( "," );
            }

            String host = trimLast( builder, ',' );
            transaction.setPropertyUnsafe( "clusterHost", host );
            return host;
        }



        Object serverAddress = Reflection.castGetDeclaredFieldRecursiveByPath("server/serverId/address", cluster);
        // The server address is looked up under `serverId/address` first and under `serverAddress`
        // if that is null.
        if (serverAddress == null) {
            serverAddress = Reflection.castGetDeclaredFieldRecursiveByPath("server/serverAddress", cluster);
        }

        String host = (String)Reflection.castGetDeclaredFieldRecursiveByPath( "host", serverAddress );

        // A port of -1 is left out of the result
        Number port = (Number)Reflection.castGetDeclaredFieldRecursiveByPath( "port", serverAddress );
        // Port 27017 with host "db1" gives "db1:27017", and port -1 gives "db1". A null port gives
        // "db1:null", since `String.valueOf` renders null as "null"; the same holds for a null
        // host.
        if ( null != port && -1 == port.longValue() ) {
            return String.valueOf( host );
        }
        return String.valueOf( host ) + ':' + String.valueOf( port );
    }

    private String trimLast( StringBuilder builder, char c ) {
		// Only one trailing character is removed: "a,b," becomes "a,b", while "a,b" is returned
		// unchanged. An empty builder makes `charAt(-1)` throw StringIndexOutOfBoundsException.
		if ( builder.charAt( builder.length() - 1 ) == c ) {
		    builder.setLength( builder.length() - 1 );
		}
        return builder.toString();
    }

	@Override
	public String getFlavor( final Object[] args ) {
		return "MongoDB";
	}

    @Override
    public boolean canBeARecursiveSubTransaction() {
        return false;
    }

    @Override
    public void finish( final Object[] args ) {
        try {
            BaseTransaction transaction = getTransaction();

            // No transaction to finish
            if (transaction == null) {
                return;
            }

            BaseTransaction masterTransaction = transaction.getMasterTransaction();
            // Take the mongo host from the master transaction, if it has one
            if ( masterTransaction != null ) {
                // A "mongo_host" property on the master transaction replaces the host that `start`
                // derived.
                final Object mongo_host = masterTransaction.getProperty( "mongo_host" );
                if ( mongo_host != null ) {
                    transaction.setInternalProperty( "__txn_host", mongo_host );
                }
            }

            Object test = PointCutUtil.getReturnedValue(args);
            if (test != null) {
                // A List return value has each element stamped with the id field. The two mixin
                // iterable types instead receive the wrapped transaction through their setter, and
                // any other object is stamped itself.
                if (test instanceof List) {
                    List listTest = (List) test;
                    for (Object o : listTest) {
                        Reflection.setDeclaredField("$fusionreactorTransactionId", o, transaction.getTransactionId());
                    }
                }
                else if (test instanceof MongoIterable.FRMongoIterable) {
                    ((MongoIterable.FRMongoIterable) test).$fr$setTransaction( Management.getTransactionFactory().wrapTransaction(transaction) );
                }
                else if (test instanceof MapReduceIterable.FRMapReduceIterable) {
                    ((MapReduceIterable.FRMapReduceIterable) test).$fr$setTransaction( Management.getTransactionFactory().wrapTransaction(transaction) );
                }
                else {
                    Reflection.setDeclaredField("$fusionreactorTransactionId", test, transaction.getTransactionId());
                }
            }

            // A stack trace is recorded only when stack tracing is on and the call lasted at least
            // the configured limit.
            if(MongoDBConfig.isStackTraceActive() && transaction.getDuration() >= MongoDBConfig.getStackRecorderLimit()){
                transaction.recordStackTrace(MongoDBConfig.getStackTracePatternList());
            }
        } catch ( Throwable t ) {
            PointCutUtil.debugLogException( t );
        } finally {
            // Running in finally, the base finish is reached even when the work above throws.
            super.finish(args);
        }
    }

}
