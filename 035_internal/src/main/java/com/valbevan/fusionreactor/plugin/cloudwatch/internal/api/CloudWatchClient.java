/*
 * Keeps a name-ordered map of selected metric series and, on a background timer thread, marks each
 * series stale or fresh and posts its latest one-minute mean to AWS CloudWatch as PutMetricData
 * requests of at most 20 metrics each. Series are added by pushToCloudWatch or restored from
 * configuration by setSavedSeries, and each add or removal rewrites the persisted saved-series map
 * through saveCloudWatchSeries. The active series map also serves as the lock shared by the timer
 * task, adding and most removals, so a send cycle cannot overlap those locked edits. Configuration
 * values are copied into fields by updateValuesFromConfig, which also starts or stops the thread
 * to match the enabled flag. Failed or overlong send cycles raise notifications through the
 * notification service.
 */
package com.valbevan.fusionreactor.plugin.cloudwatch.internal.api;

import com.google.common.base.CharMatcher;
import com.google.common.collect.Iterables;
import com.valbevan.apm.metro.api.Series;
import com.valbevan.apm.metro.api.SeriesAggregator;
import com.valbevan.apm.metro.api.osgi.IMetroService;
import com.valbevan.fusionreactor.notifications.INotificationService;
import com.valbevan.fusionreactor.notifications.INotificationSource;
import com.valbevan.fusionreactor.plugin.cloudwatch.internal.api.impl.aws.AWS4Request;
import com.valbevan.fusionreactor.plugin.cloudwatch.internal.api.impl.aws.AWS4RequestBuilder;
import com.valbevan.fusionreactor.plugin.cloudwatch.internal.config.CloudWatchConfiguration;
import com.valbevan.fusionreactor.plugin.cloudwatch.internal.config.ICloudWatchConfiguration;
import com.valbevan.fusionreactor.plugin.cloudwatch.internal.config.SavedCloudWatchSeries;
import com.valbevan.fusionreactor.plugin.cloudwatch.internal.httprequest.IHttpRequest;
import com.valbevan.fusionreactor.plugin.cloudwatch.internal.utils.CloudNotification;
import com.valbevan.fusionreactor.plugin.cloudwatch.internal.utils.CloudWatchUtilities;
import com.valbevan.fusionreactor.plugin.cloudwatch.internal.utils.ICloudWatchLogger;
import com.valbevan.fusionreactor.plugin.cloudwatch.internal.utils.JsonSerializer;
import com.valbevan.fusionreactor.plugin.template.page.ResponsePage;
import com.valbevan.fusionreactor.plugin.toolkit.thread.DriftAwareThread;
import com.valbevan.fusionreactor.plugin.toolkit.thread.ITimerTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.joda.time.DateTime;

public class CloudWatchClient implements ICloudWatchClient {
    /**
     * Copied from configuration by updateValuesFromConfig; buildRequest reads the namespace, keys
     * and region on the timer thread, and volatile makes an update from another thread visible
     * there.
     */
    private volatile String namespace;
    private volatile String accessKey;
    private volatile String secretAccessKey;
    private volatile String region;
    private volatile String prefix;

    /** Volatile boolean checking if CloudWatch thread is running */
    protected volatile boolean running = false;

    /** Volatile boolean representing whether or not CloudWatch is enabled */
    private volatile boolean enabled = false;

    /** Thread in which series are sent to AWS CloudWatch */
    protected DriftAwareThread cloudWatchThread;

    /** JSON Serializer */
    protected JsonSerializer serializer;

    /** Map to house the series we'll be sending to AWS CloudWatch */
    protected Map<String, Series<?>> cloudWatchSeries;

    /** Set of stale series */
    protected Set<String> staleSeries;

    /** A map of series saved to the configuration */
    protected Map<String, SavedCloudWatchSeries> savedSeries;

    /** Used to log */
    protected ICloudWatchLogger logger;

    /** Used to sync on */
    protected Object lock;

    /** Collection of utility methods used within */
    protected CloudWatchUtilities cloudWatchUtilities;
    /**
     * Replaced by updateConfiguration, and also read live by getChunkedSeries for the stale-data
     * option and by pushToCloudWatch for the default dimensions.
     */
    protected ICloudWatchConfiguration configuration;
    /**
     * Lookup of live series by id, used only when restoring saved series.
     */
    protected IMetroService metroService;

    /** Compiled regex to match dimensions */
    protected static Pattern pattern;

    /** Compiled regex designed to capture all dimensions */
    protected static Pattern patternAll;

    /** The last processed point **/
    protected DateTime lastProcessed;

    /** Used for handling notifications */
    protected INotificationService notificationService;

    //Notifications

    /** Notification used to alert when requests have failed */
    private CloudNotification failedNotification;

    /** Notification to raise if CloudWatch times out (60s) */
    private CloudNotification tooManySeriesNotification;


    /**
     * Constructor
     *
     * @param configuration          properties for the client
     * @param metroService
     * @param logger
     * @param serializer
     * @param notificationService
     * @param cloudWatchUtilities
     */
    public CloudWatchClient(final ICloudWatchConfiguration configuration,
                            IMetroService metroService,
                            ICloudWatchLogger logger,
                            JsonSerializer serializer,
                            INotificationService notificationService,
                            CloudWatchUtilities cloudWatchUtilities) {
        // Collaborators are assigned before updateValuesFromConfig because start, which it calls
        // when sending is enabled, logs through logger.
        this.logger = logger;
        this.configuration = configuration;
        this.serializer = serializer;
        this.metroService = metroService;
        this.notificationService = notificationService;
        this.cloudWatchUtilities = cloudWatchUtilities;
        updateValuesFromConfig();
        // Insertion-ordered maps: the order of cloudWatchSeries is the send order, and
        // pushToCloudWatch keeps it sorted by series name.
        this.cloudWatchSeries = new LinkedHashMap<String, Series<?>>();
        this.savedSeries = new LinkedHashMap<String, SavedCloudWatchSeries>();
        this.staleSeries = new HashSet<String>();
        // Strict dimension pattern: each match is a key=value pair whose key and value use only
        // the listed word, hyphen, period, hash, colon, caret, equals, slash and backslash
        // characters, and which must be followed by a comma and more such characters or by the end
        // of the text. The static patterns are compiled again on every construction.
        pattern = Pattern.compile("([\\w-_\\.\\#\\:^\\=\\\\\\/]+)=([\\w-_\\.\\#\\:^\\=\\\\\\/]+)(?=(?:,[\\w-_\\.\\#\\:^\\=\\\\\\/]+|$))");
        // Permissive pattern used when validation is switched off by system property; any
        // characters on either side of an equals sign are accepted.
        patternAll = Pattern.compile("(.+)=(.+)(?=(?:,.+|$))");
        // Raised by postToAWS when a chunk still fails after its retries; both notifications
        // report the same source id and name.
        this.failedNotification = new CloudNotification("AWS CloudWatch Failed", "FusionReactor failed to post metrics to AWS CloudWatch.", (short) 2, false, new INotificationSource() {
            @Override
            public String getID() {
                return "aws_cloudwatch_post_failed";
            }

            @Override
            public String getName() {
                return "Plugin: AWS CloudWatch";
            }
        });
        this.failedNotification.setPermanent(false);
        // Raised by the timer callback when one cycle takes longer than 60000 ms.
        this.tooManySeriesNotification = new CloudNotification("AWS CloudWatch Failed", "FusionReactor failed to post all metrics to AWS CloudWatch in 60 seconds! This may be due to network issues or a slow internet connection. Please reduce the number of metrics you are trying to send to AWS CloudWatch.", (short) 2, true, new INotificationSource() {
            @Override
            public String getID() {
                return "aws_cloudwatch_post_failed";
            }

            @Override
            public String getName() {
                return "Plugin: AWS CloudWatch";
            }
        });
        this.tooManySeriesNotification.setPermanent(false);
        // Only a warning; the object is still usable, so series can be chosen before sending is
        // enabled.
        if (!enabled) {
            logger.log(Level.WARNING, "Metrics will not be pushed to AWS CloudWatch until it is enabled via the configuration page.");
        }
    }

    /**
     * Set the saved series
     *
     * @param savedSeries
     */
    protected void setSavedSeries(Map<String, SavedCloudWatchSeries> savedSeries) {
        // Each entry is copied into savedSeries even when metroService no longer knows the series,
        // so it stays persisted; only series still found get their dimensions and name and are
        // pushed.
        for (Map.Entry<String, SavedCloudWatchSeries> savedEntry : savedSeries.entrySet()) {
            SavedCloudWatchSeries s = savedEntry.getValue();
            String key = savedEntry.getKey();

            // Keys must equal the entry's seriesId because every other method looks saved entries
            // up by series id; a mismatch aborts the restore with a RuntimeException, leaving the
            // entries before it already applied.
            if (!key.equals(s.seriesId)) {
                throw new RuntimeException("Saved series key should always be the series id of the SavedCloudWatchSeries object");
            }
            this.savedSeries.put(s.seriesId, s);
            Series<?> series = this.metroService.service().getSeries(s.seriesId);
            if (series != null) {
                // With validation off the stored dimensions are applied unchecked; otherwise
                // invalid ones fall back to the default instance name and host name macros rather
                // than dropping the series.
                if (CloudWatchUtilities.validationDisabled()) {
                    series.setAWSDimensions(s.awsDimensions);
                } else {
                    if (validDimensions(s.awsDimensions).isSuccess()) {
                        series.setAWSDimensions(s.awsDimensions);
                    } else {
                        logger.log(Level.INFO, String.format("Validation is enabled and the dimensions for the saved series %s contained invalid characters. The dimensions for this series has been reverted to default.", s.seriesId));
                        series.setAWSDimensions("instancename={instancename},hostname={hostname}");
                    }
                }
                series.setAWSSeriesName(s.awsSeriesName);
                // Adds the series to the active map if absent, re-sorts it and rewrites the saved
                // configuration, so restoring n series saves n times.
                this.pushToCloudWatch(series);
            }
        }
    }

    /** Empty constructor */
    public CloudWatchClient() {
    }

    /**
     * Reads each connection setting and the enabled flag, then aligns the thread with the flag:
     * start returns at once if already running, and shutdown is only called once a thread has been
     * created.
     */
    private void updateValuesFromConfig() {
        this.namespace = configuration.getValue("cloudwatch_aws_namespace");
        this.accessKey = configuration.getValue("cloudwatch_aws_access_key");
        this.secretAccessKey = configuration.getValue("cloudwatch_aws_secret_key");
        this.region = configuration.getValue("cloudwatch_aws_region");
        this.prefix = configuration.getValue("cloudwatch_aws_dimensions");
        // parseBoolean gives false for null or any text other than true, ignoring case, so a
        // missing setting disables sending.
        this.enabled = Boolean.parseBoolean(configuration.getValue("cloudwatch_enabled"));
        if (enabled) {
            start();
        } else {
            if (cloudWatchThread != null) {
                shutdown();
            }
        }
        if (logger != null) {
            logger.log(Level.INFO, "AWS CloudWatch configuration has been updated. CloudWatch is: " + ((enabled) ? "Enabled" : "Disabled"));
        }
    }

    @Override
    public ResponsePage validDimensions(String dimensions) {
        // Checks in stages: empty text and a disabled fr.cloudwatch.dimension.validation property
        // pass at once; otherwise macros are expanded, pairs are parsed, and count, length and
        // then format are checked, returning the first error found.
        if (dimensions.isEmpty()) {
            return new ResponsePage("Valid dimension", ResponsePage.ResponseType.Success);
        }
        if ((System.getProperty("fr.cloudwatch.dimension.validation") != null) && (!Boolean.parseBoolean(System.getProperty("fr.cloudwatch.dimension.validation")))) {
            return new ResponsePage("Valid dimension", ResponsePage.ResponseType.Success);
        }
        dimensions = cloudWatchUtilities.replaceMacros(dimensions);

        // Commas counted after macro expansion give the expected pair count minus one; for example
        // a=1,b=2 has one comma and must parse to two pairs.
        int dimensionCount = CharMatcher.is(',').countIn(dimensions);
        Map<String, String> matches = this.getDimensions(dimensions);
        // More than eight parsed pairs fail here, before any format check.
        if (matches.size() > 8) {
            return new ResponsePage("Error", "Too many dimensions have been entered. The maximum number of dimensions that can be entered is 8", ResponsePage.ResponseType.Error);
        }
        if (!matches.isEmpty()) {
            for (Map.Entry<String, String> matchEntry : matches.entrySet()) {
                // 255 characters is the limit for either the key or the value of any pair.
                if (matchEntry.getKey().length() > 255 || matchEntry.getValue().length() > 255) {
                    return new ResponsePage("Error", "The dimension key/value length entered exceeds the maximum allowed length. The maximum length is 255", ResponsePage.ResponseType.Error);
                }
            }
        }
        if ((System.getProperty("fr.cloudwatch.dimension.validation") != null) && (!Boolean.parseBoolean(System.getProperty("fr.cloudwatch.dimension.validation")))) {
            return new ResponsePage("Valid dimension", ResponsePage.ResponseType.Success);
        } else if ((!dimensions.isEmpty() && matches.isEmpty())) {
            return new ResponsePage("Error", "The dimensions entered seem to be in an incorrect format or may contain invalid characters. The valid characters are: " +
                "alphanumeric characters (0-9A-Za-z), period (.), hyphen ( - ), underscore (_), hash (#), colon ( : ), forward slash (/), and backward slash (\\)", ResponsePage.ResponseType.Error);
        } else {
            // A mismatch means some comma-separated piece did not match the pattern or two pieces
            // shared a key, since the map keeps one entry per key; for example a=1,a=2 has one
            // comma but parses to one pair and fails.
            if (matches.size() != dimensionCount + 1) {
                return new ResponsePage("Error", "The number of matches found was insufficient for the amount of delimiting characters. Please ensure that any entered dimensions " +
                    "are in the correct format and that the dimension keys are unique.", ResponsePage.ResponseType.Error);
            }
        }
        return new ResponsePage("Valid dimension", ResponsePage.ResponseType.Success);
    }

    @Override
    public Map<String, SavedCloudWatchSeries> getSavedSeries() {
        // Returns the live map itself, so callers see and can change the entries that get
        // persisted.
        return this.savedSeries;
    }

    @Override
    public Set<String> getStaleSeries() {
        return this.staleSeries;
    }

    /**
     * Capture dimensions from a String input
     *
     * @param dimensionsPlainText our series dimensions e.g. instancename={instancename},hostname={hostname}
     * @return Map of dimension key value pairs
     */
    @Override
    public Map<String, String> getDimensions(String dimensionsPlainText) {
        // Macros are expanded before matching, and the insertion-ordered map keeps pairs in text
        // order, which buildRequest relies on when numbering dimensions; a repeated key keeps its
        // last value.
        Map<String, String> dimensions = new LinkedHashMap<String, String>();
        dimensionsPlainText = cloudWatchUtilities.replaceMacros(dimensionsPlainText);
        Matcher matcher;
        // The system property set to anything other than true switches to the permissive pattern;
        // when it is unset the strict one is used.
        if ((System.getProperty("fr.cloudwatch.dimension.validation") != null) && (!Boolean.parseBoolean(System.getProperty("fr.cloudwatch.dimension.validation")))) {
            matcher = patternAll.matcher(dimensionsPlainText);
        } else {
            matcher = pattern.matcher(dimensionsPlainText);
        }
        while (matcher.find()) {
            dimensions.put(matcher.group(1), matcher.group(2));
        }
        return dimensions;
    }

    /**
     * Method to build chunks for AWS CloudWatch
     * <p/>
     * We're going to chunk up our series into 20 series per request
     *
     * @return Chunked series list of list of series
     */
    protected List<List<Series<?>>> getChunkedSeries() {
        // Walks the active series in map order, updating staleSeries as it goes, and closes a
        // chunk whenever position i, counted over all series including skipped stale ones, reaches
        // a multiple of 20; so with stale data excluded a chunk can hold fewer than 20 series.
        List<List<Series<?>>> chunkedSeries = new ArrayList<List<Series<?>>>();
        List<Series<?>> currentList = new ArrayList<Series<?>>();
        synchronized (cloudWatchSeries) {
            for (int i = 1; i <= cloudWatchSeries.size(); i++) {
                // Iterables.get walks the values view from the start on each call to fetch the
                // series at position i - 1.
                Series<?> series = Iterables.get(cloudWatchSeries.values(), i - 1);

                // If a series is stale we want to skip over this one or keep it if we've set the option to do so
                if (series.isStale()) {
                    // Stale series are always recorded; they are left out of the send unless the
                    // cloudwatch_stale_data setting is true.
                    staleSeries.add(series.getId());
                    if (!Boolean.parseBoolean(configuration.getValue("cloudwatch_stale_data"))) {
                        continue;
                    }
                } else {
                    // A series that has fresh data again leaves the stale set.
                    if (staleSeries.contains(series.getId())) {
                        staleSeries.remove(series.getId());
                    }
                }
                currentList.add(Iterables.get(cloudWatchSeries.values(), i - 1));
                // Example: with 45 series being sent, chunks close at i = 20 and i = 40, and the
                // last 5 are added after the loop.
                if (i != 0 && i % 20 == 0) {
                    // Copied because currentList is cleared and reused for the next chunk.
                    chunkedSeries.add(new ArrayList<Series<?>>(currentList));
                    currentList.clear();
                }
            }
        }

        // Adds the remaining partial chunk; an empty remainder adds nothing, so no series means no
        // requests.
        if (!currentList.isEmpty() && currentList.size() <= 20) {
            chunkedSeries.add(currentList);
        }
        return chunkedSeries;
    }


    /**
     * Just to make things easier should a chunk fail
     *
     * @param chunk List of Series
     * @return A string representation of the chunk
     */
    private String chunkToString(List<Series<?>> chunk) {
        // Builds a multi-line text for error logs, one line per series id and name; the final
        // setLength drops the trailing tab.
        StringBuilder sb = new StringBuilder();
        sb.append("Chunk size: ").append(chunk.size());
        sb.append("\n\t");
        for (Series<?> series : chunk) {
            sb.append("Series: ").append(series.getId()).append(", ").append(series.getName());
            sb.append("\n\t");
        }
        if (sb.length() > 0) {
            sb.setLength(sb.length() - 1);
        }
        return sb.toString();
    }


    /**
     * Build our request for AWS CloudWatch
     * Requests are chunked into blocks of 20 metrics per request. This is a limitation of AWS
     *
     * @return List of AWS4Request chunks
     */
    protected List<AWS4Request> buildRequest() {
        // Builds one request per chunk, each carrying the endpoint for the configured region, the
        // namespace, API version and PutMetricData action, then one numbered MetricData member per
        // series.
        List<AWS4Request> requestChunks = new ArrayList<AWS4Request>();
        List<List<Series<?>>> chunkedSeries = getChunkedSeries();
        for (int chunkIndex = 0; chunkIndex < chunkedSeries.size(); chunkIndex++) {
            AWS4RequestBuilder builder = AWS4RequestBuilder.create();
            builder
                .withProtocol("https")
                .withRequestType(IHttpRequest.RequestType.POST)
                .withHost(CloudWatchConfiguration.getEndpoint(region))
                .withNamespace(namespace)
                .withVersion("2010-08-01")
                .withAction("PutMetricData");


            // Get the current chunked series and the current size
            List<Series<?>> seriesList = chunkedSeries.get(chunkIndex);
            // Add our data to the query params
            if (seriesList.size() > 20) {
                // Guard for the AWS limit of 20 metrics per request; getChunkedSeries does not
                // build larger chunks, and a violation stops the whole build.
                logger.log(Level.SEVERE, String.format("Chunk %d had more than 20 metrics -> AWS only allows 20 MetricData objects per request. Chunk: %s", chunkIndex, chunkToString(seriesList)));
                throw new RuntimeException(String.format("Chunk %d had more than 20 metrics -> AWS only allows 20 MetricData objects per request. Chunk: %s", chunkIndex, chunkToString(seriesList)));
            }
            // Members are numbered from 1, so series k of the chunk becomes MetricData.member.k.
            for (int metricNumber = 1; metricNumber <= chunkedSeries.get(chunkIndex).size(); metricNumber++) {
                // A series with no one-minute aggregator or no newest point throws
                // NullPointerException in the try and is sent with the value 0.0.
                double lastValue = 0.0;
                Series<?> series = seriesList.get(metricNumber - 1);
                try {
                    // Try to get the last point
                    SeriesAggregator aggregator = series.getAggregator("1m");

                    lastValue = aggregator.getNewestDataPoint().getPoint().getMean();
                } catch (NullPointerException ignore) {
                }

                // The value being sent is also stored on the series.
                series.setLastValue(lastValue);
                // Build our request using the newest data point
                String value = Double.toString(lastValue);

                // Dimensions 1 and 2 are always the series id and its AWS metric name, so custom
                // dimensions start at 3.
                builder
                    .addParameter(String.format("MetricData.member.%d.MetricName", metricNumber), series.getName())
                    .addParameter(String.format("MetricData.member.%d.Unit", metricNumber), cloudWatchUtilities.getUnitForSeries(series))
                    .addParameter(String.format("MetricData.member.%d.Value", metricNumber), value)
                    .addParameter(String.format("MetricData.member.%d.Dimensions.member.1.Name", metricNumber), "Series ID")
                    .addParameter(String.format("MetricData.member.%d.Dimensions.member.1.Value", metricNumber), series.getId())
                    .addParameter(String.format("MetricData.member.%d.Dimensions.member.2.Name", metricNumber), "Series Name")
                    .addParameter(String.format("MetricData.member.%d.Dimensions.member.2.Value", metricNumber), series.getAWSMetricName());

                // Custom dimensions go through getDimensions, so macros are expanded and the same
                // pattern as validation applies; a piece that does not match is left out.
                if (series.getAWSDimensions() != null && !"".equals(series.getAWSDimensions())) {
                    Map<String, String> dimensions = getDimensions(series.getAWSDimensions());
                    int dimensionNumber = 3;
                    // dimensionIndex reads the map by position from 0 while dimensionNumber counts
                    // from 3; with two pairs the loop writes members 3 and 4 and stops when
                    // dimensionNumber reaches 5.
                    for (int dimensionIndex = 0; dimensionNumber < 3 + dimensions.size(); dimensionIndex++) {
                        String dimensionName = Iterables.get(dimensions.keySet(), dimensionIndex);
                        String dimensionValue = Iterables.get(dimensions.values(), dimensionIndex);
                        builder
                            .addParameter(String.format("MetricData.member.%d.Dimensions.member.%d.Name", metricNumber, dimensionNumber), dimensionName)
                            .addParameter(String.format("MetricData.member.%d.Dimensions.member.%d.Value", metricNumber, dimensionNumber), dimensionValue);
                        dimensionNumber++;
                    }
                }
            }

            // Add our credentials and region
            builder
                .withAccessKey(accessKey)
                .withSecretAccessKey(secretAccessKey)
                .withRegion(region);
            // Credentials and region are added last, just before build produces the request for
            // this chunk.
            AWS4Request awsRequest = builder.build();
            requestChunks.add(awsRequest);
        }
        return requestChunks;
    }

    /**
     * Get the number of successful requests
     *
     * @param requestChunks
     * @return int successful requests
     */
    protected int getSuccessfulRequests(List<AWS4Request> requestChunks) {
        // Counts the chunks whose request reports success; used only for the summary log in
        // postToAWS.
        int successfulRequests = 0;
        for (AWS4Request request : requestChunks) {
            if (request.successful()) {
                successfulRequests++;
            }
        }
        return successfulRequests;
    }

    protected void registerNotification(CloudNotification notification) {
        // The creation time is refreshed each time; if a notification with the same hash code is
        // already registered it is only marked unseen again instead of being registered twice.
        notification.setCreated(System.currentTimeMillis());
        if (this.notificationService.getManagerInstance().findByHashCode(notification.hashCode()) == null) {
            this.notificationService.registerNotification(notification);
        } else {
            notification.setSeen(false);
        }
    }

    /**
     * Send the requests to AWS CloudWatch
     *
     * @return True if every chunk was sent, else false
     */
    private boolean postToAWS() {
        // Each chunk is fired once and, on failure, up to three more times, so at most four
        // attempts; later chunks are still sent when one fails.
        List<AWS4Request> requestChunks = buildRequest();
        boolean success = true;
        for (AWS4Request request : requestChunks) {
            boolean chunkSuccess = request.fire(IHttpRequest.RequestType.POST);
            if (!chunkSuccess) {
                logger.log(Level.WARNING, "FusionReactor is attempting to retry failed chunk to AWS CloudWatch.");
                for (int i = 0; i < 3; i++) {
                    chunkSuccess = request.fire(IHttpRequest.RequestType.POST);
                    if (chunkSuccess) {
                        logger.log(Level.INFO, "Chunk was successful sent to AWS CloudWatch on retry.");
                        break;
                    }
                }
            }
            // A chunk that failed every attempt marks the cycle failed, raises failedNotification
            // and makes it non-dismissable while failures continue.
            if (!chunkSuccess) {
                success = false;
                failedNotification.appendFirstTimeMessage();
                registerNotification(failedNotification);
                if (failedNotification.isDismissable()) {
                    failedNotification.setDismissable(false);
                }
            }
        }

        // Check here if we already had a notification get raised
        if (success && !failedNotification.isDismissable()) {
            // After a cycle with no failed chunk the notification becomes dismissable again.
            failedNotification.setDismissable(true);
        }
        // Log number of successful requests
        int successfulRequests = getSuccessfulRequests(requestChunks);
        logger.log(Level.INFO, String.format("Sent %d/%d request chunks to AWS CloudWatch", successfulRequests, requestChunks.size()));

        return success;
    }

    @Override
    public synchronized void pushToCloudWatch(Series<?> series) {
        // Locks the shared series map so the add cannot overlap a send cycle or a locked removal;
        // an id already present returns without change.
        synchronized (cloudWatchSeries) {
        if (cloudWatchSeries.containsKey(series.getId())) {
            return;
        }
        // A series without its own dimensions takes the configured default dimension string; only
        // null is replaced, an empty string is kept.
        if (series.getAWSDimensions() == null) {
            series.setAWSDimensions(configuration.getValue("cloudwatch_aws_dimensions"));
        }
        cloudWatchSeries.put(series.getId(), series);

        // Sort the cloudWatchSeries by name
        List<Series<?>> sortedValues = new ArrayList<Series<?>>(cloudWatchSeries.values());
        // Rebuilds the map in name order on each add, since a LinkedHashMap keeps only insertion
        // order; this order decides which series share a chunk.
        Collections.sort(sortedValues, new Comparator<Series<?>>() {
            @Override
            public int compare(Series<?> o1, Series<?> o2) {
                // Names are compared with String.compareTo, so ordering is case-sensitive and a
                // null name throws.
                return o1.getName().compareTo(o2.getName());
            }
        });
        Map<String, Series<?>> sortedMap = new LinkedHashMap<String, Series<?>>();
        for (Series<?> s : sortedValues) {
            sortedMap.put(s.getId(), s);
        }
        cloudWatchSeries.clear();
        cloudWatchSeries.putAll(sortedMap);
        // Persists the new selection while still holding the lock.
        saveCloudWatchSeries();
        }
    }

    @Override
    public void pushToCloudWatch(List<Series<?>> series) {
        // Null entries and ids already present are skipped; this containsKey check runs without
        // the lock, and the single-series method repeats it under the lock.
        for (Series<?> s : series) {
            if (s == null || cloudWatchSeries.containsKey(s.getId())) {
                continue;
            }
            pushToCloudWatch(s);
        }
    }

    private void saveCloudWatchSeries() {
        // Refreshes a saved entry for each active series from its current id, dimensions and
        // metric name; saved entries with no active series, such as ones whose series was not
        // found on restore, are kept.
        for (Map.Entry<String, Series<?>> series : cloudWatchSeries.entrySet()) {
            this.savedSeries.put(series.getKey(), new SavedCloudWatchSeries(series.getValue().getId(), series.getValue().getAWSDimensions(),
                series.getValue().getAWSMetricName()));
        }
        // The whole saved map is serialized into the series configuration value and written; a
        // save error is logged, not thrown, so the in-memory change stands.
        String series = this.serializer.fromObject(this.savedSeries);
        this.configuration.updateValue("series", series);
        try {
            this.configuration.save();
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Unable to save configuration", e);
        }
    }

    @Override
    public void removeSeries(String seriesId) {
        synchronized (cloudWatchSeries) {
        // replaceAll strips every occurrence of the _remove marker, so abc_remove becomes abc.
        String id = seriesId.replaceAll("_remove", "");
        // An id unknown to both maps leaves everything untouched and skips the save.
        if (!cloudWatchSeries.containsKey(id) && !savedSeries.containsKey(id)) {
            return;
        }
        // An active series also leaves the stale set, so it is no longer reported as stale.
        if (cloudWatchSeries.containsKey(id)) {
            Series<?> series = cloudWatchSeries.get(id);
            cloudWatchSeries.remove(series.getId());
            this.staleSeries.remove(series.getId());
        }
        if (this.savedSeries.containsKey(id)) {
            this.savedSeries.remove(id);
        }
        this.saveCloudWatchSeries();
        }
    }

    @Override
    public void removeFailedSeries(String failedSeriesId) {
        // Only savedSeries is changed here, and the save runs even when the id was absent.
        String id = failedSeriesId.replaceAll("_failed_remove", "");
        if (this.savedSeries.containsKey(id)) {
            this.savedSeries.remove(id);
        }
        this.saveCloudWatchSeries();
    }

    @Override
    public void removeStaleSeries(String seriesId) {
        synchronized (cloudWatchSeries) {
        // Removes the id from the stale set, the active map and the saved map, then saves even
        // when none of them held it.
        String id = seriesId.replaceAll("_stale_remove", "");
        if (this.staleSeries.contains(id)) {
            this.staleSeries.remove(id);
        }
        if (this.cloudWatchSeries.containsKey(id)) {
            this.cloudWatchSeries.remove(id);
        }

        if (this.savedSeries.containsKey(id)) {
            //Remove stale from saved series
            this.savedSeries.remove(id);
        }
        this.saveCloudWatchSeries();
        }
    }

    @Override
    public void removeAllStale() {
        synchronized (cloudWatchSeries) {
        // Each stale id leaves both maps; the set itself is cleared after the loop rather than
        // inside it, because changing a HashSet during its own for-each throws
        // ConcurrentModificationException.
        for (String s : this.staleSeries) {
            if (this.cloudWatchSeries.containsKey(s)) {
                this.cloudWatchSeries.remove(s);
            }
            if (this.savedSeries.containsKey(s)) {
                this.savedSeries.remove(s);
            }
        }
        this.staleSeries.clear();
        this.saveCloudWatchSeries();
        }
    }

    @Override
    public void removeAllSeries() {
        synchronized (cloudWatchSeries) {
        // Only saved entries whose ids are active are removed, so saved entries for series not
        // found on restore survive this.
        for (Map.Entry<String, Series<?>> seriesEntry : this.cloudWatchSeries.entrySet()) {
            if (this.savedSeries.containsKey(seriesEntry.getKey())) {
                this.savedSeries.remove(seriesEntry.getKey());
            }
        }
        this.cloudWatchSeries.clear();
        this.staleSeries.clear();
        this.saveCloudWatchSeries();
        }
    }

    @Override
    public void removeFailedSeries(Map<String, SavedCloudWatchSeries> failedSeries) {
        // Removes each given key from savedSeries; keys not present are ignored.
        for (Map.Entry<String, SavedCloudWatchSeries> failedEntry : failedSeries.entrySet()) {
            if (this.savedSeries.containsKey(failedEntry.getKey())) {
                this.savedSeries.remove(failedEntry.getKey());
            }
        }
        this.saveCloudWatchSeries();
    }

    @Override
    public Map<String, Series<?>> getCloudWatchSeries() {
        // Returns the live map itself, which the other methods guard by synchronizing on it.
        return this.cloudWatchSeries;
    }

    @Override
    public void shutdown() {
        // Only stops the thread; the series maps and the saved configuration are left intact.
        stop();
    }

    @Override
    public void updateConfiguration(ICloudWatchConfiguration configuration) {
        // Replacing the configuration re-reads every value and starts or stops the thread to match
        // the new enabled flag.
        this.configuration = configuration;
        this.updateValuesFromConfig();
    }

    @Override
    public boolean isShutdown() {
        // Reports shut down when no thread was ever created, or when running is false and the
        // thread has ended; a thread still alive counts as not shut down.
        if (cloudWatchThread != null) {
            if (running) {
                return false;
            }
            if (cloudWatchThread.isAlive()) {
                return false;
            }
        }
        return true;
    }

    /** Stops the CloudWatch thread */
    protected synchronized void stop() {
        // Returns at once when not running.
        if (!running) {
            return;
        }
        if (cloudWatchThread != null) {
            if (cloudWatchThread.isAlive()) {
                try {
                    // running is cleared first, then the task is stopped and any thread waiting on
                    // lock is woken, before waiting up to 5 seconds for the thread to end.
                    running = false;
                    cloudWatchThread.stopTask();
                    synchronized (lock) {
                        lock.notifyAll();
                    }
                    cloudWatchThread.join(5000);
                } catch (InterruptedException e) {
                    logger.log(Level.WARNING, "CloudWatch thread was interrupted", e);
                }
            }
            // Cleared again for the case where the thread had already ended or the wait was
            // interrupted.
            running = false;
        }
    }

    /** Start the CloudWatch thread */
    protected synchronized void start() {
        // Returns at once when already running, so repeated enables do not create a second thread.
        if (running) {
            return;
        }
        running = true;
        // A new lock object for each start; stop notifies on it.
        lock = new Object();
        cloudWatchThread = new DriftAwareThread("FusionReactor - AWS CloudWatch Thread", new ITimerTask() {
            @Override
            public void run(long now) throws Exception {
                // The series map stays locked through the whole cycle, stale check and send, so
                // locked adds and removals wait until posting ends.
                synchronized (cloudWatchSeries) {
                            /*
                             * Here we want to check if the series is stale.
                             * Definition of stale: Is 'now' for a given series still the same value at the next call to get 'now' in a subsequent call to get 'now'
                             */
                    for (Series<?> series : cloudWatchSeries.values()) {
                        SeriesAggregator aggregator = series.getAggregator("1m");
                        if (aggregator == null) {
                            continue;
                        }

                        // Staleness compares the aggregator's last processed point, stored in the
                        // previous cycle, with the newest data point's timestamp.
                        long last = aggregator.getLastProcessedPoint();
                        // If our newest data point is null, that means we have no data as yet.
                        if (aggregator.getNewestDataPoint() == null) {
                            series.setStale(true);
                            continue;
                        }
                        long newest = aggregator.getNewestDataPoint().getTimestamp();

                        // If these are the same, the data has not (yet) been updated and the series is stale
                        if (last == newest) {
                            // The same timestamp as last cycle means no new data arrived, so the
                            // series is stale.
                            series.setStale(true);
                            // If it's > 0 and the two timestamps are different, the series is fresh
                        } else if (last != 0) {
                            // A different timestamp counts as fresh only when a previous point was
                            // recorded; with last at 0 the stale flag is left unchanged.
                            series.setStale(false);
                        }

                        // Update the last processed point to the newest point - we'll check this next go around
                        aggregator.setLastProcessedPoint(newest);
                    }

                    // A failed post only logs; the next cycle builds fresh requests.
                    if (!postToAWS()) {
                        logger.log(Level.SEVERE, "Could not post to AWS CloudWatch, re-trying on next cycle");
                    }

                    // Elapsed time is measured from the now value passed into run.
                    long requestDelta = System.currentTimeMillis() - now;
                    logger.log(Level.INFO, String.format("Started at %d, Took %dms to send requests", now, requestDelta));
                }
            }

            @Override
            public long callback(long duration, long nextExecutionTime) throws Exception {
                // If we take longer than 60 seconds doing our duties we want to let the user know
                if (duration > 60000) {
                    // A cycle longer than 60000 ms raises tooManySeriesNotification; the next
                    // execution time is returned unchanged.
                    tooManySeriesNotification.appendFirstTimeMessage();
                    registerNotification(tooManySeriesNotification);
                }
                return nextExecutionTime;
            }
        }, 60000);
        // The first send is delayed until second 5 of a minute, computed by
        // getWaitTimeForNextSend.
        long initialDelay = getWaitTimeForNextSend(DateTime.now());
        logger.log(Level.INFO, String.format("FusionReactor will wait %dms before sending", initialDelay));
        cloudWatchThread.start(initialDelay);
    }


    /**
     * Calculates the time to wait for the next metrics send to AWS CloudWatch
     *
     * @return The delay in milliseconds before sending data to AWS CloudWatch
     */
    protected static long getWaitTimeForNextSend(DateTime currentTime) {
        long wait;
        // Targets 5 seconds past a minute: before second 5 it waits for this minute's mark,
        // otherwise for the next minute's; for example at second 3, millisecond 200 the wait is
        // 5000 - 3200 = 1800 ms, and at second 30, millisecond 0 it is 60000 - 30000 + 5000 =
        // 35000 ms.
        if (currentTime.getSecondOfMinute() < 5) {
            wait = 5000 - (currentTime.getSecondOfMinute() * 1000 + currentTime.getMillisOfSecond());
        } else {
            wait = 60000 - (currentTime.getSecondOfMinute() * 1000 + currentTime.getMillisOfSecond()) + 5000;
        }
        return wait;
    }


}
