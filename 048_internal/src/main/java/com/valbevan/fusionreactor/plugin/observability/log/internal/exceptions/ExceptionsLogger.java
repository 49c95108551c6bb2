/*
 * Receives throwables trapped inside transactions and sends each one to the logger service as a
 * SEVERE "fr-exception" entry, but only when capture is enabled. A JVM system property, read once
 * in `activate`, decides first whenever it is present. Otherwise the "logging.capture.exceptions"
 * configuration value decides. That value defaults to false on ColdFusion servers and to true
 * elsewhere. The OSGi runtime supplies the logger, server lookup and configuration through the
 * bind and unbind methods.
 */
package com.valbevan.fusionreactor.plugin.observability.log.internal.exceptions;

import com.valbevan.apm.transit.api.ITransactionErrorListener;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.capi.log.IFusionLoggerService;
import com.valbevan.fusionreactor.osgi.configuration.IConfiguration;
import com.valbevan.fusionreactor.server.discovery.api.IServerLookup;
import com.valbevan.fusionreactor.server.discovery.api.Server;

import java.util.logging.Level;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.Service;
import org.osgi.service.component.ComponentContext;

/**
 * This listener provides support for the TransactionErrorListener ICAPI.
 */
@Component(policy = ConfigurationPolicy.IGNORE, immediate = true)
@Service(ITransactionErrorListener.class)
public class ExceptionsLogger implements ITransactionErrorListener {

    /**
     * Only consulted when `jvmArgumentExists` is true. The true default matters only until
     * `activate` parses the property.
     */
    private boolean enableExceptions = true;
    private boolean jvmArgumentExists = false;
    // reference to the log service
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    protected volatile IFusionLoggerService logService;
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private volatile IServerLookup serverLookup;
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private IConfiguration configuration;

    /**
     * The property is read once, so changing it later has no effect until the component is
     * activated again.
     */
    protected void activate(ComponentContext context) {
        String enableExceptionsProperty = System.getProperty("fr.observability.log.exceptions.enable", null);
        jvmArgumentExists = enableExceptionsProperty != null;
        if (jvmArgumentExists) {
            // `parseBoolean` returns true only for "true" in any letter case. Any other value,
            // such as "yes" or "1", turns capture off.
            enableExceptions = Boolean.parseBoolean(enableExceptionsProperty);
        }
    }

    /**
     * Called when there was an exception trapped.
     *
     * @param txn         the transaction the throwable was trapped in
     * @param e           the trapped throwable
     * @param objectState the context of the trapped throwable
     */
    @Override
    public void setTrappedThrowable(BaseTransaction txn, Throwable e, Object objectState) {
        // The JVM property overrides configuration. For example, a property value of "false"
        // suppresses logging even when the configuration says true.
        if (jvmArgumentExists) {
            if (enableExceptions) {
                logException(txn, e);
            }
        } else if (configuration != null) {
            // If `serverLookup` is unbound, the non-ColdFusion branch runs and its default of true
            // applies.
            if (serverLookup != null && Server.COLDFUSION.equals(serverLookup.getServer().getServer())) {
                if (configuration.getBooleanValueOrDefault("logging.capture.exceptions", false)) {
                    logException(txn, e);
                }
            } else if (configuration.getBooleanValueOrDefault("logging.capture.exceptions", true)) {
                logException(txn, e);
            }
        }
    }

    /**
     * `txn` must be non-null, because its id is formatted into the message with %d.
     */
    private void logException(final BaseTransaction txn, final Throwable e) {
        // Logged at SEVERE under the "fr-exception" name, with the transaction id in the message
        // and the throwable attached. The timestamp is taken at logging time, not when the
        // exception was trapped.
        logService.log("fr-exception", true, Level.SEVERE,
                String.format("Transaction %d resulted in an exception: ", txn.getTransactionId()), e);
    }

    @SuppressWarnings("unused")
    protected void bindLogService(IFusionLoggerService logService) {
        this.logService = logService;
    }

    @SuppressWarnings("unused")
    protected void unbindLogService(IFusionLoggerService logService) {
        // The field is cleared only when the departing service is the one currently held. A
        // replacement that was bound before the old one was unbound is therefore kept.
        if (this.logService == logService) {
            this.logService = null;
        }
    }

    @SuppressWarnings("unused")
    protected void bindServerLookup(IServerLookup serverLookup) {
        this.serverLookup = serverLookup;
    }

    @SuppressWarnings("unused")
    protected void unbindServerLookup(IServerLookup serverLookup) {
        if (this.serverLookup == serverLookup) {
            this.serverLookup = null;
        }
    }

    @SuppressWarnings("unused")
    protected void bindConfiguration(IConfiguration configuration) {
        this.configuration = configuration;
    }

    @SuppressWarnings("unused")
    protected void unbindConfiguration(IConfiguration configuration) {
        if (this.configuration == configuration) {
            this.configuration = null;
        }
    }
}
