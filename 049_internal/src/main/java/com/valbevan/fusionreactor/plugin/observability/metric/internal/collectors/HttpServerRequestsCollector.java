/*
 * Tracks WebRequest transactions with two instruments: an up-down counter of requests in flight
 * and a duration histogram in seconds. onStart builds method and scheme attributes, stores them
 * with the counter on the transaction under a per-class key, and then increments the counter.
 * onEnd reads that state back so it can decrement with exactly the same attributes, clears the
 * property, and records the duration. The pairing works only when onStart and onEnd receive the
 * same transaction object, and the attribute helpers need the required attributes to be built
 * first.
 */
package com.valbevan.fusionreactor.plugin.observability.metric.internal.collectors;

import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.sdk.attributes.otelsemantic.HttpSemanticAttributes;
import com.valbevan.fusionreactor.sdk.trace.ITraceListener;

import io.opentelemetry.api.common.AttributeKey;
import io.opentelemetry.api.common.Attributes;
import io.opentelemetry.api.incubator.metrics.ExtendedDoubleHistogramBuilder;
import io.opentelemetry.api.incubator.metrics.ExtendedLongUpDownCounterBuilder;
import io.opentelemetry.api.metrics.DoubleHistogram;
import io.opentelemetry.api.metrics.DoubleHistogramBuilder;
import io.opentelemetry.api.metrics.LongUpDownCounter;
import io.opentelemetry.api.metrics.LongUpDownCounterBuilder;
import io.opentelemetry.api.metrics.Meter;
import io.opentelemetry.context.Context;
import io.opentelemetry.semconv.ErrorAttributes;
import io.opentelemetry.semconv.HttpAttributes;
import io.opentelemetry.semconv.NetworkAttributes;
import io.opentelemetry.semconv.UrlAttributes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class HttpServerRequestsCollector implements ITraceListener {
    /**
     * False unless the property is set to true. Turning it on adds http.route to the duration
     * keys, which can greatly increase the number of series.
     */
    private static final boolean USE_ALL_ATTRIBUTES = Boolean.parseBoolean(System.getProperty("fr.observability.metric.otel.requests.server.attributes.high_cardinality.enabled", Boolean.FALSE.toString()));


    /**
     * The simple class name is used as the key for this collector's per-transaction state, so it
     * must not clash with other users of the internal properties.
     */
    private static final String CONTEXT_KEY = HttpServerRequestsCollector.class.getSimpleName();



    /**
     * Set only when duration attribute advice was applied. When false, onEnd records only the
     * required attributes.
     */
    private final boolean useAttributes;
    private final DoubleHistogram serverRequestDuration;
    private final LongUpDownCounter serverActiveRequests;

    public HttpServerRequestsCollector(Meter otelMeter, List<AttributeKey<?>> requiredAttributes) {

        LongUpDownCounterBuilder activeRequestsBuilder = otelMeter.upDownCounterBuilder("http.server.active_requests")
                .setUnit("{requests}")
                .setDescription("Number of active HTTP server requests.");
        // The advised counter keys match the method and scheme that onStart adds to the required
        // attributes.
        if (activeRequestsBuilder instanceof ExtendedLongUpDownCounterBuilder) {
            final ArrayList<AttributeKey<?>> attributeKeys = new ArrayList<>(requiredAttributes);
            attributeKeys.addAll(Arrays.asList(
                    HttpAttributes.HTTP_REQUEST_METHOD,
                    UrlAttributes.URL_SCHEME
            ));

            ((ExtendedLongUpDownCounterBuilder) activeRequestsBuilder).setAttributesAdvice(attributeKeys);
        }

        serverActiveRequests = activeRequestsBuilder.build();

        DoubleHistogramBuilder builder = otelMeter.histogramBuilder("http.server.request.duration")
                .setUnit("s")
                .setDescription("Duration of HTTP server requests.")
                .setExplicitBucketBoundariesAdvice(CollectorUtils.DURATION_SECONDS_BUCKETS);
        // Attribute advice needs the incubator builder. Without it, the transaction's own
        // attributes are left out of the histogram.
        if (builder instanceof ExtendedDoubleHistogramBuilder) {
            useAttributes = true;
            ArrayList<AttributeKey<?>> attributeKeys = new ArrayList<>(requiredAttributes);
            attributeKeys.addAll(Arrays.asList(
                    HttpAttributes.HTTP_REQUEST_METHOD,
                    HttpAttributes.HTTP_RESPONSE_STATUS_CODE,
                    ErrorAttributes.ERROR_TYPE,
                    NetworkAttributes.NETWORK_PROTOCOL_NAME,
                    NetworkAttributes.NETWORK_PROTOCOL_VERSION,
                    UrlAttributes.URL_SCHEME
            ));
            if (USE_ALL_ATTRIBUTES) {
                attributeKeys.add(HttpAttributes.HTTP_ROUTE);
            }

            ((ExtendedDoubleHistogramBuilder) builder).setAttributesAdvice(attributeKeys);
        } else {
            useAttributes = false;
        }
        serverRequestDuration = builder.build();
    }

    @Override
    public void onStart(BaseTransaction txn, Context context) {
        // Other flavors are skipped in both callbacks, so only WebRequest transactions touch the
        // counter.
        if (!"WebRequest".equals(txn.getFlavor())) {
            return;
        }

        // The attributes are fixed at start: the required set plus the request method and URL
        // scheme.
        final Attributes attributes = CollectorUtils.withAttribute(
                HttpAttributes.HTTP_REQUEST_METHOD, HttpSemanticAttributes.getServerRequestMethod(txn),
                UrlAttributes.URL_SCHEME, HttpSemanticAttributes.getServerUrlScheme(txn)
        );

        // Storing the exact attributes lets onEnd subtract from the same series it added to. A
        // decrement with different attributes would leave the start series stuck above zero.
        txn.setInternalProperty(CONTEXT_KEY, new ActiveRequestState(attributes, serverActiveRequests));

        // Example: two concurrent GET https requests raise that series to 2, and each one's onEnd
        // brings it back down by 1.
        serverActiveRequests.add(1, attributes, context);
    }

    @Override
    public void onEnd(BaseTransaction txn, Attributes attrs, Context context) {
        if (!"WebRequest".equals(txn.getFlavor())) {
            return;
        }

        final Object onStartState = txn.getInternalProperty(CONTEXT_KEY);
        // If no state was stored for this transaction, no decrement happens, so the counter cannot
        // be driven below what onStart added.
        if (onStartState instanceof ActiveRequestState) {
            final ActiveRequestState state = (ActiveRequestState) onStartState;
            state.counter.add(-1, state.attributes, context);
        }
        // Clearing the state means a second onEnd for the same transaction finds nothing to
        // decrement, and the stored attributes are released.
        txn.setInternalProperty(CONTEXT_KEY, null);

        final Attributes finalAttributes = useAttributes ? CollectorUtils.withAttributes(attrs) : CollectorUtils.requiredAttributes();
        // The duration goes through nanosToSeconds. For example, 75,000,000 ns gives 0.075 s,
        // which is at or below the 0.075 bound.
        serverRequestDuration.record(CollectorUtils.nanosToSeconds(txn.getDurationNanos()), finalAttributes, context);

    }


    /**
     * Holds the attributes and counter captured in onStart until onEnd reads them back.
     */
    private static class ActiveRequestState {
        private final Attributes attributes;
        private final LongUpDownCounter counter;

        public ActiveRequestState(Attributes attributes, LongUpDownCounter counter) {
            this.attributes = attributes;
            this.counter = counter;
        }
    }
}
