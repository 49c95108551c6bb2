package com.valbevan.fusionreactor.plugin.observability.log.internal.shipper;

import com.valbevan.fusionreactor.config.Validation.ConfigurationInvalidException;
import com.valbevan.fusionreactor.config.osgi.IConfiguration;
import com.valbevan.fusionreactor.plugin.observability.api.log.FrLogDataType;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.Service;
import org.osgi.service.log.LogService;

/**
 * Keeps the log group shipping settings in the reactor configuration; a group is shipped until it
 * is switched off.
 */
@Component(policy = ConfigurationPolicy.IGNORE, immediate = true)
@Service(ILogGroupConfig.class)
public class LogGroupConfig implements ILogGroupConfig {

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private volatile IConfiguration configuration;

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private volatile LogService logService;

    @Override
    public boolean shouldShipLog(FrLogDataType dataType) {
        if (dataType == null) {
            return true;
        }
        switch (dataType) {
            case CRASH_PROTECTION:
                return Boolean.parseBoolean(getCrashProtectionLogsShipping());
            case TRANSACTION:
                return Boolean.parseBoolean(getTransactionLogsShipping());
            case METRIC:
                return Boolean.parseBoolean(getMetricLogsShipping());
            case SUPPORT:
                return Boolean.parseBoolean(getSupportLogsShipping());
            default:
                return true;
        }
    }

    @Override
    public String getCrashProtectionLogsShipping() {
        return get(CRASH_PROTECTION_PROPERTY);
    }

    @Override
    public void setCrashProtectionLogsShipping(String enabled) {
        set(CRASH_PROTECTION_PROPERTY, enabled);
    }

    @Override
    public String getTransactionLogsShipping() {
        return get(TRANSACTION_PROPERTY);
    }

    @Override
    public void setTransactionLogsShipping(String enabled) {
        set(TRANSACTION_PROPERTY, enabled);
    }

    @Override
    public String getMetricLogsShipping() {
        return get(METRIC_PROPERTY);
    }

    @Override
    public void setMetricLogsShipping(String enabled) {
        set(METRIC_PROPERTY, enabled);
    }

    @Override
    public String getSupportLogsShipping() {
        return get(SUPPORT_PROPERTY);
    }

    @Override
    public void setSupportLogsShipping(String enabled) {
        set(SUPPORT_PROPERTY, enabled);
    }

    private String get(String property) {
        return configuration.getStringValue(property, Boolean.TRUE.toString());
    }

    private void set(String property, String enabled) {
        if (enabled == null) {
            return;
        }
        try {
            configuration.setValue(property, String.valueOf(Boolean.parseBoolean(enabled)));
        } catch (ConfigurationInvalidException e) {
            logService.log(LogService.LOG_WARNING, "Could not save " + property + " to reactor.conf");
        }
    }

    protected void bindConfiguration(IConfiguration configuration) {
        this.configuration = configuration;
    }

    protected void unbindConfiguration(IConfiguration configuration) {
        if (this.configuration == configuration) {
            this.configuration = null;
        }
    }

    protected void bindLogService(LogService logService) {
        this.logService = logService;
    }

    protected void unbindLogService(LogService logService) {
        if (this.logService == logService) {
            this.logService = null;
        }
    }
}
