package com.valbevan.fusionreactor.sdk.trace;

import com.valbevan.apm.transit.txn.BaseTransaction;

import io.opentelemetry.api.common.Attributes;
import io.opentelemetry.context.Context;

/**
 * Told of the start and the end of each traced transaction (registered as an OSGi service).
 */
public interface ITraceListener {

    /**
     * @param txn     the transaction that started
     * @param context the OpenTelemetry context of its span
     */
    default void onStart(BaseTransaction txn, Context context) {
    }

    /**
     * @param txn        the transaction that ended
     * @param attributes the semantic attributes of its span
     * @param context    the OpenTelemetry context of its span
     */
    void onEnd(BaseTransaction txn, Attributes attributes, Context context);
}
