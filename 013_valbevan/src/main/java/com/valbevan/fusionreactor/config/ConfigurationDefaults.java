/*
 * Supplies default values for configuration settings, mostly as compile-time constants. A few are
 * instead computed when the class loads. NAME starts as "(Anonymous)", and the static block then
 * replaces it with the local host name, keeping the placeholder if the lookup fails. The two CPU
 * scale defaults come from the operating-system type and the processor count. Constants prefixed
 * CK_ hold configuration key names, each followed by the default for that key. generateLogfile
 * derives a log file path beside a prototype file.
 */
package com.valbevan.fusionreactor.config;

import com.valbevan.fusionreactor.filter.FusionReactorCoreFilter;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;

public class ConfigurationDefaults {

    public static final int Q_MEMORY_USAGE_HISTORY = 8640;
    public static final int Q_FINISHED_REQUESTS = 100;
    public static final int LONGEST_THRESHOLD_S = 8;
    public static final int Q_METRICS_QUEUESIZE = 100;
    public static final int METRICS_SLOW_THRESHOLD = 8;
    public static final boolean REQUEST_SHOW_FULL_URL = true;
    public static final int Q_LONGEST_JDBC_REQUESTS = 100;

    public static final String COMMAND_DEFAULT_SUFFIX = ".cfm";
    /**
     * The timeout is five poll intervals: 25 = 5 × 5.
     */
    public static final long FEDERATED_DATA_POLL_INTERVAL_S = 5;
    public static final long FEDERATED_DATA_POLL_TIMEOUT_S = 25;

    public static final int LOGFILE_SIZE = 10240;
    public static final int LOGFILE_COUNT = 5;
    public static final int LOGFILE_DUMPSIZE = 128;
    public static final String LOGGING_LEVEL = "OFF";

    public static final String REQUEST_LOGFILE = "request.log";
    public static final int REQUEST_LOGFILE_SIZE = 10240;
    public static final int REQUEST_LOGFILE_COUNT = 5;
    public static final int REQUEST_LOGFILE_DUMPSIZE = 128;

    public static final int JDBC_LOGFILE_SIZE = 10240;
    public static final int JDBC_LOGFILE_COUNT = 5;
    public static final int JDBC_LOGFILE_DUMPSIZE = 128;

    public static final int RESOURCE_LOGFILE_SIZE = 10240;
    public static final int RESOURCE_LOGFILE_COUNT = 5;
    public static final int RESOURCE_LOGFILE_DUMPSIZE = 128;

    public static final int CRASHPROTECTION_LOGFILE_SIZE = 10240;
    public static final int CRASHPROTECTION_LOGFILE_COUNT = 5;
    public static final int CRASHPROTECTION_LOGFILE_DUMPSIZE = 128;

    public static final boolean CP_HONOUR_TIMEOUT = false;
    public static final boolean CP_EXCEPTION_ACTIVE = true;
    public static final int CP_GRACE_PERIOD = 5;
    public static final boolean CP_EXCEPTION_PREPEND_HOSTNAME = false;
    public static final boolean CP_EXCEPTION_APPEND_PARAMETERS = false;

    public static final String CP_SCOPE_ALL = "ALL";
    public static final String CP_SCOPE_TIMEOUT = "TIMEOUT";

    public static final String BLANK_PASSWORD_MD5_HASH = "D4E9C8094CB7F4A938E044D1DD0C1117";
    /**
     * Not final, unlike most fields here, so any code can reassign it. The static block below
     * overwrites it on a successful host-name lookup.
     */
    public static String NAME = "(Anonymous)";

    /**
     * Thresholds come in pairs, and in each pair the W2C value is higher than the OK2W value: 70 <
     * 90 here, and 4000 < 8000, 2000 < 4000, 5 < 10 and 1 < 2 below.
     */
    public static final int METRIC_MEMORYPROBE_FREEMEM_STATUSTHRESHOLD_OK2W = 70;
    public static final int METRIC_MEMORYPROBE_FREEMEM_STATUSTHRESHOLD_W2C = 90;

    public static final int METRIC_RECENT_REQUEST_MEAN_RUNTIME_MILLIS_STATUSTHRESHOLD_OK2W = 4000;
    public static final int METRIC_RECENT_REQUEST_MEAN_RUNTIME_MILLIS_STATUSTHRESHOLD_W2C = 8000;
    /**
     * Scalings are stored as strings, unlike the int thresholds. This one (10000) sits above its
     * higher threshold of 8000, just as the JDBC scaling "8000" sits above 4000.
     */
    public static final String METRIC_RECENT_REQUEST_MEAN_RUNTIME_MILLIS_SCALING = "10000";

    public static final int METRIC_JDBC_STATUSTHRESHOLD_OK2W = 2000;
    public static final int METRIC_JDBC_STATUSTHRESHOLD_W2C = 4000;
    public static final String METRIC_JDBC_SCALING = "8000";
    public static final int METRIC_RECENT_SLOW_PAGES_STATUSTHRESHOLD_OK2W = 5;
    public static final int METRIC_RECENT_SLOW_PAGES_STATUSTHRESHOLD_W2C = 10;
    public static final int METRIC_RUNNING_REQUESTS_SCALING = 8;
    public static final int METRIC_HISTORICAL_DATAPOINTS = 1;
    public static final boolean JDBC_STACK_RECORDER_ACTIVE = false;
    public static final int Q_JDBC_PERIOD_SECONDS = 60;
    /**
     * A comma-separated list of three values, kept as one string.
     */
    public static final String METRIC_CRASHPROTECTION_PERIODS = "20,60,600";
    public static final int METRIC_CRASHPROTECTION_STATUSTHRESHOLDS_OK2W = 1;
    public static final int METRIC_CRASHPROTECTION_STATUSTHRESHOLDS_W2C = 2;
    public static final String METRIC_CRASHPROTECTION_STATUSPERIOD = "60";

    public static final String GZIP_RESPONSE_TYPELIST_MEANING = "EXCLUDE";
    public static final boolean GZIP_RESPONSE_URLLIST_CONSIDER_PARAMS = false;
    public static final boolean GZIP_RESPONSE_URLLIST_CONSIDER_HOST = false;
    public static final boolean GZIP_REQUEST_ACTIVE = false;
    public static final boolean GZIP_RESPONSE_ACTIVE = false;

    public static final boolean PERSIST_HEADERS = true;

    public static final int MONITORING_ENABLED = 0;
    public static final int MONITORING_FAILED_POLL_THRESHOLD = 3;
    public static final String WATCHLIST_MEANING = "EXCLUDE";
    public static final boolean WATCHLIST_CONSIDER_PARAMS = false;
    public static final boolean WATCHLIST_CONSIDER_HOST = false;
    public static final boolean REMOTING_SERVER_ONLINE = true;

    /**
     * Also not final, so any code can change this default at run time.
     */
    public static String STRINGFILTER_MATCH_STRATEGY = "ALL";

    public static final boolean FORCE_JAVA_5_STACK_TRACE = false;

    public static final int JDBC_STORE_LEVEL = 3;
    public static final int JDBC_STORE_QUANTITY = 30;
    public static final int JDBC_RUNTIME_LIMIT = -1;
    public static final int JDBC_RUNTIME_LIMIT_LOG = -1;

    public static final int PROBE_INITIAL_DELAY = 0;
    /**
     * Written as a product and evaluates to 1000.
     */
    public static final int PROBE_INTERVAL = 1 * 1000;

    public static final boolean STREAM_METRICS = true;

    public static final boolean ENTERPRISE_MONITOR = false;
    public static final boolean CP_BUFFERING_ACTIVE = false;
    /**
     * Evaluates to 1048575, one less than 1024 × 1024.
     */
    public static final int CP_BUFFERING_BUFFERSIZE = 1024 * 1024 - 1;
    public static final int CP_BUFFERING_LASTFLUSHSIZE = 32000;
    /**
     * Key names and their defaults sit side by side: each CK_ string here names the setting whose
     * default is the constant that follows it.
     */
    public static final String CK_CP_EXEMPT_ZOMBIES = "crashprotection.zombies.exempt";
    public static final boolean CP_EXEMPT_ZOMBIES = false;
    public static final String LOG_RETENTIONDAYS = "7";
    public static final int LOG_ROTATE_INTERVAL = 60000;
    public static final boolean LOG_INCLUDE_CF = true;
    public static final String FAC_ARCHIVE_RETENTION_STRATEGY = "AGE";
    public static final int FAC_ARCHIVE_RETENTION_VALUE = 31;

    public static final boolean FAC_ARCHIVE_RETENTION_PURGE = true;

    public static final String FAC_SCHED_MODE = "PERIODIC";
    public static final String FAC_SCHED_VALUE = "60";
    public static final boolean FAC_SCHED_ROTATE_ON_CRASH = false;

    public static final boolean FAC_PROCESSOR_ENABLE = true;
    public static final int FAC_PROCESSOR_WORKERS = 4;
    public static final int FAC_PROCESSOR_MODE = 1;
    public static final int FAC_PROCESSOR_REST_COUNT = 0;

    public static final boolean FAC_USE_FRAM = true;

    public static final String FAC_PROCESSOR_LINKMODE = "partial";
    public static final String FAC_ARCHIVE_RETENTION_PURGE_MARKING = "always";
    public static final boolean FAC_LOG_MAILJOB_ENABLE = false;
    public static final String FAC_LOG_TIME = "01:00"; // 24 hour hh:mm local time
    public static final long FAC_LOG_THRESHOLDM = 100; // Email size threshold in MB

    public static final String REST_USER = "restuser";
    public static final String REST_ENABLED = "disabled";
    public static final boolean PROBE_MBEAN_MEMORY = true;
    public static final boolean PROBE_MBEAN_CPU = false;
    public static final boolean LOGGER_USE_NEW = false;
    public static final String FAC_ARCHIVE_ROOT = "archive";
    public static final boolean FAC_ARCHIVE_DOWNLOADABLE = false;
    public static final boolean FAC_ARCHIVE_RETENTION_PURGE_PRUNE = true;
    public static final String CK_J2EE_CHANNEL_ACTIVE = "j2ee.active";
    public static final boolean J2EE_CHANNEL_ACTIVE = true;
    public static final String CK_ENTERPRISE_NOTIFICATION_TITLE_LIMIT = "enterprise.notification.title.limit";
    public static final int ENTERPRISE_NOTIFICATION_TITLE_LIMIT = 80;
    public static final String CK_ENTERPRISE_NOTIFICATION_PACKET_SIZE = "enterprise.notification.packet.size";
    public static final int ENTERPRISE_NOTIFICATION_PACKET_SIZE = 0;
    public static final String CK_AUTHTIMER_OCCURRENCES = "authentication.occurrences";
    public static final int AUTHTIMER_OCCURRENCES = 3;
    public static final String CK_AUTHTIMER_TIMEOUT = "authentication.timeout";
    public static final long AUTHTIMER_TIMEOUT = 5000;
    public static final String CK_CPU_SYSTEM_SCALE = "cpu.system.scale";
    /**
     * Because this initializer calls a method, the field is not a compile-time constant. Other
     * classes read it at run time instead of inlining it, and the value depends on the machine the
     * JVM is running on.
     */
    public static final float CPU_SYSTEM_SCALE = getDefaultCPUSystemScale();
    public static final String CK_CPU_PROCESS_SCALE = "cpu.process.scale";
    public static final float CPU_PROCESS_SCALE = getDefaultCPUProcessScale();

    public static final boolean DEFAULT_SCAN = true;

    static {
        try {
            NAME = InetAddress.getLocalHost().getHostName();
        }
        catch (UnknownHostException uhe) {
            FusionReactorCoreFilter.log(("WARNING: Couldn't get local hostname for default SSID: " + uhe.getMessage()));
            FusionReactorCoreFilter.log(uhe);
        }
    }

    /**
     * AIX gets 1. Every other system gets the process scale, so Windows gets 1 and a non-Windows
     * machine with 8 available processors gets 8.0.
     */
    public static final float getDefaultCPUSystemScale() {
        if (OperatingSystemTypes.isAIX()) return 1;
        return getDefaultCPUProcessScale();
    }

    /**
     * Returns 1 on AIX or Windows. Otherwise it returns the processor count the JVM reports,
     * widened to float, so 4 processors give 4.0.
     */
    public static final float getDefaultCPUProcessScale() {
        if (OperatingSystemTypes.isAIX()) return 1;
        if (OperatingSystemTypes.isWindows()) return 1;
        return Runtime.getRuntime().availableProcessors();
    }

    /**
     * Keeps only the prototype's directory. For example, "request.log" with prototype
     * "/logs/fr/reactor.log" gives "/logs/fr/request.log". A prototype with no parent, such as
     * "reactor.log", makes getParent null, and the file then resolves against the current working
     * directory.
     */
    public static String generateLogfile(String filename, String prototype) {
        File path = new File(prototype);
        File newFile = new File(path.getParent(), filename);
        return newFile.getAbsolutePath();
    }
}
