/*
 * Before the driver's QueryProtocol.execute runs, rebuilds the query it is about to send, runs the
 * prepared document as a database command, and attaches the result to the originating transaction
 * as a QueryPlan context. start encodes the query message into a scratch output backed by the
 * connection and extracts the find command document at the first document position. It then walks
 * from the active transaction to its parent, reads a transaction id property, and looks up the
 * original transaction. That transaction's stored client reference and database name feed
 * getDatabase and runCommand. Instrumentation is switched off around runCommand, and the scratch
 * buffer is closed on every path.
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

public class QueryProtocolExecute extends AbstractPointCut {
    @Override
    public boolean classMatches(String className, ClassReader classReader, Class<?> classBeingRedefined, ClassLoader loader) {
        // Matches exactly one class by its internal name, unlike the interface checks used by the
        // other pointcuts in this package.
        return "com/mongodb/connection/QueryProtocol".equals(className);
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
        // Every method named execute on that class is advised.
        return "execute".equals(name);
    }

    @Override
    public IAdvice getAdvice(Object[] args) {
        return new AbstractAdvice(args) {
            @Override
            public void start(Object[] args) {
                // Declared outside the try so the outer finally block can close it even when a
                // later step fails.
                Object byteBuffer = null;
                try {
                    // get stuff to create buffer
                    Object internalConnection = PointCutUtil.getMethodArgument(args, 0);
                    // Argument 0 of execute is the connection, passed as the BufferProvider
                    // constructor argument of the scratch output. Each driver class is resolved
                    // through the target's own class loader with initialization off, because the
                    // driver types are not referenced at compile time here.
                    Object target = PointCutUtil.getTarget(args);

                    // get buffer
                    byteBuffer = Class.forName("com.mongodb.connection.ByteBufferBsonOutput",
                                                      false,
                                                      target.getClass().getClassLoader())
                                             .getConstructor(Class.forName("com.mongodb.connection.BufferProvider",
                                                                           false,
                                                                           target.getClass().getClassLoader()))
                                             .newInstance(internalConnection);

                    // get query message
                    Object description = Reflection.castCallDeclaredMethod("getDescription",
                                                                           null, internalConnection,null);
                    // createQueryMessage takes the ConnectionDescription obtained from the
                    // connection; passing the parameter class selects the declared method by its
                    // exact signature.
                    Object message = Reflection.castCallDeclaredMethod("createQueryMessage",
                                                                       new Object[]{description},
                                                                       target,
                                                                       new Class[]{Class.forName("com.mongodb.connection.ConnectionDescription", false, target.getClass().getClassLoader())});

                    // write query to buffer
                    Object messageEncoder = Reflection.castCallMethod("encodeWithMetadata",
                                                                      new Object[]{byteBuffer},
                                                                      message,
                                                                      new Class[]{Class.forName("org.bson.io.BsonOutput", false, target.getClass().getClassLoader())});

                    // get doc position
                    Object position = Reflection.callDeclaredMethod("getFirstDocumentPosition",
                                                                    null,
                                                                    messageEncoder, null);

                    // get document
                    Object asFindCommandDocument = Reflection.castCallDeclaredMethod("asFindCommandDocument",
                                                                                     new Object[]{
                                                                                             byteBuffer,
                                                                                             position
                                                                                     },
                                                                                     target,
                                                                                     new Class[]{
                                                                                             byteBuffer.getClass(),
                                                                                             int.class
                                                                                     });

                    // encodeWithMetadata writes the message into the scratch output and returns an
                    // encoder whose getFirstDocumentPosition gives the offset of the first
                    // document. asFindCommandDocument reads the find command from the buffer at
                    // that offset, and prepareDBQuery converts it with org.bson.Document as the
                    // target class.
                    Object doc = MongoUtils.prepareDBQuery(asFindCommandDocument,
                                                           Class.forName("org.bson.Document", false, target.getClass().getClassLoader()),
                                                           null);

                    ITransit transit = AgentImplementationHook.getTransit();
                    // These checks come after the encoding, so the buffer work is done even when
                    // no command ends up being run.
                    if (null == transit) return;

                    BaseTransaction txn = transit.getActiveTransaction();
                    if (null == txn) return;

                    // The id is read from the parent of the active transaction, not from the
                    // active one itself.
                    BaseTransaction parent = txn.getParent();
                    if (null == parent) return;

                    Object transactionIdObject = parent.getProperty("$fusionreactorTransactionId");
                    // Only a Long id is used; a missing property or any other type stops here.
                    if (null == transactionIdObject || !(transactionIdObject instanceof Long)) return;

                    BaseTransaction originalTxn = transit.getTransaction((Long) transactionIdObject);
                    if (null == originalTxn) return;

                    // Both internal properties are needed: a WeakReference holding the client
                    // object, and the database name, which is passed to getDatabase as a String.
                    Object mongoProperty = originalTxn.getInternalProperty("__mongo");
                    Object database = originalTxn.getInternalProperty("__txn_db");

                    if (null == database || null == mongoProperty || !(mongoProperty instanceof WeakReference)) return;

                    WeakReference mongoReference = (WeakReference) mongoProperty;
                    // get() returns null once the referenced client has been garbage collected.
                    Object mongo = mongoReference.get();

                    // getDatabase(databaseObject)
                    Object mongoDatabase = Reflection.castCallDeclaredMethod("getDatabase",
                                                                                  new Object[]{
                                                                                          database
                                                                                  },
                                                                                  mongo,
                                                                                  new Class[]{
                                                                                          String.class
                                                                                  });
                    // The other advice in this package checks MongoUtils.isOn() before recording
                    // anything. The matching on() call sits in the finally block, so the switch is
                    // restored even when the command fails.
                    MongoUtils.off();
                    try {
                        // runCommand
                        Class<?> bson = Class.forName("org.bson.conversions.Bson", false,
                                                      target.getClass().getClassLoader());
                        try {
                            // getMethod finds public methods, including inherited ones, with the
                            // exact Bson parameter type. setAccessible lets the reflective call
                            // succeed when the declaring class itself is not public.
                            Method runCommandMethod = mongoDatabase.getClass()
                                                                        .getMethod("runCommand", bson);
                            runCommandMethod.setAccessible(true);
                            Object cmdResult = runCommandMethod.invoke(mongoDatabase, doc);

                            // copyBasicDbObject turns the command result into the map that becomes
                            // the data of the QueryPlan context.
                            Map<Object, Object> contextData = MongoUtils.copyBasicDbObject(cmdResult);
                            Context context = new Context("com.valbevan.fusionreactor.plugin.MongoQueryPlanContext",
                                                          "QueryPlan",
                                                          contextData);

                            // The context goes to the original transaction found by id, not to the
                            // active one.
                            originalTxn.addContext(context);
                        } catch (Exception e) {
                            // A failing runCommand is printed and swallowed here; the finally
                            // block still switches instrumentation back on.
                            e.printStackTrace();
                        }
                    } finally {
                        MongoUtils.on();
                    }
                } catch (Throwable t) {
                    // Any other failure, such as a driver class or method that cannot be found, is
                    // printed so no exception leaves start.
                    t.printStackTrace();
                } finally {
                    // The scratch buffer holds pooled buffers of the connection, which close returns.
                    if (byteBuffer != null) {
                        try {
                            // close is looked up on the runtime class and invoked reflectively; a
                            // failing close is printed and does not propagate.
                            byteBuffer.getClass().getMethod("close").invoke(byteBuffer);
                        } catch (Throwable t) {
                            t.printStackTrace();
                        }
                    }
                }
            }

            @Override
            public void finish(Object[] args) {
                // finish adds nothing beyond the base advice.
                super.finish(args);
            }
        };
    }
}
