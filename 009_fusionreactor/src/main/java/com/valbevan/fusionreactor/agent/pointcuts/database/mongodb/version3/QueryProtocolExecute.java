/*
 * Before the driver's QueryProtocol.execute runs, rebuilds the outgoing query as a find command
 * document, prepares it with MongoUtils.prepareDBQuery, and runs it through runCommand on the same
 * database. The command's result is attached to a transaction as a QueryPlan context. The query is
 * encoded into a scratch ByteBufferBsonOutput built from the connection argument, and that buffer
 * is closed in the outer finally. The transaction to attach to is found through the active
 * transaction's parent. The parent's $fusionreactorTransactionId names a transaction carrying the
 * __mongo client reference and the __txn_db database name. MongoUtils is switched off while the
 * command runs, so the other Mongo pointcuts, which return early when it is off, don't record it.
 */
package com.valbevan.fusionreactor.agent.pointcuts.database.mongodb.version3;

import com.valbevan.apm.transit.api.Context;
import com.valbevan.apm.transit.api.ITransit;
import com.valbevan.apm.transit.api.hook.AgentImplementationHook;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.agent.advice.AbstractAdvice;
import com.valbevan.fusionreactor.agent.advice.IAdvice;
import com.valbevan.fusionreactor.agent.pointcuts.AbstractPointCut;
import com.valbevan.fusionreactor.agent.pointcuts.database.mongodb.MongoUtils;
import com.valbevan.fusionreactor.agent.utils.PointCutUtil;
import com.valbevan.fusionreactor.agent.utils.Reflection;
import com.valbevan.fusionreactor.ext.asm.ClassReader;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.Map;

/**
 * I pointcut the query protocol operations.
 * </p>
 * This pointcut is used to get any query plans which may be relevant from the Query Transaction activity.
 *
 */
public class QueryProtocolExecute extends AbstractPointCut
{

    @Override
    public boolean classMatches(final String className, final ClassReader classReader, final Class<?> classBeingRedefined, final ClassLoader loader)
    {
        // Exact name match: only this one driver class is advised.
        return "com/mongodb/connection/QueryProtocol".equals(className);
    }

    @Override
    public boolean matches(final ClassLoader classLoader, final ClassReader classReader, final Class<?> clazz, final String className,
            final int access, final String name, final String desc, final String signature, final String[] exceptions)
    {
        return "execute".equals(name);
    }


    @Override
    public IAdvice getAdvice(Object[] args)
    {
        return new AbstractAdvice(args)
        {

            @Override
            public void start(final Object[] args)
            {
                // Declared outside the try so the finally can close the buffer whichever step
                // fails.
                Object bsonOutput = null;
                try {

                  // The connection argument is passed to the constructor as the BufferProvider for
                  // the new output buffer.
                  Object internalConnection = PointCutUtil.getMethodArgument(args, 0);
                  Object target = PointCutUtil.getTarget(args);
                  // Driver classes are resolved through the target's class loader without
                  // initializing them, so they match the driver copy the target was loaded with.
                  final Class<?> byteBufferBsonOutputClazz = Class.forName("com.mongodb.connection.ByteBufferBsonOutput", false,
                      target.getClass().getClassLoader());
                  bsonOutput = byteBufferBsonOutputClazz.getConstructor(
                      Class.forName("com.mongodb.connection.BufferProvider", false, target.getClass().getClassLoader())).newInstance(
                      internalConnection);

                  // The query is rebuilt in steps. The connection's description feeds
                  // createQueryMessage, and that message is encoded into bsonOutput. Its first
                  // document position then tells asFindCommandDocument where in the buffer the
                  // document starts.
                  Object getDescription = Reflection.castCallDeclaredMethod("getDescription", null, internalConnection, null);
                  Object createQueryMessage = Reflection.castCallDeclaredMethod("createQueryMessage", new Object[] { getDescription },
                      target, new Class[] {
                          Class.forName("com.mongodb.connection.ConnectionDescription", false, target.getClass().getClassLoader()) });
                  Object encodeWithMetadata = Reflection.castCallMethod("encodeWithMetadata", new Object[] { bsonOutput }, createQueryMessage,
                      new Class[] { Class.forName("org.bson.io.BsonOutput", false, target.getClass().getClassLoader()) });
                  Object getFirstDocumentPosition = Reflection.callDeclaredMethod("getFirstDocumentPosition", null, encodeWithMetadata, null);
                  Object asFindCommandDocument = Reflection.castCallDeclaredMethod("asFindCommandDocument", new Object[] {
                      bsonOutput, getFirstDocumentPosition}, target, new Class[] { bsonOutput.getClass(), int.class });

                  // The prepared query is built before any transaction lookup, so the encoding
                  // work happens even when a later check returns.
                  Object explainQuery = MongoUtils.prepareDBQuery(asFindCommandDocument,
                      Class.forName("org.bson.Document", false, target.getClass().getClassLoader()),
                      null);

                  ITransit transit = AgentImplementationHook.getTransit();

                  if (transit == null) return;
                  BaseTransaction activeTransaction = transit.getActiveTransaction();

                  if (activeTransaction == null) return;

                  // Only an active transaction that has a parent can continue, since the id
                  // property is read from the parent.
                  BaseTransaction parent = activeTransaction.getParent();
                  if (parent == null) return;

                  Object propertyUnsafe = parent.getProperty("$fusionreactorTransactionId");
                  // Only a Long id is accepted. It is resolved through transit to the transaction
                  // that holds the driver references, which is not necessarily the active one.
                  if (propertyUnsafe ==null || !(propertyUnsafe instanceof Long)) return;

                  BaseTransaction transaction = transit.getTransaction((Long) propertyUnsafe);
                  if (transaction == null) return;

                  Object mongoDB = transaction.getInternalProperty("__mongo");
                  Object dbName = transaction.getInternalProperty("__txn_db");
                  // Without a database name there is nothing to run the command against, so no
                  // plan is fetched.
                  if (dbName == null) return;

                  // The client is held as a WeakReference, so anything else, or no value, stops
                  // here.
                  if (mongoDB == null || !(mongoDB instanceof WeakReference)) return;
                  WeakReference mongoDBWeak = (WeakReference) mongoDB;
                  Object realMongoObj = mongoDBWeak.get();
                  Object database = Reflection.castCallDeclaredMethod("getDatabase", new Object[] { dbName }, realMongoObj,
                      new Class[] { String.class });
                  // The inner finally turns tracing back on even when runCommand throws.
                  MongoUtils.off();
                  try
                  {
                      Class<?> BSON_CLASS = Class.forName("org.bson.conversions.Bson", false, target.getClass().getClassLoader());
                      try
                      {
                          // runCommand is looked up as a public method taking the driver's Bson
                          // type and called with the prepared query.
                          Method command = database.getClass().getMethod("runCommand", new Class[] { BSON_CLASS });
                          command.setAccessible(true);
                          Object explainResutls = command.invoke(database, new Object[] { explainQuery });
                          // The command result is copied into a map and attached to the resolved
                          // transaction, not the active one.
                          Map<Object, Object> propMap = MongoUtils.copyBasicDbObject(explainResutls);
                          transaction.addContext(
                              new Context("com.valbevan.fusionreactor.plugin.MongoQueryPlanContext", "QueryPlan", propMap));
                      }
                      catch (Exception e)
                      {
                          // Command failures are logged here, so the finally that re-enables
                          // MongoUtils still runs.
                          PointCutUtil.debugLogException(e);
                      }
                  }
                  finally
                  {
                      MongoUtils.on();
                  }
              } catch (final Throwable t) {
                  PointCutUtil.debugLogException(t);
              } finally {
                  if (bsonOutput != null) {
                      try {
                          // close is called reflectively and in its own try, so a failed close is
                          // logged without escaping the advice.
                          bsonOutput.getClass().getMethod("close").invoke(bsonOutput);
                      } catch (final Throwable t) {
                          PointCutUtil.debugLogException(t);
                      }
                  }
              }
            }

            @Override
            public void finish(final Object[] args)
            {
                // finish adds nothing beyond the base advice.
                super.finish(args);
            }
        };
    }
}
