package com.valbevan.fusionreactor.plugin.observability.metric.internal.prometheus.collectors;

import com.valbevan.apm.metro.api.AggregatePackage;
import com.valbevan.fusionreactor.capi.license.ILicense;
import com.valbevan.fusionreactor.capi.license.ISessionProvider;
import com.valbevan.fusionreactor.docker.IMachineInfo;
import com.valbevan.fusionreactor.osgi.configuration.IConfiguration;
import com.valbevan.fusionreactor.plugin.observability.api.common.ObservabilityUtils;
import com.valbevan.fusionreactor.plugin.observability.metric.internal.prometheus.PrometheusCollectorComponent;
import com.valbevan.fusionreactor.plugin.observability.metric.internal.prometheus.shipper.PromUtils;

import io.prometheus.client.Collector;
import io.prometheus.client.GaugeMetricFamily;
import io.prometheus.proto.Prometheus;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Provides utility functions for use when implementing a Prometheus {@link Collector}.
 */
public class CollectorUtils {
    public static final int MAX_LABEL_VALUE_LENGTH = 2048;
    private static final String METRIC_NAME_KEY = "__name__";

    /**
     * Shared by every metric; it is null until initRequiredLabels runs, and createMetricLabels and
     * the update methods depend on that order.
     */
    private static List<Prometheus.Label> requiredInstanceLabels;
    private static String AUTH_TOKEN_LABEL_KEY = "auth_token";
    private static String CLIENT_ID_LABEL_KEY = "client_id";
    // Index of the auth_token label in requiredInstanceLabels so we can update that particular label when the license changes
    private static int authTokenIndex = -1;
    // Index of the client_id label in requiredInstanceLabels so we can update that particular label when the client_id changes
    private static int clientIdIndex = -1;

    /**
     * Initialises the 'instance level' labels that are applied to all metrics.
     *
     * @param config the configuration of the fusionreactor agent instance
     * @param license the {@link ILicense} providing the license key
     * @param machineInfo the machine information, included for knowledge of whether we are running in docker
     * @param sessionProvider the {@link ISessionProvider} providing the client ID
     */
    public static void initRequiredLabels( IConfiguration config, ILicense license, IMachineInfo machineInfo,
                                           ISessionProvider sessionProvider ) {
        // Instance labels are built into a new list and published only at the end, so readers
        // never see a partly filled list.
        List<Prometheus.Label> labels = new ArrayList<>( 15 );

        labels.add( newLabel( "job", config.getStringValueOrDefault( "name", "fr_job_not_found" ) ) );
        labels.add( newLabel( "instance", config.getStringValueOrDefault( "hostname", "fr_instance_not_found" ) ) );
        labels.add( newLabel( "fusionreactor", "true" ) );
        // The group label is only added when cloud.group is configured.
        String cloudGroup = config.getStringValueOrDefault( "cloud.group", null );
        if ( cloudGroup != null ) {
            labels.add( newLabel( "group", cloudGroup ) );
        }

        // Add customer provided labels
        final String METRIC_LABEL_MAX_DEFAULT_VALUE = "8";

        // Customer labels come from system properties, with up to 8 pairs by default, separated by
        // "," between pairs and ":" within a pair, e.g. "team:web,env:prod".
        Map<String, String> customerLabelPairs = ObservabilityUtils.parseCustomerLabels(
                System.getProperty("fr.observability.metric.labels", ""),
                Integer.getInteger("fr.observability.metric.labels.maximum", Integer.parseInt(METRIC_LABEL_MAX_DEFAULT_VALUE)),
                System.getProperty("fr.observability.metric.labels.separator.list", ","),
                System.getProperty("fr.observability.metric.labels.separator.keyvalue", ":"),
                ObservabilityUtils.ObservabilityType.METRIC,
                PrometheusCollectorComponent.collectorLogService);

        if (customerLabelPairs != null) {
            for (Map.Entry<String, String> customerLabel : customerLabelPairs.entrySet()) {
                // Customer label names are sanitised, but their values are only cut to
                // MAX_LABEL_VALUE_LENGTH by newLabel.
                labels.add( newLabel( PromUtils.sanitiseLabelName(customerLabel.getKey()), customerLabel.getValue() ) );
            }
        }
        // The index is taken before the add, so it points at the auth_token label even though the
        // number of customer labels varies.
        authTokenIndex = labels.size();
        String licenseKey = license.getLicenseKey();
        // Placeholder values keep the label present when there is no license key or client id.
        labels.add( newLabel( AUTH_TOKEN_LABEL_KEY, licenseKey != null ? licenseKey : "license_not_found" ) );
        labels.add( newLabel( "docker", String.valueOf( machineInfo.isInDocker() ) ) );
        // The client_id index is recorded the same way, after the docker label, so its position
        // also follows the customer labels.
        clientIdIndex = labels.size();
        labels.add( newLabel( CLIENT_ID_LABEL_KEY, sessionProvider.getClientId() != null ? sessionProvider.getClientId() : "client_id_not_found" ) );
        requiredInstanceLabels = labels;
    }

    /**
     * Creates a single instance of {@link Prometheus.Label}.
     *
     * @param labelName Name of the label to create
     * @param labelValue Value of the label to create
     * @return new instance of {@link Prometheus.Label} object
     */
    public static Prometheus.Label newLabel( String labelName, String labelValue ) {
        // Values longer than 2048 characters are cut to their first 2048; a null value throws
        // here.
        return Prometheus.Label.newBuilder()
                .setName( labelName )
                .setValue( ( labelValue.length() > MAX_LABEL_VALUE_LENGTH )
                        ? labelValue.substring( 0, MAX_LABEL_VALUE_LENGTH )
                        : labelValue )
                .build();
    }

    /**
     * Creates a list of {@link Prometheus.Label} objects.
     *
     * @param labelNames list of names for labels
     * @param labelValues list of values for labels
     * @return new instance of {@link List<Prometheus.Label>} object
     * @throws IllegalArgumentException thrown when a unequal number of names and values is provided
     */
    public static List<Prometheus.Label> newLabelsList( List<String> labelNames, List<String> labelValues ) {
        // Names and values are matched by position, so the two lists must be the same length.
        if ( labelNames.size() != labelValues.size() ) {
            throw new IllegalArgumentException( String.format( "Not an equal number of labelNames " +
                    "(n=%d) and labelValues (n=%d).", labelNames.size(), labelValues.size() ) );
        }

        // Create list of Prometheus labels, ignoring any null/empty labels
        List<Prometheus.Label> labels = new ArrayList<>( labelNames.size() );
        for ( int i = 0; i < labelNames.size(); i++ ) {
            // Names whose values are null or empty are dropped, so the result can be shorter than
            // the input.
            if ( labelValues.get( i ) != null && !labelValues.get( i ).isEmpty() ) {
                labels.add(
                        CollectorUtils.newLabel( labelNames.get( i ), labelValues.get( i ) )
                );
            }
        }

        return labels;
    }

    /**
     * Creates a list of {@link Prometheus.Label} objects made of the metric name, the instance level
     * labels and the given label names and label values.
     *
     * @param metricName The name of the metric
     * @param labelNames A list of label names
     * @param labelValues A list of label values
     * @return A list of {@link Prometheus.Label}
     */
    public static List<Prometheus.Label> createMetricLabels( String metricName, List<String> labelNames, List<String> labelValues ) {
        // The __name__ label comes first, then the shared instance labels, then the per-metric
        // labels.
        List<Prometheus.Label> labels = new ArrayList<>( 1 + requiredInstanceLabels.size() + labelNames.size() );

        // Add the name first
        labels.add( newLabel( METRIC_NAME_KEY, metricName ) );

        // instance labels
        labels.addAll( requiredInstanceLabels );

        // Null and empty label values are skipped here
        labels.addAll( newLabelsList( labelNames, labelValues ) );

        return labels;
    }

    /**
     * Adds all the relevant MetricFamilySamples for a given {@link AggregatePackage} to the provided
     * list so that they can be returned to the overall caller for dispatch.
     *
     * @param samples The list to be populated
     * @param intergralName the FusionReactor series name
     * @param metricHelp the help text of the metric
     * @param value the single value to report
     * @param labels A list of label name-value pairs where the name is the key of the map and the
     *     value is the value of the map
     */
    public static void collectAggregatedMetric(
            final List<Collector.MetricFamilySamples> samples,
            final String intergralName,
            final String metricHelp,
            final double value,
            final Map<String, String> labels) {

        // A single value becomes an aggregate with count 1, e.g. value 3 gives min, max, mean and
        // sum of 3 and a sum of squares of 9.
        collectAggregatedMetric(
                samples,
                intergralName,
                metricHelp,
                new AggregatePackage( value, value, 1, value, value * value ),
                labels);
    }

    /**
     * Adds all the relevant MetricFamilySamples for a given {@link AggregatePackage} to the provided
     * list so that they can be returned to the overall caller for dispatch.
     *
     * @param samples The list to be populated
     * @param intergralName the FusionReactor series name
     * @param metricName the Prometheus metric name
     * @param metricHelp the help text of the metric
     * @param value the single value to report
     * @param labels A list of label name-value pairs where the name is the key of the map and the
     *     value is the value of the map
     */
    public static void collectAggregatedMetric(
            final List<Collector.MetricFamilySamples> samples,
            final String intergralName,
            final String metricName,
            final String metricHelp,
            final double value,
            final Map<String, String> labels) {

        collectAggregatedMetric(
                samples,
                intergralName,
                metricName,
                metricHelp,
                new AggregatePackage( value, value, 1, value, value * value ),
                labels);
    }

    /**
     * Adds all the relevant MetricFamilySamples for a given {@link AggregatePackage} to the provided
     * list so that they can be returned to the overall caller for dispatch.
     *
     * @param samples The list to be populated
     * @param intergralName the FusionReactor series name, also converted to the Prometheus metric name
     * @param metricHelp the help text of the metric
     * @param agg the aggregated values to report
     * @param labels A list of label name-value pairs where the name is the key of the map and the
     *     value is the value of the map
     */
    public static void collectAggregatedMetric(
            final List<Collector.MetricFamilySamples> samples,
            final String intergralName,
            final String metricHelp,
            final AggregatePackage agg,
            final Map<String, String> labels) {

        // The Prometheus name is derived from the series name and the labels.
        collectAggregatedMetric(
                samples,
                intergralName,
                PromUtils.convertFRSeriesToNicePrometheusSeries( intergralName, labels ),
                metricHelp,
                agg,
                labels);
    }

    /**
     * Adds all the relevant MetricFamilySamples for a given {@link AggregatePackage} to the provided
     * list so that they can be returned to the overall caller for dispatch.
     *
     * @param samples The list to be populated
     * @param intergralName the FusionReactor series name
     * @param metricName the Prometheus metric name
     * @param metricHelp the help text of the metric
     * @param agg the aggregated values to report
     * @param labels A list of label name-value pairs where the name is the key of the map and the
     *     value is the value of the map
     */
    public static void collectAggregatedMetric(
            final List<Collector.MetricFamilySamples> samples,
            final String intergralName,
            final String metricName,
            final String metricHelp,
            final AggregatePackage agg,
            final Map<String, String> labels) {

        // Split out the map into key/value lists
        List<String> labelNames = new ArrayList<>( labels.keySet() );
        // Names and values are taken from the same map with no change in between, so both lists
        // share the map's iteration order.
        List<String> labelValues = new ArrayList<>( labels.values() );

        // Only some series also export _cnt and _sum, which allow averages to be computed across
        // instances.
        if ( PromUtils.addCountSumForSeries( intergralName ) ) {
            GaugeMetricFamily countSamples =
                    new GaugeMetricFamily(
                            metricName + "_cnt",
                            metricHelp + " (Count)",
                            labelNames );
            countSamples.addMetric( labelValues, agg.getCount() );

            GaugeMetricFamily sumSamples =
                    new GaugeMetricFamily(
                            metricName + "_sum",
                            metricHelp + " (Sum)",
                            labelNames );
            sumSamples.addMetric( labelValues, agg.getSum() );

            // Register Counts and Sums, these can be visualised as averages
            samples.add( countSamples );
            samples.add( sumSamples );
        }

        // The mean is always exported under the plain metric name.
        GaugeMetricFamily meanSamples =
                new GaugeMetricFamily(
                        metricName,
                        metricHelp,
                        labelNames );
        meanSamples.addMetric( labelValues, agg.getMean() );
        samples.add( meanSamples );
    }

    /**
     * Allows updating the value of the auth_token label at runtime.
     *
     * @param newLicenseKey the new license key
     */
    public static void updateLicenseLabel(String newLicenseKey) {
        // Does nothing before initRequiredLabels has run; afterwards it replaces the label in the
        // shared list, so later metrics carry the new key.
        if (authTokenIndex != -1) {
            requiredInstanceLabels.set(authTokenIndex,
                    newLabel(AUTH_TOKEN_LABEL_KEY, newLicenseKey != null ? newLicenseKey : "license_not_found"));
        }
    }

    /**
     * Allows updating the value of the client_id label at runtime.
     *
     * @param newClientId the client id
     */
    public static void updateClientLabel(String newClientId) {
        // Does nothing before initRequiredLabels has run; afterwards it replaces the client_id
        // label in place.
        if (clientIdIndex != -1) {
            requiredInstanceLabels.set(clientIdIndex,
                    newLabel(CLIENT_ID_LABEL_KEY, newClientId != null ? newClientId : "client_id_not_found"));
        }
    }

}
