/*
 * Selects the MongoDB driver collection classes to instrument and the operation methods inside
 * them, and hands each matched call to MongoDBAdvice. classMatches picks four collection classes
 * by internal name. matches then keeps any method whose name is in wantedMethods, whatever its
 * descriptor. getAdapter chooses how the method body is wrapped. For DBCollection and the async
 * implementation, the wrapper also reports which collection-name field the class declares, and
 * MongoDBAdvice uses that to decide how to read database, collection and host.
 */
package com.valbevan.fusionreactor.agent.pointcuts.database.mongodb;

import com.valbevan.fusionreactor.agent.advice.TransactionAdvice;
import com.valbevan.fusionreactor.agent.advice.adapter.FinallyAdviceAdapter;
import com.valbevan.fusionreactor.agent.pointcuts.TransactionPointCut;
import com.valbevan.fusionreactor.agent.pointcuts.database.mongodb.version3.MongoDBAdvice;
import com.valbevan.fusionreactor.agent.utils.PointCutUtil;
import com.valbevan.fusionreactor.ext.asm.ClassReader;
import com.valbevan.fusionreactor.ext.asm.MethodVisitor;
import com.valbevan.fusionreactor.ext.asm.tree.ClassNode;
import com.valbevan.fusionreactor.ext.asm.tree.FieldNode;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MongoDBCollectionPointCut extends TransactionPointCut {
    /**
     * Methods are matched by name only, so every overload of a listed method is instrumented; the
     * repeated dropIndexes entry collapses to one set element.
     */
    private final HashSet<String> wantedMethods = new HashSet<>(Arrays.asList(
            "find",
            "findOne",
            "findAndModify",
            "findAndRemove",
            "insert",
            "update",
            "updateMulti",
            "mapReduce",
            "aggregate",
            "remove",
            "save",
            "group",
            "distinct",
            "getCount",
            "insertOne",
            "count",
            "deleteMany",
            "findOneAndDelete",
            "findOneAndReplace",
            "findOneAndUpdate",
            "insertMany",
            "replaceOne",
            "updateMany",
            "updateOne",
            "deleteOne",
            "drop",
            "createIndex",
            "createIndexes",
            "dropIndexes",
            "ensureIndex",
            "dropIndex",
            "dropIndexes",
            "explainAggregate",
            "bulkWrite",
            "listIndexes"
    ));

    public MongoDBCollectionPointCut() {
    }

    @Override
    public boolean classMatches(String className, ClassReader classReader, Class<?> classBeingRedefined, ClassLoader loader) {
        return "com/mongodb/DBCollection".equals(className)
                || "com/mongodb/async/client/MongoCollectionImpl".equals(className)
                || "com/mongodb/MongoCollectionImpl".equals(className)
                || "com/mongodb/client/internal/MongoCollectionImpl".equals(className);
    }

    @Override
    public boolean matches(ClassLoader classLoader, ClassReader cn, Class<?> classBeingRedefined, String className, int access, String name, String desc, String signature, String[] exceptions) {
        return wantedMethods.contains(name);
    }

    @Override
    public TransactionAdvice getAdvice(Object[] args) {
        return new MongoDBAdvice(args);
    }

    @Override
    public Object getAdapter(final ClassNode cn, final MethodVisitor methodVisitor, final String className, int access, final String name, final String desc) {
        // The two synchronous MongoCollectionImpl classes use the parent adapter with no field
        // hint, because MongoDBAdvice recognises them by simple class name and reads their
        // namespace fields directly.
        if ("com/mongodb/MongoCollectionImpl".equals(className) ||
                "com/mongodb/client/internal/MongoCollectionImpl".equals(className)) {
            return super.getAdapter(cn, methodVisitor, className, access, name, desc);
        }

        return new FinallyAdviceAdapter(cn, 327680, methodVisitor, className, access, name, desc, this) {
            @Override
            protected Object[] getProperties() {
                // Passes on whichever of these two field names the class declares first, so
                // MongoDBAdvice can choose between its _name and name reading paths; for the async
                // MongoCollectionImpl the advice never looks at this hint, since it matches on
                // simple class name first.
                return getFieldName(cn.fields, "name", "_name");
            }
        };
    }

    /**
     * Scans the class's declared fields in order and returns a one-element array holding the first
     * wanted name, e.g. fields [_db, _name] with wanted (name, _name) give {"_name"}. No match, or
     * any failure while scanning, gives an empty array, which MongoDBAdvice turns into Unknown
     * database, collection and host.
     */
    private Object[] getFieldName(List<FieldNode> fieldNodes, String... wanted) {
        try {
            Set<String> wantedSet = new HashSet<>(Arrays.asList(wanted));

            for (FieldNode fieldNode : fieldNodes) {
                String fieldName = fieldNode.name;
                if (wantedSet.contains(fieldName)) {
                    return new Object[]{fieldName};
                }
            }
        } catch (Throwable t) {
            PointCutUtil.debugLogException(t);
        }

        return new Object[0];
    }

}
