package com.valbevan.fusionreactor.gcs.client.api.transport.manager;

import java.util.Date;

/**
 * Keeps the log of what happened to each datapack on its way to the Cloud: one entry per step.
 */
public interface IDatapackTransportLogManager {

    /**
     * Records one step of a datapack's transport.
     *
     * @param type              what happened
     * @param irmid             the id of the datapack message
     * @param datapackTimestamp the time of the datapack
     * @param transportName     the transport involved
     * @param transportPriority that transport's priority
     * @param receipt           the transport's receipt or other detail, or null
     */
    void log(ELogEntryType type, String irmid, Date datapackTimestamp, String transportName, int transportPriority, String receipt);

    /**
     * The steps of a datapack's transport.
     */
    enum ELogEntryType {
        /** The datapack was handed to a transport. */
        DATAPACK_TO_TRANSPORT,
        /** The transport delivered the datapack. */
        DATAPACK_OK,
        /** The transport could not deliver the datapack; it stays queued. */
        DATAPACK_REJECTED_BY_TRANSPORT,
        /** The server refused this client; nothing more is sent. */
        BLACKLISTED,
        /** The transport took the datapack and its outcome is not known yet. */
        INDETERMINATE
    }
}
