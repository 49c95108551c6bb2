/*
 * Holds filter settings as a string key/value map, seeded with defaults by the boolean constructor
 * and updated by configuration events through handleEvent. Each event first drops keys whose value
 * is "__DELETE__". It then copies recognised keys into the map and rebuilds a parsed structure
 * (watchlist, page list, string filters, gzip blocks, status-code rules, exception lists) only
 * when that structure's keys arrived. Each event ends by storing a snapshot copy for
 * getConfiguration, which shares those parsed structures, and by refreshing static flags for
 * callers without an instance. Most getters re-parse the map value on every call.
 */
package com.valbevan.fusionreactor.j2ee.common.config;

import com.valbevan.fusionreactor.capi.event.IEvent;
import com.valbevan.fusionreactor.capi.event.IEventHandler;
import com.valbevan.fusionreactor.j2ee.common.core.SerializerManager;
import com.valbevan.fusionreactor.j2ee.common.core.StringFilter;
import com.valbevan.fusionreactor.j2ee.common.core.semanticlist.IncludeExcludeList;
import com.valbevan.fusionreactor.j2ee.common.filter.gzip.GzipFilterBlock;
import com.valbevan.fusionreactor.j2ee.common.logging.LogHandler;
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
import java.util.logging.Level;

public class BaseConfiguration implements IEventHandler
{
    /**
     * Snapshot rebuilt at the end of every handleEvent call; it stays null on an instance that has
     * not yet received an event.
     */
    private BaseConfiguration currentConfiguration;
    /**
     * Built lazily by getDefaultConfiguration with the default values, then returned on every
     * later call.
     */
    private static BaseConfiguration defaultConfiguration;
    /**
     * Lock object that guards the one-time creation of defaultConfiguration.
     */
    private static final Object defaultConfigurationSychronizer = new Object();
    
    // Configuration Keys
    public static final String J2EE_PATH                = "j2ee.path";
    public static final String J2EE_SUFFIX              = "j2ee.command_suffix";
    public static final String J2EE_ACTIVE              = "j2ee.active";
    public static final String ACTIVE                   = "active";
    /**
     * Its value is split on commas, and the third field is compared with BLANK_PASSWORD_MD5_HASH
     * by isAdminstratorUserActive.
     */
    public static final String USER_ADMIN               = "user.0";
    /**
     * Compared by exact, case-sensitive string equality against the third comma-separated field of
     * the user.0 value.
     */
    public static final String BLANK_PASSWORD_MD5_HASH  = "D4E9C8094CB7F4A938E044D1DD0C1117";
    public static final String UEM_ENDPOINT             = "uem.end_point";
    public static final String UEM_ACTIVE               = "uem_active";
    public static final String SHOW_FULL_URL            = "request.show_full_url";
    public static final String REQUEST_LOGGING          = "request.logfile.active";
    public static final String REQUEST_USERAGENT_LOGGING= "request.logfile.useragent";
    public static final String REQUEST_USERAGENT_LOGGING_MAIL = "request.logfile.useragent.mail";
    public static final String STREAM_METRICS_ACTIVE    = "stream_metrics.active";
    public static final String SERIALIZER_ACTIVE        = "serializer.active";
    public static final String SERIALIZER_TYPE          = "serializer.type";
    public static final String SERIALIZER_PATH          = "serializer.path";
    public static final String STRING_FILTER_ACTIVE     = "stringfilter.active";
    public static final String GZIP_RESPONSE_ACTIVE     = "gzip.response.active";
    public static final String GZIP_RESPONSE_MEANING    = "gzip.response.typelist.meaning";
    public static final String METRIC_MEMORYPROBE_FREEMEM_STATUSTHRESHOLD_OK2W = "metric.memoryprobe.freemem.statusthreshold.ok2w";
    public static final String METRIC_MEMORYPROBE_FREEMEM_STATUSTHRESHOLD_W2C = "metric.memoryprobe.freemem.statusthreshold.w2c";
    public static final String REQUEST_PROXY_HEADER     = "request.layer7_header";
    public static final String GZIP_CONTENT_LENGTH_WORKAROUND = "gzip.content_length_workaround.active";
    public static final String START_TIME = "server.start.time";
    public static final String STATUS_CODE_INCLUSIONS   = "request.statuscode.inclusions";
    public static final String STATUS_CODE_EXCLUSIONS   = "request.statuscode.exclusions";
    public static final String EXCEPTION_EXCLUSIONS     = "transaction.exception.exclusions";
    public static final String UNWRAP_EXCEPTIONS        = "transaction.unwrap.exceptions";
    public static final String X_FRAME_FOR_HOSTED_CONTENT = "request.xframeopts.hosted";
    public static final String USER_DEFINED_TRANSACTION_OPTION = "request.customtransaction.option";
    public static final String USER_DEFINED_TRANSACTION_ID_SES_URL = "request.customtransaction.ses.url";
    public static final String USER_DEFINED_TRANSACTION_ID_SES_OFFSET = "request.customtransaction.ses.offset";
    public static final String USER_DEFINED_TRANSACTION_ID_NAME = "request.customtransaction.name";

    /**
     * Meanings of the gzip MIME type list
     */
    public static final int gzipINCLUDE = 0;
    /**
     * Stored in the map as the decimal string of this int ("0" or "1") under
     * GZIP_RESPONSE_MEANING, and read back by getGzipMeaningOfList.
     */
    public static final int gzipEXLCUDE = 1;
    
    /**
     * Cached options to avoid unnecessary parsing of configuration information.
     */
    private static boolean active = false;
    /**
     * These statics are shared by every instance and are only written at the end of handleEvent,
     * so the most recent event on any instance decides their value.
     */
    private static boolean j2eeActive = false;
    private static boolean uemActive = false;
    /**
     * Only assigned when an event carries uem.end_point, so it stays null until then even though
     * the default constructor puts ".cfm" in its own map.
     */
    private static String uemSuffix = null;

    /**
     * Empty (non-default) Configuration Constructor.
     */
    public BaseConfiguration()
    {
        // With this constructor every parsed structure (lists, rule sets, watchlist) stays null
        // until an event arrives, and boolean getters return false because Boolean.parseBoolean of
        // a missing value is false.
        super();
        this.config = new HashMap<String,String>();
    }
    
    /**
     * Private constructor used to do partial copy of configuration. The parsed / extracted configuration
     * items are shared with the copied configuration.
     */
    private BaseConfiguration( BaseConfiguration filterConfiguration )
    {
        super();
        
        // A new map, so later puts on the source do not reach this snapshot's plain settings.
        this.config = new HashMap<String,String>( filterConfiguration.config );
        // Without this removal the snapshot would report itself as the default configuration
        // through isDefaultConfiguration.
        this.config.remove("__default");
        
        // Watchlist Configuration
        this.watchlist = filterConfiguration.watchlist;
        // These are references, not copies: the watchlist, page list and status-code rule sets are
        // reset and refilled in place on later events, so this snapshot sees those changes, while
        // string and gzip filter lists are replaced with new lists and the snapshot keeps the old
        // ones.
        this.stringSubstitutionFilterList = filterConfiguration.stringSubstitutionFilterList;
        this.stringFilters = filterConfiguration.stringFilters;
        this.gzipMimeTypeFilters = filterConfiguration.gzipMimeTypeFilters;
        this.gzipURLFilters = filterConfiguration.gzipURLFilters;
        this.statusCodeExclusionsRules = filterConfiguration.statusCodeExclusionsRules;
        this.statusCodeInclusionsRules = filterConfiguration.statusCodeInclusionsRules;
        this.exceptionExclusions = filterConfiguration.exceptionExclusions;
        this.unwrapExceptions = filterConfiguration.unwrapExceptions;
    }

    /**
     * Construct Base Configuration.
     */
    public BaseConfiguration( boolean useDefault) {
    	//not default
        if ( ! useDefault )
        {
            // Same state as the no-arg constructor: empty map and null parsed structures.
            this.config = new HashMap<String,String>();
            return;
        }
        

        // From here on the map gets a full set of defaults; the parsed structures built below are
        // derived from these same map values.
        this.config = new HashMap<String,String>();

        // This is used to indicate to the configuration from the configuration event that it is the default
        this.config.put("__default", "true");

        // JNDI Path
        this.config.put(BaseConfiguration.J2EE_PATH, "/fusionreactor/");

        // JNDI Command Suffix
        this.config.put(BaseConfiguration.J2EE_SUFFIX, "StartsWith");

        // JNDI Operations Active
        this.config.put(BaseConfiguration.J2EE_ACTIVE, "false");

        // Initialise to the correct boolean value to disable all functions
        this.config.put(BaseConfiguration.REQUEST_LOGGING, "false");
        
        // Initialise to the correct boolean value to disable all functions
        this.config.put(BaseConfiguration.REQUEST_USERAGENT_LOGGING, "false");
        
        // Mail user-agent logging also starts off.
        this.config.put(BaseConfiguration.REQUEST_USERAGENT_LOGGING_MAIL, "false");

        // Initialise to the correct boolean value to disable all functions
        this.config.put(BaseConfiguration.ACTIVE, "false");
        
        // Full URL is not shown by default
        this.config.put(BaseConfiguration.SHOW_FULL_URL, "false");
        
        // Stream Metrics inactive by default
        this.config.put(BaseConfiguration.STREAM_METRICS_ACTIVE, "false");
        
        // Initialise to disable REQUEST & RESPONSE Serialization functions
        this.config.put(BaseConfiguration.SERIALIZER_ACTIVE, "OFF");
        // Serializer mode and type are kept as text and converted by SerializerManager in the
        // getters.
        this.config.put(BaseConfiguration.SERIALIZER_TYPE, "BOTH");
        this.config.put(BaseConfiguration.SERIALIZER_PATH, "");
        
        // Initialise to disable Copy Filters
        this.config.put(BaseConfiguration.STRING_FILTER_ACTIVE, "false");

        // Initialise to disable GZip Response Filters
        this.config.put(BaseConfiguration.GZIP_RESPONSE_ACTIVE, "false");
        // The list meaning defaults to exclusion, stored as "1".
        this.config.put(BaseConfiguration.GZIP_RESPONSE_MEANING, String.valueOf(BaseConfiguration.gzipEXLCUDE));
        
        //memory thresholds
        this.config.put(BaseConfiguration.METRIC_MEMORYPROBE_FREEMEM_STATUSTHRESHOLD_OK2W, "70");
        // Default free-memory thresholds: 70 moves OK to warning, 90 moves warning to critical.
        this.config.put(BaseConfiguration.METRIC_MEMORYPROBE_FREEMEM_STATUSTHRESHOLD_W2C, "90");
        
        // Watchlist Configuration
        this.config.put("reactor.watchlist.count", "0");
        // The watchlist keys must be in the map before setupWatchlist runs, because it configures
        // the list from this map.
        this.config.put("reactor.watchlist.meaning", "EXCLUDE");
        this.setupWatchlist();

        // headers
        this.config.put(BaseConfiguration.REQUEST_PROXY_HEADER, "Disabled");
        this.config.put(BaseConfiguration.X_FRAME_FOR_HOSTED_CONTENT, "Disabled");
        this.config.put(BaseConfiguration.GZIP_CONTENT_LENGTH_WORKAROUND, "false");
        
        // Content Replacement List Configuration
        this.config.put("stringfilter.pagelist.count", "0");
        // As with the watchlist, the page-list keys must be present before the list is set up from
        // the map.
        this.config.put("stringfilter.pagelist.meaning", "EXCLUDE");
        this.setupStringSubstitutionFilterList();
        // setupStringFilters is not called here; stringFilters is instead set to an empty list
        // further down.
        this.config.put("stringfilter.count", "0");

        //server time
        this.config.put(BaseConfiguration.START_TIME, String.valueOf(System.currentTimeMillis()));

        // The map values below mirror the parsed rule sets and lists built a few lines later,
        // which keeps the two views consistent.
        this.config.put(BaseConfiguration.STATUS_CODE_EXCLUSIONS, "");
        // By default only status codes 500 through 599 are included.
        this.config.put(BaseConfiguration.STATUS_CODE_INCLUSIONS, "500-599");
        this.config.put(BaseConfiguration.EXCEPTION_EXCLUSIONS, "");
        this.config.put(BaseConfiguration.UNWRAP_EXCEPTIONS, "");

        // Gzip blocks start empty, which matches gzip being inactive by default.
        this.stringFilters = new ArrayList<StringFilter>();
        this.gzipURLFilters = new ArrayList<GzipFilterBlock>();
        this.gzipMimeTypeFilters = new ArrayList<GzipFilterBlock>();
        this.statusCodeExclusionsRules = new HashSet<>();
        // An empty string clears the set and adds no rules, leaving the exclusions empty.
        this.splitStatusCodeExclusions(this.statusCodeExclusionsRules, "");
        this.exceptionExclusions = new ArrayList<>();
        // Splitting "" on commas yields one empty element, so exceptionExclusions ends up holding
        // a single empty string.
        this.splitExceptionExclusions( "" );

        //Status code inclusions by default.
        this.statusCodeInclusionsRules = new HashSet<>( );
        // Inclusions use the same parser as exclusions; "500-599" yields one inclusive
        // IntegerRangeRule(500, 599).
        this.splitStatusCodeExclusions( this.statusCodeInclusionsRules, "500-599" );

        this.unwrapExceptions = new ArrayList<>();
        // As with the exclusions, this leaves one empty string in the list.
        this.splitUnwrapExceptions( "" );

        // UEM is off by default, with ".cfm" as the endpoint.
        this.config.put(BaseConfiguration.UEM_ACTIVE, "false");
        this.config.put(BaseConfiguration.UEM_ENDPOINT, ".cfm");
        
        // "Disabled" is the value isUserTransactionNamingActive compares against, so custom
        // transaction naming starts off.
        this.config.put(BaseConfiguration.USER_DEFINED_TRANSACTION_OPTION, "Disabled");
        this.config.put(BaseConfiguration.USER_DEFINED_TRANSACTION_ID_NAME, "");
        this.config.put(BaseConfiguration.USER_DEFINED_TRANSACTION_ID_SES_URL, "");
        // Stored as text; getUserTransactionSesOffset parses it to 1.
        this.config.put(BaseConfiguration.USER_DEFINED_TRANSACTION_ID_SES_OFFSET, "1");
    }
    
    /**
     * Topic of the configuration events handled by this class.
     */
    public static String getRequiredTopic() 
    {
        // Event topic string under which configuration events for this class are published.
        return "FusionReactorFilterConfiguration";
    }

    /**
     * Get the default configuration for use when the configuration is not available.
     */
    public static BaseConfiguration getDefaultConfiguration()
    {
        // Double-checked creation: the outer test skips the lock once the default exists, and the
        // inner test under the lock stops two threads from both building one.
        if ( defaultConfiguration == null )
        {
            synchronized ( defaultConfigurationSychronizer ) 
            {
                if ( defaultConfiguration == null )
                {
                    defaultConfiguration = new BaseConfiguration( true );
                }
            }
        }
        return defaultConfiguration;
    }
    
    /**
     * This returns a currentConfiguration copy of configuration pertinent to the operation of the filters
     * Operations access the parsed configuration objects in this to perform their actions.
     * 
     * It is not a complete configuration object in the true sense of the world.
     */
    public BaseConfiguration getConfiguration()
    {
        // Null until handleEvent has run on this instance.
        return this.currentConfiguration;
    }
    
    /** 
     * JNDI Path for Startup Event
     */
    public String getJ2eePath()
    {
        return this.config.get(BaseConfiguration.J2EE_PATH);
    }

    /**
     * JNDI Command Suffix for Startup Event
     */
    public String getJ2eeSuffix()
    {
        return this.config.get(BaseConfiguration.J2EE_SUFFIX);
    }
    
    /**
     * Indicates that this configuration is the default configuration and that only JNDI should be used to get the
     * route configuration
     */
    public boolean isDefaultConfiguration()
    {
        // True only on a configuration built with useDefault true and not yet changed by an event
        // deleting "__default"; snapshots never qualify because the copy constructor removes the
        // key.
        return this.config.containsKey("__default") && this.config.get("__default").equalsIgnoreCase("true");
    }
    
    /**
     *  PRIMARY ACTIVATION PARAMETER - Are there any active filters working?
     */
    public boolean isActive()
    {
        // Reads the live map, unlike cachedIsActive, which returns the value captured at the end
        // of the last event.
        return Boolean.parseBoolean( this.config.get(BaseConfiguration.ACTIVE) );
    }
    
    /**
     * Returns the flag computed at the end of the last handleEvent on any instance; false before
     * any event.
     */
    public static boolean cachedIsActive()
    {
        return active;
    }

    /**
     * Is UEM active. 
     */
    public boolean isUemActive()
    {
        // Parsed from the map on each call; any value other than a case-insensitive "true" gives
        // false.
        return Boolean.parseBoolean( this.config.get(BaseConfiguration.UEM_ACTIVE) );
    } 
    
    /**
     * Last value computed by any handleEvent; false before the first event.
     */
    public static boolean cachedIsUemActive()
    {
        return uemActive;
    } 
    
    /**
     * End point for UEM Ajax event capture
     */
    public String getUemEndpoint()
    {
        // Live map value; the static getCachedUemEndpoint only follows values received through
        // events.
        return this.config.get(BaseConfiguration.UEM_ENDPOINT);
    }
    
    /**
     * End point for UEM Ajax event capture cached for static access.
     */
    public static String getCachedUemEndpoint()
    {
        // Null until an event supplies uem.end_point.
        return uemSuffix;
    }
    
    
    /**
     * J2EE Monitoring Control for Startup Events - If false, no commands will be added to the JNDI tree
     * This has the effect that the commands will not be available.
     * 
     * This is also dependent upon the administrator user being active.
     */
    public boolean isJ2eeActive()
    {
        // Both conditions must hold: j2ee.active must parse as true, and the administrator entry
        // must have a non-blank password hash.
        boolean j2ee = Boolean.parseBoolean( this.config.get(BaseConfiguration.J2EE_ACTIVE) );
        if ( ! j2ee )
        {
            return false;
        }
        
        // For example, with j2ee.active "true" and no user.0 key this still returns false.
        return this.isAdminstratorUserActive();
    }
    
    /**
     * Last value computed by any handleEvent, so it already includes the administrator-user check.
     */
    public static boolean cachedIsJ2eeActive()
    {
        return j2eeActive;
    }
    
    /**
     * If the default blank password remains the administrator's console is not enabled.
     */
    private boolean isAdminstratorUserActive()
    {
        // The value is read as comma-separated fields; only the third one matters here.
        String user = this.config.get(BaseConfiguration.USER_ADMIN);        
        if ( user != null )
        {
            String[] elements = user.split(",");
            // With fewer than three fields, or no user.0 entry at all, the administrator is
            // treated as inactive.
            if (elements.length >= 3)
            {
                // Active only when the stored hash differs from BLANK_PASSWORD_MD5_HASH, compared
                // case-sensitively.
                return !elements[2].equals(BLANK_PASSWORD_MD5_HASH);
            }
        }
        return false;
    }
    
    /**
     * Display full URL
     */
    public boolean isShowFullUrl()
    {
        // Missing or non-"true" values yield false.
        return Boolean.parseBoolean( this.config.get(BaseConfiguration.SHOW_FULL_URL) );
    }

    /**
     * Request logging active
     */
    public boolean isRequestLoggingActive()
    {
        return Boolean.parseBoolean( this.config.get(BaseConfiguration.REQUEST_LOGGING) );
    }
    
    /**
     * User Agent
     */
    public boolean isUserAgentEnabled()
    {
        return Boolean.parseBoolean( this.config.get(BaseConfiguration.REQUEST_USERAGENT_LOGGING) );
    }
    
    /**
     * User Agent for Email
     */
    public boolean isUserAgentEnabledForMail()
    {
        return Boolean.parseBoolean( this.config.get(BaseConfiguration.REQUEST_USERAGENT_LOGGING_MAIL) );
    }
    
    /**
     * Stream Metrics Active
     */
    public boolean isStreamMetricsActive()
    {
        return Boolean.parseBoolean( this.config.get(BaseConfiguration.STREAM_METRICS_ACTIVE) );
    }
    
    /**
     * Get the capture mode for REQUEST & RESPONSE
     */
    public int getSerializerMode()
    {
        // The stored text (default "OFF") is converted to an int mode by SerializerManager on each
        // call.
        return SerializerManager.encodeSerializerMode( this.config.get(BaseConfiguration.SERIALIZER_ACTIVE) );
    }

    public int getSerializerTrackingType()
    {
        // The tracking type text (default "BOTH") is converted by SerializerManager on each call.
        return SerializerManager.encodeTrackingType( this.config.get(BaseConfiguration.SERIALIZER_TYPE) );
    }

    public String getWriteProbePath()
    {
        // Only holds a path that already existed or that handleSingleKeys managed to create.
        return this.config.get(BaseConfiguration.SERIALIZER_PATH);
    }
    
    
    /*
     * Watchlist Methods
     */
    private IncludeExcludeList watchlist;

    /**
     * Page list that decides which pages content replacement applies to; it is configured from the
     * stringfilter.pagelist keys.
     */
    private IncludeExcludeList stringSubstitutionFilterList;
    
    /**
     * The same object is reset and reconfigured in place on watchlist changes, so holders of this
     * reference see updates.
     */
    public IncludeExcludeList getWatchlist()
    {
        return this.watchlist;
    }

    /**
     * Returns the string substitution filter list configuration
     */
    public IncludeExcludeList getStringSubstitutionFilterList() {
        // Like the watchlist, reconfigured in place when stringfilter.pagelist keys change.
        return stringSubstitutionFilterList;
    }

    //Copy filters
    private List<StringFilter> stringFilters;

    /**
     * Replaced by a new list on each string-filter change, so a reference held earlier keeps the
     * old filters.
     */
    public List<StringFilter> getStringFilters() {
    	return stringFilters;
    }
    
    /**
     * Parsed from the map each call; false when missing.
     */
    public boolean isContentFilterActive() {
        return Boolean.parseBoolean( this.config.get(BaseConfiguration.STRING_FILTER_ACTIVE) );    	
    }
    
    /**
     * Both gzip lists are replaced with new lists on each rebuild and left empty when gzip is
     * inactive.
     */
    private List<GzipFilterBlock> gzipMimeTypeFilters;
    private List<GzipFilterBlock> gzipURLFilters;
    
    /**
     * MIME type patterns; whether they include or exclude is given by getGzipMeaningOfList.
     */
    public List<GzipFilterBlock> getGzipMimeTypeFilters() {
        return gzipMimeTypeFilters;
    }

    /**
     * URL patterns that are excluded from compression whatever the MIME type, per the startup
     * message logged in setupGzipFilterBlocks.
     */
    public List<GzipFilterBlock> getGzipURLFilters() {
        return gzipURLFilters;
    }

    /**
     * Returns a boolean indicating whether GZip filters are active.
     */
    public boolean isGzipResponseActive() {
        // Also read inside setupGzipFilterBlocks to decide whether to build any blocks at all.
        return Boolean.parseBoolean( this.config.get(BaseConfiguration.GZIP_RESPONSE_ACTIVE));
    }
    
    
    /** 
     * Defines whether we want user defined transaction naming enabled.
     */
    public boolean isUserTransactionNamingActive() 
    {
    	// Any value other than exactly "Disabled" turns naming on.
    	return !this.config.get(USER_DEFINED_TRANSACTION_OPTION).equals("Disabled");
    }
    
    /** 
     * Defines what the existing custom transaction naming option is
     * best to only use this within the configuration classes.
     */
    public String getUserTransactionOption() 
    {
    	// Raw option text, default "Disabled".
    	return this.config.get(USER_DEFINED_TRANSACTION_OPTION);
    }

    /**
     * Returns the user defined transaction name. Best only to use this in
     * the configuration classes
     */
    public String getUserTransactionName() {
        // Empty string by default.
        return this.config.get(USER_DEFINED_TRANSACTION_ID_NAME);
    }
    /**
     * Returns the user defined transaction sesOffset, or -1 if it is not a number. Best to only use this
     * method in the configuration classes.
     */
    public int getUserTransactionSesOffset() {
        // A missing key also lands in the catch, since Integer.parseInt(null) throws
        // NumberFormatException; for example, "abc" or no value both give -1.
        try {
            return Integer.parseInt(this.config.get(USER_DEFINED_TRANSACTION_ID_SES_OFFSET));
        } catch(NumberFormatException nfe){
            return -1;
        }
    }
    
    /** 
     * Defines whether the user defined transaction id should be taken from the SES URL
     */
    public boolean isUserTransactionSesUrlEnabled() 
    {
    	// Exact, case-sensitive match on "true", so "TRUE" gives false, unlike the
    	// Boolean.parseBoolean getters.
    	return this.config.get(USER_DEFINED_TRANSACTION_ID_SES_URL).equals("true");    	
    }
    
    /**
     * GZip content length workaround is active
     */
    public boolean isGzipContentLengthWorkaroundActive()
    {
        // False unless the stored value is a case-insensitive "true".
        return Boolean.parseBoolean( this.config.get(BaseConfiguration.GZIP_CONTENT_LENGTH_WORKAROUND) );
    }
    
    public int getGzipMeaningOfList()
    {
        // Returns gzipINCLUDE (0) or gzipEXLCUDE (1); handleSingleKeys always stores one of these
        // two numbers.
        return Integer.valueOf( this.config.get(BaseConfiguration.GZIP_RESPONSE_MEANING) );
    }
    
    /**
     * Free memory status thresholds (OK to warning, warning to critical)
     */
    public int getMetricMemoryprobeFreememStatusthresholdOk2w()
    {
        // Parsed from text each call; default 70.
        return Integer.valueOf( this.config.get(BaseConfiguration.METRIC_MEMORYPROBE_FREEMEM_STATUSTHRESHOLD_OK2W) );
    }
    
    public int getMetricMemoryprobeFreememStatusthresholdW2c()
    {
        // Parsed from text each call; default 90.
        return Integer.valueOf( this.config.get(BaseConfiguration.METRIC_MEMORYPROBE_FREEMEM_STATUSTHRESHOLD_W2C) );
    }
    
    /**
     * Are we setting any layer7_header value?
     */
    public String getRequestProxyHeader()
    {
        // Returns the header setting text as stored; the default is "Disabled".
        return this.config.get(BaseConfiguration.REQUEST_PROXY_HEADER);
    }
    
    public long getStartTime() {
        // Milliseconds value as stored; the default constructor records the time of its own
        // construction.
        return Long.valueOf(this.config.get(BaseConfiguration.START_TIME));
    }

    /**
     * Set of IRule objects; the same set is cleared and refilled in place on each change.
     */
    public Set<IRule<Integer>> getStatusCodeExclusions() {
        return statusCodeExclusionsRules;
    }
    /**
     * Filled by the same parser as exclusions; default is one range rule for 500 through 599.
     */
    public Set<IRule<Integer>> getStatusCodeInclusionRules() {
        return this.statusCodeInclusionsRules;
    }


    /**
     * Entries are the raw comma-split pieces, so empty strings can appear (for example from "" or
     * "a,,b").
     */
    public List<String> getExceptionExclusions() {
        return exceptionExclusions;
    }

    /**
     * Same splitting as the exception exclusions, refilled in place.
     */
    public List<String> getUnwrapExceptions() {
        return unwrapExceptions;
    }

    public String getXFrameWeb()
    {
        // Returns the hosted-content X-Frame setting as stored; the default is "Disabled".
        return this.config.get(BaseConfiguration.X_FRAME_FOR_HOSTED_CONTENT);
    }

    
    /*
     * Other configuration items
     */
    private Map<String,String> config;
    /**
     * Status-code rule sets are mutated in place by splitStatusCodeExclusions and created only if
     * still null.
     */
    private Set<IRule<Integer>> statusCodeExclusionsRules;
    private Set<IRule<Integer>> statusCodeInclusionsRules;
    /**
     * Both exception lists are created lazily by their split methods and then cleared and refilled
     * in place.
     */
    private List<String> exceptionExclusions;
    private List<String> unwrapExceptions;

    @Override
    public void handleEvent( IEvent iEvent )
    {
        // Clone Event as we may write to the hashmap - IF we delete an item due to __DELETE__ value 
        Map<String,String> changes = new HashMap<String,String>();
        // Copy of the payload so keys can be dropped without touching the event's own map.
        changes.putAll( iEvent.getPayload() );

        // Iterates the payload's key set while removing from the copy, which avoids changing the
        // collection being iterated.
        for( Object obj : iEvent.getPayload().keySet() )
        {
            String key = (String)obj;
            // A "__DELETE__" value removes the key from the live map and keeps it out of every
            // handler below; parsed structures built from that key are not rebuilt by the removal
            // alone.
            if ( changes.get(key).equals("__DELETE__") )
            {
                changes.remove(key);
                this.config.remove(key);
            }
        }
        
        // Handle all single key configurations
        this.handleSingleKeys( changes );

        // Handle watchlist keys
        this.handleWatchlistKeys( changes );
        
        this.handleStringSubstitutionKeys(changes);
        this.handleStringFilterKeys(changes);
        this.handleGzipKeys(changes);

        // These keys are applied after the helpers; user.0 must be stored before isJ2eeActive runs
        // below, since that check reads it.
        if ( changes.containsKey("active") )
        {
            this.config.put("active", changes.get("active") );
        }
        if ( changes.containsKey("user.0") )
        {
            this.config.put("user.0", changes.get("user.0") );
        }
        if ( changes.containsKey("j2ee.active") )
        {   
            this.config.put("j2ee.active", changes.get("j2ee.active") );
        }
        if ( changes.containsKey( "uem_active"))
        {
            this.config.put("uem_active", changes.get("uem_active"));
        }
        if ( changes.containsKey( "uem.end_point"))
        {
            this.config.put("uem.end_point", changes.get("uem.end_point"));
            // The static endpoint is updated together with the map so getCachedUemEndpoint matches
            // the latest event.
            uemSuffix = changes.get("uem.end_point");
        }
        if (changes.containsKey( X_FRAME_FOR_HOSTED_CONTENT)){
            this.config.put(X_FRAME_FOR_HOSTED_CONTENT, changes.get(X_FRAME_FOR_HOSTED_CONTENT));
        }
        
        // Snapshot taken after all map updates so it reflects this whole event; it shares parsed
        // structures with this instance.
        this.currentConfiguration = new BaseConfiguration( this );
        // Static flags refreshed last, from the fully updated map.
        active = this.isActive();
        j2eeActive = this.isJ2eeActive();
        uemActive = this.isUemActive();
    }

    /**
     * Handle changes to the watchlist configuration
     */
    private void handleWatchlistKeys( Map<String, String> changes )
    {
        // Any key under reactor.watchlist, including count and meaning, triggers a rebuild of the
        // whole watchlist from the map.
        boolean updateWatchlist = false;

        for( String key : changes.keySet() )
        {
            if ( key.startsWith("reactor.watchlist" ))
            {
                this.config.put( key, changes.get(key) );
                updateWatchlist = true;
            }
        }

        if ( updateWatchlist )
        {
            // Rebuilt once per event rather than once per key.
            this.setupWatchlist();
        }        
    }
    
    /**
     * Handle changes to the webpage string replacement filter.
     */
    private void handleStringSubstitutionKeys(Map<String, String> changes) {
        boolean updateWatchlist = false;

        for( String key : changes.keySet() )
        {
            // The same keys also start with "stringfilter", so handleStringFilterKeys later copies
            // them again and rebuilds the string filters too.
            if ( key.startsWith("stringfilter.pagelist" ))
            {
                this.config.put( key, changes.get(key) );
                updateWatchlist = true;
            }
        }

        if ( updateWatchlist )
        {
            // Rebuilds the page list from all stringfilter.pagelist keys now in the map.
            this.setupStringSubstitutionFilterList();
        }        
    }
    
    /**
     * Handle changes to the string filter configuration
     */
    private void handleStringFilterKeys(Map<String, String> changes) {
    	boolean updateWatchlist = false;

    	for( String key : changes.keySet() )
    	{
    		// Matches every key under stringfilter, including stringfilter.active and the
    		// page-list keys.
    		if ( key.startsWith("stringfilter" ))
    		{
    			this.config.put( key, changes.get(key) );
    			updateWatchlist = true;
    		}
    	}

    	if ( updateWatchlist )
    	{
    		// Reads stringfilter.count and the per-index keys from the map, so those must be
    		// present once any stringfilter key arrives.
    		this.setupStringFilters();
    	}        
    }
    
    /**
     * Handle changes to the gzip filter configuration
     */
    private void handleGzipKeys(Map<String, String> changes) {
    	boolean updateWatchlist = false;

    	for( String key : changes.keySet() )
    	{
    		// GZIP_RESPONSE_MEANING is skipped because handleSingleKeys has already stored it as
    		// "0" or "1", and copying the raw value here would overwrite that.
    		if ( key.startsWith("gzip") && !key.equals(GZIP_RESPONSE_MEANING))
    		{
    			this.config.put( key, changes.get(key) );
    			updateWatchlist = true;
    		}
    	}

    	if ( updateWatchlist )
    	{
    		// Rebuilds both gzip lists using gzip.response.active as it stands after this event.
    		this.setupGzipFilterBlocks();
    	}        
    }
    

    /**
     * Handle single key changes
     */
    private void handleSingleKeys( Map<String, String> changes )
    {
        // Each branch copies one key only when the event carries it, so absent keys keep their
        // previous value.
        if ( changes.containsKey("j2ee.path") )
        {
            this.config.put("j2ee.path", changes.get("j2ee.path") );
        }
        if ( changes.containsKey("j2ee.command_suffix") )
        {
            this.config.put("j2ee.command_suffix", changes.get("j2ee.command_suffix") );
        }
        
        if ( changes.containsKey( BaseConfiguration.SHOW_FULL_URL ) )
        {
            this.config.put( BaseConfiguration.SHOW_FULL_URL, changes.get( BaseConfiguration.SHOW_FULL_URL ) );
        }        
        if ( changes.containsKey( BaseConfiguration.REQUEST_LOGGING ) )
        {
            this.config.put( BaseConfiguration.REQUEST_LOGGING, changes.get( BaseConfiguration.REQUEST_LOGGING ) );
        }
        if ( changes.containsKey( BaseConfiguration.REQUEST_USERAGENT_LOGGING ) )
        {
            this.config.put( BaseConfiguration.REQUEST_USERAGENT_LOGGING, changes.get( BaseConfiguration.REQUEST_USERAGENT_LOGGING ) );
        }
        if ( changes.containsKey( BaseConfiguration.REQUEST_USERAGENT_LOGGING_MAIL ) )
        {
            this.config.put( BaseConfiguration.REQUEST_USERAGENT_LOGGING_MAIL, changes.get( BaseConfiguration.REQUEST_USERAGENT_LOGGING_MAIL ) );
        }
        if ( changes.containsKey( BaseConfiguration.STREAM_METRICS_ACTIVE ) )
        {
            String value = changes.get( BaseConfiguration.STREAM_METRICS_ACTIVE );
            this.config.put( BaseConfiguration.STREAM_METRICS_ACTIVE, value );
            // Logs whether stream metrics will be tracked, using Boolean.valueOf of the new value.
            LogHandler.log("reactor", java.util.logging.Level.INFO, "FusionReactor "+ (Boolean.valueOf(value) ? "will" : "will not" ) + " track stream metric data." );
        }        
        if ( changes.containsKey( BaseConfiguration.SERIALIZER_ACTIVE ) )
        {
            // The log message re-encodes and decodes the stored mode, so it shows the mode
            // SerializerManager actually resolves rather than the raw text.
            this.config.put( BaseConfiguration.SERIALIZER_ACTIVE, String.valueOf( changes.get( BaseConfiguration.SERIALIZER_ACTIVE ) ));
            LogHandler.log("reactor", java.util.logging.Level.INFO, "FusionReactor Request/Response Capture is " + SerializerManager.decodeSerializerMode( SerializerManager.encodeSerializerMode( this.config.get( BaseConfiguration.SERIALIZER_ACTIVE ) ) ) );
        }
        if ( changes.containsKey( BaseConfiguration.SERIALIZER_TYPE ) )
        {
            this.config.put( BaseConfiguration.SERIALIZER_TYPE, String.valueOf( changes.get( BaseConfiguration.SERIALIZER_TYPE ) ) );
            LogHandler.log("reactor", java.util.logging.Level.INFO, "FusionReactor Request/Response Capture is capturing " + SerializerManager.decodeTrackingType( SerializerManager.encodeTrackingType( this.config.get( BaseConfiguration.SERIALIZER_TYPE ) ) )  );            
        }
        if ( changes.containsKey( BaseConfiguration.SERIALIZER_PATH ) )
        {
            String newPath = changes.get( BaseConfiguration.SERIALIZER_PATH );

            // The directory is created if missing; if creation fails the previous path is kept and
            // nothing is logged.
            File path = new File(newPath);

            if ( !path.exists() )
            {
                if ( path.mkdirs() )
                {
                    this.config.put( BaseConfiguration.SERIALIZER_PATH, newPath );
                }
            }
            else
            {
                this.config.put( BaseConfiguration.SERIALIZER_PATH, newPath );
            }
        }
        
        if ( changes.containsKey( BaseConfiguration.STRING_FILTER_ACTIVE ) )
        {
        	this.config.put( BaseConfiguration.STRING_FILTER_ACTIVE, changes.get( BaseConfiguration.STRING_FILTER_ACTIVE ) );
        }
        
        if ( changes.containsKey( BaseConfiguration.GZIP_RESPONSE_ACTIVE ) )
        {
            this.config.put( BaseConfiguration.GZIP_RESPONSE_ACTIVE, changes.get( BaseConfiguration.GZIP_RESPONSE_ACTIVE ) );
        }
        
        if ( changes.containsKey( BaseConfiguration.GZIP_CONTENT_LENGTH_WORKAROUND ) )
        {
            this.config.put( BaseConfiguration.GZIP_CONTENT_LENGTH_WORKAROUND, changes.get( BaseConfiguration.GZIP_CONTENT_LENGTH_WORKAROUND ) );
        }
        
        if ( changes.containsKey( BaseConfiguration.GZIP_RESPONSE_MEANING ) )
        {
            String meaning = changes.get( BaseConfiguration.GZIP_RESPONSE_MEANING ); 
            // Exact, case-sensitive check: "INCLUDE" stores "0", and any other text, such as
            // "include", stores "1" (exclude).
            this.config.put( BaseConfiguration.GZIP_RESPONSE_MEANING, String.valueOf(( meaning.equals("INCLUDE") ? BaseConfiguration.gzipINCLUDE : BaseConfiguration.gzipEXLCUDE ) ) );
        }
        
        if ( changes.containsKey( BaseConfiguration.METRIC_MEMORYPROBE_FREEMEM_STATUSTHRESHOLD_OK2W ) )
        {
            this.config.put( BaseConfiguration.METRIC_MEMORYPROBE_FREEMEM_STATUSTHRESHOLD_OK2W, changes.get( BaseConfiguration.METRIC_MEMORYPROBE_FREEMEM_STATUSTHRESHOLD_OK2W ) );
        }
        
        if ( changes.containsKey( BaseConfiguration.METRIC_MEMORYPROBE_FREEMEM_STATUSTHRESHOLD_W2C ) )
        {
            this.config.put( BaseConfiguration.METRIC_MEMORYPROBE_FREEMEM_STATUSTHRESHOLD_W2C, changes.get( BaseConfiguration.METRIC_MEMORYPROBE_FREEMEM_STATUSTHRESHOLD_W2C ) );
        }
        
        if ( changes.containsKey( BaseConfiguration.REQUEST_PROXY_HEADER) )
        {
            this.config.put( BaseConfiguration.REQUEST_PROXY_HEADER, changes.get( BaseConfiguration.REQUEST_PROXY_HEADER) );
        }

        if (changes.containsKey( BaseConfiguration.START_TIME )) 
        {
            this.config.put( BaseConfiguration.START_TIME, changes.get( BaseConfiguration.START_TIME ));
        }

        if (changes.containsKey( BaseConfiguration.STATUS_CODE_EXCLUSIONS )) 
        {
            // The map keeps the raw text while the rule set is rebuilt from it in place.
            this.config.put( BaseConfiguration.STATUS_CODE_EXCLUSIONS, changes.get( BaseConfiguration.STATUS_CODE_EXCLUSIONS ));
            // Needed on instances built without defaults, where the set is still null.
            if ( statusCodeExclusionsRules == null )
            {
                statusCodeExclusionsRules = new HashSet<>();
            }
            this.splitStatusCodeExclusions( statusCodeExclusionsRules, this.config.get( BaseConfiguration.STATUS_CODE_EXCLUSIONS ) );
        }
        if (changes.containsKey( BaseConfiguration.STATUS_CODE_INCLUSIONS )) 
        {
            this.config.put( BaseConfiguration.STATUS_CODE_INCLUSIONS, changes.get( BaseConfiguration.STATUS_CODE_INCLUSIONS ));
            if ( statusCodeInclusionsRules == null )
            {
                statusCodeInclusionsRules = new HashSet<>();
            }
            // Inclusions use the same range/value parser as exclusions.
            this.splitStatusCodeExclusions( statusCodeInclusionsRules, this.config.get( BaseConfiguration.STATUS_CODE_INCLUSIONS ) );
        }
        if (changes.containsKey( BaseConfiguration.EXCEPTION_EXCLUSIONS )) 
        {
            this.config.put( BaseConfiguration.EXCEPTION_EXCLUSIONS, changes.get( BaseConfiguration.EXCEPTION_EXCLUSIONS ));
            // The exclusion list is cleared and refilled from the new comma-separated text.
            this.splitExceptionExclusions(  this.config.get( BaseConfiguration.EXCEPTION_EXCLUSIONS ) );
        }

        if (changes.containsKey( BaseConfiguration.UNWRAP_EXCEPTIONS ))
        {
            this.config.put( BaseConfiguration.UNWRAP_EXCEPTIONS, changes.get( BaseConfiguration.UNWRAP_EXCEPTIONS ));
            // Refilled in place, so the snapshot shares the new contents.
            this.splitUnwrapExceptions( this.config.get( BaseConfiguration.UNWRAP_EXCEPTIONS ));
        }
        if (changes.containsKey( BaseConfiguration.USER_DEFINED_TRANSACTION_OPTION ))
        {
            this.config.put( BaseConfiguration.USER_DEFINED_TRANSACTION_OPTION , changes.get( BaseConfiguration.USER_DEFINED_TRANSACTION_OPTION ));
        }

        if (changes.containsKey( BaseConfiguration.USER_DEFINED_TRANSACTION_ID_NAME ))
        {
            this.config.put( BaseConfiguration.USER_DEFINED_TRANSACTION_ID_NAME , changes.get( BaseConfiguration.USER_DEFINED_TRANSACTION_ID_NAME ));
        }
        if (changes.containsKey( BaseConfiguration.USER_DEFINED_TRANSACTION_ID_SES_OFFSET ))
        {
            // Kept as text; non-numeric values make getUserTransactionSesOffset return -1.
            this.config.put( BaseConfiguration.USER_DEFINED_TRANSACTION_ID_SES_OFFSET , changes.get( BaseConfiguration.USER_DEFINED_TRANSACTION_ID_SES_OFFSET ));
        }
        if (changes.containsKey( BaseConfiguration.USER_DEFINED_TRANSACTION_ID_SES_URL ))
        {
            this.config.put( BaseConfiguration.USER_DEFINED_TRANSACTION_ID_SES_URL , changes.get( BaseConfiguration.USER_DEFINED_TRANSACTION_ID_SES_URL ));
        }
    }

    /**
     * This method sets up the possibilities in a list
     */
    private void splitStatusCodeExclusions( Set<IRule<Integer>> list, String statusCodes )
    {
        // Clearing first means each call replaces the rules rather than adding to them; an empty
        // string leaves the set empty.
        list.clear();
        if ( statusCodes.isEmpty() ) return;
        String[] split = statusCodes.split(",");

        for (String str : split) {
            // A piece containing "-" is read as low-high; for example "400-404" adds an inclusive
            // IntegerRangeRule(400, 404).
            if(str.contains("-")){
                // we expect this to be a range
                String[] parts = str.split("-");
                // Pieces that fail to parse are dropped silently; "-5" splits into "" and "5",
                // parsing "" throws, and no rule is added.
                try{
                    int low = Integer.parseInt(parts[0]);
                    int high = Integer.parseInt(parts[1]);
                    list.add(new IntegerRangeRule(low, high, true));
                } catch (Exception ignored){

                }
            } else if (!str.isEmpty()){
                //not a range but a individual number
                try{
                    // A lone number such as "404" becomes an IntegerValueRule(404); non-numeric
                    // pieces like "abc" are skipped, and so are padded ones like " 404".
                    int statusCode = Integer.parseInt(str);
                    list.add(new IntegerValueRule(statusCode));
                } catch (Exception ignored){

                }
            }
        }
    }
    
    /**
     * Splits the text on commas into the list without trimming; trailing empty pieces are dropped
     * by String.split, so "a,b," gives ["a","b"].
     */
    private void splitExceptionExclusions( String exceptions )
    {
        // Created lazily for instances that start without defaults.
        if ( this.exceptionExclusions == null )
        {
            this.exceptionExclusions = new ArrayList<>();
        }
        this.exceptionExclusions.clear();
        // The list is refilled in place, so holders of this list, including snapshots, see the new
        // entries.
        this.exceptionExclusions.addAll(Arrays.asList(exceptions.split(",")));
    }

    /**
     * Same behaviour as splitExceptionExclusions, applied to the unwrap list.
     */
    private void splitUnwrapExceptions( String exceptions )
    {
        if ( this.unwrapExceptions == null )
        {
            this.unwrapExceptions = new ArrayList<>();
        }
        this.unwrapExceptions.clear();
        // "" produces a list with one empty string, not an empty list.
        this.unwrapExceptions.addAll(Arrays.asList(exceptions.split(",")));
    }


    /**
     * Setup watchlist data structure in memory.
     */
    private void setupWatchlist()
    {
        // An existing list is reset in place so references already handed out stay valid.
        if ( this.watchlist != null )
        {
            this.watchlist.zero();
        }
        else
        {
            this.watchlist = new IncludeExcludeList();
        }
        
        try
        {
            // Reads all reactor.watchlist keys from the map; a failure is printed and the list
            // keeps whatever state configure left it in.
            this.watchlist.configure( this.config, "reactor.watchlist", "Reactor Watchlist", null );
        }
        catch(Exception e)
        {
        	e.printStackTrace();        	
        }
        // Startup messages are logged even when configuration failed.
        this.watchlist.outputStartupMessages();
    }

    /**
     * Sets up the string substitution filter list in memory.
     */
    private void setupStringSubstitutionFilterList() {
        // Reused and reset in place, the same way as the watchlist.
        if (this.stringSubstitutionFilterList != null) {
            this.stringSubstitutionFilterList.zero();
        } else {
            this.stringSubstitutionFilterList = new IncludeExcludeList();
        }

        try {
            // Configured from the stringfilter.pagelist keys under the label "Content Replacement
            // Filter".
            this.stringSubstitutionFilterList.configure(this.config, "stringfilter.pagelist", "Content Replacement Filter", null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Messages are emitted whether or not configure succeeded.
        this.stringSubstitutionFilterList.outputStartupMessages();
    }
    
    /**
     * Setup and initialise the string substitution (Copy) filters.
     * 
     */
    private void setupStringFilters() {
    	
    	LogHandler.log("reactor", java.util.logging.Level.INFO, "Setting up string filters.");
    	
    	// A fresh list, so earlier references, such as a previous snapshot's, keep the old
    	// filters.
    	this.stringFilters  = new ArrayList<StringFilter>();
    	// stringfilter.count must be present and numeric; indices 0 through count-1 are then read,
    	// for example count "2" reads stringfilter.0.* and stringfilter.1.*.
    	int nFilters = Integer.valueOf(this.config.get("stringfilter.count"));
    	for (int i=0;i<nFilters;i++)
    	{
    		String string = this.config.get("stringfilter."+i+".string");
    		String matchStrategy = this.config.get("stringfilter."+i+".match_strategy");
    		String replacement = this.config.get("stringfilter."+i+".replace");
        // Missing regex flags parse as false, meaning a plain string match.
        boolean isRegex = Boolean.parseBoolean(this.config.get("stringfilter."+i+".regex"));
    		
    		// 1 = match all, 0 = match once
    		int strategy=StringFilter.MATCH_STRATEGY_ALL;
    		// Only "once" (any case) changes the strategy; "all" or any other value keeps
    		// match-all.
    		if (matchStrategy.equalsIgnoreCase("all"))
    		{
    			strategy=StringFilter.MATCH_STRATEGY_ALL;
    		}
    		else if (matchStrategy.equalsIgnoreCase("once"))
    		{
    			strategy=StringFilter.MATCH_STRATEGY_ONCE;
    		}

      // Each filter is added in index order, which is the order the list holds them.
      StringFilter sf = new StringFilter(strategy, string, replacement, isRegex);
    		stringFilters.add(sf);
    		LogHandler.log("reactor",java.util.logging.Level.INFO," Added filter "+i+": "+sf.toString());
    	}
    }   
    
    private void setupGzipFilterBlocks()
    {
        // Both lists are replaced before the active check, so turning gzip off leaves them empty.
        this.gzipURLFilters = new ArrayList<GzipFilterBlock>();
        this.gzipMimeTypeFilters = new ArrayList<GzipFilterBlock>();
        
        // This local shadows the static active flag; only the gzip setting is consulted.
        boolean active = Boolean.parseBoolean( this.config.get( BaseConfiguration.GZIP_RESPONSE_ACTIVE ) );
        
        if ( !active )
        {
            LogHandler.log("reactor", java.util.logging.Level.INFO,"FusionReactor is not compressing responses.");            
            // No MIME or URL blocks are built while compression is off.
            return;
        }
        
        // Get the MIME filters
        int count = Integer.valueOf( this.config.get( "gzip.response.typelist.count" ) );
        for( int i=0; i < count; i++ )
        {
            boolean isRegex = Boolean.parseBoolean( this.config.get( "gzip.response.typelist.type."+i+".regex" ) );
            String string = this.config.get( "gzip.response.typelist.type."+i+".string" );
            this.gzipMimeTypeFilters.add(new GzipFilterBlock( string, isRegex ));
        }

        // Same indexed pattern for URLs, which also carry prepend_hostname and append_parameters
        // flags; a missing flag parses as false.
        count = Integer.valueOf( this.config.get( "gzip.response.urllist.count" ) );
        for( int i=0; i < count; i++ )
        {
            boolean isRegex = Boolean.parseBoolean( this.config.get( "gzip.response.urllist.url."+i+".regex" ) );
            String string = this.config.get( "gzip.response.urllist.url."+i+".string" );
            boolean prependHostname = Boolean.parseBoolean( this.config.get( "gzip.response.urllist.url."+i+".prepend_hostname" ) );
            boolean appendParameters = Boolean.parseBoolean( this.config.get( "gzip.response.urllist.url."+i+".append_parameters" ) );
            this.gzipURLFilters.add(new GzipFilterBlock( string, isRegex, prependHostname, appendParameters ));
        }
        // The stored meaning "0" logs "included in"; any other value logs "excluded from".
        LogHandler.log("reactor", java.util.logging.Level.INFO,"FusionReactor is compressing responses. The following MIME content types will be "+ 
                ((Integer.valueOf(this.config.get(GZIP_RESPONSE_MEANING)) == gzipINCLUDE ) ? "included in" : "excluded from") +" the compressor: ");
        for ( GzipFilterBlock gfb : this.gzipMimeTypeFilters )
        {
            LogHandler.log("reactor", java.util.logging.Level.INFO,"     " + gfb.toString());
        }
        // URL blocks are always described as excluded, whatever the MIME list meaning.
        LogHandler.log("reactor", java.util.logging.Level.INFO,"    Regardless of MIME types, the compressor will not compress the following URLs:");
        for ( GzipFilterBlock gfb : this.gzipURLFilters )
        {
            LogHandler.log("reactor", java.util.logging.Level.INFO,"     " + gfb.toString());
        }
        
    }
    
}
