/*
 * Shared constants for the plugin: configuration keys and their defaults, validation patterns and
 * limits for dimensions, timing values, text shown in web forms and notifications, and names used
 * to build AWS requests. The values are plain strings and numbers. Boolean settings such as
 * enabled and stale data are stored as the text "true" or "false" and parsed when read.
 */
package com.valbevan.fusionreactor.plugin.cloudwatch.internal.config;

public interface ICloudWatchConstants {

    // The configuration keys
    public static final String AWS_SECRET_KEY = "cloudwatch_aws_secret_key";
    /**
     * These key strings are also the names inside the persisted configuration record, so renaming
     * one leaves earlier saved values under the old name.
     */
    public static final String AWS_ACCESS_KEY = "cloudwatch_aws_access_key";
    public static final String AWS_REGION = "cloudwatch_aws_region";
    public static final String AWS_NAMESPACE = "cloudwatch_aws_namespace";
    public static final String AWS_DIMENSIONS = "cloudwatch_aws_dimensions";
    public static final String CLOUDWATCH_ENABLED = "cloudwatch_enabled";
    public static final String CLOUDWATCH_SEND_STALE_DATA = "cloudwatch_stale_data";

    public static final String PLUGIN_CONFIG_PAGE = "pluginConfig&id=fusionreactor-cloudwatch-plugin";
    /**
     * Not a full pattern but the body of a character class; the patterns below splice it inside
     * square brackets.
     */
    public static final String VALUE_REGEX = "\\w-_\\.\\#\\:^\\=\\\\\\/";
    /**
     * Group 1 captures a key and group 2 a value, separated by "=". The lookahead requires a
     * following comma-led item or the end of input without consuming it, so repeated find calls on
     * "a=1,b=2" give (a, 1) and then (b, 2).
     */
    public static final String DIMENSIONS_REGEX = "([" + VALUE_REGEX + "]+)=([" + VALUE_REGEX + "]+)(?=(?:,[" + VALUE_REGEX + "]+|$))";
    /**
     * Accepts any characters, and greedy matching means one find on "a=1,b=2" returns group 1
     * "a=1,b" and group 2 "2".
     */
    public static final String DIMENSIONS_REGEX_ALL = "(.+)=(.+)(?=(?:,.+|$))";
    public static final int MAX_DIMENSION_LENGTH = 255;
    /**
     * Matches the "up to eight" limit stated in AWS_DIMENSIONS_INFO.
     */
    public static final int MAX_DIMENSION_COUNT = 8;
    /**
     * 60000 ms is the 60 seconds quoted in NOTIFICATION_TOO_MANY_SERIES, so changing one means
     * changing the other.
     */
    public static final long THREAD_WAIT = 60000;
    /**
     * 5000 ms, that is five seconds.
     */
    public static final long CLOUDWATCH_SEND_MILLIS = 5000;
    public static final String SYSPROP_VALIDATION = "fr.cloudwatch.dimension.validation";

    // The messages that are displayed in the web forms
    public static final String SERIES_FILTER_INFO = "The Available Series list below can be filtered by entering search terms into this box. FusionReactor will attempt to find matches that are in both the name and description of the series.";
    /**
     * Shown as HTML in the form, so the break tags must stay valid markup. The {hostname} and
     * {instancename} placeholders are the same tokens used in AWS_DIMENSIONS_DEFAULT.
     */
    public static final String AWS_DIMENSIONS_INFO = 
            "Dimensions are used to group series together and you can enter up to eight custom dimensions. The dimensions that you enter must be in"
            + " a key=value pair and are delimited by a comma (,) character.<br><br>" + "An example of a single custom dimension can be seen below." + "<br>"
            + "<style='font-color: red'>applicationName=FusionReactor</style>" + "<br><br>An example of multiple custom dimensions can be seen below." + "<br>"
            + "applicationName=FusionReactor,instanceName=server1" 
            + "<br><br>"
            + "You can also make use of the placeholders that FusionReactor offer, and these values will be substituted when you decide to send"
            + " the series to AWS CloudWatch. " + "The following placeholders can be used." + "<br><br>" + "{hostname} - The hostname of the machine" + "<br>"
            + "{instancename} - The name of the FusionReactor instance." + "<br><br>" + "An example usage of these placeholders can be seen below." + "<br>"
            + "instanceName={instancename},hostName={hostname},applicationName=FusionReactor";
    public static final String AWS_ACCESS_KEY_INFO = "The AWS access key associated with your AWS account.";
    public static final String AWS_SECRET_KEY_INFO = "The AWS secret key associated with your AWS account.";
    public static final String AWS_REGION_INFO = "The AWS region.";
    public static final String AWS_NAMESPACE_INFO = "The namespace you would like the metrics to be sent to in AWS CloudWatch.";
    public static final String AWS_CLOUDWATCH_ACTIVE_INFO = "This will enable/disable the sending of series to AWS CloudWatch. If this setting is disabled, no metrics will be sent to AWS CloudWatch.";
    public static final String AWS_CLOUDWATCH_SEND_STALE_DATA_INFO = "This setting controls whether or not data is sent to AWS when it is deemed stale. Data becomes stale when the timestamp for the previous point is the same as the current datapoint. This can happen with MBeans when a bean suddenly becomes unavailable, but has been previously tracked in FusionReactor.";

    public static final int MAX_METRICS_PER_REQUEST = 20;

    // Messages used for sending notifications about the status of posting metrics
    public static final String NOTIFICATION_TOO_MANY_SERIES = "FusionReactor failed to post all metrics to AWS CloudWatch in 60 seconds! " + 
            "This may be due to network issues or a slow internet connection. " + 
            "Please reduce the number of metrics you are trying to send to AWS CloudWatch.";
    public static final String NOTIFICATION_FAILED = "FusionReactor failed to post metrics to AWS CloudWatch.";


    /**
     * The empty credential and region defaults keep configuredAWS false until a user fills them
     * in.
     */
    public static final String AWS_SECRET_KEY_DEFAULT = "";
    public static final String AWS_ACCESS_KEY_DEFAULT = "";
    public static final String AWS_REGION_DEFAULT = "";
    public static final String AWS_NAMESPACE_DEFAULT = "intergral/test";
    /**
     * Two placeholder pairs, well within MAX_DIMENSION_COUNT.
     */
    public static final String AWS_DIMENSIONS_DEFAULT = "instancename={instancename},hostname={hostname}";
    /**
     * Stored as text, so it is read back with Boolean.parseBoolean rather than cast.
     */
    public static final String CLOUDWATCH_ENABLED_DEFAULT = "false";
    public static final String CLOUDWATCH_SEND_STALE_DATA_DEFAULT = "false";

    // Constants used for constructing AWS Requests
    public static final String AWS4_VERSION = "2010-08-01";
    /**
     * Also the host prefix that CloudWatchConfiguration.getEndpoint builds from.
     */
    public static final String AWS_CLOUDWATCH_SERVICE_NAME = "monitoring";
    public static final String AWS_CLOUDWATCH_REQUEST_TYPE = "aws4_request";
    /**
     * The AWS Signature Version 4 algorithm name, which signs requests with HMAC-SHA256.
     */
    public static final String AWS4_ALGORITHM = "AWS4-HMAC-SHA256";
    public static final String HEADER_X_AMZ_DATE = "X-Amz-Date";
    public static final String HEADER_CONTENT_TYPE = "Content-Type";
    public static final String HEADER_HOST = "Host";
    public static final String HEADER_AUTHORIZATION = "Authorization";    
    /**
     * Fixed as "\n" rather than the platform separator, because Signature Version 4 canonical
     * strings are joined with newline characters.
     */
    public static final String LINE_SEPARATOR = "\n";
    /**
     * The topic that CloudWatchConfiguration.save posts after a successful update.
     */
    public static final String EVENT_CONFIGURATION_CHANGED = "event/configuration/changed";
    public static final String PROTOCOL_HTTPS = "https";
    public static final String CONTENT_TYPE = "application/x-www-form-urlencoded";
    public static final int RESPONSE_AWS_OK = 200;
    /**
     * Set to "false" in memory when saving the default properties fails.
     */
    public static final String MASTER_ACTIVE = "masteractive";
}
