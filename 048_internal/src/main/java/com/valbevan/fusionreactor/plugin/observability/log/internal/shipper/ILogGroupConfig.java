package com.valbevan.fusionreactor.plugin.observability.log.internal.shipper;

import com.valbevan.fusionreactor.plugin.observability.api.log.FrLogDataType;

/**
 * Switches the shipping of each group of logs (crash protection, transaction, metric and support
 * logs) on or off. The settings are the texts "true" and "false".
 */
public interface ILogGroupConfig {

    String CRASH_PROTECTION_PROPERTY = "log.shipping.crashprotection";
    String TRANSACTION_PROPERTY = "log.shipping.transaction";
    String METRIC_PROPERTY = "log.shipping.metric";
    String SUPPORT_PROPERTY = "log.shipping.support";

    /**
     * @param dataType the group of a log entry
     * @return whether logs of that group are shipped; groups without a setting always are
     */
    boolean shouldShipLog(FrLogDataType dataType);

    String getCrashProtectionLogsShipping();

    /**
     * @param enabled "true" or "false"; null leaves the setting as it is
     */
    void setCrashProtectionLogsShipping(String enabled);

    String getTransactionLogsShipping();

    void setTransactionLogsShipping(String enabled);

    String getMetricLogsShipping();

    void setMetricLogsShipping(String enabled);

    String getSupportLogsShipping();

    void setSupportLogsShipping(String enabled);
}
