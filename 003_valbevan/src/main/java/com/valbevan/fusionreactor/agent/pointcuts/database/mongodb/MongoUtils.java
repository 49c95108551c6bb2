/*
 * Helpers shared by the MongoDB pointcuts: rendering call arguments as length-capped JSON-like
 * text, deep-copying driver documents into plain maps and lists, naming write concerns, carrying a
 * transaction id on a thread or in a reflective field so callbacks can be linked to their parent
 * transaction, and running explain commands through version 3 drivers. Three ThreadLocals hold the
 * per-thread state: a date formatter, a pending transaction id, and a suppression flag.
 * runQueryOnMongoVersion3Server sets that flag around its own runCommand, so isOn reports false on
 * that thread while the explain runs and is switched back afterwards.
 */
package com.valbevan.fusionreactor.agent.pointcuts.database.mongodb;

import com.valbevan.apm.transit.api.Context;
import com.valbevan.apm.transit.api.ITransit;
import com.valbevan.apm.transit.api.hook.AgentImplementationHook;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.agent.utils.Reflection;
import com.valbevan.fusionreactor.capi.log.FusionLoggerServiceHook;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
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
     * Driver objects and transactions carry the parent transaction id under this name; it is read
     * and written by reflection and as a transaction property.
     */
    public final static String TRANSACTION_ID_FIELD_NAME = "$fusionreactorTransactionId";

    /**
     * Convert the input args into a JSON object string
     *
     * @param methodArgs  the args passed in to convert
     * @param limitLength The length limit on the json
     * @return the json string
     */
    public static String methodArgsToString(Object collectionImpl, Object[] methodArgs, int limitLength) {
        // A zero or negative limit returns an empty string, not "[]".
        if(limitLength <= 0) {
            return "";
        }

        final StringBuilder methodArgsString = new StringBuilder();
        methodArgsString.append('[');
        for (int i = 0; i < methodArgs.length; i++) {
            Object methodArg = methodArgs[i];
            if(i != 0) {
                // Passing limitLength - 1 keeps room for the closing bracket; with limit 10 and
                // the single argument "abcdefghij", "[" plus the quoted text is cut to 9
                // characters, the loop stops, and "]" makes exactly 10.
                if(appendUntilFull(methodArgsString, ",", limitLength - 1)) {
                    break;
                }
            }
            // The opening '[' already counts toward the length, since the cap compares the whole
            // builder.
            if(appendUntilFull(methodArgsString, methodArg, limitLength - 1, collectionImpl)) {
                break;
            }
        }
        methodArgsString.append(']');
        return methodArgsString.toString();
    }

    /**
     * Renders one value by type and returns true as soon as the cap is reached, so every caller
     * stops appending at once. Collections and arrays are written as bare comma-separated items
     * without brackets, maps get braces and colons, strings get quotes. The null test comes after
     * the instanceof tests, which are false for null, and before any getClass call.
     */
    private static boolean appendUntilFull(StringBuilder out, Object obj, int maxLen, Object collectionImpl) {
        if(obj instanceof Collection) {
            Collection collection = (Collection) obj;
            Iterator it = collection.iterator();
            while(it.hasNext()) {
                Object o = it.next();
                if(appendUntilFull(out, o, maxLen, collectionImpl)) {
                    return true;
                }
                if(it.hasNext() && appendUntilFull(out, ",", maxLen)) {
                    return true;
                }
            }
        } else if(obj instanceof Map) {
            if(appendUntilFull(out, "{", maxLen)) {
                return true;
            }
            Map<Object, Object> map = (Map<Object, Object>) obj;
            Iterator<Map.Entry<Object, Object>> it = map.entrySet().iterator();
            while(it.hasNext()) {
                Map.Entry<Object, Object> entry = it.next();
                if(appendUntilFull(out, entry.getKey(), maxLen, collectionImpl)) {
                    return true;
                }
                if(appendUntilFull(out, ":", maxLen)) {
                    return true;
                }
                if(appendUntilFull(out, entry.getValue(), maxLen, collectionImpl)) {
                    return true;
                }
                if(it.hasNext() && appendUntilFull(out, ",", maxLen)) {
                    return true;
                }
            }
            if(appendUntilFull(out, "}", maxLen)) {
                return true;
            }
        } else if(obj instanceof Object[]) {
            Object[] arr = (Object[]) obj;

            for (int i = 0; i < arr.length; i++) {
                if(i != 0 && appendUntilFull(out, ",", maxLen)) {
                    return true;
                }
                if(appendUntilFull(out, arr[i], maxLen, collectionImpl)) {
                    return true;
                }
            }
        } else if(obj instanceof String) {
            return appendUntilFull(out, "\"" + String.valueOf(obj) + "\"", maxLen);
        } else if(obj instanceof Number) {
            return appendUntilFull(out, String.valueOf(obj), maxLen);
        } else if(obj == null) {
            return appendUntilFull(out, "null", maxLen);
        } else if(obj instanceof Boolean) {
            return appendUntilFull(out, String.valueOf(obj), maxLen);
        } else if(obj instanceof Date) {
            Date d = (Date) obj;
            return appendUntilFull(out, formatDate(d), maxLen);
        } else if(obj instanceof Class) {
            return appendUntilFull(out, ((Class<?>) obj).getName(), maxLen);

        } else if(isBson(obj)) {
            // Bson values are turned into documents through the collection when one is known;
            // otherwise their own toString is used.
            return appendUntilFull(out, toJson(obj, collectionImpl), maxLen);
        } else if(obj.getClass()
                     .getName()
                     .equals("org.bson.types.ObjectId")) {
            String s = String.valueOf(obj);
            return appendUntilFull(out, "ObjectId(" + s + ")", maxLen);
        } else if(obj.getClass()
                     .getName()
                     .startsWith("org.bson") &&
                  ((collectionImpl)== null)) {
            // Other org.bson types are shown by a reflectively read "value" field only when no
            // collection is given; with a collection they fall through to the class name below.
            Object value = Reflection.castGetDeclaredFieldRecursiveByPath("value", obj);
            String strValu = String.valueOf(value);
            return appendUntilFull(out, strValu, maxLen);
        } else {
            // Unknown types are rendered by class name only, so their contents never appear in the
            // text.
            return appendUntilFull(out, obj.getClass()
                                           .getName(), maxLen);
        }
        // Reached only when a collection, map or array finished without hitting the cap.
        return false;
    }

    /**
     * Without a collection to convert through, the object's own toString is the result.
     */
    private static String toJson(Object o, Object collectionImpl) {
        if(collectionImpl == null) {
            return o.toString();
        }
        try {
            // toBsonDocument is looked up by its single Bson parameter, resolved through the
            // collection's class loader; any failure falls to the Throwable branch and
            // yields a message instead of the value.
            Class<?> bson = Class.forName("org.bson.conversions.Bson", false, collectionImpl.getClass().getClassLoader());
            Method method = collectionImpl.getClass().getDeclaredMethod("toBsonDocument", bson);
            if (method != null) {
                method.setAccessible(true);
                Object bsonDocument = method.invoke(collectionImpl, o);
                return bsonDocument.toString();
            } else {
                return o.toString();
            }
        } catch (NoSuchMethodError nsme) {
            // A missing method raises NoSuchMethodException, which is not an Error, so it lands in
            // the Throwable branch and produces the message text.
            return o.toString();
        }catch (Throwable t) {
            return "Not convertible to json: (" + t.getMessage() + ")";
        }
    }

    /**
     * Only interfaces declared directly on the runtime class are checked; one inherited through a
     * superclass or a superinterface is not seen.
     */
    private static boolean isBson(Object o) {
        for (Class clazz : o.getClass()
                            .getInterfaces()) {
            if(clazz.getName()
                    .equals("org.bson.conversions.Bson")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Append to the StringBuilder up to the maxLen
     *
     * @param out    the StringBuilder being build
     * @param str    the string to append
     * @param maxLen the max len of json
     * @return value representing either full or not full
     */
    private static boolean appendUntilFull(StringBuilder out, String str, int maxLen) {
        // Returns false while everything fits; otherwise it copies only the characters that still
        // fit, e.g. builder length 7, cap 9 and "true" appends "tr" and returns true.
        if(out.length() + str.length() <= maxLen) {
            out.append(str);
            return false;
        } else {
            int left = maxLen - out.length();
            out.append(str, 0, left);
            return true;
        }
    }

    /**
     * Deep-copies a map-like driver document into a LinkedHashMap, keeping the source's iteration
     * order; anything that is not a Map returns null. Keys of nested maps and lists are turned
     * into strings with key + "", while keys of plain values are kept as they are.
     */
    public static Map<Object, Object> copyBasicDbObject(Object explain) {
        if(explain instanceof Map) {
            Map<Object, Object> map = new LinkedHashMap<Object, Object>();
            Set<Map.Entry> set = ((Map) explain).entrySet();
            for (Map.Entry entry : set) {
                Object key = entry.getKey();
                Object value = entry.getValue();
                if(value instanceof Map) {
                    map.put(key + "", copyBasicDbObject(value));
                } else if(value instanceof List) {
                    map.put(key + "", copyBasicDbList(value));
                } else if(value == null || value instanceof Boolean || value instanceof Number || value instanceof String) {
                    map.put(key, value);
                } else if(value.getClass()
                               .getName()
                               .equals("org.bson.BsonObjectId")) {
                    // An ObjectId wrapper becomes "ObjectId(<value>)", or the text "null" when its
                    // value field is empty.
                    Object val = Reflection.castGetDeclaredFieldRecursiveByPath("value", value);
                    if(val == null) {
                        map.put(key, "null");
                    } else {
                        map.put(key, "ObjectId(" + String.valueOf(val) + ")");
                    }
                } else if(value.getClass()
                               .getName()
                               .startsWith("org.bson")) {
                    Object va = Reflection.castGetDeclaredFieldRecursiveByPath("value", value);
                    map.put(key, va);
                } else {
                    // Values of any other type are stored as their string form so the copy holds
                    // no driver objects.
                    map.put(key, String.valueOf(value));
                }
            }
            return map;
        }
        return null;
    }

    /**
     * Same copy for lists; unlike the map copy, a null element becomes the string "null" rather
     * than null.
     */
    public static List<Object> copyBasicDbList(Object inputList) {
        if(inputList instanceof List) {
            List<Object> objects = new ArrayList<Object>();
            for (Object next : ((List<?>) inputList)) {
                if(next instanceof Map) {
                    objects.add(copyBasicDbObject(next));
                } else if(next instanceof List) {
                    objects.add(copyBasicDbList(next));
                } else if(next instanceof Boolean || next instanceof Number || next instanceof String) {
                    objects.add(next);
                } else {
                    objects.add(String.valueOf(next));
                }
            }
            return objects;
        }
        return null;
    }


    private static String formatDate(final Date date) {
        DateFormat dateFormat = threadLocalDataFormatter.get();
        return dateFormat.format(date);
    }

    /**
     * SimpleDateFormat cannot be shared between threads, so each thread gets its own instance; it
     * writes UTC with a literal Z, e.g. the epoch as 1970-01-01T00:00:00Z.
     */
    private static final ThreadLocal<DateFormat> threadLocalDataFormatter = new ThreadLocal<DateFormat>() {
        @Override
        public DateFormat get() {
            return super.get();
        }

        @Override
        protected DateFormat initialValue() {
            SimpleDateFormat dateFormat = new SimpleDateFormat(
                    "yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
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
    /**
     * Per-thread slot for the parent transaction id, null until set.
     */
    private static final ThreadLocal<Long> MONGO_TXN_ID = new ThreadLocal<Long>() {
        @Override
        protected Long initialValue() {
            return null;
        }
    };

    /**
     * A null id is ignored rather than clearing the slot; remove() is the way to clear it.
     */
    public static void set(Long transactionId) {
        if(transactionId == null) {
            return;
        }
        MONGO_TXN_ID.set(transactionId);
    }

    public static Long get() {
        return MONGO_TXN_ID.get();
    }

    public static void remove() {
        MONGO_TXN_ID.remove();
    }

    /**
     * Link the callback to the real transaction for the outgoing mongo call
     *
     * @param transaction the txn holding the callback
     */
    public static void linkToRealTxn(Object whereToGetId, BaseTransaction transaction) {
        // The cast means the field must hold a Long; a null id is passed on and ignored there.
        Long transactionId = (Long) Reflection.castGetDeclaredFieldRecursiveByPath(TRANSACTION_ID_FIELD_NAME, whereToGetId);
        linkToRealTxnDirectly(transactionId, transaction);
    }

    /**
     * Copy the stored transaction id from one object to another
     *
     * @param from the object holding the transaction id
     * @param to   the object to receive the transaction id
     */
    public static void transferTxnId(Object from, Object to) {
        // Unboxing into a long throws NullPointerException if the source object yields no id.
        long id = (Long) Reflection.castGetDeclaredFieldRecursiveByPath(TRANSACTION_ID_FIELD_NAME, from);
        Reflection.setDeclaredField(TRANSACTION_ID_FIELD_NAME, to, id);
    }

    /**
     * Link the callback to the real transaction for the outgoing mongo call
     *
     * @param transaction  the txn holding the callback
     * @param transactionId the id of the real txn
     */
    public static void linkToRealTxnDirectly(Long transactionId, BaseTransaction transaction) {
        // Nothing happens for a null id; otherwise the id is stored on the child even when no
        // parent transaction is found for it.
        if(transactionId != null) {
            transaction.setPropertyUnsafe(TRANSACTION_ID_FIELD_NAME, transactionId);
            ITransit transit = AgentImplementationHook.getTransit();
            if(transit != null) {
                BaseTransaction parent = transit.getTransaction(transactionId);
                // getTransaction may return null for an id that no longer resolves, in which case
                // no link is made.
                if(parent != null) {
                    parent._addLink(transaction);
                }
            }
        }
    }

    /**
     * Finds the constant name of a write concern by scanning the static _namedConcerns map for an
     * entry whose value equals it and upper-casing the key. A missing or unreadable field, or a
     * null map, switches to tryScan; a non-Map value or a map with no equal entry returns null
     * without scanning.
     */
    public static String getWriteConcernName(Object writeConcern) {
        Class<?> aClass = writeConcern.getClass();
        Field namedConcerns;
        try {
            namedConcerns = aClass.getDeclaredField("_namedConcerns");
        } catch (NoSuchFieldException e) {
            FusionLoggerServiceHook.getLogger()
                                   .log("pointcuts",
                                        Level.WARNING,
                                        "No such field _namedConcerns on class: " + aClass.getName(),
                                        e);
            return tryScan(writeConcern);
        }
        if(!namedConcerns.isAccessible()) {
            namedConcerns.setAccessible(true);
        }
        Object o;
        try {
            o = namedConcerns.get(null);
        } catch (IllegalAccessException e) {
            FusionLoggerServiceHook.getLogger()
                                   .log("pointcuts",
                                        Level.WARNING,
                                        "Cannot access field _namedConcerns from class: " + aClass.getName(),
                                        e);
            return tryScan(writeConcern);
        }
        if(o == null) {
            return tryScan(writeConcern);
        }
        if(o instanceof Map) {
            Set set = ((Map) o).entrySet();
            for (Object o1 : set) {
                Object key = ((Map.Entry) o1).getKey();
                Object value = ((Map.Entry) o1).getValue();
                if(writeConcern.equals(value)) {
                    return String.valueOf(key)
                                 .toUpperCase();
                }
            }
        }
        return null;
    }

    /**
     * Compares the concern with each public static field whose type is exactly its class,
     * including inherited public fields; the first equal one gives its upper-cased name, otherwise
     * null.
     */
    private static String tryScan(Object writeConcern) {
        Class<?> aClass = writeConcern.getClass();
        for (Field f : aClass.getFields()) {
            if(Modifier.isStatic(f.getModifiers())) {
                if(f.getType()
                    .equals(aClass)) {
                    String name = f.getName()
                                   .toUpperCase();
                    if(!(f.isAccessible())) {
                        f.setAccessible(true);
                    }
                    try {
                        if(writeConcern.equals(f.get(null))) {
                            return name;
                        }
                    } catch (IllegalAccessException e) {
                        FusionLoggerServiceHook.getLogger()
                                               .log("pointcuts",
                                                    Level.WARNING,
                                                    "Cannot get field " + name + " from object: " + aClass.getName(),
                                                    e);
                    }
                }
            }
        }
        return null;

    }

    /**
     * Copies each entry with its value replaced by that value's reflectively read "value" field
     * and its key turned into a string; the HashMap keeps no key order.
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

    /**
     * These are ops explain was enabled for in 2.6 drivers
     */
    private static final Set<String> ALLOWED_2_6_EXPLAINS = new HashSet<String>(Arrays.asList("aggregate",
                                                                                              "find"));
    /**
     * These are ops explain was enabled for in 3.0 drivers
     */
    private static final Set<String> ALLOWED_3_0_EXPLAINS = new HashSet<String>(Arrays.asList("count",
                                                                                              "group",
                                                                                              "find",
                                                                                              "delete",
                                                                                              "deleteMany",
                                                                                              "deleteOne",
                                                                                              "update",
                                                                                              "updateOne",
                                                                                              "updateMany",
                                                                                              "replaceOne"));
    /**
     * These are ops explain was enabled for in 3.2 drivers
     */
    private static final Set<String> ALLOWED_3_2_EXPLAINS = new HashSet<String>(Arrays.asList("distinct",
                                                                                              "findAndModify",
                                                                                              "findOneAndDelete",
                                                                                              "findOneAndUpdate",
                                                                                              "findOneAndReplace"));

    /**
     * isGreater is inclusive, so a 3.0 driver allows "count" through the 3.0 set while a 2.6
     * driver rejects it; 3.2 allows all three sets, e.g. "distinct" and "find".
     */
    public static boolean canRunExplain(String query, int major, int minor) {
        MongoVersion mongoVersion = new MongoVersion(major, minor);
        if(mongoVersion.isGreater(2, 6) && ALLOWED_2_6_EXPLAINS.contains(query)) {
            return true;
        }
        if(mongoVersion.isGreater(3, 0) && ALLOWED_3_0_EXPLAINS.contains(query)) {
            return true;
        }
        if(mongoVersion.isGreater(3, 2) && ALLOWED_3_2_EXPLAINS.contains(query)) {
            return true;
        }
        return false;
    }

    public static Long getTransactionId(Object from) {
        return (Long) Reflection.castGetDeclaredFieldRecursiveByPath(TRANSACTION_ID_FIELD_NAME, from);
    }

    private static final ThreadLocal<Boolean> SUPPRESS_MONGO_POINTCUTS = new ThreadLocal<Boolean>() {
        @Override
        protected Boolean initialValue() {
            return Boolean.FALSE;
        }
    };

    /**
     * True only when advanced transactions are enabled in configuration and this thread has not
     * called off().
     */
    public static boolean isOn() {
        return MongoDBConfig.advancedMongoTransactionsCutsActive() && !SUPPRESS_MONGO_POINTCUTS.get()
                                                                                               .booleanValue();
    }

    /**
     * The flag does not nest: an inner on() clears an outer off() on the same thread.
     */
    public static void off() {
        SUPPRESS_MONGO_POINTCUTS.set(true);
    }

    public static void on() {
        SUPPRESS_MONGO_POINTCUTS.set(false);
    }

    /**
     * Wraps a query as {explain: query, verbosity: level} plus $readPreference when given, then
     * builds the driver's own document type from that map.
     */
    public static Object prepareDBQuery(Object query, Class<?> targetClass, Map readPref) {
        Map<String, Object> explainQuery = new HashMap<String, Object>();
        String explainLevel = MongoDBConfig.getExplainLevel();
        explainQuery.put("explain", query);
        explainQuery.put("verbosity", explainLevel);

        if(readPref != null) {
            explainQuery.put("$readPreference", readPref);
        }
        return newObject(targetClass, explainQuery);
    }

    public static Object newObject(Class<?> aClass, Map explain) {
        try {
            // Needs a public constructor taking a Map; any failure is logged and null is returned.
            Constructor<?> constructor = aClass.getConstructor(Map.class);
            return constructor.newInstance(explain);
        } catch (Exception e) {
            //log
            FusionLoggerServiceHook.getLogger()
                                   .log("pointcuts", Level.WARNING, "Cannot create object: " + aClass.getName(), e);
        }
        return null;
    }


    /**
     * Reads w, wTimeout and journal by reflection and stores them under the command keys w,
     * wtimeout and j; returns null when none of the three is found.
     */
    public static Map writeConcernAsMap(Object writeConcern) {
        Map<String, Object> writeConcernMap = new HashMap<String, Object>();
        Object w = Reflection.castGetDeclaredFieldRecursiveByPath("w", writeConcern);
        Object wTimeOut = Reflection.castGetDeclaredFieldRecursiveByPath("wTimeout", writeConcern);
        Object j = Reflection.castGetDeclaredFieldRecursiveByPath("journal", writeConcern);
        if(w != null) {
            writeConcernMap.put("w", w);
        }
        if(wTimeOut != null) {
            writeConcernMap.put("wtimeout", wTimeOut);
        }
        if(j != null) {
            writeConcernMap.put("j", j);
        }
        if(writeConcernMap.size() == 0) {
            return null;
        }
        return writeConcernMap;
    }

    public static void runQueryOnMongoVersion3Server(Object command, BaseTransaction transaction, String explainLevel, String dbName, String colName, String connection, ClassLoader classLoader) {
        //MONGO3: We need to run an explain on version 3 mongo drivers
        Object mongoWeak = transaction.getInternalProperty("__mongo");
        if(mongoWeak == null) {
            return;
        }
        Object realMongoObj = ((WeakReference) mongoWeak).get();
        Object database = Reflection.castCallDeclaredMethod("getDatabase", new Object[]{dbName}, realMongoObj, new Class[]{String.class});
        // Suppression must start before the command runs and is cleared in finally, so the flag is
        // restored even when the explain fails.
        MongoUtils.off();
        try {
            Class<?> bson = Class.forName("org.bson.conversions.Bson", false, classLoader);
            // nanoTime values are only meaningful as a difference, so start and end are both
            // stored for the consumer to subtract.
            long start = System.nanoTime();
            Method runCommand = database.getClass().getMethod("runCommand", bson);
            runCommand.setAccessible(true);
            Object explainResutls = runCommand.invoke(database, command);
            long end = System.nanoTime();
            HashMap<Object, Object> payload = new HashMap<Object, Object>();
            payload.put("start", start);
            payload.put("end", end);
            payload.put("explainLevel", explainLevel);
            payload.put("collName", colName);
            payload.put("dbName", dbName);
            payload.put("connection", connection);
            payload.put("query", copyBasicDbObject(command));
            // The results are copied into plain maps; a result that is not a Map gives null here.
            payload.put("results", copyBasicDbObject(explainResutls));
            // Attaches the explain outcome to the transaction as a QueryPlan context; failures are
            // only logged, so the instrumented call itself is not affected.
            transaction.addContext(new Context("com.valbevan.fusionreactor.plugin.MongoQueryPlanContext", "QueryPlan", payload));
        } catch (Exception e) {
            FusionLoggerServiceHook.getLogger()
                                   .log("pointcuts",
                                        Level.WARNING,
                                        String.format("Cannot perform explain on operation; %s %s %s",
                                                      connection,
                                                      dbName,
                                                      colName),
                                        e);
        } finally {
            MongoUtils.on();
        }
    }
}
