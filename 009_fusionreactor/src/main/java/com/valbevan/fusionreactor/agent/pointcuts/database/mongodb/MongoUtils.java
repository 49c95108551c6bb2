/*
 * Helpers for MongoDB driver instrumentation. They render intercepted method arguments into a
 * length-capped string, copy explain output and BSON maps into plain maps and lists, and find
 * write concern names by reflection. They also link operation transactions to a parent through a
 * synthetic long field that addTransactionId adds to instrumented classes and that the reflective
 * readers look up by TRANSACTION_ID_FIELD_NAME. A per-thread id slot and a per-thread suppression
 * flag are shared with callers, and the explain runner sets that flag so isOn reports false while
 * its own command runs.
 */
package com.valbevan.fusionreactor.agent.pointcuts.database.mongodb;

import com.valbevan.apm.transit.api.Context;
import com.valbevan.apm.transit.api.ITransit;
import com.valbevan.apm.transit.api.hook.AgentImplementationHook;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.agent.utils.PointCutUtil;
import com.valbevan.fusionreactor.agent.utils.Reflection;
import com.valbevan.fusionreactor.capi.log.FusionLoggerServiceHook;
import com.valbevan.fusionreactor.ext.asm.ClassVisitor;
import com.valbevan.fusionreactor.ext.asm.FieldVisitor;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.mixins.fusionreactor.api.vertx.BsonAdapter;
import java.mixins.fusionreactor.api.vertx.FRVertxJsonObject;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.logging.Level;

public class MongoUtils {
    /**
     * Name of the injected field, also reused as the property key written onto transactions in
     * linkToRealTxnDirectly.
     */
    public static final String TRANSACTION_ID_FIELD_NAME = "$fusionreactorTransactionId";

    /**
     * Declares the primitive long field ("J" descriptor) on the class being visited; as with any
     * ASM visitField call, it must happen before the class visitor's visitEnd.
     */
    public static void addTransactionId(ClassVisitor cv) {
        // 4290 = private | volatile | transient | synthetic, type long
        FieldVisitor fv = cv.visitField(4290, TRANSACTION_ID_FIELD_NAME, "J", null, null);
        fv.visitEnd();
    }

    /**
     * Builds "[arg1,arg2,...]" capped at limit characters: the leading '[' counts against the
     * limit - 1 budget and the closing ']' is always added. For example, limit 5 and one argument
     * "ab" gives "[" then the quoted "\"ab\"" is cut to "\"ab", ending as "[\"ab]", exactly 5
     * characters. A limit of zero or less yields an empty string.
     */
    public static String methodArgsToString(Object collectionImpl, Object[] methodArgs, int limit) {
        if (limit <= 0) return "";

        StringBuilder methodArgsString = new StringBuilder();
        methodArgsString.append('[');
        for (int i = 0; i < methodArgs.length; i++) {
            Object methodArg = methodArgs[i];

            if (i != 0) {
                // The comma goes before every argument but the first; a true result means the
                // budget is used up, so the remaining arguments are skipped.
                if (appendUntilFull(methodArgsString, ",", limit - 1)) {
                    break;
                }
            }
            if (appendUntilFull(methodArgsString, methodArg, limit - 1, collectionImpl)) {
                break;
            }
        }
        methodArgsString.append(']');
        return methodArgsString.toString();
    }

    /**
     * Recursive renderer that picks a format by runtime type and returns true as soon as the
     * output reaches maxLen. Collections and arrays are written as bare comma-separated elements
     * without brackets, while maps get braces and key:value pairs, e.g. a map {a=1} renders as
     * {"a":1} because String keys are quoted. collectionImpl is passed down so Bson values can be
     * converted through it.
     */
    private static boolean appendUntilFull(StringBuilder out, Object obj, int maxLen, Object collectionImpl) {
        if (obj instanceof BsonAdapter.IBsonObject) {
            // Both wrapper types expose an underlying map, so they are rendered exactly like a
            // Map.
            appendUntilFull(out, ((BsonAdapter.IBsonObject) obj).$fr$getMap(), maxLen, collectionImpl);
        } else if (obj instanceof FRVertxJsonObject.IJsonObject) { // vertx
            appendUntilFull(out, ((FRVertxJsonObject.IJsonObject) obj).$fr$getMap(), maxLen, collectionImpl);
        } else if (obj instanceof Collection<?>) {
            Collection<?> collection = (Collection<?>) obj;

            // The wrapper's contents are read from its "wrappedArray" field and rendered in its
            // place instead of iterating the wrapper itself.
            if (obj.getClass().getName().equals("com.mongodb.operation.BsonArrayWrapper")) {
                // as this wrapper internally has a list within itself. we have to unwrap so it becomes a list
                obj = Reflection.castGetDeclaredFieldRecursiveByPath("wrappedArray", obj);
                return appendUntilFull(out, obj, maxLen, obj);
            }

            Iterator<?> it = collection.iterator();
            // A comma is written only when another element follows, so no trailing separator
            // appears.
            while (it.hasNext()) {
                Object o = it.next();
                if (appendUntilFull(out, o, maxLen, collectionImpl)) return true;
                if (it.hasNext()) if (appendUntilFull(out, ",", maxLen)) return true;
            }
        } else if (obj instanceof Map<?, ?>) {
            if (appendUntilFull(out, "{", maxLen)) return true;
            Map<Object, Object> map = (Map<Object, Object>) obj;
            Iterator<Map.Entry<Object, Object>> it = map.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<Object, Object> entry = it.next();
                // Keys go through the same recursive renderer, so String keys are quoted and
                // nested keys are expanded.
                if (appendUntilFull(out, entry.getKey(), maxLen, collectionImpl)) return true;
                if (appendUntilFull(out, ":", maxLen)) return true;
                if (appendUntilFull(out, entry.getValue(), maxLen, collectionImpl)) return true;
                if (it.hasNext()) if (appendUntilFull(out, ",", maxLen)) return true;
            }
            if (appendUntilFull(out, "}", maxLen)) return true;
        } else if (obj instanceof Object[]) {
            Object[] arr = (Object[]) obj;
            for (int i = 0; i < arr.length; i++) {
                if (i != 0) if (appendUntilFull(out, ",", maxLen)) return true;
                if (appendUntilFull(out, arr[i], maxLen, collectionImpl)) return true;
            }
        } else if (obj instanceof String) {
            return appendUntilFull(out, "\"" + String.valueOf(obj) + "\"", maxLen);
        } else if (obj instanceof Number) {
            return appendUntilFull(out, String.valueOf(obj), maxLen);
        } else if (obj == null) {
            return appendUntilFull(out, "null", maxLen);
        } else if (obj instanceof Boolean) {
            return appendUntilFull(out, String.valueOf(obj), maxLen);
        } else if (obj instanceof Date) {
            Date d = (Date) obj;
            // Dates use the per-thread UTC formatter, giving text such as 1970-01-01T00:00:00Z.
            return appendUntilFull(out, formatDate(d), maxLen);
        } else if (obj instanceof Class) {
            return appendUntilFull(out, ((Class<?>) obj).toString(), maxLen);
        } else if (isBson(obj)) {
            // Bson objects are turned into text by toJson, which needs collectionImpl for a real
            // BSON document and otherwise uses toString.
            return appendUntilFull(out, toJson(obj, collectionImpl), maxLen);
        } else if (obj.getClass().getName().equals("org.bson.types.ObjectId")) {
            String s = String.valueOf(obj);
            return appendUntilFull(out, "ObjectId(" + s + ")", maxLen);
        } else if (obj.getClass().getName().startsWith("org.bson") && collectionImpl == null) {
            Object value = Reflection.castGetDeclaredFieldRecursiveByPath("value", obj);
            String strValu = String.valueOf(value);
            return appendUntilFull(out, strValu, maxLen);
        } else if (obj.getClass().getName().equals("com.mongodb.client.model.UpdateOneModel") || obj.getClass().getName().equals("com.mongodb.client.model.UpdateManyModel")) {
            // ie: bulkupdate
            if (obj.getClass().getName().endsWith("UpdateOneModel")) {
                appendUntilFull(out, "UpdateOneModel(", maxLen);
            } else {
                appendUntilFull(out, "UpdateManyModel(", maxLen);
            }
            Object filter = Reflection.castGetDeclaredFieldRecursiveByPath("filter", obj);
            Object update = Reflection.castGetDeclaredFieldRecursiveByPath("update", obj);
            appendUntilFull(out, filter, maxLen, collectionImpl);
            appendUntilFull(out, ",", maxLen);
            appendUntilFull(out, update, maxLen, collectionImpl);
            appendUntilFull(out, ")", maxLen);
        } else if (obj.getClass().getName().equals("com.mongodb.client.model.InsertOneModel")) {
            // ie: bulkupdate
            appendUntilFull(out, "InsertOneModel(", maxLen);
            Object document = Reflection.castGetDeclaredFieldRecursiveByPath("document", obj);
            appendUntilFull(out, document, maxLen, collectionImpl);
            appendUntilFull(out, ")", maxLen);
        } else if (obj.getClass().getName().equals("com.mongodb.client.model.ReplaceOneModel")) {
            // ie: bulkupdate
            appendUntilFull(out, "ReplaceOneModel(", maxLen);
            Object filter = Reflection.castGetDeclaredFieldRecursiveByPath("filter", obj);
            Object replacement = Reflection.castGetDeclaredFieldRecursiveByPath("replacement", obj);
            appendUntilFull(out, filter, maxLen, collectionImpl);
            appendUntilFull(out, ",", maxLen);
            appendUntilFull(out, replacement, maxLen, collectionImpl);
            appendUntilFull(out, ")", maxLen);
        } else if (obj.getClass().getName().equals("com.mongodb.client.model.DeleteOneModel") || obj.getClass().getName().equals("com.mongodb.client.model.DeleteManyModel")) {
            // ie: bulkupdate
            if (obj.getClass().getName().endsWith("DeleteManyModel")) {
                appendUntilFull(out, "DeleteManyModel(", maxLen);
            } else {
                appendUntilFull(out, "DeleteOneModel(", maxLen);
            }
            Object filter = Reflection.castGetDeclaredFieldRecursiveByPath("filter", obj);
            appendUntilFull(out, filter, maxLen, collectionImpl);
            appendUntilFull(out, ")", maxLen);
        } else {
            // Unknown types are shown only by their fully qualified class name, never by their
            // contents.
            return appendUntilFull(out, obj.getClass().getName(), maxLen);
        }
        // Reached after container or model rendering that ended without reporting a full buffer.
        return false;
    }

    /**
     * Without a collection object this is plain toString. Otherwise, the Bson interface is loaded
     * from the value's own class loader without initializing it, and the collection's own
     * toBsonDocument(Bson) is invoked. getDeclaredMethod does not search superclasses, so an
     * inherited method counts as missing and falls back to toString.
     */
    private static String toJson(Object o, Object collectionImpl) {
        if (collectionImpl == null) return o.toString();
        try {
            Class<?> bson = Class.forName("org.bson.conversions.Bson", false, o.getClass().getClassLoader());
            Method method = collectionImpl.getClass().getDeclaredMethod("toBsonDocument", bson);
            if (method != null) {
                method.setAccessible(true);
                Object bsonDocument = method.invoke(collectionImpl, o);
                return bsonDocument.toString();
            } else {
                return o.toString();
            }
        } catch (NoSuchMethodException nsme) {
            // collectionImpl does not have toBsonDocument
            // just turn 'o' into String
            return o.toString();
        } catch (Throwable t) {
            // Other failures, including a missing Bson class, are logged at FINEST, and a readable
            // message is rendered in place of the value.
            FusionLoggerServiceHook.getLogger().log("pointcuts", Level.FINEST, "Error converting arguments to JSON.", t);

            return "Not convertible to json: (" + t.toString() + ")";
        }
    }

    /**
     * Only the interfaces that the object's class itself declares are checked; Bson implemented by
     * a superclass or through a parent interface isn't detected, and such objects go to the later
     * branches.
     */
    private static boolean isBson(Object o) {
        for (Class<?> clazz : o.getClass().getInterfaces()) {
            if (clazz.getName().equals("org.bson.conversions.Bson")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Appends the whole string if it fits. Otherwise it fills exactly up to maxLen and returns
     * true. For example, with 8 characters written, maxLen 10 and "abcd", only "ab" is appended
     * and true is returned. An exact fit returns false, so the next non-empty append is the one
     * that reports the buffer as full.
     */
    private static boolean appendUntilFull(StringBuilder out, String str, int maxLen) {
        if (out.length() + str.length() <= maxLen) {
            out.append(str);
            return false;
        } else {
            int left = maxLen - out.length();
            out.append(str.substring(0, left));
            return true;
        }
    }


    /**
     * Deep-copies a Map into an insertion-ordered LinkedHashMap of plain values. Any non-Map input
     * returns null. Keys are converted with String.valueOf only when the value is a nested map or
     * list; other entries keep the original key object.
     */
    public static Map<Object, Object> copyBasicDbObject(Object explain) {
        if (explain instanceof Map) {
            Map<Object, Object> map = new LinkedHashMap<Object, Object>();

            Set<Map.Entry> set = ((Map) explain).entrySet();
            for (Map.Entry entry : set) {
                Object key = entry.getKey();
                Object value = entry.getValue();
                if (value instanceof Map) {
                    map.put(String.valueOf(key), copyBasicDbObject(value));
                } else if (value instanceof List) {
                    map.put(String.valueOf(key), copyBasicDbList(value));
                } else if (value instanceof Boolean || value instanceof Number || value instanceof String) {
                    // Booleans, numbers and strings are immutable, so they are stored as they are.
                    map.put(key, value);
                } else if (value == null) {
                    // Nulls become the text "null", so the copy never holds a null value.
                    map.put(key, "null");
                } else if (value.getClass().getName().equals("org.bson.BsonObjectId")) {
                    // An ObjectId wrapper is read through its "value" field and written as
                    // ObjectId(...), or as "null" when that field is empty.
                    Object val = Reflection.castGetDeclaredFieldRecursiveByPath("value", value);
                    if (val == null) {
                        map.put(key, "null");
                    } else {
                        map.put(key, "ObjectId(" + String.valueOf(val) + ")");
                    }
                } else if (value.getClass().getName().startsWith("org.bson")) {
                    // bson value types hold the actual value in a field named "value"
                    Object innerValue = Reflection.castGetDeclaredFieldRecursiveByPath("value", value);
                    map.put(key, innerValue);
                } else {
                    // Anything else is stored as its toString text, which detaches the copy from
                    // driver objects.
                    map.put(key, String.valueOf(value));
                }
            }
            return map;
        }
        return null;
    }

    /**
     * List counterpart of copyBasicDbObject. Nested maps and lists are copied recursively, null
     * elements become "null" through String.valueOf, and BSON elements keep their toString text
     * instead of being unwrapped. Any non-List input returns null.
     */
    public static List<Object> copyBasicDbList(Object inputList) {
        if (inputList instanceof List) {
            List<Object> objects = new ArrayList<Object>();
            for (Object next : (List<?>) inputList) {
                if (next instanceof Map) {
                    objects.add(copyBasicDbObject(next));
                } else if (next instanceof List) {
                    objects.add(copyBasicDbList(next));
                } else if (next instanceof Boolean || next instanceof Number || next instanceof String) {
                    objects.add(next);
                } else {
                    objects.add(String.valueOf(next));
                }
            }
            return objects;
        }
        return null;
    }

    private static String formatDate(Date date) {
        // Each thread reuses its own formatter, so no locking is needed around format.
        return threadLocalDataFormatter.get().format(date);
    }

    // DateFormat is not thread-safe, must be in ThreadLocal
    private static final ThreadLocal<DateFormat> threadLocalDataFormatter = new ThreadLocal<DateFormat>() {
        @Override
        public DateFormat get() {
            return super.get();
        }

        @Override
        protected DateFormat initialValue() {
            // A fixed locale keeps the output independent of the JVM's default locale.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
            dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
            return dateFormat;
        }

        @Override
        public void remove() {
            super.remove();
        }

        @Override
        public void set(DateFormat value) {
            super.set(value);
        }
    };

    // Used for linking together mongo transactions in the context of a single
    // thread.
    private static final ThreadLocal<Long> MONGO_TXN_ID = new ThreadLocal<Long>() {
        @Override
        protected Long initialValue() {
            return null;
        }
    };

    //Only sets the transactionId if non-null, to avoid having to check for null
    //all over the place
    public static void set(Long transactionId) {
        // Because null is ignored here, clearing the slot requires remove().
        if (transactionId == null)
            return;
        MONGO_TXN_ID.set(transactionId);
    }

    public static Long get() {
        return MONGO_TXN_ID.get();
    }

    public static void remove() {
        MONGO_TXN_ID.remove();
    }


    /**
     * Links the given transaction to the transaction whose id is stored
     * on the given object.
     **/
    public static void linkToRealTxn(Object whereToGetId, BaseTransaction transaction) {
        // here we kind of make a "post add link" from the op txn to the real txn
        Long transactionId = (Long) Reflection.castGetDeclaredFieldRecursiveByPath(TRANSACTION_ID_FIELD_NAME, whereToGetId);
        // The id read from the injected field may be null, in which case the direct variant does
        // nothing.
        linkToRealTxnDirectly(transactionId, transaction);
    }

    public static void transferTxnId(Object from, Object to) {
        // The source must hold a non-null id, because the value is unboxed to long before it is
        // written to the target's field.
        long id = (Long) Reflection.castGetDeclaredFieldRecursiveByPath(TRANSACTION_ID_FIELD_NAME, from);
        Reflection.setDeclaredField(TRANSACTION_ID_FIELD_NAME, to, id);
    }

    /**
     * With a non-null id, the id is always stored as a property on the transaction. The parent
     * link is added only when the transit is available and still knows a transaction with that id;
     * otherwise the property alone remains.
     */
    public static void linkToRealTxnDirectly(Long transactionId, BaseTransaction transaction) {
        if (transactionId != null) {
            transaction.setPropertyUnsafe(TRANSACTION_ID_FIELD_NAME, transactionId);
            ITransit transit = AgentImplementationHook.getTransit();
            if (transit != null) {
                BaseTransaction parent = transit.getTransaction(transactionId);
                if (parent != null) {
                    parent._addLink(transaction);
                }
            }
        }
    }

    /**
     * Finds the static name-to-concern map ("NAMED_CONCERNS" when version is "version3", otherwise
     * "_namedConcerns") and returns the upper-cased key whose value equals the concern. For
     * example, an entry "majority" mapping to this concern gives "MAJORITY". A missing field, an
     * access failure or a null map falls back to tryScan. A map with no matching entry, or a
     * non-Map value, returns null without scanning.
     */
    public static String getWriteConcernName(Object writeConcern, String version) {
        String concernFieldName = null;
        Class<?> aClass = writeConcern.getClass();
        Field namedConcerns;
        try {
            if (version.equals("version3")) {
                concernFieldName = "NAMED_CONCERNS";
                namedConcerns = aClass.getDeclaredField(concernFieldName);
            } else {
                concernFieldName = "_namedConcerns";
                namedConcerns = aClass.getDeclaredField(concernFieldName);
            }
        } catch (NoSuchFieldException e) {
            PointCutUtil.debugLogException("No such field " + concernFieldName + " for class " + aClass.getName(), e);
            return tryScan(writeConcern);
        }

        if (!namedConcerns.isAccessible()) {
            namedConcerns.setAccessible(true);
        }

        Object o = null;
        try {
            // A null receiver reads the field as a static field.
            o = namedConcerns.get(null);
        } catch (IllegalAccessException e) {
            FusionLoggerServiceHook.getLogger().log("pointcuts", Level.WARNING, "Cannot access field _namedConcerns from class: " + aClass.getName(), e);
            return tryScan(writeConcern);
        }
        if (o == null) {
            // we tried and failed to get the string name of writeconcern so we try scanning the WriteConcern instance fields for a matching name
            return tryScan(writeConcern);
        }
        if (o instanceof Map) {
            Set set = ((Map) o).entrySet();
            for (Object o1 : set) {
                Object key = ((Map.Entry) o1).getKey();
                Object value = ((Map.Entry) o1).getValue();
                if (writeConcern.equals(value)) {
                    return String.valueOf(key).toUpperCase();
                }
            }
        }
        return null;
    }

    /**
     * Returns the upper-cased name of the first public static field, inherited fields included,
     * whose type is exactly the concern's class and whose value equals the concern, or null if
     * none matches. getFields has no fixed order, so if two constants are equal, which name is
     * returned isn't defined.
     */
    private static String tryScan(Object writeConcern) {
        Class<?> aClass = writeConcern.getClass();
        for (Field f : aClass.getFields()) {
            if (Modifier.isStatic(f.getModifiers())) {
                if (f.getType().equals(aClass)) {
                    String name = f.getName().toUpperCase();
                    if (!f.isAccessible()) {
                        f.setAccessible(true);
                    }

                    try {
                        if (writeConcern.equals(f.get(null))) {
                            return name;
                        }
                    } catch (IllegalAccessException e) {
                        FusionLoggerServiceHook.getLogger().log("pointcuts", Level.WARNING, "Cannot get field " + name + " from object: " + aClass.getName(), e);
                    }
                }
            }
        }
        return null;
    }

    /**
     * Flattens a map of BSON value wrappers into an unordered HashMap. Keys are turned into
     * strings, and each value is replaced by the contents of its "value" field.
     */
    public static Map<String, Object> copyBsonMap(Map raw) {
        Map<String, Object> hashMap = new HashMap<String, Object>();
        for (Object entryObj : raw.entrySet()) {
            Map.Entry entry = (Map.Entry) entryObj;
            Object key = entry.getKey();
            Object value = entry.getValue();

            Object realValue = Reflection.castGetDeclaredFieldRecursiveByPath("value", value);
            hashMap.put(String.valueOf(key), realValue);
        }
        return hashMap;
    }

    private static final Set<String> ALLOWED_2_6_EXPLAINS = new HashSet<String>(Arrays.asList("aggregate", "find"));
    private static final Set<String> ALLOWED_3_0_EXPLAINS = new HashSet<String>(Arrays.asList("count", "group", "find", "delete", "deleteMany", "deleteOne", "update", "updateOne", "updateMany", "replaceOne"));
    private static final Set<String> ALLOWED_3_2_EXPLAINS = new HashSet<String>(Arrays.asList("distinct", "findAndModify", "findOneAndDelete", "findOneAndUpdate", "findOneAndReplace"));

    /**
     * Each name set has its own version gate through MongoVersion.isGreater. A query name is
     * accepted when any single gate passes and its set contains the name; for example, "find"
     * appears in both the 2.6 and 3.0 sets, so either gate can allow it.
     */
    public static boolean canRunExplain(String query, int major, int minor) {
        MongoVersion mongoVersion = new MongoVersion(major, minor);

        // check 2.6
        if (mongoVersion.isGreater(2, 6) && ALLOWED_2_6_EXPLAINS.contains(query)) {
            return true;
        }

        // check 3.0
        if (mongoVersion.isGreater(3, 0) && ALLOWED_3_0_EXPLAINS.contains(query)) {
            return true;
        }

        // check 3.2
        if (mongoVersion.isGreater(3, 2) && ALLOWED_3_2_EXPLAINS.contains(query)) {
            return true;
        }

        return false;
    }

    public static Long getTransactionId(Object from) {
        return (Long) Reflection.castGetDeclaredFieldRecursiveByPath(TRANSACTION_ID_FIELD_NAME, from);
    }

    /**
     * Each thread starts unsuppressed. off and on just overwrite the flag and don't count, so one
     * on() undoes any number of earlier off() calls.
     */
    private static final ThreadLocal<Boolean> SUPPRESS_MONGO_POINTCUTS = new ThreadLocal<Boolean>() {
        @Override
        protected Boolean initialValue() {
            return false;
        }
    };

    /**
     * Whether mongo pointcuts are active for this execution
     */
    public static boolean isOn() {
        // Both the global config switch and this thread's flag must allow it; either one can turn
        // reporting off.
        return MongoDBConfig.advancedMongoTransactionsCutsActive() && !SUPPRESS_MONGO_POINTCUTS.get();
    }

    public static void off() {
        SUPPRESS_MONGO_POINTCUTS.set(true);
    }

    public static void on() {
        SUPPRESS_MONGO_POINTCUTS.set(false);
    }

    /**
     * Wraps the query as an explain command holding the configured verbosity, plus $readPreference
     * when one is given, then builds the driver's document type through its Map constructor.
     */
    public static Object prepareDBQuery(Object query, Class<?> targetClass, Map readPref) {
        HashMap<String, Object> explainQuery = new HashMap<String, Object>();
        String explainLevel = MongoDBConfig.getExplainLevel();
        explainQuery.put("explain", query);
        explainQuery.put("verbosity", explainLevel);
        if (readPref != null) {
            explainQuery.put("$readPreference", readPref);
        }
        return newObject(targetClass, explainQuery);
    }

    public static Object newObject(Class<?> aClass, Map explain) {
        try {
            // getConstructor finds only public constructors; any failure is logged and yields null
            // instead of throwing.
            Constructor<?> constructor = aClass.getConstructor(Map.class);
            return constructor.newInstance(explain);
        } catch (Exception e) {
            FusionLoggerServiceHook.getLogger().log("pointcuts", Level.WARNING, "Cannot create object: " + aClass.getName(), e);
            return null;
        }
    }

    /**
     * Copies the concern's w, wTimeout and journal fields into a map under the keys w, wtimeout
     * and j, leaving out null ones. For example, only w=1 set gives {w=1}, and nothing set gives
     * null.
     */
    public static Map writeConcernAsMap(Object writeConcern) {
        Map<String, Object> writeConcernMap = new HashMap<String, Object>();
        Object w = Reflection.castGetDeclaredFieldRecursiveByPath("w", writeConcern);
        Object wTimeOut = Reflection.castGetDeclaredFieldRecursiveByPath("wTimeout", writeConcern);
        Object j = Reflection.castGetDeclaredFieldRecursiveByPath("journal", writeConcern);
        if (w != null) {
            writeConcernMap.put("w", w);
        }
        if (wTimeOut != null) {
            writeConcernMap.put("wtimeout", wTimeOut);
        }
        if (j != null) {
            writeConcernMap.put("j", j);
        }
        if (writeConcernMap.size() == 0) return null;
        return writeConcernMap;
    }

    public static void runQueryOnMongoVersion3Server(Object command, BaseTransaction transaction, String explainLevel, String dbName, String colName, String connection, ClassLoader classLoader) {
        // The client is expected as a WeakReference under the "__mongo" internal property; without
        // it, no explain is run.
        Object mongoWeak = transaction.getInternalProperty("__mongo");
        if (mongoWeak == null) {
            return;
        }
        Object realMongoObj = ((WeakReference) mongoWeak).get();
        // The database lookup happens before suppression is turned on and outside the try block
        // below.
        Object database = Reflection.castCallDeclaredMethod("getDatabase", new Object[]{dbName}, realMongoObj, new Class[]{String.class});

        // Suppression is on while the explain command runs, and finally always turns it off again,
        // even when the command fails.
        off();
        try {
            Class<?> bson = Class.forName("org.bson.conversions.Bson", false, classLoader);
            long start = System.nanoTime();
            // getMethod also finds public inherited methods; the Bson parameter type comes from
            // the given class loader, so the command must be a Bson from that same loader.
            Method runCommand = database.getClass().getMethod("runCommand", bson);
            runCommand.setAccessible(true);
            Object explainResutls = runCommand.invoke(database, command);
            // start and end are nanoTime readings, so only their difference is meaningful.
            long end = System.nanoTime();

            HashMap<Object, Object> payload = new HashMap<Object, Object>();
            payload.put("start", start);
            payload.put("end", end);
            payload.put("explainLevel", explainLevel);
            payload.put("collName", colName);
            payload.put("dbName", dbName);
            payload.put("connection", connection);
            // Both the command and its result are copied into plain maps before being attached; a
            // value that isn't a Map is recorded as null.
            payload.put("query", copyBasicDbObject(command));
            payload.put("results", copyBasicDbObject(explainResutls));
            transaction.addContext(new Context("com.valbevan.fusionreactor.plugin.MongoQueryPlanContext", "QueryPlan", payload));
        } catch (Exception e) {
            // Any failure is logged at WARNING, and no plan context is added for this operation.
            FusionLoggerServiceHook.getLogger().log("pointcuts", Level.WARNING, String.format("Cannot perform explain on operation; %s %s %s", connection, dbName, colName), e);
        } finally {
            on();
        }
    }
}
