package com.valbevan.fusionreactor.gcs.client.impl.push.datapack;

import com.valbevan.apm.metro.api.AggregatePackage;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.gcs.client.api.Datapack;
import com.valbevan.fusionreactor.plugin.toolkit.json.serializers.ITransactionSerializerService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The data of one application in a datapack: its error count and throughput, the throughput per
 * transaction flavor and sub flavor, per transaction name, and the transactions kept whole.
 */
public class DatapackApp {

    /**
     * The id of the application throughput aggregate.
     */
    public static final String METRIC_THROUGHPUT = "/app/throughput";

    /**
     * The most transactions serialized for one kept transaction tree (the master included).
     */
    private static final int ITT_SERIALIZE_LIMIT = 100;

    private final String name;
    private final ITransactionSerializerService tss;
    private final boolean obfuscate;
    private int appErrorCount = 0;
    private final Map<String, AggregatePackage> appAggregates = new LinkedHashMap<String, AggregatePackage>();
    private final Map<String, Map<String, AggregatePackage>> appFlavorTracker = new LinkedHashMap<String, Map<String, AggregatePackage>>();
    private final Map<String, AggregatePackage> appTxnAggregates = new LinkedHashMap<String, AggregatePackage>();
    private final Map<String, Long> appTxnErrorCounts = new LinkedHashMap<String, Long>();
    private final AppTxnStore appTxnStore = new AppTxnStore();

    /**
     * @param name      the application name
     * @param tss       serializes the kept transactions
     * @param obfuscate true to obfuscate the kept transactions' details
     */
    public DatapackApp(String name, ITransactionSerializerService tss, boolean obfuscate) {
        this.name = name;
        this.tss = tss;
        this.obfuscate = obfuscate;
    }

    /**
     * Adds a closed master transaction: its errors, its duration to the application, flavor and
     * transaction aggregates, and the transaction itself when the policy keeps it.
     */
    public void process(BaseTransaction txn, Datapack.TransactionStoragePolicy policy) {
        long duration = txn.getDuration();
        int errors = txn.getErrorQuantity();
        String txnName = txn.getTransactionName().getName();

        appErrorCount += errors;
        Long current = appTxnErrorCounts.get(txnName);
        appTxnErrorCounts.put(txnName, current == null ? (long) errors : current + errors);

        aggregate(appAggregates, METRIC_THROUGHPUT).update(duration);
        aggregate(appTxnAggregates, txnName).update(duration);

        String flavor = String.valueOf(txn.getFlavor());
        Map<String, AggregatePackage> subFlavors = appFlavorTracker.get(flavor);
        if (subFlavors == null) {
            subFlavors = new LinkedHashMap<String, AggregatePackage>();
            appFlavorTracker.put(flavor, subFlavors);
        }
        aggregate(subFlavors, String.valueOf(txn.getSubFlavour())).update(duration);

        if (policy != null && policy.admit(txn)) {
            appTxnStore.store(txn);
        }
    }

    private static AggregatePackage aggregate(Map<String, AggregatePackage> map, String key) {
        AggregatePackage ap = map.get(key);
        if (ap == null) {
            ap = new AggregatePackage();
            map.put(key, ap);
        }
        return ap;
    }

    public String getName() {
        return name;
    }

    public int getAppErrorCount() {
        return appErrorCount;
    }

    /**
     * @return the application aggregates by id ({@link #METRIC_THROUGHPUT})
     */
    public Map<String, AggregatePackage> getAppAggregates() {
        return appAggregates;
    }

    /**
     * @return the throughput by flavor, then by sub flavor
     */
    public Map<String, Map<String, AggregatePackage>> getAppFlavorTracker() {
        return appFlavorTracker;
    }

    /**
     * @return the throughput by transaction name
     */
    public Map<String, AggregatePackage> getAppTxnAggregates() {
        return appTxnAggregates;
    }

    /**
     * @return the error count by transaction name
     */
    public Map<String, Long> getAppTxnErrorCounts() {
        return appTxnErrorCounts;
    }

    public AppTxnStore getAppTxnStore() {
        return appTxnStore;
    }

    /**
     * Serializes the kept transactions, with their children.
     *
     * @return one map per kept transaction; empty when none was kept
     */
    public List<Map<String, Object>> getInterestingTransactionsJsonList() {
        List<BaseTransaction> transactions = appTxnStore.getTransactions();
        if (transactions.isEmpty() || tss == null) {
            return new ArrayList<Map<String, Object>>();
        }
        Map<String, Object> options = new HashMap<String, Object>();
        if (obfuscate) {
            options.put(ITransactionSerializerService.OPT_OBFUSCATE, null);
        }
        List<Map<String, Object>> serialized = tss.serialize(transactions, true, ITT_SERIALIZE_LIMIT, options);
        return serialized == null ? new ArrayList<Map<String, Object>>() : serialized;
    }

    /**
     * The transactions of the application kept whole in the pack.
     */
    public static class AppTxnStore {
        private final List<BaseTransaction> transactions = new ArrayList<BaseTransaction>();

        void store(BaseTransaction transaction) {
            transactions.add(transaction);
        }

        public int countStoredTransactions() {
            return transactions.size();
        }

        public List<BaseTransaction> getTransactions() {
            return new ArrayList<BaseTransaction>(transactions);
        }
    }
}
