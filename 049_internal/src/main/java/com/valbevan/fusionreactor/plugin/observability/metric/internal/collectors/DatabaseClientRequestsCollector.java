/*
 * Records how long database client transactions take, in seconds, into the
 * db.client.operation.duration histogram. The constructor builds the histogram with its own bucket
 * boundaries and, when the builder supports attribute advice, tells the SDK which attribute keys
 * to keep. onEnd ignores every flavor outside its list and records the duration with either the
 * merged attributes or only the required ones. The CollectorUtils helpers read cached attributes,
 * so createRequiredAttributes must have run before any transaction ends.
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
import io.opentelemetry.semconv.DbAttributes;
import io.opentelemetry.semconv.ErrorAttributes;
import io.opentelemetry.semconv.NetworkAttributes;
import io.opentelemetry.semconv.ServerAttributes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class DatabaseClientRequestsCollector implements ITraceListener {

    /**
     * False unless the property is set to true. Turning it on adds collection name and namespace
     * to the advised keys, which can split the histogram into many more series.
     */
    private static final boolean USE_ALL_ATTRIBUTES = Boolean.parseBoolean(System.getProperty("fr.observability.metric.otel.requests.database.attributes.high_cardinality.enabled", Boolean.FALSE.toString()));

    /**
     * Bounds are in seconds, from 1 ms to 10 s. A 30 ms query, for example, falls in the (0.01,
     * 0.05] bucket.
     */
    private static final List<Double> DATABASE_BUCKETS = Collections.unmodifiableList(Arrays.asList(
            .001,
            .005,
            .01,
            .05,
            .1,
            .5,
            1.0,
            5.0,
            10.0
    ));

    /**
     * True only when attribute advice was applied. Otherwise onEnd drops the transaction's own
     * attributes and records the required set alone.
     */
    private final boolean useAttributes;
    private final DoubleHistogram dbDurationMetric;

    public DatabaseClientRequestsCollector(Meter otelMeter, List<AttributeKey<?>> requiredAttributes) {
        DoubleHistogramBuilder builder = otelMeter.histogramBuilder("db.client.operation.duration")
                .setUnit("s")
                .setDescription("Duration of database client operations.")
                .setExplicitBucketBoundariesAdvice(DATABASE_BUCKETS);
        // Attribute advice lives in the incubator API, so it can be set only when the SDK's
        // builder implements that extended interface.
        if (builder instanceof ExtendedDoubleHistogramBuilder) {
            useAttributes = true;
            // Copying keeps the caller's shared required-key list from gaining database-specific
            // keys.
            ArrayList<AttributeKey<?>> attributeKeys = new ArrayList<>(requiredAttributes);
            attributeKeys.addAll(Arrays.asList(
                    DbAttributes.DB_SYSTEM_NAME,
                    DbAttributes.DB_OPERATION_NAME,
                    DbAttributes.DB_QUERY_SUMMARY,
                    DbAttributes.DB_RESPONSE_STATUS_CODE,
                    ErrorAttributes.ERROR_TYPE,
                    NetworkAttributes.NETWORK_PEER_ADDRESS,
                    NetworkAttributes.NETWORK_PEER_PORT,
                    ServerAttributes.SERVER_ADDRESS,
                    ServerAttributes.SERVER_PORT
            ));

            if (USE_ALL_ATTRIBUTES) {
                attributeKeys.addAll(Arrays.asList(
                        DbAttributes.DB_COLLECTION_NAME,
                        DbAttributes.DB_NAMESPACE
                ));
            }

            ((ExtendedDoubleHistogramBuilder) builder).setAttributesAdvice(attributeKeys);
        } else {
            useAttributes = false;
        }
        dbDurationMetric = builder.build();
    }


    @Override
    public void onEnd(BaseTransaction txn, Attributes attrs, Context context) {
        switch (txn.getFlavor()) {
            case "JDBCRequest":
            case "Cassandra":
            case "Redis":
            case "Elasticsearch":
            case "MongoDBConnection":
            case "MongoDBCommand":
                // withAttributes puts the transaction attributes after the required ones, so a
                // transaction attribute with the same key replaces the required value.
                final Attributes finalAttributes = useAttributes ? CollectorUtils.withAttributes(attrs) : CollectorUtils.requiredAttributes();
                // Example: 25,000,000 ns divided by 1e9 is 0.025 s, which falls in the (0.01,
                // 0.05] bucket.
                dbDurationMetric.record(CollectorUtils.nanosToSeconds(txn.getDurationNanos()), finalAttributes, context);
                break;
        }
    }
}
