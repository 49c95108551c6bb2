package com.valbevan.fusionreactor.plugin.toolkit.json.serializers;

import com.valbevan.apm.transit.txn.BaseTransaction;

import java.util.List;
import java.util.Map;

/**
 * Serializes transactions (with the registered {@link ITransactionSerializer}s and
 * {@link ITransactionContextSerializer}s), an OSGi service of the core.
 * <p>
 * The options are given by their keys (values are ignored unless said otherwise):
 * <ul>
 * <li>{@link #OPT_OBFUSCATE}: leave out or mask data that may be sensitive;</li>
 * <li>{@link #OPT_CUSTOM_VISITOR}: the value, a
 * {@link com.valbevan.apm.transit.txn.TransactionTraverser.TransactionVisitor}, visits every
 * transaction tree before it is serialized (for example to mark transactions as culled);</li>
 * <li>{@link #OPT_CULL_MASTERS}: master transactions marked as culled are left out too (else only
 * culled children are);</li>
 * <li>{@link #OPT_OUTPUT_ADVISE_CULL_COUNT}: report the number of transactions left out in the
 * options map, as an Integer under {@link #OPT_OUTPUT_CULL_COUNT};</li>
 * <li>{@link #OPT_CALCULATE_DEEP_SIZE}, {@link #OPT_CALCULATE_SHALLOW_SIZE}: passed on to the
 * serializers.</li>
 * </ul>
 * A transaction is culled (left out) when it carries the internal property
 * {@link #CULLED_MARKER}, or when the limit of transactions is reached; a serialized transaction
 * whose children were culled gets their number under
 * {@link DefaultTransactionSerializer#KEY_CULLED_CHILDREN}, and the internal property
 * {@link #CULLED_COUNT_MARKER}.
 */
public interface ITransactionSerializerService {

    public static final String OPT_OBFUSCATE = "OPT_OBFUSCATE";
    public static final String OPT_CALCULATE_DEEP_SIZE = "OPT_CALCULATE_DEEP_SIZE";
    public static final String OPT_CALCULATE_SHALLOW_SIZE = "OPT_CALCULATE_SHALLOW_SIZE";
    public static final String OPT_CUSTOM_VISITOR = "OPT_CUSTOM_VISITOR";
    public static final String OPT_CULL_MASTERS = "OPT_CULL_MASTERS";
    public static final String OPT_OUTPUT_ADVISE_CULL_COUNT = "OPT_OUTPUT_ADVISE_CULL_COUNT";
    public static final String OPT_OUTPUT_CULL_COUNT = "OPT_OUTPUT_CULL_COUNT";

    /**
     * The internal transaction property that marks a transaction as culled.
     */
    public static final String CULLED_MARKER = "dp.culled";

    /**
     * The internal transaction property that holds the number of culled children.
     */
    public static final String CULLED_COUNT_MARKER = "dp.culled.txncount";

    /**
     * Serializes one transaction.
     *
     * @param txn     the transaction
     * @param recurse true to serialize its children too, recursively, under
     *                {@link DefaultTransactionSerializer#KEY_CHILDREN}
     * @param limit   the most transactions to serialize (the transaction itself included); -1 for
     *                no limit
     * @param options the options, or null for none
     * @return the serialized transaction, or null if it could not be serialized
     */
    public Map<String, Object> serialize(BaseTransaction txn, boolean recurse, int limit, Map<String, Object> options);

    /**
     * Serializes a list of transactions, in order; the limit counts over the whole list.
     *
     * @see #serialize(BaseTransaction, boolean, int, Map)
     */
    public List<Map<String, Object>> serialize(List<BaseTransaction> txns, boolean recurse, int limit,
                                               Map<String, Object> options);
}
