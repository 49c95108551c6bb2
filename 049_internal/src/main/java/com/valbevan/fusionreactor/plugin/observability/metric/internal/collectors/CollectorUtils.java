package com.valbevan.fusionreactor.plugin.observability.metric.internal.collectors;

import com.valbevan.fusionreactor.capi.license.ISessionProvider;
import com.valbevan.fusionreactor.docker.IMachineInfo;
import com.valbevan.fusionreactor.osgi.configuration.IConfiguration;
import com.valbevan.fusionreactor.plugin.observability.api.common.ObservabilityUtils;
import com.valbevan.fusionreactor.plugin.observability.metric.internal.prometheus.shipper.PromUtils;
import com.valbevan.fusionreactor.sdk.attributes.AttributeConstants;

import io.opentelemetry.api.common.AttributeKey;
import io.opentelemetry.api.common.Attributes;
import io.opentelemetry.api.common.AttributesBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class CollectorUtils {

    // Largest permitted label value length.
    public static final int MAX_LABEL_VALUE_LENGTH = 2048;

    /**
     * Stored as a double so division in nanosToSeconds is floating point. For example, 1_500_000
     * ns gives 0.0015 s.
     */
    private static final double NANOS_IN_SECONDS = TimeUnit.SECONDS.toNanos(1);

    /**
     * Upper bounds in seconds for HTTP duration histograms, ranging from 5 ms to 10 s.
     */
    public static final List<Double> DURATION_SECONDS_BUCKETS = Collections.unmodifiableList(Arrays.asList(
        .005,
        .010,
        .025,
        .05,
        .075,
        .1,
        .25,
        .5,
        .75,
        1.0,
        2.5,
        5.0,
        7.5,
        10.0
    ));

    private static volatile Attributes requiredAttrs;
    private static volatile Attributes requiredAttrsPrometheus;


    /**
     * Builds and caches the attributes for the current install and returns their keys
     *
     * @return the keys of all the attributes we pick up automatically
     */
    public static List<AttributeKey<?>> createRequiredAttributes(IConfiguration config, IMachineInfo machineInfo,
                                                                 ISessionProvider sessionProvider)
    {
        // This list is returned to collectors as attribute advice, so any attribute added to the
        // builder must also be added here or views may drop it.
        final List<AttributeKey<?>> attrKeys = new ArrayList<>(15);

        AttributesBuilder builder = Attributes.builder();
        builder.put(AttributeConstants.JOB_KEY, config.getStringValueOrDefault("name", "fr_job_not_found"));
        builder.put(AttributeConstants.INSTANCE_KEY, config.getStringValueOrDefault("hostname", "fr_instance_not_found"));
        // Add the FR label
        builder.put(AttributeConstants.FR_KEY, true);

        attrKeys.add(AttributeConstants.JOB_KEY);
        attrKeys.add(AttributeConstants.INSTANCE_KEY);
        attrKeys.add(AttributeConstants.FR_KEY);

        // The cloud group key is added only when configured, so the list of returned keys varies
        // with config.
        String cloudGroup = config.getStringValueOrDefault("cloud.group", null);
        if (cloudGroup != null) {
            builder.put(AttributeConstants.CLOUD_GROUP_KEY, cloudGroup);
            attrKeys.add(AttributeConstants.CLOUD_GROUP_KEY);
        }

        // Extra labels
        Map<String, String> customerLabels = ObservabilityUtils
            .parseCustomerLabels(System.getProperty("fr.observability.metric.labels", ""),
                                 Integer.getInteger("fr.observability.metric.labels.maximum", 8),
                                 System.getProperty("fr.observability.metric.labels.separator.list", ","),
                                 System.getProperty("fr.observability.metric.labels.separator.keyvalue", ":"),
                                 ObservabilityUtils.ObservabilityType.METRIC, null);

        if (customerLabels != null) {
            for (Map.Entry<String, String> entry : customerLabels.entrySet()) {
                // Label names are sanitised before use, so two raw names that sanitise to the same
                // string collapse into one attribute. The key is then listed twice in attrKeys.
                AttributeKey<String> customKey = AttributeKey.stringKey(PromUtils.sanitiseLabelName(entry.getKey()));
                builder.put(customKey, entry.getValue());
                attrKeys.add(customKey);
            }
        }

        // The docker flag is always present. The container id is added only inside docker, and
        // only when it can be resolved.
        builder.put(AttributeConstants.DOCKER_KEY, machineInfo.isInDocker());
        attrKeys.add(AttributeConstants.DOCKER_KEY);

        if (machineInfo.isInDocker()) {
            String fullContainerID = machineInfo.getFullContainerID(machineInfo.getCGroups());
            if (fullContainerID != null) {
                builder.put(AttributeConstants.CONTAINER_ID_KEY, fullContainerID);
                attrKeys.add(AttributeConstants.CONTAINER_ID_KEY);
            }
        }

        builder.put(AttributeConstants.METRICS_CLIENT_ID_KEY,
                    sessionProvider.getClientId() != null ? sessionProvider.getClientId() : "client_id_not_found");
        attrKeys.add(AttributeConstants.METRICS_CLIENT_ID_KEY);
        // Both caches are published only here, so every getter and withAttribute overload will
        // throw NullPointerException until this has run once.
        requiredAttrs = builder.build();
        // put on the already built builder reuses its entries, so the prometheus set is the plain
        // set plus a "prometheus"="true" string attribute.
        requiredAttrsPrometheus = builder.put("prometheus", "true").build();

        return attrKeys;
    }

    /**
     * Updates the client ID attribute in our local cached attributes
     */
    public static void updateClientAttribute(String newClientId) {
        // Rebuilds both caches from their current values. Each volatile field is swapped whole, so
        // readers see either the old set or the new set, never a half-built one.
        AttributesBuilder builder = requiredAttrs.toBuilder();
        builder.put(AttributeConstants.METRICS_CLIENT_ID_KEY, newClientId);
        requiredAttrs = builder.build();
        AttributesBuilder builderPrometheus = requiredAttrsPrometheus.toBuilder();
        builderPrometheus.put(AttributeConstants.METRICS_CLIENT_ID_KEY, newClientId);
        requiredAttrsPrometheus = builderPrometheus.build();
    }

    /**
     * @return the required common attributes
     */
    public static Attributes requiredAttributes() {
        return requiredAttrs;
    }

    /**
     * Return a new set of attributes that is the required common attributes with the addition of the provided
     * additional attribute
     *
     * @param key   the key to add
     * @param value the value to add
     *
     * @return the required and new attributes
     */
    public static Attributes withAttribute(AttributeKey<String> key, String value) {
        return requiredAttrs.toBuilder()
                            .put(key, value)
                            .build();
    }

    /**
     * Return a new set of attributes that is the required common attributes with the addition of the provided
     * additional attributes
     *
     * @param key    the first key to add
     * @param value  the first value to add
     * @param key2   the second key to add
     * @param value2 the second value to add
     *
     * @return the required and new attributes
     */
    public static Attributes withAttribute(AttributeKey<String> key, String value, AttributeKey<String> key2, String value2) {
        return requiredAttrs.toBuilder()
                            .put(key, value)
                            .put(key2, value2)
                            .build();
    }

    /**
     * Return a new set of attributes that is the required common attributes with the addition of the provided
     * additional attributes
     *
     * @param key    the first key to add
     * @param value  the first value to add
     * @param key2   the second key to add
     * @param value2 the second value to add
     * @param key3   the third key to add
     * @param value3 the third value to add
     *
     * @return the required and new attributes
     */
    public static Attributes withAttribute(AttributeKey<String> key, String value, AttributeKey<String> key2, String value2, AttributeKey<String> key3, String value3) {
        return requiredAttrs.toBuilder()
                            .put(key, value)
                            .put(key2, value2)
                            .put(key3, value3)
                            .build();
    }

    /**
     * Return a new set of attributes that is the required common attributes with the addition of the provided
     * additional attributes
     *
     * @param key    the first key to add
     * @param value  the first value to add
     * @param key2   the second key to add
     * @param value2 the second value to add
     * @param key3   the third key to add
     * @param value3 the third value to add
     * @param key4   the forth key to add
     * @param value4 the forth value to add
     *
     * @return the required and new attributes
     */
    public static Attributes withAttribute(AttributeKey<String> key, String value, AttributeKey<String> key2, String value2, AttributeKey<String> key3, String value3, AttributeKey<String> key4, String value4) {
        return requiredAttrs.toBuilder()
                            .put(key, value)
                            .put(key2, value2)
                            .put(key3, value3)
                            .put(key4, value4)
                            .build();
    }

    /**
     * Returns a new set of attributes that is the required common attributes with the addition of the provided
     * attributes
     *
     * @param attrs the attributes to merge with the required ones
     *
     * @return the new attributes
     */
    public static Attributes withAttributes(Attributes attrs) {
        // Entries in attrs override required attributes that have the same key, because putAll
        // runs after the required set is copied.
        return requiredAttrs.toBuilder()
                            .putAll(attrs)
                            .build();
    }

    /**
     * Converts the time in milliseconds to seconds
     *
     * @param millis the time to convert
     *
     * @return the time in seconds
     */
    public static double millisToSeconds(long millis) {
        // The cast forces floating-point division. For example, 1500 ms gives 1.5 rather than 1.
        return millis / (double) 1000;
    }

    /**
     * Converts the time in nanoseconds to seconds
     *
     * @param nanos the time to convert
     *
     * @return the time in seconds
     */
    public static double nanosToSeconds(long nanos) {
        return nanos / NANOS_IN_SECONDS;
    }

    /**
     * @return the required common attributes including the prometheus marker
     */
    public static Attributes requiredAttributesPrometheus() {
        return requiredAttrsPrometheus;
    }

    /**
     * Return a new set of attributes that is the required common attributes with the addition of the provided
     * additional attribute
     *
     * @param key   the key to add
     * @param value the value to add
     *
     * @return the required and new attributes
     */
    public static Attributes withAttributePrometheus(AttributeKey<String> key, String value) {
        return requiredAttrsPrometheus.toBuilder()
                            .put(key, value)
                            .build();
    }

    /**
     * Returns a new set of attributes that is the required common attributes with the addition of the provided
     * attributes
     *
     * @param attrs the attributes to merge with the required ones
     *
     * @return the new attributes
     */
    public static Attributes withAttributesPrometheus(Attributes attrs) {
        return requiredAttrsPrometheus.toBuilder()
                              .putAll(attrs)
                              .build();
    }
}
