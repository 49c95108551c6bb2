/*
 * Picks the two MongoDB collection classes by their slash-separated names, then picks any of their
 * methods whose name is in a fixed set, and wraps the intercepted call's arguments in a version-3
 * MongoDBAdvice. The class test and the method test are separate overrides, so a method is only
 * instrumented when both accept it.
 */
package com.valbevan.fusionreactor.agent.pointcuts.database.mongodb;

import com.valbevan.fusionreactor.agent.advice.TransactionAdvice;
import com.valbevan.fusionreactor.agent.pointcuts.TransactionPointCut;
import com.valbevan.fusionreactor.agent.pointcuts.database.mongodb.version3.MongoDBAdvice;
import com.valbevan.fusionreactor.ext.asm.ClassReader;

import java.util.Arrays;
import java.util.HashSet;

/**
 * PointCut for all Collection MongoDB calls. Supports com.mongodb.DBCollection and
 * com.mongodb.MongoCollectionImpl
 */
public class MongoDBCollectionPointCut extends TransactionPointCut
{
    /**
     * Names are matched alone, so every overload of a listed name is taken; "dropIndexes" is
     * listed twice but the set keeps one entry.
     */
    private final HashSet<String> wantedMethods;

    public MongoDBCollectionPointCut()
    {
        wantedMethods = new HashSet<>(
                Arrays.asList("find", "findOne", "findAndModify", "findAndRemove", "insert", "update",
                        "updateMulti", "mapReduce", "aggregate", "remove",
                        "save",
                        "group", "distinct", "getCount", "insertOne", "count", "deleteMany",
                        "findOneAndDelete", "findOneAndReplace", "findOneAndUpdate", "insertMany", "replaceOne",
                        "updateMany", "updateOne",
                        "deleteOne", "drop", "createIndex", "createIndexes", "dropIndexes", "ensureIndex",
                        "dropIndex", "dropIndexes",
                        "explainAggregate", "bulkWrite", "listIndexes"));
    }


    @Override
    public boolean classMatches(String className, ClassReader classReader, Class<?> classBeingRedefined,
                                ClassLoader loader)
    {
        // Only slash-separated internal names match; a dotted name such as
        // com.mongodb.DBCollection would be rejected.
        return "com/mongodb/DBCollection".equals(className) ||
                "com/mongodb/MongoCollectionImpl".equals(className);
    }

    @Override
    public boolean matches(ClassLoader classLoader, ClassReader classReader, Class<?> clazz, String className,
                           int access, String name, String desc, String signature, String[] exceptions)
    {
        // Access flags, descriptor and signature are ignored, so private and public overloads
        // alike match when the name is listed.
        return wantedMethods.contains(name);
    }


    @Override
    public TransactionAdvice getAdvice(Object[] args)
    {
        // The intercepted call's argument array is handed over as is for the advice to inspect.
        return new MongoDBAdvice(args);
    }
}
