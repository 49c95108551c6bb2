/*
 * Holds the filter's settings as a string map and turns some of them into parsed objects:
 * include/exclude lists, string filters, gzip filter blocks, status-code rules and exception name
 * lists. The boolean constructor either fills the map with defaults and builds those objects, or
 * leaves the map empty, and getDefaultConfiguration keeps one lazily built default instance.
 * handleEvent takes a map of changed keys, drops keys marked for deletion, writes the rest into
 * the map through the handle helpers, and rebuilds each derived object whose keys changed. It then
 * stores a copy in currentConfiguration and pushes the active, J2EE and UEM flags to
 * FusionReactorRequestHandler. Most scalar getters parse the stored string on every call, while
 * the list getters return the prebuilt objects.
 */
package com.valbevan.fusionreactor.j2ee.config;

import com.valbevan.fusionreactor.capi.event.IEvent;
import com.valbevan.fusionreactor.capi.event.IEventHandler;
import com.valbevan.fusionreactor.j2ee.core.FusionReactor;
import com.valbevan.fusionreactor.j2ee.core.SerializerManager;
import com.valbevan.fusionreactor.j2ee.core.StringFilter;
import com.valbevan.fusionreactor.j2ee.core.semanticlist.IncludeExcludeList;
import com.valbevan.fusionreactor.j2ee.filter.FusionReactorRequestHandler;
import com.valbevan.fusionreactor.j2ee.filter.gzip.GzipFilterBlock;
import com.valbevan.fusionreactor.toolkit.rules.IRule;
import com.valbevan.fusionreactor.toolkit.rules.IntegerRangeRule;
import com.valbevan.fusionreactor.toolkit.rules.IntegerValueRule;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * An instance is either a working configuration updated by events or a copy made by the private
 * constructor; copies take their own settings map but share the derived objects of the instance
 * they were copied from.
 */
public class BaseConfiguration implements IEventHandler {
   
    // The configuration we use.
    private BaseConfiguration currentConfiguration;
    
    // Default configuration, created lazily.
    private static BaseConfiguration defaultConfiguration;
    /**
     * Guards the second null check in getDefaultConfiguration, so two threads arriving first
     * together cannot each build a default instance.
     */
    private static final Object defaultConfigurationSychronizer = new Object();

    public static final String J2EE_PATH = "j2ee.path";
    public static final String J2EE_SUFFIX = "j2ee.command_suffix";
    public static final String J2EE_ACTIVE = "j2ee.active";
    public static final String ACTIVE = "active";
    /**
     * Its value is a comma-separated record; isAdminstratorUserActive reads the third field.
     */
    public static final String USER_ADMIN = "user.0";
    /**
     * Compared with the third field of the USER_ADMIN record; a record whose third field equals
     * this constant does not count as an active administrator.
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
    public static final String STATUS_CODE_INCLUSIONS = "request.statuscode.inclusions";
    public static final String STATUS_CODE_EXCLUSIONS = "request.statuscode.exclusions";
    public static final String EXCEPTION_EXCLUSIONS = "transaction.exception.exclusions";
    public static final String UNWRAP_EXCEPTIONS = "transaction.unwrap.exceptions";

    public static final String X_FRAME_FOR_HOSTED_CONTENT = "request.xframeopts.hosted";
    
    public static final String USER_DEFINED_TRANSACTION_OPTION = "request.customtransaction.option";
    public static final String USER_DEFINED_TRANSACTION_ID_SES_URL = "request.customtransaction.ses.url";
    public static final String USER_DEFINED_TRANSACTION_ID_SES_OFFSET = "request.customtransaction.ses.offset";
    public static final String USER_DEFINED_TRANSACTION_ID_NAME = "request.customtransaction.name";
    
    /**
     * Numeric codes stored under GZIP_RESPONSE_MEANING; handleSingleKeys turns the word INCLUDE
     * into 0 and any other word into 1.
     */
    public static final int gzipINCLUDE = 0, gzipEXLCUDE = 1;
    
    /**
     * Every setting as a string, keyed by the constants above plus indexed keys such as
     * stringfilter.0.string; the derived fields below are rebuilt from this map.
     */
    private Map<String, String> config;

    private IncludeExcludeList watchlist;
    private IncludeExcludeList stringSubstitutionFilterList;
    private List<StringFilter> stringFilters;
    private List<GzipFilterBlock> gzipMimeTypeFilters;
    private List<GzipFilterBlock> gzipURLFilters;
    /**
     * Filled by splitStatusCodeExclusions, which clears and refills the same set in place, so
     * copies holding this set see later changes.
     */
    private Set<IRule<Integer>> statusCodeExclusionsRules;
    private Set<IRule<Integer>> statusCodeInclusionsRules;
    /**
     * Both exception lists hold the raw comma-separated tokens of their setting, cleared and
     * refilled in place on each change.
     */
    private List<String> exceptionExclusions;
    private List<String> unwrapExceptions;

    public BaseConfiguration() {
        this.config = new HashMap<String, String>();
    }
    
    /**
     * Copies the settings of the given configuration without its default marker,
     * sharing its filter lists and rules.
     * 
     * @param filterConfiguration the BaseConfiguration to template from
     */
    private BaseConfiguration(BaseConfiguration filterConfiguration) {
       // The map is copied, so later writes to the working instance leave the copy's scalar
       // settings unchanged; removing the marker makes isDefaultConfiguration false on the copy.
       this.config = new HashMap<String, String>(filterConfiguration.config);
       this.config.remove("__default");
       
       // Derived objects are shared by reference: rebuilds that assign a new list (string filters,
       // gzip blocks) leave this copy on the old one, while in-place rebuilds (watchlist,
       // substitution list, status-code sets, exception lists) show through.
       this.watchlist = filterConfiguration.watchlist;
       this.stringSubstitutionFilterList = filterConfiguration.stringSubstitutionFilterList;
       this.stringFilters = filterConfiguration.stringFilters;
       this.gzipMimeTypeFilters = filterConfiguration.gzipMimeTypeFilters;
       this.gzipURLFilters =  filterConfiguration.gzipURLFilters;
       this.statusCodeExclusionsRules = filterConfiguration.statusCodeExclusionsRules;
       this.statusCodeInclusionsRules = filterConfiguration.statusCodeInclusionsRules;
       this.exceptionExclusions = filterConfiguration.exceptionExclusions;
       this.unwrapExceptions = filterConfiguration.unwrapExceptions;
    }
    
    /**
     * @param useDefault If true, give out the default properties.
     */
    public BaseConfiguration(boolean useDefault) {
        // The default branch fills the map first and only then builds the derived objects from it;
        // the other branch leaves the map empty and every derived field null.
        if (useDefault) {
            this.config = new HashMap<String, String>();
            this.config.put("__default", "true");
            this.config.put(J2EE_PATH, "/fusionreactor/");
            this.config.put(J2EE_SUFFIX, "StartsWith");
            this.config.put(J2EE_ACTIVE, "false");
            this.config.put(REQUEST_LOGGING, "false");
            this.config.put(REQUEST_USERAGENT_LOGGING, "false");
            this.config.put(REQUEST_USERAGENT_LOGGING_MAIL, "false");
            this.config.put(ACTIVE, "false");
            this.config.put(SHOW_FULL_URL, "false");
            this.config.put(STREAM_METRICS_ACTIVE, "false");
            this.config.put(SERIALIZER_ACTIVE, "OFF");
            this.config.put(SERIALIZER_PATH, "");
            this.config.put(STRING_FILTER_ACTIVE, "false");
            this.config.put(GZIP_RESPONSE_ACTIVE, "false");
            this.config.put(GZIP_RESPONSE_MEANING, String.valueOf(gzipEXLCUDE));
            this.config.put(METRIC_MEMORYPROBE_FREEMEM_STATUSTHRESHOLD_OK2W, "70");
            this.config.put(METRIC_MEMORYPROBE_FREEMEM_STATUSTHRESHOLD_W2C, "90");
            // These two keys must be in the map before setupWatchlist runs, since it configures
            // the list from the map under the reactor.watchlist prefix.
            this.config.put("reactor.watchlist.count", "0");
            this.config.put("reactor.watchlist.meaning", "EXCLUDE");
            this.config.put(REQUEST_PROXY_HEADER, "Disabled");
            this.config.put(X_FRAME_FOR_HOSTED_CONTENT, "Disabled");
            this.config.put(GZIP_CONTENT_LENGTH_WORKAROUND, "false");

            // Runs after the reactor.watchlist keys are put, because it reads them from the map.
            setupWatchlist();
            this.config.put("stringfilter.pagelist.count", "0");
            this.config.put("stringfilter.pagelist.meaning", "EXCLUDE");
            // Likewise runs after the stringfilter.pagelist keys are put, because it reads them
            // from the map.
            setupStringSubstitutionFilterList();
            this.config.put("stringfilter.count", "0");
            // The start time is the moment this instance was built; an event carrying START_TIME
            // overwrites it.
            this.config.put(START_TIME, String.valueOf(System.currentTimeMillis()));
            this.config.put(STATUS_CODE_EXCLUSIONS, "");
            this.config.put(STATUS_CODE_INCLUSIONS, "500-599");
            this.config.put(EXCEPTION_EXCLUSIONS, "");
            this.config.put(UNWRAP_EXCEPTIONS, "");

            this.stringFilters = new ArrayList<StringFilter>();
            this.gzipURLFilters = new ArrayList<GzipFilterBlock>();
            this.gzipMimeTypeFilters = new ArrayList<GzipFilterBlock>();
            this.statusCodeExclusionsRules = new HashSet<IRule<Integer>>();
            // An empty string gives an empty rule set, since its single empty token fails to parse
            // and is skipped.
            splitStatusCodeExclusions(this.statusCodeExclusionsRules, "");
            this.exceptionExclusions = new ArrayList<String>();
            // An empty string splits into one empty token, so the list ends up holding a single
            // empty string, not zero entries.
            splitExceptionExclusions("");
            
            
            this.statusCodeInclusionsRules = new HashSet<IRule<Integer>>();
            // Uses the same parser as the exclusions; 500-599 becomes one IntegerRangeRule(500,
            // 599, true).
            splitStatusCodeExclusions(this.statusCodeInclusionsRules, "500-599");
            this.unwrapExceptions = new ArrayList<String>();
            splitUnwrapExceptions("");
            
            this.config.put(UEM_ACTIVE, "false");
            this.config.put(UEM_ENDPOINT, ".cfm");
            
            this.config.put(USER_DEFINED_TRANSACTION_OPTION, "Disabled");
            this.config.put(USER_DEFINED_TRANSACTION_ID_NAME, "");
            this.config.put(USER_DEFINED_TRANSACTION_ID_SES_URL, "");
            this.config.put(USER_DEFINED_TRANSACTION_ID_SES_OFFSET, "1");
         
        } else {
            this.config = new HashMap<String, String>();
        }
    }

    public static String getRequiredTopic() {
        return "FusionReactorFilterConfiguration";
    }
    
    public static BaseConfiguration getDefaultConfiguration() {
        // The unsynchronized check skips the lock once the instance exists; the check inside the
        // lock stops a second racing caller from building another one.
        if (defaultConfiguration == null) {
            synchronized (defaultConfigurationSychronizer) {
                if (defaultConfiguration == null) {
                    defaultConfiguration = new BaseConfiguration(true);
                }
            }
        }
        
        return defaultConfiguration;
    }

    /**
     * Returns the copy taken at the end of the last handleEvent, or null before any event; its
     * scalar settings do not change with later events.
     */
    public BaseConfiguration getConfiguration() {
        return this.currentConfiguration;
    }

    public String getJ2eePath() {
        return this.config.get(J2EE_PATH);
    }

    public String getJ2eeSuffix() {
        return this.config.get(J2EE_SUFFIX);
    }

    public boolean isDefaultConfiguration() {
        // The containsKey check avoids calling equalsIgnoreCase on null when the marker is absent,
        // as in empty and copied configurations.
        return this.config.containsKey("__default") && this.config.get("__default").equalsIgnoreCase("true");
    }

    public boolean isActive() {
        // Boolean.parseBoolean gives false for a missing key and for any value other than true in
        // any letter case; the other boolean getters behave the same.
        return Boolean.parseBoolean(this.config.get(ACTIVE));
    }

    public boolean isUemActive() {
        return Boolean.parseBoolean(this.config.get(UEM_ACTIVE));
    }
    
    public String getUemEndpoint() {
        return this.config.get(UEM_ENDPOINT);
    }

    public boolean isJ2eeActive() {
        // J2EE access needs both this flag and an administrator record that passes
        // isAdminstratorUserActive.
        boolean j2ee = Boolean.parseBoolean(this.config.get(J2EE_ACTIVE));
        if(!j2ee) {
            return false;
        }
        return isAdminstratorUserActive();
    }

    private boolean isAdminstratorUserActive() {
        final String user = this.config.get(USER_ADMIN);
        if (user != null) {
            // Example: a value a,b,c splits into three fields and c is compared with the constant;
            // a value with only two fields, or no value at all, returns false.
            final String[] elements = user.split(",");
            if (elements.length >= 3) {
                return !elements[2].equals(BLANK_PASSWORD_MD5_HASH);
            }
        }
        return false;
    }

    public boolean isShowFullUrl() {
        return Boolean.parseBoolean(this.config.get(SHOW_FULL_URL));
    }

    public boolean isRequestLoggingActive() {
        return Boolean.parseBoolean(this.config.get(REQUEST_LOGGING));
    }

    public boolean isUserAgentEnabled() {
        return Boolean.parseBoolean(this.config.get(REQUEST_USERAGENT_LOGGING));
    }

    public boolean isUserAgentEnabledForMail() {
        return Boolean.parseBoolean(this.config.get(REQUEST_USERAGENT_LOGGING_MAIL));
    }


    public boolean isStreamMetricsActive() {
        return Boolean.parseBoolean(this.config.get(STREAM_METRICS_ACTIVE));
    }

    public int getSerializerMode() {
        // The stored mode text (default OFF) is turned into an int by SerializerManager on every
        // call.
        return SerializerManager.encodeSerializerMode(this.config.get(SERIALIZER_ACTIVE));
    }

    public String getWriteProbePath() {
        return this.config.get(SERIALIZER_PATH);
    }

    public IncludeExcludeList getWatchlist() {
        return this.watchlist;
    }

    public IncludeExcludeList getStringSubstitutionFilterList() {
        return this.stringSubstitutionFilterList;
    }

    public List<StringFilter> getStringFilters() {
        return this.stringFilters;
    }

    public boolean isContentFilterActive() {
        return Boolean.parseBoolean(this.config.get(STRING_FILTER_ACTIVE));
    }

    public List<GzipFilterBlock> getGzipMimeTypeFilters() {
        return this.gzipMimeTypeFilters;
    }

    public List<GzipFilterBlock> getGzipURLFilters() {
        return this.gzipURLFilters;
    }

    public boolean isGzipResponseActive() {
        return Boolean.parseBoolean(this.config.get(GZIP_RESPONSE_ACTIVE));
    }
    
    public boolean isUserTransactionNamingActive() {
        // Any value other than the exact string Disabled counts as active; the default constructor
        // stores Disabled.
        return !this.config.get(USER_DEFINED_TRANSACTION_OPTION).equals("Disabled");
    }
    
    public String getUserTransactionOption() {
        return this.config.get(USER_DEFINED_TRANSACTION_OPTION);
    }
    
    public String getUserTransactionName() {
        return this.config.get(USER_DEFINED_TRANSACTION_ID_NAME);
    }
    
    public int getUserTransactionSesOffset() {
        try {
            // Integer.parseInt throws NumberFormatException for null or non-numeric text, so a
            // missing or malformed offset returns -1; the default is 1.
            return Integer.parseInt(this.config.get(USER_DEFINED_TRANSACTION_ID_SES_OFFSET));
        } catch (NumberFormatException nfe) {
           return -1;
        }
    }
    
    public boolean isUserTransactionSesUrlEnabled() {
        // Only the exact lowercase string true enables this, unlike the Boolean.parseBoolean
        // getters; the default is empty, which gives false.
        return this.config.get(USER_DEFINED_TRANSACTION_ID_SES_URL).equals("true");
    }

    public boolean isGzipContentLengthWorkaroundActive() {
        return Boolean.parseBoolean(this.config.get(GZIP_CONTENT_LENGTH_WORKAROUND));
    }

    public int getGzipMeaningOfList() {
        // Returns gzipINCLUDE or gzipEXLCUDE as stored by handleSingleKeys, not the INCLUDE or
        // EXCLUDE word sent in an event.
        return Integer.valueOf(config.get(GZIP_RESPONSE_MEANING));
    }

    public int getMetricMemoryprobeFreememStatusthresholdOk2w() {
        // Both thresholds are parsed on each call from the stored text; the defaults are 70 and
        // 90.
        return Integer.valueOf(config.get(METRIC_MEMORYPROBE_FREEMEM_STATUSTHRESHOLD_OK2W));
    }

    public int getMetricMemoryprobeFreememStatusthresholdW2c() {
        return Integer.valueOf(config.get(METRIC_MEMORYPROBE_FREEMEM_STATUSTHRESHOLD_W2C));
    }

    public String getRequestProxyHeader() {
        return config.get(REQUEST_PROXY_HEADER);
    }

    public long getStartTime() {
        // Milliseconds since the epoch, as produced by System.currentTimeMillis in the default
        // constructor unless an event replaced it.
        return Long.valueOf(this.config.get(START_TIME));
    }

    public Set<IRule<Integer>> getStatusCodeExclusions() {
        return this.statusCodeExclusionsRules;
    }

    public Set<IRule<Integer>> getStatusCodeInclusionRules() {
        return this.statusCodeInclusionsRules;
    }

    public List<String> getExceptionExclusions() {
        return this.exceptionExclusions;
    }

    public List<String> getUnwrapExceptions() {
        return this.unwrapExceptions;
    }

    public String getXFrameWeb() {
        return this.config.get(X_FRAME_FOR_HOSTED_CONTENT);
    }

    @Override
    public void handleEvent(IEvent iEvent) {
        // Entries marked "__DELETE__" are dropped from both the changes and the configuration.
        @SuppressWarnings("unchecked")
        final Map<String, String> changes = new HashMap<String, String>();
        // The payload is copied so keys can be removed from changes while the loop walks the
        // payload's own key set.
        changes.putAll((Map<String, String>) iEvent.getPayload());
        for (final Object obj : iEvent.getPayload().keySet()) {
            final String key = (String) obj;
            // Removing a deleted key from changes keeps every handler below from writing the
            // marker back into the map.
            if (changes.get(key).equals("__DELETE__")) {
                changes.remove(key);
                this.config.remove(key);
            }
        }
        
        // Order matters: handleSingleKeys stores the encoded gzip meaning, which handleGzipKeys
        // skips, before setupGzipFilterBlocks reads it for its log line.
        handleSingleKeys(changes);
        handleWatchlistKeys(changes);
        handleStringSubstitutionKeys(changes);
        // This helper also matches stringfilter.pagelist and stringfilter.active keys, since they
        // share its prefix, so those changes rebuild the string filters too.
        handleStringFilterKeys(changes);
        handleGzipKeys(changes);
        
        if(changes.containsKey(ACTIVE)) {
            this.config.put(ACTIVE, changes.get(ACTIVE));
        }
        
        if(changes.containsKey(USER_ADMIN)) {
            this.config.put(USER_ADMIN, changes.get(USER_ADMIN));
        }
        
        if(changes.containsKey(J2EE_ACTIVE)) {
            this.config.put(J2EE_ACTIVE, changes.get(J2EE_ACTIVE));
        }

        if(changes.containsKey(UEM_ACTIVE)) {
            this.config.put(UEM_ACTIVE, changes.get(UEM_ACTIVE));
        }
        
        if(changes.containsKey(UEM_ENDPOINT)) {
            this.config.put(UEM_ENDPOINT, changes.get(UEM_ENDPOINT));
            // The UEM suffix is also pushed straight into FusionReactorRequestHandler rather than
            // waiting for the flag updates below.
            FusionReactorRequestHandler.setUemSuffix(changes.get(UEM_ENDPOINT));
        }
        
        if(changes.containsKey(X_FRAME_FOR_HOSTED_CONTENT)) {
            this.config.put(X_FRAME_FOR_HOSTED_CONTENT, changes.get(X_FRAME_FOR_HOSTED_CONTENT));
        }
        
        // The copy is taken after every write so it reflects this event, and it shares the derived
        // objects just rebuilt.
        this.currentConfiguration = new BaseConfiguration(this);
        // The flags are computed from the updated map; isJ2eeActive also checks the administrator
        // record.
        FusionReactorRequestHandler.setActive(isActive());
        FusionReactorRequestHandler.setJ2eeActive(isJ2eeActive());
        FusionReactorRequestHandler.setUemActive(isUemActive());
    }

    /**
     * Copies every reactor.watchlist key into the map and rebuilds the list once if at least one
     * such key arrived.
     */
    private void handleWatchlistKeys(Map<String, String> changes) {
        boolean updateWatchlist = false;
        for (final String key : changes.keySet()) {
            if (key.startsWith("reactor.watchlist")) {
                this.config.put(key, changes.get(key));
                updateWatchlist = true;
            }
        }

        if (updateWatchlist) {
            setupWatchlist();
        }
    }

    /**
     * Same pattern for the stringfilter.pagelist keys and the content replacement list.
     */
    private void handleStringSubstitutionKeys(Map<String, String> changes) {
        boolean updateWatchlist = false;
        for (final String key : changes.keySet()) {
            if (key.startsWith("stringfilter.pagelist")) {
                this.config.put(key, changes.get(key));
                updateWatchlist = true;
            }
        }

        if (updateWatchlist) {
            setupStringSubstitutionFilterList();
        }
    }

    private void handleStringFilterKeys(Map<String, String> changes) {
        boolean updateWatchlist = false;
        for (final String key : changes.keySet()) {
            // The bare stringfilter prefix catches the indexed filter keys, the count, the
            // pagelist keys and the active flag alike.
            if (key.startsWith("stringfilter")) {
                this.config.put(key, changes.get(key));
                updateWatchlist = true;
            }
        }

        if (updateWatchlist) {
            setupStringFilters();
        }
    }

    private void handleGzipKeys(Map<String, String> changes) {
        boolean updateWatchlist = false;
        for (final String key : changes.keySet()) {
            // The meaning key is skipped because handleSingleKeys already stored it as 0 or 1;
            // copying the raw word here would make getGzipMeaningOfList fail to parse.
            if (key.startsWith("gzip") && !key.equals(GZIP_RESPONSE_MEANING)) {
                this.config.put(key, changes.get(key));
                updateWatchlist = true;
            }
        }

        if (updateWatchlist) {
            setupGzipFilterBlocks();
        }
    }


    private void handleSingleKeys(Map<String, String> changes) {
        if(changes.containsKey(J2EE_PATH)) {
            this.config.put(J2EE_PATH, changes.get(J2EE_PATH));
        }

        if(changes.containsKey(J2EE_SUFFIX)) {
            this.config.put(J2EE_SUFFIX, changes.get(J2EE_SUFFIX));
        }

        if(changes.containsKey(SHOW_FULL_URL)) {
            this.config.put(SHOW_FULL_URL, changes.get(SHOW_FULL_URL));
        }

        if(changes.containsKey(REQUEST_LOGGING)) {
            this.config.put(REQUEST_LOGGING, changes.get(REQUEST_LOGGING));
        }

        if(changes.containsKey(REQUEST_USERAGENT_LOGGING)) {
            this.config.put(REQUEST_USERAGENT_LOGGING, changes.get(REQUEST_USERAGENT_LOGGING));
        }

        if(changes.containsKey(REQUEST_USERAGENT_LOGGING_MAIL)) {
            this.config.put(REQUEST_USERAGENT_LOGGING_MAIL, changes.get(REQUEST_USERAGENT_LOGGING_MAIL));
        }
              

        if (changes.containsKey(STREAM_METRICS_ACTIVE)) {
            final String value = changes.get(STREAM_METRICS_ACTIVE);
            this.config.put(STREAM_METRICS_ACTIVE, value);
            
            // Boolean.valueOf reads any text other than true in any case as false, so the log then
            // says will not.
            FusionReactor.log("FusionReactor " + (Boolean.valueOf(value) ? "will" : "will not") + " track stream metric data" + ".");

        }
        
        if (changes.containsKey(SERIALIZER_ACTIVE)) {
            this.config.put(SERIALIZER_ACTIVE, String.valueOf(changes.get(SERIALIZER_ACTIVE)));
            
            // Encoding and then decoding logs the mode's normalized name rather than the raw text
            // that was sent.
            FusionReactor.log("FusionReactor Request/Response Capture is " + SerializerManager.decodeSerializerMode(SerializerManager.encodeSerializerMode(this.config.get(SERIALIZER_ACTIVE))));
        }
        
        if (changes.containsKey(SERIALIZER_PATH)) {
            final String newPath = changes.get(SERIALIZER_PATH);
            // The path is stored only if the directory already exists or mkdirs creates it;
            // otherwise the previous path stays.
            final File path = new File(newPath);
            if (!path.exists()) {
                if (path.mkdirs()) {
                    this.config.put(SERIALIZER_PATH, newPath);
                }
            } else {
                this.config.put(SERIALIZER_PATH, newPath);
            }
        }

        if(changes.containsKey(STRING_FILTER_ACTIVE)) {
            this.config.put(STRING_FILTER_ACTIVE, changes.get(STRING_FILTER_ACTIVE));
        }

        if(changes.containsKey(GZIP_RESPONSE_ACTIVE)) {
            this.config.put(GZIP_RESPONSE_ACTIVE, changes.get(GZIP_RESPONSE_ACTIVE));
        }

        if(changes.containsKey(GZIP_CONTENT_LENGTH_WORKAROUND)) {
            this.config.put(GZIP_CONTENT_LENGTH_WORKAROUND, changes.get(GZIP_CONTENT_LENGTH_WORKAROUND));
        }

        if (changes.containsKey(GZIP_RESPONSE_MEANING)) {
            final String meaning = changes.get(GZIP_RESPONSE_MEANING);
            // Example: INCLUDE stores 0; EXCLUDE, or any other text including lowercase include,
            // stores 1, because equals is case-sensitive.
            this.config.put(GZIP_RESPONSE_MEANING, String.valueOf(meaning.equals("INCLUDE") ? gzipINCLUDE : gzipEXLCUDE));
        }

        if (changes.containsKey(METRIC_MEMORYPROBE_FREEMEM_STATUSTHRESHOLD_OK2W)) {
            this.config.put(METRIC_MEMORYPROBE_FREEMEM_STATUSTHRESHOLD_OK2W, changes.get(METRIC_MEMORYPROBE_FREEMEM_STATUSTHRESHOLD_OK2W));
        }
        if (changes.containsKey(METRIC_MEMORYPROBE_FREEMEM_STATUSTHRESHOLD_W2C)) {
            this.config.put(METRIC_MEMORYPROBE_FREEMEM_STATUSTHRESHOLD_W2C, changes.get(METRIC_MEMORYPROBE_FREEMEM_STATUSTHRESHOLD_W2C));
        }

        if (changes.containsKey(REQUEST_PROXY_HEADER)) {
            this.config.put(REQUEST_PROXY_HEADER, changes.get(REQUEST_PROXY_HEADER));
        }

        if (changes.containsKey(START_TIME)) {
            this.config.put(START_TIME, changes.get(START_TIME));
        }

        if(changes.containsKey(STATUS_CODE_EXCLUSIONS)) {
            this.config.put(STATUS_CODE_EXCLUSIONS, changes.get(STATUS_CODE_EXCLUSIONS));
            // The set is null on a configuration built with useDefault false, so it is created
            // here before being filled.
            if (this.statusCodeExclusionsRules == null) {
                this.statusCodeExclusionsRules = new HashSet<IRule<Integer>>();
            }
            // Rules are reparsed from the stored text, replacing the previous rules in the same
            // set object.
            splitStatusCodeExclusions(this.statusCodeExclusionsRules, this.config.get(STATUS_CODE_EXCLUSIONS));
        }
        
        if(changes.containsKey(STATUS_CODE_INCLUSIONS)) {
            this.config.put(STATUS_CODE_INCLUSIONS, changes.get(STATUS_CODE_INCLUSIONS));
            if (this.statusCodeInclusionsRules == null) {
                this.statusCodeInclusionsRules = new HashSet<IRule<Integer>>();
            }
            splitStatusCodeExclusions(this.statusCodeInclusionsRules, this.config.get(STATUS_CODE_INCLUSIONS));
        }
        
        if(changes.containsKey(EXCEPTION_EXCLUSIONS)) {
            this.config.put(EXCEPTION_EXCLUSIONS, changes.get(EXCEPTION_EXCLUSIONS));
            // Creates the list if needed, then replaces its contents with the new tokens.
            splitExceptionExclusions(this.config.get(EXCEPTION_EXCLUSIONS));
        }
                
        if(changes.containsKey(UNWRAP_EXCEPTIONS)) {
            this.config.put(UNWRAP_EXCEPTIONS, changes.get(UNWRAP_EXCEPTIONS));
            splitUnwrapExceptions(this.config.get(UNWRAP_EXCEPTIONS));
        }
        
        if(changes.containsKey(USER_DEFINED_TRANSACTION_OPTION)) {
            this.config.put(USER_DEFINED_TRANSACTION_OPTION, changes.get(USER_DEFINED_TRANSACTION_OPTION));
        }
        
        if(changes.containsKey(USER_DEFINED_TRANSACTION_ID_NAME)) {
            this.config.put(USER_DEFINED_TRANSACTION_ID_NAME, changes.get(USER_DEFINED_TRANSACTION_ID_NAME));
        }
        
        if(changes.containsKey(USER_DEFINED_TRANSACTION_ID_SES_OFFSET)) {
            this.config.put(USER_DEFINED_TRANSACTION_ID_SES_OFFSET, changes.get(USER_DEFINED_TRANSACTION_ID_SES_OFFSET));
        }
        
        if(changes.containsKey(USER_DEFINED_TRANSACTION_ID_SES_URL)) {
            this.config.put(USER_DEFINED_TRANSACTION_ID_SES_URL, changes.get(USER_DEFINED_TRANSACTION_ID_SES_URL));
        }

    }
    
    private void splitStatusCodeExclusions(Set<IRule<Integer>> list, String statusCodes) {
        // Clearing first makes each call replace the rules rather than add to them.
        list.clear();
        // Example: 500-599,404 yields IntegerRangeRule(500, 599, true) and IntegerValueRule(404);
        // tokens that fail to parse are dropped silently.
        final String[] split = statusCodes.split(",");
        for (final String str : split) {
            if (str.contains("-")) {
                // A token such as 1-2-3 uses only its first two parts; a token such as 400- splits
                // into one part, so reading parts[1] throws and the catch drops it.
                final String[] parts = str.split("-");
                try {
                    final int low = Integer.parseInt(parts[0]);
                    final int high = Integer.parseInt(parts[1]);
                    list.add(new IntegerRangeRule(low, high, true));
                } catch (Exception e) {
                }
            } else {
                try {
                // Whitespace is not trimmed, so a token like 404 with a leading space fails
                // parseInt and is dropped.
                final int statusCode = Integer.parseInt(str);
                    list.add(new IntegerValueRule(statusCode));
                } catch(Exception e) {}
            }
        }
    }

    private void splitExceptionExclusions(String exceptions) {
        if (this.exceptionExclusions == null) {
            this.exceptionExclusions = new ArrayList<String>();
        }
        this.exceptionExclusions.clear();
        // No trimming and no removal of empty tokens: a, b gives the entries a and b with a
        // leading space.
        this.exceptionExclusions.addAll(Arrays.asList(exceptions.split(",")));
    }
    
    private void splitUnwrapExceptions(String exceptions) {
        if (this.unwrapExceptions == null) {
            this.unwrapExceptions = new ArrayList<String>();
        }
        this.unwrapExceptions.clear();
        this.unwrapExceptions.addAll(Arrays.asList(exceptions.split(",")));
    }
    


    /**
     * Sets up the watchlist. Call this when a watchlist changes or is initially requested.
     */
    private void setupWatchlist() {
        // An existing list is zeroed and reconfigured in place, so any copy holding the same
        // object sees the new entries.
        if (this.watchlist != null) {
            this.watchlist.zero();
        } else {
            this.watchlist = new IncludeExcludeList();
        }

        try {
            // A configure failure is printed and swallowed, and the startup messages are still
            // output afterwards.
            this.watchlist.configure(this.config, "reactor.watchlist", "Reactor Watchlist", null);
        } catch (final Exception e) {
            e.printStackTrace();
        }
        this.watchlist.outputStartupMessages();
    }
    
    private void setupStringSubstitutionFilterList() {
        // Reused in place like the watchlist, so copies sharing it follow the change.
        if (this.stringSubstitutionFilterList != null) {
            this.stringSubstitutionFilterList.zero();
        } else {
            this.stringSubstitutionFilterList = new IncludeExcludeList();
        }

        try {
            this.stringSubstitutionFilterList.configure(this.config, "stringfilter.pagelist", "Content Replacement Filter", null);
        } catch (final Exception e) {
            e.printStackTrace();
        }

        // Output startup messages.
        this.stringSubstitutionFilterList.outputStartupMessages();
    }
    
    private void setupStringFilters() {
        FusionReactor.log("Setting up string filters.");
        // A new list is assigned on every rebuild, so copies made earlier keep the previous
        // filters.
        this.stringFilters = new ArrayList<StringFilter>();
        // Indexes run from 0 to the count minus one, each reading keys such as
        // stringfilter.0.string, stringfilter.0.match_strategy, stringfilter.0.replace and
        // stringfilter.0.regex.
        final int nFilters = Integer.valueOf(this.config.get("stringfilter.count"));
        for (int i = 0; i < nFilters; i++) {
            final String string = this.config.get("stringfilter." + i + ".string");
            final String matchStrategy = this.config.get("stringfilter." + i + ".match_strategy");
            final String replacement = this.config.get("stringfilter." + i + ".replace");
            final boolean isRegex = Boolean.parseBoolean(this.config.get("stringfilter." + i + ".regex"));

            // Match strategy: 1 replaces all matches, 0 replaces only the first.
            int strategy = StringFilter.MATCH_STRATEGY_ALL;
            // Values other than all or once, in any letter case, keep the MATCH_STRATEGY_ALL
            // default.
            if (matchStrategy.equalsIgnoreCase("all")) {
                strategy = StringFilter.MATCH_STRATEGY_ALL;
            } else if (matchStrategy.equalsIgnoreCase("once")) {
                strategy = StringFilter.MATCH_STRATEGY_ONCE;
            }

            StringFilter sf;
            this.stringFilters.add(sf = new StringFilter(strategy, string, replacement, isRegex));
            FusionReactor.log(" Added filter " + i + ": " + sf.toString());
        }
    }

    /**
     * Construct the patterns and strings for the MIME type and URL lists.
     */
    private void setupGzipFilterBlocks() {
        // Both lists are replaced before the active check, so when compression is off they are
        // left empty.
        this.gzipURLFilters = new ArrayList<GzipFilterBlock>();
        this.gzipMimeTypeFilters = new ArrayList<GzipFilterBlock>();

        if (!Boolean.parseBoolean(this.config.get(GZIP_RESPONSE_ACTIVE))) {
            FusionReactor.log("FusionReactor is not compressing responses.");
            return;
        }
        // MIME entries come from gzip.response.typelist.type.i.regex and .string for i from 0 to
        // the count minus one.
        int count = Integer.valueOf(this.config.get("gzip.response.typelist.count"));
        for (int i = 0; i < count; i++) {
            final boolean isRegex = Boolean.parseBoolean(this.config.get("gzip.response.typelist.type." + i + ".regex"));
            final String string = this.config.get("gzip.response.typelist.type." + i + ".string");
            this.gzipMimeTypeFilters.add(new GzipFilterBlock(string, isRegex));
        }


        count = Integer.valueOf(this.config.get("gzip.response.urllist.count"));
        for (int i = 0; i < count; i++) {
            final boolean isRegex = Boolean.parseBoolean(this.config.get("gzip.response.urllist.url." + i + ".regex"));
            final String string = this.config.get("gzip.response.urllist.url." + i + ".string");
            // URL entries also carry prepend_hostname and append_parameters flags, all parsed with
            // Boolean.parseBoolean, so missing flags read as false.
            final boolean prependHostname = Boolean.parseBoolean(this.config.get("gzip.response.urllist.url." + i + ".prepend_hostname"));
            final boolean appendParameters = Boolean.parseBoolean(this.config.get("gzip.response.urllist.url." + i + ".append_parameters"));
            this.gzipURLFilters.add(new GzipFilterBlock(string, isRegex, prependHostname, appendParameters));
        }
        // Chooses the wording from the numeric meaning that handleSingleKeys stored, comparing it
        // with gzipINCLUDE.
        FusionReactor.log("FusionReactor is compressing responses. The following MIME content types will be " + (Integer.valueOf(this.config.get(GZIP_RESPONSE_MEANING)) == gzipINCLUDE ? "included in" : "excluded from") + "the compressor: ");
        for (final GzipFilterBlock gfb : this.gzipMimeTypeFilters) {
            FusionReactor.log("     " + gfb.toString());
        }
        FusionReactor.log("    Regardless of MIME types, the compressor will not compress the following URLs:");
        for (final GzipFilterBlock gfb : this.gzipURLFilters) {
            FusionReactor.log("     " + gfb.toString());
        }
    }
    
}
