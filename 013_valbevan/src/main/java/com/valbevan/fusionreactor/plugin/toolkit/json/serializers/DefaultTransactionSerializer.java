package com.valbevan.fusionreactor.plugin.toolkit.json.serializers;

import com.valbevan.apm.transit.api.Aggregate;
import com.valbevan.apm.transit.txn.ApplicationName;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.apm.transit.txn.TransactionName;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.osgi.framework.BundleContext;

/**
 * Serializes the fields every transaction has; the base of the flavor-specific serializers, and
 * what the {@link ITransactionSerializerService} uses for flavors without a serializer of their
 * own. The keys are the KEY_ constants; a key whose value is unknown is left out.
 */
public class DefaultTransactionSerializer implements ITransactionSerializer {

    /** The full transaction id. */
    public static final String KEY_ID = "id";
    /** The flavor. */
    public static final String KEY_FLAVOR = "fl";
    /** The sub flavor. */
    public static final String KEY_SUB_FLAVOR = "sfl";
    /** The start time, in ms since the epoch. */
    public static final String KEY_START = "st";
    /** The end time, in ms since the epoch, once finished. */
    public static final String KEY_END = "et";
    /** The duration, in ms (so far, while running). */
    public static final String KEY_DURATION = "dur";
    /** The status. */
    public static final String KEY_STATUS = "sts";
    /** The id of the thread that ran it. */
    public static final String KEY_THREAD_ID = "tid";
    /** The name of the thread that ran it. */
    public static final String KEY_THREAD_NAME = "tn";
    /** The application name. */
    public static final String KEY_APPLICATION = "app";
    /** The transaction name. */
    public static final String KEY_NAME = "txnn";
    /** The description (the secure description when obfuscating). */
    public static final String KEY_DESCRIPTION = "desc";
    /** The CPU time, in ms. */
    public static final String KEY_CPU = "cpu";
    /** True for a master (top level) transaction. */
    public static final String KEY_MASTER = "mst";
    /** The error text, when in error. */
    public static final String KEY_ERROR = "err";
    /** The aggregates: a list of maps of id, count, min, max, mean and sum. */
    public static final String KEY_AGGREGATES = "agg";
    /** The serialized children (added by the serializer service). */
    public static final String KEY_CHILDREN = "ch";
    /** The number of children left out (added by the serializer service). */
    public static final String KEY_CULLED_CHILDREN = "cull";
    /** The serialized contexts, by context id (added by the serializer service). */
    public static final String KEY_CONTEXTS = "ctx";

    public Map<String, Object> serialize(BaseTransaction txn, Map<String, Object> options, BundleContext bundleContext)
            throws SerializerException {
        if (txn == null) {
            throw new SerializerException("No transaction to serialize");
        }
        boolean obfuscate = options != null && options.containsKey(ITransactionSerializerService.OPT_OBFUSCATE);

        Map<String, Object> map = new LinkedHashMap<String, Object>();
        map.put(KEY_ID, txn.getFullTransactionId());
        putIfNotNull(map, KEY_FLAVOR, txn.getFlavor());
        putIfNotNull(map, KEY_SUB_FLAVOR, txn.getSubFlavour());
        map.put(KEY_START, txn.getStartTime());
        if (txn.isFinished()) {
            map.put(KEY_END, txn.getEndTime());
        }
        map.put(KEY_DURATION, txn.getDuration());
        if (txn.getStatus() != null) {
            map.put(KEY_STATUS, txn.getStatus().toString());
        }
        map.put(KEY_THREAD_ID, txn.getThreadId());
        putIfNotNull(map, KEY_THREAD_NAME, txn.getThreadName());
        ApplicationName app = txn.getApplicationName();
        if (app != null) {
            putIfNotNull(map, KEY_APPLICATION, app.getName());
        }
        TransactionName name = txn.getTransactionName();
        if (name != null) {
            putIfNotNull(map, KEY_NAME, name.getName());
        }
        putIfNotNull(map, KEY_DESCRIPTION, obfuscate ? txn.getSecureDescription() : txn.getDescription());
        map.put(KEY_CPU, txn.getTransactionCPUTime());
        map.put(KEY_MASTER, txn.isMasterTransaction());
        if (txn.isInError()) {
            putIfNotNull(map, KEY_ERROR, txn.getErrorString());
        }

        List<Aggregate> aggregates = txn.getAggregates();
        if (aggregates != null && !aggregates.isEmpty()) {
            List<Map<String, Object>> list = new ArrayList<Map<String, Object>>(aggregates.size());
            for (Aggregate aggregate : aggregates) {
                Map<String, Object> a = new LinkedHashMap<String, Object>();
                a.put("id", aggregate.getId());
                a.put("count", aggregate.getCount());
                a.put("min", aggregate.getMin());
                a.put("max", aggregate.getMax());
                a.put("mean", aggregate.getMean());
                a.put("sum", aggregate.getSum());
                list.add(a);
            }
            map.put(KEY_AGGREGATES, list);
        }
        return map;
    }

    private static void putIfNotNull(Map<String, Object> map, String key, Object value) {
        if (value != null) {
            map.put(key, value);
        }
    }
}
