package com.valbevan.fusionreactor.gcs.signal.api.responders;

import java.util.List;

/**
 * The Message Transport options supplier indicates to the transport mechanism the options to be applied to the GCS messages.
 */
public interface IMessageTransportOptionsSupplier {
    /**
     * Gets the message transport options that have been requested to be applied to the messages.
     *
     * @return the transport options recommended to be applied to the GCS message.
     */
    List<EMessageTransportOption> getMessageTransportOptions();
}
