package com.valbevan.fusionreactor.gcs.client.impl.transport.manager;

import com.valbevan.fusionreactor.capi.log.IFusionLoggerService;
import com.valbevan.fusionreactor.gcs.client.api.transport.manager.IDatapackTransportLogManager;

import java.util.Date;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.Service;

/**
 * Writes the datapack transport log (datapack-transport): one line per step, made of the time
 * (ms), the log format, the step, the datapack irmid and time (ms), the transport name and
 * priority, and the quoted receipt.
 */
@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
@Service
public class DatapackTransportLogManager implements IDatapackTransportLogManager {

    public static final String LOG_PREFIX = "datapack-transport";

    public static final int LOG_FORMAT = 1;

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private IFusionLoggerService fls;

    @Override
    public void log(ELogEntryType type, String irmid, Date datapackTimestamp, String transportName, int transportPriority, String receipt) {
        IFusionLoggerService logger = fls;
        if (logger == null) {
            return;
        }
        logger.log(LOG_PREFIX, String.format("%d %d %s %s %d %s %d %s",
                System.currentTimeMillis(),
                LOG_FORMAT,
                type,
                irmid,
                datapackTimestamp == null ? -1L : datapackTimestamp.getTime(),
                logger.toLogQuotedString(transportName),
                transportPriority,
                logger.toLogQuotedString(receipt == null ? "" : receipt)));
    }

    protected void bindFls(IFusionLoggerService fls) {
        this.fls = fls;
    }

    protected void unbindFls(IFusionLoggerService fls) {
        if (this.fls == fls) {
            this.fls = null;
        }
    }
}
