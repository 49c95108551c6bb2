/*
 * Instruments MongoDB driver collection classes so that calls to their query, write and index
 * operations are wrapped with MongoDBAdvice. classMatches picks three driver classes by internal
 * name, and matches then selects methods by name alone. getAdapter chooses the bytecode adapter
 * for each class. For classes other than com/mongodb/MongoCollectionImpl, it uses a finally-style
 * adapter whose properties carry the name of the collection's name field.
 */
package com.valbevan.fusionreactor.agent.pointcuts.database.mongodb;

import com.valbevan.fusionreactor.agent.advice.TransactionAdvice;
import com.valbevan.fusionreactor.agent.advice.adapter.FinallyAdviceAdapter;
import com.valbevan.fusionreactor.agent.pointcuts.TransactionPointCut;
import com.valbevan.fusionreactor.agent.pointcuts.database.mongodb.version3.MongoDBAdvice;
import com.valbevan.fusionreactor.agent.utils.PointCutUtil;
import com.valbevan.fusionreactor.ext.asm.ClassReader;
import com.valbevan.fusionreactor.ext.asm.MethodVisitor;
import com.valbevan.fusionreactor.ext.asm.Opcodes;
import com.valbevan.fusionreactor.ext.asm.tree.ClassNode;
import com.valbevan.fusionreactor.ext.asm.tree.FieldNode;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MongoDBCollectionPointCut extends TransactionPointCut {

    /**
     * Only names are stored, so every overload of a listed name is instrumented; the repeated
     * "dropIndexes" collapses into one set entry.
     */
    private final HashSet<String> wantedMethods = new HashSet<String>(Arrays.asList(
            "find", "findOne", "findAndModify", "findAndRemove", "insert", "update", "updateMulti",
            "mapReduce", "aggregate", "remove", "save", "group", "distinct", "getCount", "insertOne",
            "count", "deleteMany", "findOneAndDelete", "findOneAndReplace", "findOneAndUpdate", "insertMany",
            "replaceOne", "updateMany", "updateOne", "deleteOne", "drop", "createIndex", "createIndexes",
            "dropIndexes", "ensureIndex", "dropIndex", "dropIndexes", "explainAggregate", "bulkWrite", "listIndexes"
    ));

    public MongoDBCollectionPointCut() {
        super();
    }

    @Override
    public boolean classMatches(String className, ClassReader classReader, Class<?> clazz, ClassLoader classLoader) {
        // Comparison uses slash-separated internal names, so a dotted name such as
        // com.mongodb.DBCollection would not match.
        return "com/mongodb/DBCollection".equals(className)
                || "com/mongodb/async/client/MongoCollectionImpl".equals(className)
                || "com/mongodb/MongoCollectionImpl".equals(className);
    }

    @Override
    public boolean matches(ClassLoader classLoader, ClassReader classReader, Class<?> clazz, String className, int access, String methodName, String methodDesc, String signature, String[] exceptions) {
        // Access, descriptor, signature and exceptions are ignored, so find() and find(DBObject)
        // both match.
        return wantedMethods.contains(methodName);
    }

    @Override
    public TransactionAdvice getAdvice(Object[] args) {
        return new MongoDBAdvice(args);
    }

    @Override
    public Object getAdapter(ClassNode cn, MethodVisitor mv, String className, int access, String name, String desc) {
        // This class gets the superclass adapter rather than the field-name lookup used below.
        if (className.equals("com/mongodb/MongoCollectionImpl")) {
            return super.getAdapter(cn, mv, className, access, name, desc);
        } else {
            return new FinallyAdviceAdapter(cn, Opcodes.ASM5, mv, className, access, name, desc, this) {
                @Override
                protected Object[] getProperties() {
                    // Yields the field's declared name, not its runtime value: a class declaring
                    // _name gives {"_name"}.
                    return MongoDBCollectionPointCut.this.getFieldName(cn.fields, "name", "_name");
                }
            };
        }
    }

    // Returns the name of the first field that matches one of the given names, or an empty array if none does
    private Object[] getFieldName(List<FieldNode> fields, String... fieldNames) {
        try {
            Set<String> wantedFields = new HashSet<String>(Arrays.asList(fieldNames));
            // Fields are checked in declaration order, not argument order, so if both name and
            // _name exist, whichever is declared first wins.
            for (FieldNode field : fields) {
                String name = field.name;
                if (wantedFields.contains(name))
                    return new Object[]{name};
            }
        } catch (Throwable t) {
            // Any failure while scanning is logged and falls through to the empty array rather
            // than propagating.
            PointCutUtil.debugLogException(t);
        }
        return new Object[0];
    }

}
