/*
 * Keeps filter settings as a flat map of string properties, seeded with defaults, and turns
 * configuration events into updates of that map plus rebuilt derived objects: the watchlist, the
 * content replacement page list, string filters, gzip MIME and URL blocks, status code exclusion
 * rules and exception exclusions. handleEvent strips keys marked for deletion and routes the rest
 * through the single-key and prefix handlers. It then takes a snapshot copy as the current
 * configuration and pushes the active, J2EE and UEM flags to FusionReactorRequestHandler. The
 * snapshot copies the property map but shares the derived objects by reference, so objects
 * refilled in place are seen by older snapshots, while lists replaced with new ones are not. The
 * boolean and numeric getters parse the stored strings on every call.
 */
package com.valbevan.fusionreactor.j2ee.config;

import com.valbevan.fusionreactor.capi.event.IEvent;
import com.valbevan.fusionreactor.capi.event.IEventHandler;
import com.valbevan.fusionreactor.j2ee.core.FusionReactor;
import com.valbevan.fusionreactor.j2ee.core.SerializerManager;
import com.valbevan.fusionreactor.j2ee.core.StringFilter;
import com.valbevan.fusionreactor.j2ee.core.semanticlist.IExclusionRule;
import com.valbevan.fusionreactor.j2ee.core.semanticlist.IncludeExcludeList;
import com.valbevan.fusionreactor.j2ee.core.semanticlist.StatusCodeRangeRule;
import com.valbevan.fusionreactor.j2ee.core.semanticlist.StatusCodeValueRule;
import com.valbevan.fusionreactor.j2ee.filter.FusionReactorRequestHandler;
import com.valbevan.fusionreactor.j2ee.filter.gzip.GzipFilterBlock;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/*
 * Holds the filter configuration properties and applies configuration change events to them.
 */
public class BaseConfiguration implements IEventHandler {
    // CURRENT CONFIGURATION
    private BaseConfiguration currentConfiguration;

    /**
     * Shared instance built lazily by getDefaultConfiguration with the useDefault constructor; the
     * lock object below guards its creation.
     */
    private static BaseConfiguration defaultConfiguration;
    private static final Object defaultConfigurationSychronizer = new Object();

    /*
     * Configuration property keys
     */
    public static final String J2EE_PATH = "j2ee.path";
    public static final String J2EE_SUFFIX = "j2ee.command_suffix";
    public static final String J2EE_ACTIVE = "j2ee.active";
    public static final String ACTIVE = "active";
    public static final String USER_ADMIN = "user.0";
    /**
     * Compared with the third comma-separated field of user.0 in isAdminstratorUserActive; an
     * exact match keeps J2EE access off.
     */
    public static final String BLANK_PASSWORD_MD5_HASH = "D4E9C8094CB7F4A938E044D1DD0C1117";
    public static final String UEM_ENDPOINT = "uem.end_point";
    public static final String UEM_ACTIVE = "uem_active";
    public static final String SHOW_FULL_URL = "request.show_full_url";
    public static final String REQUEST_LOGGING = "request.logfile.active";
    public static final String REQUEST_USERAGENT_LOGGING = "request.logfile.useragent";
    public static final String REQUEST_USERAGENT_LOGGING_MAIL = "request.logfile.useragent.mail";
    public static final String STREAM_METRICS_ACTIVE = "stream_metrics.active";
    public static final String SERIALIZER_ACTIVE = "serializer.active";
    public static final String SERIALIZER_PATH = "serializer.path";
    public static final String STRING_FILTER_ACTIVE = "stringfilter.active";
    public static final String GZIP_RESPONSE_ACTIVE = "gzip.response.active";
    public static final String GZIP_RESPONSE_MEANING = "gzip.response.typelist.meaning";
    public static final String METRIC_MEMORYPROBE_FREEMEM_STATUSTHRESHOLD_OK2W = "metric.memoryprobe.freemem.statusthreshold.ok2w";
    public static final String METRIC_MEMORYPROBE_FREEMEM_STATUSTHRESHOLD_W2C = "metric.memoryprobe.freemem.statusthreshold.w2c";
    public static final String REQUEST_PROXY_HEADER = "request.layer7_header";
    public static final String GZIP_CONTENT_LENGTH_WORKAROUND = "gzip.content_length_workaround.active";
    public static final String START_TIME = "server.start.time";
    public static final String STATUS_CODE_EXCLUSIONS = "request.statuscode.exclusions";
    public static final String EXCEPTION_EXCLUSIONS = "transaction.exception.exclusions";

    // GZIP CONSTANTS
    public static final int gzipINCLUDE = 0;
    /**
     * Kept in the map as the decimal strings "0" and "1" under gzip.response.typelist.meaning;
     * handleSingleKeys maps the incoming word INCLUDE to gzipINCLUDE and any other word to this
     * value.
     */
    public static final int gzipEXLCUDE = 1;

    // HOLDS ALL OF THE PROPERTIES
    private Map<String, String> config;

    // WATCHLIST
    private IncludeExcludeList watchlist;

    // Pages the content replacement filter applies to
    private IncludeExcludeList stringSubstitutionFilterList;

    // User defined string filters
    private List<StringFilter> stringFilters;

    // GZip filtering lists
    private List<GzipFilterBlock> gzipMimeTypeFilters;
    /**
     * Both gzip lists are replaced with new lists by setupGzipFilterBlocks rather than cleared, so
     * snapshots taken earlier keep their old blocks.
     */
    private List<GzipFilterBlock> gzipURLFilters;
    // Exception filtering list
    private List<String> exceptionExclusions;
    // Status codes filtering rules
    private Set<IExclusionRule<Integer>> statusCodeExclusionsRules;

    /**
     * Starts with an empty property map; every derived list stays null until an event rebuilds it,
     * and the boolean getters return false for keys that are missing.
     */
    public BaseConfiguration() {
        this.config = new HashMap<String, String>();
    }

    /**
     * Builds the snapshot published as currentConfiguration: the map is copied and "__default"
     * removed, so a snapshot never reports isDefaultConfiguration true, while the derived objects
     * are shared rather than copied.
     */
    private BaseConfiguration(final BaseConfiguration filterConfiguration) {
        this.config = new HashMap<String, String>(filterConfiguration.config);
        this.config.remove("__default");
        this.watchlist = filterConfiguration.watchlist;
        this.stringSubstitutionFilterList = filterConfiguration.stringSubstitutionFilterList;
        this.stringFilters = filterConfiguration.stringFilters;
        this.gzipMimeTypeFilters = filterConfiguration.gzipMimeTypeFilters;
        this.gzipURLFilters = filterConfiguration.gzipURLFilters;
        this.statusCodeExclusionsRules = filterConfiguration.statusCodeExclusionsRules;
        this.exceptionExclusions = filterConfiguration.exceptionExclusions;
    }

    /**
     * With useDefault false the map is left empty and every derived list stays null; with true,
     * each key is set before the setup call that reads it.
     */
    public BaseConfiguration(final boolean useDefault) {
        if (useDefault) {
            config = new HashMap<String, String>();
            // Marker read by isDefaultConfiguration; the copy constructor drops it from snapshots.
            config.put("__default", "true");
            config.put(J2EE_PATH, "/fusionreactor/");
            config.put(J2EE_SUFFIX, "StartsWith");
            config.put(J2EE_ACTIVE, "false");
            config.put(REQUEST_LOGGING, "false");
            config.put(REQUEST_USERAGENT_LOGGING, "false");
            config.put(REQUEST_USERAGENT_LOGGING_MAIL, "false");
            config.put(ACTIVE, "false");
            config.put(SHOW_FULL_URL, "false");
            config.put(STREAM_METRICS_ACTIVE, "false");
            config.put(SERIALIZER_ACTIVE, "OFF");
            config.put(SERIALIZER_PATH, "");
            config.put(STRING_FILTER_ACTIVE, "false");
            config.put(GZIP_RESPONSE_ACTIVE, "false");
            // Stored as the string "1" so getGzipMeaningOfList can parse it with Integer.valueOf.
            config.put(GZIP_RESPONSE_MEANING, String.valueOf(gzipEXLCUDE));
            config.put(METRIC_MEMORYPROBE_FREEMEM_STATUSTHRESHOLD_OK2W, "70");
            config.put(METRIC_MEMORYPROBE_FREEMEM_STATUSTHRESHOLD_W2C, "90");
            config.put("reactor.watchlist.count", "0");
            config.put("reactor.watchlist.meaning", "EXCLUDE");
            config.put(REQUEST_PROXY_HEADER, "Disabled");
            config.put(GZIP_CONTENT_LENGTH_WORKAROUND, "false");

            // reactor.watchlist.count and reactor.watchlist.meaning must already be in the map
            // here, because setupWatchlist configures the list from the reactor.watchlist keys.
            setupWatchlist();

            config.put("stringfilter.pagelist.count", "0");
            config.put("stringfilter.pagelist.meaning", "EXCLUDE");

            // Runs only after the stringfilter.pagelist count and meaning keys are in place, for
            // the same reason as setupWatchlist above.
            setupStringSubstitutionFilterList();

            config.put("stringfilter.count", "0");

            // Milliseconds since the epoch at construction, read back by getStartTime; for the
            // shared default this is when getDefaultConfiguration first ran.
            config.put(START_TIME, String.valueOf(System.currentTimeMillis()));
            config.put(STATUS_CODE_EXCLUSIONS, "");
            config.put(EXCEPTION_EXCLUSIONS, "");

            stringFilters = new ArrayList<StringFilter>();
            gzipURLFilters = new ArrayList<GzipFilterBlock>();
            gzipMimeTypeFilters = new ArrayList<GzipFilterBlock>();
            statusCodeExclusionsRules = new HashSet<IExclusionRule<Integer>>();
            // An empty input still goes through the parser: "".split(",") gives one empty token,
            // parseInt throws, the error is ignored and the rule set stays empty.
            splitStatusCodeExclusions("");
            exceptionExclusions = new ArrayList<String>();
            // Unlike the status codes, this leaves exceptionExclusions holding one empty string,
            // because the single empty token from "".split(",") is added unchanged.
            splitExceptionExclusions("");

            config.put(UEM_ACTIVE, "false");
            config.put(UEM_ENDPOINT, ".cfm");
        } else {
            config = new HashMap<String, String>();
        }

    }

    public static String getRequiredTopic() {
        return "FusionReactorFilterConfiguration";
    }

    /**
     * Double-checked lazy creation: the outer test skips the lock once the instance exists, and
     * the second test inside the lock stops two racing threads from both constructing it.
     */
    public static BaseConfiguration getDefaultConfiguration() {
        if (defaultConfiguration == null) {
            synchronized (defaultConfigurationSychronizer) {
                if (defaultConfiguration == null)
                    defaultConfiguration = new BaseConfiguration(true);
            }
        }
        return defaultConfiguration;
    }

    /**
     * Returns the snapshot made at the end of the last handleEvent, or null if this instance has
     * not handled an event yet.
     */
    public BaseConfiguration getConfiguration() {
        return currentConfiguration;
    }

    public String getJ2eePath() {
        return config.get(J2EE_PATH);
    }

    public String getJ2eeSuffix() {
        return config.get(J2EE_SUFFIX);
    }

    /**
     * True only when the "__default" marker is present and equals "true" in any letter case;
     * snapshots made by the copy constructor return false.
     */
    public boolean isDefaultConfiguration() {
        return config.containsKey("__default") && config.get("__default").equalsIgnoreCase("true");
    }

    public boolean isActive() {
        // Boolean.parseBoolean treats a missing key (null) and any value other than "true", in any
        // case, as false; the other boolean getters behave the same way.
        return Boolean.parseBoolean(config.get(ACTIVE));
    }

    public boolean isUemActive() {
        return Boolean.parseBoolean(config.get(UEM_ACTIVE));
    }

    public String getUemEndpoint() {
        return config.get(UEM_ENDPOINT);
    }

    /**
     * Both conditions must hold: j2ee.active is true and user.0 holds a usable administrator
     * entry. For example, j2ee.active "true" with user.0 "a,b" gives false, because the entry has
     * only two fields.
     */
    public boolean isJ2eeActive() {
        boolean j2ee = Boolean.parseBoolean(config.get(J2EE_ACTIVE));
        if (!j2ee)
            return false;
        return isAdminstratorUserActive();
    }

    private boolean isAdminstratorUserActive() {
        String user = config.get(USER_ADMIN);
        if (user != null) {
            // The entry is a comma-separated record whose third field (index 2) is checked; a
            // missing entry or fewer than three fields counts as inactive. Example: "x,y,Z" is
            // active unless Z equals BLANK_PASSWORD_MD5_HASH exactly, case included.
            String[] elements = user.split(",");
            if (elements.length >= 3) {
                return !elements[2].equals(BLANK_PASSWORD_MD5_HASH);
            }
        }

        return false;
    }

    public boolean isShowFullUrl() {
        return Boolean.parseBoolean(config.get(SHOW_FULL_URL));
    }

    public boolean isRequestLoggingActive() {
        return Boolean.parseBoolean(config.get(REQUEST_LOGGING));
    }

    public boolean isUserAgentEnabled() {
        return Boolean.parseBoolean(config.get(REQUEST_USERAGENT_LOGGING));
    }

    public boolean isUserAgentEnabledForMail() {
        return Boolean.parseBoolean(config.get(REQUEST_USERAGENT_LOGGING_MAIL));
    }

    public boolean isStreamMetricsActive() {
        return Boolean.parseBoolean(config.get(STREAM_METRICS_ACTIVE));
    }

    public int getSerializerMode() {
        // The stored text (default "OFF") is turned into an int mode by SerializerManager on every
        // call.
        return SerializerManager.encodeSerializerMode(config.get(SERIALIZER_ACTIVE));
    }

    public String getWriteProbePath() {
        return config.get(SERIALIZER_PATH);
    }

    public IncludeExcludeList getWatchlist() {
        return watchlist;
    }

    public IncludeExcludeList getStringSubstitutionFilterList() {
        return stringSubstitutionFilterList;
    }

    public List<StringFilter> getStringFilters() {
        return stringFilters;
    }

    public boolean isContentFilterActive() {
        return Boolean.parseBoolean(config.get(STRING_FILTER_ACTIVE));
    }

    public List<GzipFilterBlock> getGzipMimeTypeFilters() {
        return gzipMimeTypeFilters;
    }

    public List<GzipFilterBlock> getGzipURLFilters() {
        return gzipURLFilters;
    }

    public boolean isGzipResponseActive() {
        return Boolean.parseBoolean(config.get(GZIP_RESPONSE_ACTIVE));
    }

    public boolean isGzipContentLengthWorkaroundActive() {
        return Boolean.parseBoolean(config.get(GZIP_CONTENT_LENGTH_WORKAROUND));
    }

    public int getGzipMeaningOfList() {
        // Parses the "0"/"1" string written by the default constructor or handleSingleKeys, to be
        // compared with gzipINCLUDE and gzipEXLCUDE; the key must be present, since
        // Integer.valueOf throws NumberFormatException on null.
        return Integer.valueOf(config.get("gzip.response.typelist.meaning"));
    }

    public int getMetricMemoryprobeFreememStatusthresholdOk2w() {
        // Thresholds are kept as strings and parsed here (defaults 70 for ok2w, 90 for w2c);
        // handleSingleKeys stores event values unchecked, so a non-numeric value only fails when
        // this getter runs.
        return Integer.valueOf(config.get(METRIC_MEMORYPROBE_FREEMEM_STATUSTHRESHOLD_OK2W));
    }

    public int getMetricMemoryprobeFreememStatusthresholdW2c() {
        return Integer.valueOf(config.get(METRIC_MEMORYPROBE_FREEMEM_STATUSTHRESHOLD_W2C));
    }

    public String getRequestProxyHeader() {
        return config.get(REQUEST_PROXY_HEADER);
    }

    public long getStartTime() {
        // Parses the millisecond timestamp under server.start.time; an event can overwrite it with
        // any string, which is first checked here.
        return Long.valueOf(config.get(START_TIME));
    }

    public Set<IExclusionRule<Integer>> getStatusCodeRules() {
        return statusCodeExclusionsRules;
    }

    public List<String> getExceptionExclusions() {
        return exceptionExclusions;
    }

    /*
     * Applies the changed properties carried by a configuration event.
     */
    @Override
    public void handleEvent(final IEvent iEvent) {
        // The payload is copied so that deleted keys can be removed from changes while the loop
        // walks the payload's own key set, instead of the map being modified.
        final Map<String, String> changes = new HashMap<String, String>();
        changes.putAll(iEvent.getPayload());

        // handle deletes
        for (final Object obj : iEvent.getPayload().keySet()) {
            final String key = (String) obj;
            // A value of exactly "__DELETE__" removes the key from the stored map and from
            // changes, so no handler below sees it; a deletion alone therefore does not rebuild
            // the derived list that key fed.
            if (changes.get(key).equals("__DELETE__")) {
                changes.remove(key);
                config.remove(key);
            }
        }

        // handle each type
        handleSingleKeys(changes);
        // handleSingleKeys runs first, so gzip.response.typelist.meaning is already converted to
        // "0"/"1" in the map when handleGzipKeys rebuilds the blocks and logs the meaning with
        // Integer.valueOf. Each prefix handler rebuilds its list at most once per event.
        handleWatchlistKeys(changes);
        handleStringSubstitutionKeys(changes);
        // The "stringfilter" prefix also matches stringfilter.active and stringfilter.pagelist
        // keys, so a page list change rebuilds the string filters as well.
        handleStringFilterKeys(changes);
        handleGzipKeys(changes);

        // assignments from the filter settings

        // active : boolean
        if (changes.containsKey(ACTIVE))
            config.put(ACTIVE, changes.get(ACTIVE));

        // user.0
        if (changes.containsKey(USER_ADMIN))
            config.put(USER_ADMIN, changes.get(USER_ADMIN));

        // j2ee.active : boolean
        if (changes.containsKey(J2EE_ACTIVE))
            config.put(J2EE_ACTIVE, changes.get(J2EE_ACTIVE));

        // uem_active : boolean
        if (changes.containsKey(UEM_ACTIVE))
            config.put(UEM_ACTIVE, changes.get(UEM_ACTIVE));

        //uem.end_point : string
        if (changes.containsKey(UEM_ENDPOINT))	{
            // The endpoint is stored and also pushed straight to FusionReactorRequestHandler as
            // the UEM suffix.
            config.put(UEM_ENDPOINT, changes.get(UEM_ENDPOINT));
            FusionReactorRequestHandler.setUemSuffix(changes.get(UEM_ENDPOINT));
        }


        // finally, set the base config to the filter configuration
        currentConfiguration = new BaseConfiguration(this);

        // assignments from this configuration
        FusionReactorRequestHandler.setActive(isActive());
        // The flags are read from this instance after the snapshot is taken; isJ2eeActive reflects
        // any user.0 change in this same event, since user.0 is written above.
        FusionReactorRequestHandler.setJ2eeActive(isJ2eeActive());
        FusionReactorRequestHandler.setUemActive(isUemActive());
    }

    /**
     * Copies every key under the reactor.watchlist prefix into the map, then rebuilds the
     * watchlist once from the whole map, so stored entries that are absent from this event are
     * still included.
     */
    private void handleWatchlistKeys(final Map<String, String> changes) {
        boolean updateWatchlist = false;
        for (final String key : changes.keySet()) {
            if (key.startsWith("reactor.watchlist")) {
                config.put(key, changes.get(key));
                updateWatchlist = true;
            }
        }

        if (updateWatchlist)
            setupWatchlist();
    }

    /**
     * Same copy-then-rebuild pattern for stringfilter.pagelist keys, feeding
     * setupStringSubstitutionFilterList.
     */
    private void handleStringSubstitutionKeys(final Map<String, String> changes) {
        boolean updateWatchlist = false;
        for (final String key : changes.keySet()) {
            if (key.startsWith("stringfilter.pagelist")) {
                config.put(key, changes.get(key));
                updateWatchlist = true;
            }
        }

        if (updateWatchlist)
            setupStringSubstitutionFilterList();
    }

    private void handleStringFilterKeys(final Map<String, String> changes) {
        boolean updateWatchlist = false;
        for (final String key : changes.keySet()) {
            // Any key starting with "stringfilter", including stringfilter.count and the per-index
            // string, match_strategy, replace and regex keys, triggers setupStringFilters.
            if (key.startsWith("stringfilter")) {
                config.put(key, changes.get(key));
                updateWatchlist = true;
            }
        }

        if (updateWatchlist)
            setupStringFilters();
    }

    private void handleGzipKeys(final Map<String, String> changes) {
        boolean updateWatchlist = false;
        for (final String key : changes.keySet()) {
            // The meaning key is skipped because handleSingleKeys already stored it as "0"/"1";
            // copying the raw INCLUDE or EXCLUDE word here would overwrite that value and make
            // Integer.valueOf fail in setupGzipFilterBlocks and getGzipMeaningOfList.
            if (key.startsWith("gzip") && !key.equals("gzip.response.typelist.meaning")) {
                config.put(key, changes.get(key));
                updateWatchlist = true;
            }
        }

        if (updateWatchlist)
            setupGzipFilterBlocks();
    }

    /**
     * Copies each recognised top-level key from changes into the map, converting, checking or
     * logging some of them on the way, and re-parses the status code and exception lists. Keys
     * absent from changes keep their stored value.
     */
    private void handleSingleKeys(final Map<String, String> changes) {
        // j2eepath : String
        if (changes.containsKey(J2EE_PATH))
            config.put(J2EE_PATH, changes.get(J2EE_PATH));

        // j2ee.command_suffix : String
        if (changes.containsKey(J2EE_SUFFIX))
            config.put(J2EE_SUFFIX, changes.get(J2EE_SUFFIX));
        // request.show_full_url: boolean
        if (changes.containsKey(SHOW_FULL_URL))
            config.put(SHOW_FULL_URL, changes.get(SHOW_FULL_URL));

        // request.logfile.active: boolean
        if (changes.containsKey(REQUEST_LOGGING))
            config.put(REQUEST_LOGGING, changes.get(REQUEST_LOGGING));

        // request.logfile.useragent: boolean
        if (changes.containsKey(REQUEST_USERAGENT_LOGGING))
            config.put(REQUEST_USERAGENT_LOGGING, changes.get(REQUEST_USERAGENT_LOGGING));

        // request.logfile.useragent.mail: boolean
        if (changes.containsKey(REQUEST_USERAGENT_LOGGING_MAIL))
            config.put(REQUEST_USERAGENT_LOGGING_MAIL, changes.get(REQUEST_USERAGENT_LOGGING_MAIL));

        // stream_metrics.active: boolean
        if (changes.containsKey(STREAM_METRICS_ACTIVE)) {
            final String value = changes.get(STREAM_METRICS_ACTIVE);
            config.put(STREAM_METRICS_ACTIVE, value);
            // Logs "will" when the new value is "true" in any letter case, and "will not"
            // otherwise.
            FusionReactor.log("FusionReactor " + (Boolean.valueOf(value) ? "will" : "will not")
                    + " track stream metric data" + ".");
        }

        // serializer.active :boolean as a string of options
        if (changes.containsKey(SERIALIZER_ACTIVE)) {
            // The log line round-trips the stored text through encodeSerializerMode and
            // decodeSerializerMode, so it shows the mode as SerializerManager understood it.
            config.put(SERIALIZER_ACTIVE, String.valueOf(changes.get(SERIALIZER_ACTIVE)));
            FusionReactor.log("FusionReactor Request/Response Capture is "
                    + SerializerManager
                    .decodeSerializerMode(SerializerManager.encodeSerializerMode(config.get(SERIALIZER_ACTIVE))));
        }

        // serializer.path : string, only kept if the directory exists or can be created
        if (changes.containsKey(SERIALIZER_PATH)) {
            // A missing directory is created with mkdirs; if creation fails, the previous path is
            // kept and nothing is logged. An existing path is accepted whether it is a directory
            // or a file, since only exists() is checked.
            final String newPath = changes.get(SERIALIZER_PATH);
            final File path = new File(newPath);
            if (!path.exists()) {
                final boolean created = path.mkdirs();
                if (created)
                    config.put(SERIALIZER_PATH, newPath);
            } else {
                config.put(SERIALIZER_PATH, newPath);
            }
        }

        // stringfilter.active : boolean
        if (changes.containsKey(STRING_FILTER_ACTIVE))
            config.put(STRING_FILTER_ACTIVE, changes.get(STRING_FILTER_ACTIVE));

        // gzip.response.active : boolean
        if (changes.containsKey(GZIP_RESPONSE_ACTIVE))
            config.put(GZIP_RESPONSE_ACTIVE, changes.get(GZIP_RESPONSE_ACTIVE));

        // gzip.content_length_workaround.active : boolean
        if (changes.containsKey(GZIP_CONTENT_LENGTH_WORKAROUND))
            config.put(GZIP_CONTENT_LENGTH_WORKAROUND, changes.get(GZIP_CONTENT_LENGTH_WORKAROUND));

        // gzip.response.typelist.meaning : string -> need to convert
        if (changes.containsKey(GZIP_RESPONSE_MEANING)) {
            final String meaning = changes.get(GZIP_RESPONSE_MEANING);
            // Only the exact word "INCLUDE" yields gzipINCLUDE ("0"); "EXCLUDE", "include" or any
            // other text yields gzipEXLCUDE ("1").
            config.put(GZIP_RESPONSE_MEANING, String.valueOf(meaning.equals("INCLUDE") ? gzipINCLUDE : gzipEXLCUDE));
        }

        // metric.memoryprobe.freemem.statusthreshold.ok2w : string
        if (changes.containsKey(METRIC_MEMORYPROBE_FREEMEM_STATUSTHRESHOLD_OK2W))
            config.put(METRIC_MEMORYPROBE_FREEMEM_STATUSTHRESHOLD_OK2W,
                    changes.get(METRIC_MEMORYPROBE_FREEMEM_STATUSTHRESHOLD_OK2W));

        // metric.memoryprobe.freemem.statusthreshold.w2c : string
        if (changes.containsKey(METRIC_MEMORYPROBE_FREEMEM_STATUSTHRESHOLD_W2C))
            config.put(METRIC_MEMORYPROBE_FREEMEM_STATUSTHRESHOLD_W2C,
                    changes.get(METRIC_MEMORYPROBE_FREEMEM_STATUSTHRESHOLD_W2C));

        // request.layer7_header : string
        if (changes.containsKey(REQUEST_PROXY_HEADER)) {
            config.put(REQUEST_PROXY_HEADER, changes.get(REQUEST_PROXY_HEADER));
        }

        // server.start.time : long as string
        if (changes.containsKey(START_TIME)) {
            config.put(START_TIME, changes.get(START_TIME));
        }


     // request.statuscode.exclusions:
        if (changes.containsKey(STATUS_CODE_EXCLUSIONS)) {
            config.put(STATUS_CODE_EXCLUSIONS, changes.get(STATUS_CODE_EXCLUSIONS));
            // Re-parses from the stored value, refilling statusCodeExclusionsRules in place.
            splitStatusCodeExclusions(config.get(STATUS_CODE_EXCLUSIONS));
        }
        // transaction.exception.exclusions:
        if (changes.containsKey(EXCEPTION_EXCLUSIONS)) {
            // exceptionExclusions is refilled in place from the new comma-separated text.
            config.put(EXCEPTION_EXCLUSIONS, changes.get(EXCEPTION_EXCLUSIONS));
            splitExceptionExclusions(config.get(EXCEPTION_EXCLUSIONS));
        }
    }

    /**
     * Clears and refills the same set instance, so snapshots that share it see the new rules at
     * once. Example: "404,500-599" gives a value rule for 404 and a range rule from 500 to 599.
     */
    private void splitStatusCodeExclusions(final String statusCodes) {
        if (statusCodeExclusionsRules == null) {
            statusCodeExclusionsRules = new HashSet<IExclusionRule<Integer>>();
        }
        statusCodeExclusionsRules.clear();
        final String[] split = statusCodes.split(",");
        for (final String str : split) {
            if (str.contains("-")) {
                // Tokens that fail to parse are dropped silently: "abc", " 404" with a space, "-5"
                // (empty first part) and "500-" (split leaves one part, so parts[1] throws) add no
                // rule. A token like "1-2-3" uses only its first two parts.
                final String[] parts = str.split("-");
                try {
                    final int low = Integer.parseInt(parts[0]);
                    final int high = Integer.parseInt(parts[1]);
                    statusCodeExclusionsRules.add(new StatusCodeRangeRule(low, high));
                } catch (final Exception ignored) {

                }
            } else {
                try {
                    final int anInt = Integer.parseInt(str);
                    statusCodeExclusionsRules.add(new StatusCodeValueRule(anInt));
                } catch (final Exception ignored) {

                }
            }
        }
    }

    private void splitExceptionExclusions(final String exceptions) {
        if (exceptionExclusions == null) {
            exceptionExclusions = new ArrayList<String>();
        }
        exceptionExclusions.clear();
        // Splits on commas without trimming, so "a, b" keeps " b" with its space; trailing empty
        // tokens are dropped ("a,b," gives two entries), but an empty string gives one empty
        // entry.
        exceptionExclusions.addAll(Arrays.asList(exceptions.split(",")));
    }

    /*
     * Sets up the watchlist from configuration
     */
    private void setupWatchlist() {
        // The existing list object is kept and zero() is called on it instead of replacing it, so
        // snapshots that share it see the reconfigured list.
        if (watchlist != null) {
            watchlist.zero();
        } else {
            watchlist = new IncludeExcludeList();
        }

        // A failure in configure is printed and swallowed; startup messages are still written for
        // whatever state the list is left in.
        try {
            watchlist.configure(config, "reactor.watchlist", "Reactor Watchlist", null);
        } catch (final Exception e) {
            e.printStackTrace();
        }

        watchlist.outputStartupMessages();
    }

    /**
     * Same reuse-and-reconfigure steps as setupWatchlist, driven by the stringfilter.pagelist
     * keys.
     */
    private void setupStringSubstitutionFilterList() {
        if (stringSubstitutionFilterList != null) {
            stringSubstitutionFilterList.zero();
        } else {
            stringSubstitutionFilterList = new IncludeExcludeList();
        }

        try {
            stringSubstitutionFilterList.configure(config, "stringfilter.pagelist", "Content Replacement Filter", null);
        } catch (final Exception e) {
            e.printStackTrace();
        }

        stringSubstitutionFilterList.outputStartupMessages();
    }

    private void setupStringFilters() {
        FusionReactor.log("Setting up string filters.");
        // A new list is built each time, so earlier snapshots keep the filters they were created
        // with.
        stringFilters = new ArrayList<StringFilter>();
        // stringfilter.count sets how many indexed entries are read, indexes 0 to count-1; with
        // the default "0" the list stays empty.
        final int n = Integer.valueOf(config.get("stringfilter.count"));
        for (int i = 0; i < n; i++) {
            final String string = config.get("stringfilter." + i + ".string");
            final String matchStrategy = config.get("stringfilter." + i + ".match_strategy");
            final String replacement = config.get("stringfilter." + i + ".replace");
            final boolean isRegex = Boolean.parseBoolean(config.get("stringfilter." + i + ".regex"));

            // match strategy: 1 = all occurrences, 0 = first occurrence only
            int ms = 1;
            // "all" gives 1 and "once" gives 0, in any letter case; any other text falls back to
            // 1.
            if (matchStrategy.equalsIgnoreCase("all")) {
                ms = 1;
            } else if (matchStrategy.equalsIgnoreCase("once")) {
                ms = 0;
            }

            final StringFilter sf = new StringFilter(ms, string, replacement, isRegex);
            stringFilters.add(sf);
            FusionReactor.log(" Added filter " + i + ": " + sf.toString());
        }
    }

    private void setupGzipFilterBlocks() {
        String string;
        boolean isRegex;
        boolean prependHostname;
        boolean appendParameters;

        // Both lists are reset even when compression is off, so a disabled gzip setting leaves
        // them empty.
        gzipURLFilters = new ArrayList<GzipFilterBlock>();
        gzipMimeTypeFilters = new ArrayList<GzipFilterBlock>();

        // if gzip response is off, don't bother processing the filter list
        if (!Boolean.parseBoolean(config.get(GZIP_RESPONSE_ACTIVE))) {
            FusionReactor.log("FusionReactor is not compressing responses.");
            return;
        }

        // Setup MIME type filters
        int n = Integer.valueOf(config.get("gzip.response.typelist.count"));
        // MIME entries are read from gzip.response.typelist.type.<i>.string and .regex for each i
        // below gzip.response.typelist.count.
        for (int i = 0; i < n; i++) {
            isRegex = Boolean.parseBoolean(config.get("gzip.response.typelist.type." + i + ".regex"));
            string = config.get("gzip.response.typelist.type." + i + ".string");
            gzipMimeTypeFilters.add(new GzipFilterBlock(string, isRegex));
        }

        // Setup URL (not MIME type) filters
        n = Integer.valueOf(config.get("gzip.response.urllist.count"));
        // URL entries also carry prepend_hostname and append_parameters flags; each is false when
        // absent, because parseBoolean(null) is false.
        for (int i = 0; i < n; i++) {
            isRegex = Boolean.parseBoolean(config.get("gzip.response.urllist.url." + i + ".regex"));
            string = config.get("gzip.response.urllist.url." + i + ".string");
            prependHostname = Boolean.parseBoolean(config.get("gzip.response.urllist.url." + i + ".prepend_hostname"));
            appendParameters = Boolean.parseBoolean(config.get("gzip.response.urllist.url." + i + ".append_parameters"));
            gzipURLFilters.add(new GzipFilterBlock(string, isRegex, prependHostname, appendParameters));
        }

        // The meaning is read back as an int from the converted "0"/"1" value; 0 prints "included
        // in" and any other value prints "excluded from".
        FusionReactor
                .log("FusionReactor is compressing responses. The following MIME content types will be "
                        + ((Integer.valueOf(config.get("gzip.response.typelist.meaning"))) == gzipINCLUDE ? "included in"
                        : "excluded from") + " the compressor: ");
        for (final GzipFilterBlock gfb : gzipMimeTypeFilters) {
            FusionReactor.log("     " + gfb.toString());
        }

        FusionReactor.log("    Regardless of MIME types, the compressor will not compress the following URLs:");
        for (final GzipFilterBlock gfb : gzipURLFilters) {
            FusionReactor.log("     " + gfb.toString());
        }
    }

}
