/*
 * Declares a tracing contract in which spans, contexts and scopes are untyped Objects, so callers
 * keep them opaque and pass them back to the same implementation's methods.
 */
package com.valbevan.fusionreactor.plugin.observability.api.trace;

import com.valbevan.apm.transit.txn.BaseTransaction;

import java.util.Collection;
import java.util.Map;

public interface ITraceAPI {

    String getTraceID();

    String getSpanID();

    String getTraceFlags();

    /**
     * Returns a boxed Boolean rather than boolean, so callers must allow for a null result before
     * unboxing it.
     */
    Boolean isSampled();

    void trackEvent(Object span, String name, Map<String, Object> attributes, long timestamp);

    Object getCurrentSpan();

    Object startSpan(BaseTransaction transaction, Object parent, boolean active, String name);

    Object getCurrentContext();

    Object makeContextCurrent(Object context);

    Object makeSpanCurrent(Object span);

    void closeScope(Object scope);

    boolean shouldPropagateContext(Object context, Object closed);

    boolean shouldPropagateContext(Object span);

    Object getTrackedSpan(BaseTransaction foregroundParent);

    Collection<String> getPropagationHeaderKeys();
}
