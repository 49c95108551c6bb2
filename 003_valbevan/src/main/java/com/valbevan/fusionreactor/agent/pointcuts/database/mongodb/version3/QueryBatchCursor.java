/*
 * Instruments the getMore call of MongoDB driver classes that implement BatchCursor, recording
 * each extra batch fetch as a sub-transaction. classMatches filters by package prefix before the
 * heavier interface check. matches selects getMore, and adaptClass adds a private long field to
 * every matched class. The advice's start reads host, port and batch size from the cursor through
 * reflective field paths, builds the description, and links the transaction to the Mongo operation
 * it belongs to. finish appends the size of the fetched batch and the closed state. Both halves
 * return before doing anything while MongoUtils reports instrumentation off.
 */
package com.valbevan.fusionreactor.agent.pointcuts.database.mongodb.version3;

import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.agent.advice.TransactionAdvice;
import com.valbevan.fusionreactor.agent.pointcuts.IClassPointCut;
import com.valbevan.fusionreactor.agent.pointcuts.TransactionPointCut;
import com.valbevan.fusionreactor.agent.pointcuts.database.mongodb.MongoDBConfig;
import com.valbevan.fusionreactor.agent.pointcuts.database.mongodb.MongoUtils;
import com.valbevan.fusionreactor.agent.utils.PointCutUtil;
import com.valbevan.fusionreactor.agent.utils.Reflection;
import com.valbevan.fusionreactor.ext.asm.ClassReader;
import com.valbevan.fusionreactor.ext.asm.ClassVisitor;
import com.valbevan.fusionreactor.ext.asm.FieldVisitor;
import com.valbevan.fusionreactor.ext.asm.Opcodes;

import java.util.List;

public class QueryBatchCursor extends TransactionPointCut implements IClassPointCut {
    @Override
    public boolean classMatches(String className, ClassReader classReader, Class<?> classBeingRedefined, ClassLoader loader) {
        // Class names arrive in internal slash form, so this prefix test cheaply rejects
        // non-driver classes before implementsInterface has to inspect the class hierarchy.
        if (!className.startsWith("com/mongodb")) {
            return false;
        }

        return PointCutUtil.implementsInterface(classReader,
                                                "com/mongodb/operation/BatchCursor", loader);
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
        // Any method named getMore matches, whatever its descriptor or access, so all overloads
        // are advised.
        return "getMore".equals(name);
    }

    @Override
    public TransactionAdvice getAdvice(Object[] args) {
        return new TransactionAdvice(args) {
            @Override
            public void start(Object[] args) {
                try {
                    // Returning before super.start means no transaction is created at all while
                    // instrumentation is switched off.
                    if (!MongoUtils.isOn()) return;

                    super.start(args);
                    BaseTransaction transaction = getTransaction();
                    // When super.start produced no transaction, the cursor is not inspected.
                    if (null == transaction) {
                        return;
                    }
                    // Each slash in the paths below steps through one declared field, so the host
                    // is cursor.connectionSource.server.serverAddress.host.
                    Object target = PointCutUtil.getTarget(args);

                    // get host & port
                    String actualHost = (String) Reflection.castGetDeclaredFieldRecursiveByPath(
                            "connectionSource/server/serverAddress/host",
                            target);
                    Number port = (Number) Reflection.castGetDeclaredFieldRecursiveByPath(
                            "connectionSource/server/serverAddress/port",
                            target);
                    transaction.setPropertyUnsafe("host", actualHost);
                    transaction.setPropertyUnsafe("port", port);

                    // get properties
                    int size = (int) Reflection.castGetDeclaredFieldRecursiveByPath("batchSize",
                                                                                    target);
                    // batchSize is cast to int, so a missing value throws into the catch block
                    // after host and port have already been stored.
                    transaction.setPropertyUnsafe("batchSize", size);

                    // For host localhost, port 27017 and size 100 the description reads "Host:
                    // localhost:27017, BatchSize: 100".
                    transaction.setDescription(String.format("Host: %s:%d, BatchSize: %d",
                                                             actualHost,
                                                             port.intValue(),
                                                             size));

                    // link to real mongo transaction
                    MongoUtils.linkToRealTxn(target, transaction);
                } catch (Throwable t) {
                    // Any failure, including a field path the cursor does not have, is printed and
                    // swallowed, so no exception leaves start.
                    t.printStackTrace();
                }
            }

            @Override
            public String getFlavor(Object[] args) {
                return "QueryBatch";
            }

            @Override
            public boolean isTrackedTransaction(Object[] args) {
                return false;
            }

            @Override
            public void finish(Object[] args) {
                // The check sits before the try, so when instrumentation is off super.finish is
                // not called either.
                if (!MongoUtils.isOn()) return;

                try {
                    BaseTransaction transaction = getTransaction();
                    if (null == transaction) {
                        return;
                    }
                    Object target = PointCutUtil.getTarget(args);

                    // fetched
                    List nextBatch = (List) Reflection.castGetDeclaredFieldRecursiveByPath("nextBatch", target);
                    // A null nextBatch counts as zero, giving "Fetched: 0".
                    int size = 0;
                    if (nextBatch != null) {
                        size = nextBatch.size();
                    }
                    transaction.setProperty("fetched", size);
                    transaction.addAggregate("results", size);

                    // closed
                    Object closed = Reflection.castGetDeclaredFieldRecursiveByPath("closed", target);
                    transaction.setPropertyUnsafe("closed", closed);

                    // Extends the description from start, e.g. "Host: localhost:27017, BatchSize:
                    // 100, Fetched: 100, Closed: false".
                    transaction.setDescription(transaction.getDescription() +
                                               ", Fetched: " + size +
                                               ", Closed: " + closed);
                } catch (Throwable t) {
                    t.printStackTrace();
                } finally {
                    // Running super.finish in finally closes the transaction even when reading the
                    // cursor fields throws.
                    super.finish(args);
                }
            }
        };
    }

    @Override
    public boolean isActive() {
        // The pointcut is used only when the advanced Mongo pointcuts setting is on.
        return MongoDBConfig.advancedMongoPointCutsActive();
    }

    @Override
    public void adaptClass(ClassVisitor classVisitor) {
        // Declares a private long (JVM descriptor J) with no initial value on every matched class;
        // visitEnd completes the field declaration.
        FieldVisitor fv = classVisitor.visitField(Opcodes.ACC_PRIVATE,
                                                  "$fusionreactorTransactionId",
                                                  "J",
                                                  null,
                                                  null);
        fv.visitEnd();
    }
}
