package com.valbevan.fusionreactor.agent.pointcuts.database.mongodb.version3;

import com.valbevan.apm.transit.api.hook.AgentImplementationHook;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.agent.advice.TransactionAdvice;
import com.valbevan.fusionreactor.agent.pointcuts.TransactionPointCut;
import com.valbevan.fusionreactor.agent.pointcuts.database.mongodb.MongoDBConfig;
import com.valbevan.fusionreactor.agent.pointcuts.database.mongodb.MongoUtils;
import com.valbevan.fusionreactor.agent.pointcuts.database.mongodb.version3.tracing.MongoCommandListenerInjector;
import com.valbevan.fusionreactor.agent.utils.PointCutUtil;
import com.valbevan.fusionreactor.agent.utils.Reflection;
import com.valbevan.fusionreactor.ext.asm.ClassReader;

import java.mixins.fusionreactor.api.MixinUtils;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * This pointcut exists to pull explain plans out of the returned data.
 */
public class MongoDBConnection extends TransactionPointCut {

    @Override
    public boolean classMatches(String className, ClassReader classReader, Class<?> classBeingRedefined,
            ClassLoader loader) {
        // the server connection class lives in different packages depending on the driver version
        return "com/mongodb/connection/DefaultServerConnection".equals( className )
                || "com/mongodb/internal/connection/DefaultServerConnection".equals( className );
    }

    @Override
    public boolean matches(ClassLoader loader, ClassReader reader, Class<?> classBeingRedefined,
            String className, int access, String methodName, String methodDescriptor, String methodSignature,
            String[] methodExceptions) {
        // Every executeProtocol overload is instrumented, whatever its descriptor.
        return "executeProtocol".equals( methodName );
    }

    @Override
    public boolean isActive() {
        // This pointcut only loads when the advanced Mongo pointcuts are switched on in the
        // configuration.
        return MongoDBConfig.advancedMongoPointCutsActive();
    }

    /**
     * Allows the method to be configured for transaction tracing.
     *
     * @param args - method arguments passed to the method we are injecting
     *
     * @return TransactionAdvice object which will be responsible for controlling the tracing of this method
     */
    @Override
    public TransactionAdvice getAdvice(Object[] args) {
        return new TransactionAdvice( args ) {
            @Override
            public boolean isTrackedTransaction(Object[] args) {
                // Every call is tracked, and the filtering happens later when getTransaction()
                // returns null.
                return true;
            }

            /**
             * Use this method to add detail to the transaction that is being
             * created. This method will be called when a transaction is started.
             *
             * @param args - method arguments passed to the method we are
             *             injecting
             */
            @Override
            public void start(Object[] args) {
                // The parent start runs first because getTransaction() depends on the transaction
                // it creates.
                super.start( args );
                try {
                    if( !MongoUtils.isOn() ) {
                        return;
                    }
                    BaseTransaction transaction = getTransaction();
                    if( transaction == null ) {
                        // this transaction is going to be dropped as it wont exceed the capture capture threshold so
                        // don't bother doing any more work
                        return;
                    }
                    Object query = PointCutUtil.getMethodArgument( args, 0 );
                    Object queryDocument = Reflection.castGetDeclaredFieldRecursiveByPath( "queryDocument", query );
                    Object command = Reflection.castGetDeclaredFieldRecursiveByPath( "command", query );

                    String description;
                    // Protocol classes are matched by simple name so the check works whichever
                    // driver package they come from.
                    if( query.getClass().getSimpleName().equals( "GetMoreProtocol" ) ) {
                        Object cursorId = Reflection.castGetDeclaredFieldRecursiveByPath( "cursorId", query );
                        description = "GetMoreProtocol CursorId: " + cursorId;
                    } else if( query.getClass().getSimpleName().equals( "UpdateCommandProtocol" ) ) {
                        // The variable name aside, this holds the update requests. Each protocol
                        // type keeps its requests in a differently named field.
                        List deleteRequests = (List) Reflection.castGetDeclaredFieldRecursiveByPath( "updates", query );
                        description = MongoUtils.methodArgsToString( null, deleteRequests.toArray(), MongoDBConfig.getTextLimit() );
                    } else if( query.getClass().getSimpleName().equals( "DeleteCommandProtocol" ) ) {
                        List deleteRequests = (List) Reflection.castGetDeclaredFieldRecursiveByPath( "deleteRequests", query );
                        description = MongoUtils.methodArgsToString( null, deleteRequests.toArray(), MongoDBConfig.getTextLimit() );
                    } else if( query.getClass().getSimpleName().equals( "InsertCommandProtocol" ) ) {
                        List insertRequests = (List) Reflection.castGetDeclaredFieldRecursiveByPath( "insertRequests", query );
                        description = MongoUtils.methodArgsToString( null, insertRequests.toArray(), MongoDBConfig.getTextLimit() );
                    } else if( queryDocument != null ) {
                        description = MongoUtils.methodArgsToString( null, new Object[]{queryDocument}, MongoDBConfig.getTextLimit() );
                    } else {
                        description = MongoUtils.methodArgsToString( null, new Object[]{command}, MongoDBConfig.getTextLimit() );
                    }
                    // Each reflective path below resolves to null when the field is missing, so
                    // the description and properties may contain "null" rather than the reflection
                    // failing.
                    String db = (String) Reflection.castGetDeclaredFieldRecursiveByPath( "namespace/fullName", query );
                    Object target = PointCutUtil.getTarget( args );
                    String nexusType =
                            (String) Reflection.castGetDeclaredFieldRecursiveByPath( "clusterConnectionMode/name",
                                    target );
                    // try to pick out the likely locations that hold the host and port information
                    String host = (String) Reflection.castGetDeclaredFieldRecursiveByPath( "wrapped/wrapped/wrapped/stream/address/host", target );
                    Number port = (Number) Reflection.castGetDeclaredFieldRecursiveByPath( "wrapped/wrapped/wrapped/stream/address/port", target );
                    Object version =
                            Reflection.castGetDeclaredFieldRecursiveByPath( "wrapped/wrapped/wrapped/description/serverVersion", target );
                    Object serverType =
                            Reflection.castGetDeclaredFieldRecursiveByPath( "wrapped/wrapped/wrapped/description/serverType", target );

                    transaction.setDescription( "Host: " + host + ":" + port + " " + db + ": " + description );

                    transaction.setPropertyUnsafe( "connectionMode", nexusType );
                    if( version != null ) {
                        transaction.setPropertyUnsafe( "serverVersion", toVersion( version ) );
                    }
                    // String.valueOf turns a missing server type into the text "null" rather than
                    // a null property.
                    transaction.setPropertyUnsafe( "serverType", String.valueOf( serverType ) );

                    // backup transaction property
                    transaction.setPropertyUnsafe( "host", host );
                    transaction.setPropertyUnsafe( "port", port );

                    // we need to set up the internal property so that in functional we know how to correctly group
                    // transactions together
                    if( !MongoCommandListenerInjector.isApplied() && !MixinUtils.OBFUSCATE_SEMANTIC_ATTRIBUTES ) {
                        transaction.setInternalProperty( "mongo_statement", description );
                    }

                    BaseTransaction parent = transaction.getParent();
                    // set the parent host / port on the transaction to allow a remap to mongodb.host / mongodb.port if
                    // the root is mongodb
                    if( parent != null ) {
                        parent.setPropertyUnsafe( "host", host );
                        parent.setPropertyUnsafe( "port", port );
                    }
                    BaseTransaction masterTransaction = transaction.getMasterTransaction();
                    // set the master transaction host / port or override them if already set.
                    if( masterTransaction != null ) {
                        // The master transaction uses "mongo_host" for the host but plain "port"
                        // for the port, and it overwrites any earlier values.
                        masterTransaction.setPropertyUnsafe( "mongo_host", host );
                        masterTransaction.setPropertyUnsafe( "port", port );
                    }

                } catch( Throwable t ) {
                    PointCutUtil.debugLogException( t );
                }
            }

            @Override
            public String getFlavor(Object[] args) {
                return "MongoDBConnection";
            }

            /**
             * Use this method to add detail to the transaction that is being created. This method will be called when a transaction is finished.
             *
             * @param args - method arguments passed to the method we are injecting
             */
            @Override
            public void finish(Object[] args) {
                /*
                 * Pay Attention !
                 *
                 * Since you can get the return value (getReturnedValue) and the exception (getThrownValue) in
                 * the finish method it is better to keep the code inside here as the creation of the real transaction
                 * will have already occurred.
                 */
                try {
                    if( !MongoUtils.isOn() ) {
                        return;
                    }
                    BaseTransaction transaction = getTransaction();
                    if( transaction == null ) {
                        // this transaction is going to be dropped as it wont exceed the capture capture threshold so
                        // don't bother doing any more work
                        return;
                    }

                    Object resultObject = PointCutUtil.getReturnedValue( args );

                    if( resultObject instanceof Map ) {
                        // We are most likely dealing with a WriteResult / QueryResult / other which extends Response
                        Object timing = ( (Map) resultObject ).get( "timing" );
                        if( timing instanceof Map ) {
                            transaction.setPropertyUnsafe( "timing", MongoUtils.copyBsonMap( (Map) timing ) );
                        }

                        // in bulk operations the results are found in this counts property
                        Object counts = ( (Map) resultObject ).get( "counts" );
                        if( counts instanceof Map ) {
                            transaction.setPropertyUnsafe( "counts", MongoUtils.copyBsonMap( (Map) counts ) );
                        }

                        // in the new stats (on insert) the information we want is hidden in the stats property
                        Object stats = ( (Map) resultObject ).get( "stats" );
                        if( stats instanceof Map ) {
                            transaction.setPropertyUnsafe( "stats", MongoUtils.copyBsonMap( (Map) stats ) );
                        }
                        if( MongoDBConfig.isResultCaptureActive() ) {
                            Object results = ( (Map) resultObject ).get( "results" );
                            Object values = ( (Map) resultObject ).get( "values" );
                            Object value = ( (Map) resultObject ).get( "value" );
                            Object cursor = ( (Map) resultObject ).get( "cursor" );
                            // Only the first present key among results, values, value and cursor
                            // is captured, in that order. A Map that has none of them is captured
                            // whole.
                            if( results != null ) {
                                captureWrappedBson( results );
                            } else if( values != null ) {
                                captureWrappedBson( values );
                            } else if( value != null ) {
                                captureWrappedBson( value );
                            } else if( cursor != null ) {
                                if( cursor instanceof Map ) {
                                    try {
                                        Object firstBatch = ( (Map) cursor ).get( "firstBatch" );
                                        captureWrappedBson( firstBatch );
                                    } catch( UnsupportedOperationException t ) {
                                        // A result document that rejects access turns off result
                                        // capture globally, so later calls do not hit the same
                                        // failure.
                                        MongoDBConfig.disableResultCapture();
                                        System.err.println( "Caught error - disabling Mongo Results capture in FusionReactor transaction settings." );
                                        PointCutUtil.debugLogException( t );
                                    }
                                }
                            } else {
                                captureWrappedBson( resultObject );
                            }
                        }
                    } else if( MongoDBConfig.isResultCaptureActive() ) {
                        // try to grab the results property, but only create the transaction if it has values
                        Object results = Reflection.castGetDeclaredFieldRecursiveByPath( "results", resultObject );
                        if( results != null ) {
                            BaseTransaction baseTransaction = new BaseTransaction( "Mongo Results" );
                            baseTransaction.setDescription( MongoUtils.methodArgsToString( null, new Object[]{results}, MongoDBConfig.getTextLimit() ) );
                            // this should be left as synchronous - we don't have the time execution time for the transaction and this way
                            // we limit the impact of adding these to the stamp stream
                            baseTransaction.close();
                        }
                    }

                    // query is used without a null check. A missing first argument throws here and
                    // is logged by the catch below.
                    Object query = PointCutUtil.getMethodArgument( args, 0 );
                    // the query execution details are only contained on the first request
                    if( query.getClass().getSimpleName().equals( "GetMoreProtocol" ) ) {
                        return;
                    }

                    // These pieces of information were stored on the transaction in start()
                    Object host = transaction.getPropertyUnsafe( "host" );
                    Object port = transaction.getPropertyUnsafe( "port" );

                    String connection = String.valueOf( host ) + ":" + String.valueOf( port );
                    long duration = transaction.getDuration();

                    // if we have explain enabled and we have exceeded the threshold then go do it!
                    if( MongoDBConfig.isQueryPlanActive() && duration >= MongoDBConfig.getQueryPlanThreshold() ) {

                        Object serverVersion = transaction.getPropertyUnsafe( "serverVersion" );
                        // The version is only stored when toVersion succeeded in start(), so a
                        // missing or non-Map value means major and minor cannot be compared.
                        if( serverVersion == null || !( serverVersion instanceof Map ) ) {
                            // no version means we cannot ask for explain plans so don't bother
                            return;
                        }

                        // We have most likely found the original transaction but it might be best to search again if we haven't...
                        BaseTransaction original = findOriginal( transaction );
                        BaseTransaction originalTransaction;
                        if( original == null ) {
                            originalTransaction = transaction;
                        } else {
                            originalTransaction = original;
                        }

                        // If this transaction already has a query plan then don't make another query
                        if( originalTransaction.getContext( "com.valbevan.fusionreactor.plugin.MongoQueryPlanContext" ) != null ) {
                            return;
                        }

                        // we need a bson specific query object
                        Class<?> bsonClazz = Class.forName( "org.bson.Document", false, query.getClass().getClassLoader() );
                        String subFlavour = originalTransaction.getSubFlavour();

                        // Run an explain plan against the server if this query and server version support it
                        if( MongoUtils.canRunExplain( subFlavour, (Integer) ( (Map) serverVersion ).get( "major" ),
                                (Integer) ( (Map) serverVersion ).get( "minor" ) ) ) {

                            String db = (String) Reflection.castGetDeclaredFieldRecursiveByPath( "namespace/databaseName", query );
                            String collection = (String) Reflection.castGetDeclaredFieldRecursiveByPath( "namespace/collectionName", query );

                            // An aggregate with explain=true executes the pipeline and returns its
                            // documents. The explain flag is therefore added to a copy of the
                            // original command instead of going through prepareDBQuery.
                            if( subFlavour.equals( "aggregate" ) ) {
                                // special handling for aggregate as when you push explain=true it responds with the
                                // result of the execution not bothering with an explain plan.
                                // "It executes a find command and pipes the results to the aggregation framework"
                                // So if you do it in the normal way you get all the returned objects that satisfy the
                                // query.
                                Map command = (Map) Reflection.castGetDeclaredFieldRecursiveByPath( "command", query );
                                // The map is copied so the driver's live command document is never
                                // changed. A LinkedHashMap keeps the key order, and the command
                                // name must stay the first key.
                                Map<Object, Object> hashMap = new LinkedHashMap<>( command );
                                hashMap.put( "explain", true );
                                MongoUtils.runQueryOnMongoVersion3Server( MongoUtils.newObject( bsonClazz, hashMap ), originalTransaction, "Aggregate", db,
                                        collection, connection,
                                        query.getClass().getClassLoader() );
                                return;
                            }

                            Map clause;
                            Map specifier;
                            if( query.getClass().getSimpleName().equals( "UpdateCommandProtocol" ) ) {
                                // Update and delete explains are sent as a complete command
                                // document with no read preference clause.
                                clause = null;
                                List updateRequests = (List) Reflection.castGetDeclaredFieldRecursiveByPath( "updates", query );

                                List<Object> updates = new ArrayList<>();
                                for( Object updateRequest : updateRequests ) {
                                    HashMap<String, Object> updateRequestExplain = new HashMap<>();

                                    Object update = Reflection.castGetDeclaredFieldRecursiveByPath( "update", updateRequest );
                                    Object filter = Reflection.castGetDeclaredFieldRecursiveByPath( "filter", updateRequest );

                                    // "q" and "u" are the wire field names for the filter and the
                                    // update inside an update statement.
                                    updateRequestExplain.put( "q", filter );
                                    updateRequestExplain.put( "u", update );

                                    updates.add( MongoUtils.newObject( bsonClazz, updateRequestExplain ) );
                                }

                                Map<String, Object> mapCommand = new LinkedHashMap<>();
                                mapCommand.put( "update", collection );
                                mapCommand.put( "updates", updates );
                                mapCommand.put( "ordered", Reflection.castGetDeclaredFieldRecursiveByPath( "ordered", query ) );

                                Object writeConcern = Reflection.castGetDeclaredFieldRecursiveByPath( "writeConcern", query );
                                if( writeConcern != null ) {
                                    Map value = MongoUtils.writeConcernAsMap( writeConcern );
                                    if( value != null ) {
                                        mapCommand.put( "writeConcern", value );
                                    }
                                }

                                Object bypassDocumentValidation =
                                        Reflection.castGetDeclaredFieldRecursiveByPath( "bypassDocumentValidation", query );
                                if( bypassDocumentValidation != null && bypassDocumentValidation instanceof Boolean ) {
                                    mapCommand.put( "bypassDocumentValidation", bypassDocumentValidation );
                                }

                                specifier = (Map) MongoUtils.newObject( bsonClazz, mapCommand );

                            } else if( query.getClass().getSimpleName().equals( "DeleteCommandProtocol" ) ) {

                                clause = null;
                                List deleteRequests = (List) Reflection.castGetDeclaredFieldRecursiveByPath( "deleteRequests", query );

                                List<Object> deletes = new ArrayList<>();
                                for( Object deleteRequest : deleteRequests ) {

                                    HashMap<String, Object> deleteRequestExplain = new HashMap<>();

                                    Object filter = Reflection.castGetDeclaredFieldRecursiveByPath( "filter", deleteRequest );
                                    deleteRequestExplain.put( "q", filter );

                                    Boolean isMulti = (Boolean) Reflection.castGetDeclaredFieldRecursiveByPath( "isMulti", deleteRequest );
                                    if( isMulti != null && isMulti ) {
                                        // In a delete statement, limit 0 removes every match and
                                        // limit 1 removes one, so a null isMulti is treated as a
                                        // single-document delete.
                                        deleteRequestExplain.put( "limit", 0 );
                                    } else {
                                        deleteRequestExplain.put( "limit", 1 );
                                    }

                                    deletes.add( MongoUtils.newObject( bsonClazz, deleteRequestExplain ) );
                                }

                                Map<String, Object> mapCommand = new LinkedHashMap<>();
                                mapCommand.put( "delete", collection );
                                mapCommand.put( "deletes", deletes );
                                mapCommand.put( "ordered", Reflection.castGetDeclaredFieldRecursiveByPath( "ordered", query ) );

                                Object writeConcern = Reflection.castGetDeclaredFieldRecursiveByPath( "writeConcern", query );
                                if( writeConcern != null ) {
                                    Map value = MongoUtils.writeConcernAsMap( writeConcern );
                                    if( value != null ) {
                                        mapCommand.put( "writeConcern", value );
                                    }
                                }

                                specifier = (Map) MongoUtils.newObject( bsonClazz, mapCommand );

                            } else if( query.getClass().getName().equals( "com.mongodb.connection.CommandProtocol" )
                                    || query.getClass().getSimpleName().equals( "CommandProtocolImpl" ) ) {

                                // Here we are pulling out the parts that make up the query passed into mongo. This
                                // could also be seen as the part that we then want to send into mongo for the
                                // explain execution later.
                                Map topCommand = (Map) Reflection.castGetDeclaredFieldRecursiveByPath( "command", query );
                                // The command comes in two shapes: a plain command, or one wrapped
                                // in $query alongside decorators such as $readPreference. Only the
                                // inner query is explained, and the read preference is passed
                                // along with it as the clause.
                                Object $query = topCommand.get( "$query" );

                                // we have the two forms on the document given to mongo. When the document has a
                                // decorator like $query or $readPreference then the structure includes the children'
                                // the general form being {"$query":{}, "$readPreference":{}}
                                if( $query == null ) {
                                    specifier = topCommand;
                                    clause = null;
                                } else {
                                    specifier = (Map) $query;
                                    clause = (Map) topCommand.get( "$readPreference" );
                                }
                            } else {
                                // Any other protocol type has no explain form built here, so no
                                // plan is requested.
                                return;
                            }

                            Object explainQuery = MongoUtils.prepareDBQuery( specifier, bsonClazz, clause );

                            String explainLevel = MongoDBConfig.getExplainLevel();

                            MongoUtils.runQueryOnMongoVersion3Server( explainQuery, originalTransaction, explainLevel, db, collection,
                                    connection, query.getClass().getClassLoader() );
                        }
                    }
                } catch( Throwable t ) {
                    PointCutUtil.debugLogException( t );
                } finally {
                    // The parent finish always runs, even after an early return or an exception,
                    // so the transaction is always closed.
                    super.finish( args );
                }
            }
        };

    }

    /**
     * Looks up the transaction that owns the query-plan context, trying in order the grandparent,
     * then a walk up the parents, then a lookup by the stored transit id. A transaction that has
     * no parent goes straight to the walk up the parents.
     */
    private BaseTransaction findOriginal(BaseTransaction transaction) {
        // the most obvious place is to see if the parents parent is a mongo transactions
        BaseTransaction parent = transaction.getParent() == null ? null : transaction.getParent().getParent();
        if( parent == null ) {
            // search the thread for a transaction which has the appropriate property on it that lets us know that it is what we are after
            return scanAllTxns( transaction );
        } else if( parent.getFlavor().equals( "MongoDB" ) ) {
            return parent;
        } else {
            // we get here if mongo is not the root of the stamp tree. So we can look for a property on the parent that is the transit id of the
            // original tracked transaction.
            Object transactionId = transaction.getParent().getPropertyUnsafe( "$fusionreactorTransactionId" );
            // the transit property will be null if something has gone wrong (perhaps not a fr sourced transaction?) so return null
            if( transactionId == null ) {
                return null;
            }
            // use transit to locate the transaction which should exist
            return AgentImplementationHook.getTransit().getTransaction( (Long) transactionId );
        }
    }

    /**
     * Walks up the parent chain to the first transaction that carries
     * "$fusionreactorTransactionId" and resolves that id through transit. It returns null when it
     * reaches the root without finding one. The id must be a Long, otherwise the cast fails.
     */
    private BaseTransaction scanAllTxns(BaseTransaction transaction) {
        if( transaction == null ) {
            return null;
        }
        Object transactionId = transaction.getPropertyUnsafe( "$fusionreactorTransactionId" );
        if( transactionId == null ) {
            return scanAllTxns( transaction.getParent() );
        } else {
            return AgentImplementationHook.getTransit().getTransaction( (Long) transactionId );
        }
    }

    // todo: we need to inspect the set of properties on the object and if they are not objects we should just add them.
    private Map toVersion(Object serverVersion) {
        // The result holds major, minor and micro taken from the driver's versionList. For
        // example, versionList [3, 6, 2] becomes {major=3, minor=6, micro=2}. finish() reads
        // "major" and "minor" back as Integer to decide whether explain can run. The list must
        // have at least three entries, otherwise get(2) throws and start() logs it and skips the
        // rest of its property setup.
        HashMap<String, Integer> versionMap = new HashMap<>();
        List<Integer> versionList = (List<Integer>) Reflection.castGetDeclaredFieldRecursiveByPath( "versionList", serverVersion );
        versionMap.put( "major", versionList.get( 0 ) );
        versionMap.put( "minor", versionList.get( 1 ) );
        versionMap.put( "micro", versionList.get( 2 ) );
        return versionMap;
    }


    /**
     * Records the result payload as its own "Mongo Results" transaction. Known driver wrapper
     * classes are unwrapped first, so the description shows the inner array or document rather
     * than the wrapper.
     */
    private void captureWrappedBson(Object results) {
        if( results == null ) {
            return;
        }
        // todo should this have an activate config property?
        Object wrappedResults;
        // attempt to grab the internal array / document object as they are likely the information we are after
        if( results.getClass().getName().equals( "com.mongodb.operation.BsonArrayWrapper" ) ) {
            wrappedResults = Reflection.castGetDeclaredFieldRecursiveByPath( "wrappedArray", results );
        } else if( results.getClass().getName().equals( "org.bson.BsonDocumentWrapper" ) ) {
            wrappedResults = Reflection.castGetDeclaredFieldRecursiveByPath( "wrappedDocument", results );
        } else {
            wrappedResults = results;
        }
        BaseTransaction baseTransaction = new BaseTransaction( "Mongo Results", true, true );
        baseTransaction.setDescription( MongoUtils.methodArgsToString( null, new Object[]{wrappedResults}, MongoDBConfig.getTextLimit() ) );
        // this should be left as synchronous - we don't have the time execution time for the transaction and this way
        // we limit the impact of adding these to the stamp stream
        baseTransaction.close();
    }
}
