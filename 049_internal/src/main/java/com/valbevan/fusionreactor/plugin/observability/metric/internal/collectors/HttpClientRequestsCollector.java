/*
 * Records the duration, in seconds, of transactions whose flavor is HttpClient or OkHttp into the
 * http.client.request.duration histogram, using the shared duration buckets. Attribute advice
 * limits the kept keys when the SDK builder supports it. Unlike the database and server
 * collectors, onEnd always merges the transaction's attributes, whether or not advice was applied.
 */
package com.valbevan.fusionreactor.plugin.observability.metric.internal.collectors;

import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.sdk.trace.ITraceListener;

import io.opentelemetry.api.common.AttributeKey;
import io.opentelemetry.api.common.Attributes;
import io.opentelemetry.api.incubator.metrics.ExtendedDoubleHistogramBuilder;
import io.opentelemetry.api.metrics.DoubleHistogram;
import io.opentelemetry.api.metrics.DoubleHistogramBuilder;
import io.opentelemetry.api.metrics.Meter;
import io.opentelemetry.context.Context;
import io.opentelemetry.semconv.ErrorAttributes;
import io.opentelemetry.semconv.HttpAttributes;
import io.opentelemetry.semconv.NetworkAttributes;
import io.opentelemetry.semconv.ServerAttributes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class HttpClientRequestsCollector implements ITraceListener {

    private final DoubleHistogram clientRequestDuration;

    public HttpClientRequestsCollector(Meter otelMeter, List<AttributeKey<?>> requiredAttributes) {
        DoubleHistogramBuilder builder = otelMeter.histogramBuilder("http.client.request.duration")
                .setUnit("s")
                .setDescription("Duration of HTTP client requests.")
                .setExplicitBucketBoundariesAdvice(CollectorUtils.DURATION_SECONDS_BUCKETS);
        // Advice is set only on the extended incubator builder. The advised list is the required
        // keys plus the HTTP client keys below.
        if (builder instanceof ExtendedDoubleHistogramBuilder) {
                ArrayList<AttributeKey<?>> attributeKeys = new ArrayList<>(requiredAttributes);
                attributeKeys.addAll(Arrays.asList(
                        HttpAttributes.HTTP_REQUEST_METHOD,
                        HttpAttributes.HTTP_RESPONSE_STATUS_CODE,
                        ErrorAttributes.ERROR_TYPE,
                        NetworkAttributes.NETWORK_PROTOCOL_NAME,
                        NetworkAttributes.NETWORK_PROTOCOL_VERSION,
                        ServerAttributes.SERVER_ADDRESS,
                        ServerAttributes.SERVER_PORT
                ));

                ((ExtendedDoubleHistogramBuilder) builder).setAttributesAdvice(attributeKeys);
        }
        clientRequestDuration = builder.build();
    }

    @Override
    public void onEnd(BaseTransaction txn, Attributes attrs, Context context) {
        // The string literal is the receiver of equals, so a null flavor simply returns here
        // instead of throwing.
        if (!"HttpClient".equals(txn.getFlavor()) && !"OkHttp".equals(txn.getFlavor())) {
            return;
        }

        // Example: a 1,500,000,000 ns request gives 1.5 s, which lands in the (1.0, 2.5] bucket.
        clientRequestDuration.record(CollectorUtils.nanosToSeconds(txn.getDurationNanos()), CollectorUtils.withAttributes(attrs), context);
    }
}
