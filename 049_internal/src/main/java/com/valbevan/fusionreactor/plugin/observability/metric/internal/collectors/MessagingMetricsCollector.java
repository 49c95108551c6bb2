/*
 * Records how long Kafka, RabbitMQ and JMS messaging operations take, in seconds, into
 * OpenTelemetry histograms when a transaction ends. The constructor builds both histograms and
 * advises the attribute keys they keep: the caller's required keys, the messaging keys, and
 * optionally high-cardinality keys. If either builder cannot take that advice, every recording
 * falls back to the required attributes only. onEnd then picks a histogram from the operation type
 * attribute: send and receive share the client-operation histogram, process has its own, and any
 * other type is dropped.
 */
package com.valbevan.fusionreactor.plugin.observability.metric.internal.collectors;

import static io.opentelemetry.semconv.ErrorAttributes.ERROR_TYPE;
import static io.opentelemetry.semconv.ServerAttributes.SERVER_ADDRESS;
import static io.opentelemetry.semconv.ServerAttributes.SERVER_PORT;
import static io.opentelemetry.semconv.incubating.MessagingIncubatingAttributes.MESSAGING_CONSUMER_GROUP_NAME;
import static io.opentelemetry.semconv.incubating.MessagingIncubatingAttributes.MESSAGING_DESTINATION_NAME;
import static io.opentelemetry.semconv.incubating.MessagingIncubatingAttributes.MESSAGING_DESTINATION_PARTITION_ID;
import static io.opentelemetry.semconv.incubating.MessagingIncubatingAttributes.MESSAGING_DESTINATION_TEMPLATE;
import static io.opentelemetry.semconv.incubating.MessagingIncubatingAttributes.MESSAGING_OPERATION_NAME;
import static io.opentelemetry.semconv.incubating.MessagingIncubatingAttributes.MESSAGING_OPERATION_TYPE;
import static io.opentelemetry.semconv.incubating.MessagingIncubatingAttributes.MESSAGING_SYSTEM;

import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.sdk.trace.ITraceListener;

import io.opentelemetry.api.common.AttributeKey;
import io.opentelemetry.api.common.Attributes;
import io.opentelemetry.api.incubator.metrics.ExtendedDoubleHistogramBuilder;
import io.opentelemetry.api.metrics.DoubleHistogram;
import io.opentelemetry.api.metrics.DoubleHistogramBuilder;
import io.opentelemetry.api.metrics.Meter;
import io.opentelemetry.context.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Collect message clients metrics at the end of a transaction.
 */
public class MessagingMetricsCollector implements ITraceListener {
	/**
	 * Read once, when the class loads, and false unless the system property is "true". Changing
	 * the property later has no effect on existing or new collectors.
	 */
	private static final boolean USE_ALL_ATTRIBUTES = Boolean.parseBoolean(
			System.getProperty("fr.observability.metric.otel.requests.messaging.attributes.high_cardinality.enabled",
					Boolean.FALSE.toString()));
	/**
	 * A single flag for both histograms. It is true only when both builders accepted the attribute
	 * advice.
	 */
	private final boolean useAttributes;
	private final DoubleHistogram clientOperationDurationMetric;
	private final DoubleHistogram processDurationMetric;

	/**
	 * Create the collector.
	 *
	 * @param otelMeter          the meter to register the metrics with
	 * @param requiredAttributes required attributes
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public MessagingMetricsCollector(final Meter otelMeter, final List<AttributeKey<?>> requiredAttributes) {

		// create attribute list
		final List<AttributeKey<?>> attributeKeys = new ArrayList<>((List) requiredAttributes);
		// The required keys come first, followed by the messaging, error and server keys used by
		// both histograms.
		attributeKeys.addAll(Arrays.asList(
				MESSAGING_OPERATION_NAME, //
				MESSAGING_SYSTEM, //
				MESSAGING_OPERATION_TYPE, //
				MESSAGING_DESTINATION_TEMPLATE, //
				// other attributes
				ERROR_TYPE, //
				SERVER_PORT, //
				SERVER_ADDRESS //
		));

		// high cardinality attributes
		if (USE_ALL_ATTRIBUTES) {
			// Destination name, partition id and consumer group can take many distinct values, so
			// they are added only when the property enables them.
			attributeKeys.addAll(Arrays.asList(
							MESSAGING_CONSUMER_GROUP_NAME, //
							MESSAGING_DESTINATION_NAME, //
							MESSAGING_DESTINATION_PARTITION_ID //
					)
			);
		}

		// Starts true and is cleared by whichever builder lacks advice support.
		boolean ableToUseAttributes = true;
		final DoubleHistogramBuilder clientOperationDurationBuilder = otelMeter.histogramBuilder(
				"messaging.client.operation.duration").setDescription(
				"Duration of messaging operation initiated by a producer or consumer client.").setUnit("s")
				.setExplicitBucketBoundariesAdvice(CollectorUtils.DURATION_SECONDS_BUCKETS);
		// Only the extended builder can take attribute advice. A plain builder still gets its
		// name, unit and bucket boundaries, but no key filtering.
		if (clientOperationDurationBuilder instanceof ExtendedDoubleHistogramBuilder) {
			//noinspection rawtypes
			((ExtendedDoubleHistogramBuilder) clientOperationDurationBuilder).setAttributesAdvice(
					(List) attributeKeys);
		} else {
			ableToUseAttributes = false;
		}
		this.clientOperationDurationMetric = clientOperationDurationBuilder.build();

		// process operation
		final DoubleHistogramBuilder processDurationBuilder = otelMeter.histogramBuilder(
				"messaging.process.duration").setDescription("Duration of processing operation.").setUnit("s")
				.setExplicitBucketBoundariesAdvice(CollectorUtils.DURATION_SECONDS_BUCKETS);
		if (processDurationBuilder instanceof ExtendedDoubleHistogramBuilder) {
			((ExtendedDoubleHistogramBuilder) processDurationBuilder).setAttributesAdvice(
					(List) attributeKeys);
		} else {
			ableToUseAttributes = false;
		}
		// Assigned after both checks. For example, if the first builder is extended and the second
		// is not, the flag is false for both histograms.
		this.useAttributes = ableToUseAttributes;
		this.processDurationMetric = processDurationBuilder.build();
	}

	@Override
	public void onEnd(final BaseTransaction txn, final Attributes attrs, final Context context) {
		// The flavor must not be null, because a string switch on null throws
		// NullPointerException. Every other flavor returns before any work is done.
		switch (txn.getFlavor()) {
			case "Kafka":
			case "RabbitMQ":
			case "JMS":
				break;
			default:
				return;
		}

		final String messagingOperationType = attrs.get(MESSAGING_OPERATION_TYPE);
		// Transactions without an operation type record nothing, even when their flavor matches.
		if (messagingOperationType == null) {
			return;
		}
		final double dur = CollectorUtils.nanosToSeconds(txn.getDurationNanos());
		// With advice, the full attribute set is passed and the SDK keeps the advised keys.
		// Without advice, only the required attributes are attached so the series count stays
		// bounded.
		final Attributes attributes = useAttributes ? CollectorUtils.withAttributes(
				attrs) : CollectorUtils.requiredAttributes();

		// Matching is exact and case-sensitive. Any other value, including an upper-case "SEND",
		// is ignored.
		switch (messagingOperationType) {
			case "receive":
			case "send":
				clientOperationDurationMetric.record(dur, attributes, context);
				break;
			case "process":
				processDurationMetric.record(dur, attributes, context);
				break;
			default:
				// ignore the message
		}
	}
}
