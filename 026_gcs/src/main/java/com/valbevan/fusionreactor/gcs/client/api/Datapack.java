package com.valbevan.fusionreactor.gcs.client.api;

import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.config.osgi.IConfiguration;
import com.valbevan.fusionreactor.gcs.client.impl.push.datapack.DatapackApp;
import com.valbevan.fusionreactor.gcs.signal.api.utils.ApiUtils;
import com.valbevan.fusionreactor.plugin.toolkit.json.serializers.ITransactionSerializerService;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.osgi.service.component.ComponentContext;
import org.osgi.service.log.LogService;

/**
 * The data of one datapack period: the closed master transactions of the period, gathered per
 * application. The timestamp is the time the pack was started. Not thread safe: the datapack
 * component serializes the calls.
 */
public class Datapack {

    /**
     * The most applications tracked in one pack; transactions of further applications are left
     * out.
     */
    public static final String CONFIG_APP_LIMIT = "fr.gcs.app.limit";
    private static final int DEFAULT_APP_LIMIT = 100;

    /**
     * Whether transaction details sent in the pack are obfuscated.
     */
    public static final String CONFIG_OBFUSCATE = "fr.gcs.client.obfuscate.data";

    private final Date timestamp = new Date();
    private final LogService log;
    private final ITransactionSerializerService tss;
    private final boolean obfuscate;
    private final int appLimit;
    private final Map<String, DatapackApp> appMap = new LinkedHashMap<String, DatapackApp>();
    private final TransactionStoragePolicy transactionStoragePolicy;
    private boolean appLimitReported = false;

    /**
     * @param log           the log service
     * @param configuration the instance configuration (limits may also be given as system
     *                      properties of the same name)
     * @param context       the datapack component's context
     * @param tss           serializes the transactions kept in the pack
     */
    public Datapack(LogService log, IConfiguration configuration, ComponentContext context, ITransactionSerializerService tss) {
        this.log = log;
        this.tss = tss;
        this.obfuscate = configuration != null && configuration.getBooleanValue(CONFIG_OBFUSCATE, false);
        this.appLimit = readInt(configuration, CONFIG_APP_LIMIT, DEFAULT_APP_LIMIT);
        this.transactionStoragePolicy = new TransactionStoragePolicy(
                readInt(configuration, TransactionStoragePolicy.CONFIG_LIMIT, TransactionStoragePolicy.DEFAULT_LIMIT),
                readInt(configuration, TransactionStoragePolicy.CONFIG_THRESHOLD, TransactionStoragePolicy.DEFAULT_THRESHOLD));
    }

    /**
     * Reads a whole number from the system property, else the configuration, else the default; a
     * value that is not a number gives the default.
     */
    private static int readInt(IConfiguration configuration, String key, int defaultValue) {
        String value = ApiUtils.getConfigItem(configuration, key, key, String.valueOf(defaultValue));
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * Adds a closed master transaction to its application's data.
     */
    public void process(BaseTransaction transaction) {
        String appName = transaction.getApplicationName().getName();
        DatapackApp app = appMap.get(appName);
        if (app == null) {
            if (appMap.size() >= appLimit) {
                if (!appLimitReported) {
                    appLimitReported = true;
                    log.log(LogService.LOG_WARNING, "Datapack application limit (" + appLimit + ") reached; transactions of further applications are left out of this datapack.");
                }
                return;
            }
            app = new DatapackApp(appName, tss, obfuscate);
            appMap.put(appName, app);
        }
        app.process(transaction, transactionStoragePolicy);
    }

    public Date getTimestamp() {
        return timestamp;
    }

    /**
     * @return the applications of the pack by name, in the order they were first seen
     */
    public Map<String, DatapackApp> getAppMap() {
        return appMap;
    }

    public TransactionStoragePolicy getTransactionStoragePolicy() {
        return transactionStoragePolicy;
    }

    /**
     * Decides which transactions of a pack are kept whole (sent with their details, as
     * "interesting" transactions): those in error or slower than the threshold, up to a limit per
     * pack.
     */
    public static class TransactionStoragePolicy {

        public static final String CONFIG_LIMIT = "fr.gcs.itt.limit";
        public static final int DEFAULT_LIMIT = 20;

        /**
         * Duration in ms from which a transaction is kept.
         */
        public static final String CONFIG_THRESHOLD = "fr.gcs.itt.threshold";
        public static final int DEFAULT_THRESHOLD = 5000;

        private final int limit;
        private final long threshold;
        private int count = 0;

        public TransactionStoragePolicy(int limit, long threshold) {
            this.limit = limit;
            this.threshold = threshold;
        }

        /**
         * Tells whether the transaction is to be kept, counting it if so.
         */
        public boolean admit(BaseTransaction transaction) {
            if (count >= limit) {
                return false;
            }
            if (transaction.getErrorQuantity() > 0 || transaction.getDuration() >= threshold) {
                count++;
                return true;
            }
            return false;
        }

        /**
         * @return the number of transactions kept so far in the pack
         */
        public int getCount() {
            return count;
        }
    }
}
