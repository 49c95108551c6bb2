package com.valbevan.fusionreactor.plugin.observability.api.log;

import java.util.Map;
import java.util.logging.Level;

public interface ILogAPI {
    /**
     * Topic for log events; ACTIVATION_EVENT is a separate key from it.
     */
    String EVENT_TOPIC = "com/valbevan/fusionreactor/plugin/observability/api/log/ILogAPI";
    String ACTIVATION_EVENT = "observability.api.log.activation";

    /**
     * The ordering differs from the FusionReactorLogEntry constructor: scraped comes before
     * traceID, and a Throwable is taken instead of a thread.
     */
    void submitLog(
        String filepath,
        String filename,
        String text,
        Level level,
        Throwable stackTrace,
        boolean scraped,
        String traceID,
        Long timestamp,
        Map<String, String> structuredMetadata
    );

    /**
     * @param filepath source filepath
     * @return false if this filepath is known to be excluded/filtered by the destination
     */
    boolean shippingEnabledForLog(String filepath);

    /**
     * Filters by data category, independently of the filepath check above.
     */
    boolean shippingEnabledForLogDataType(FrLogDataType frDataType);
}
