package com.valbevan.fusionreactor.jdbc.Config;

import com.valbevan.fusionreactor.capi.event.IEvent;
import com.valbevan.fusionreactor.capi.event.IEventHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Holds JDBC settings as string values keyed by the constants below, plus typed copies of the
 * often-read ones. It receives configuration events and, on each one, publishes a fresh snapshot
 * through getConfiguration().
 */
public class BaseConfiguration implements IEventHandler {

    /**
     * Stays null until the first event arrives. After that it is replaced by a new copy on every
     * event, so callers holding an older snapshot keep seeing the values it had when it was built.
     */
    private BaseConfiguration currentConfiguration;

    private static BaseConfiguration defaultConfiguration;

    /**
     * The log file
     */
    public static final String JDBC_LOGFILE                 = "jdbc.logfile";

    /**
     * True if the FRAM Log file is active
     */
    public static final String JDBC_LOGFILE_ACTIVE          = "jdbc.logfile.active";

    /**
     * The number of rolling log files to keep
     */
    public static final String JDBC_LOGFILE_COUNT           = "jdbc.logfile.count";

    /**
     * The maximum number of args to dump
     */
    public static final String JDBC_LOGFILE_DUMPSIZE        = "jdbc.logfile.dumpsize";

    /**
     * The size of the log file before it is rolled over
     */
    public static final String JDBC_LOGFILE_SIZE            = "jdbc.logfile.size";

    /**
     * True if the JDBC query should be printed to log
     */
    public static final String JDBC_LOGFILE_QUERY_ACTIVE    = "jdbc.logfile.query.active";

    /**
     * The number of milliseconds before this query is flagged
     */
    public static final String JDBC_RUNTIME_LIMIT           = "jdbc.runtime.limit";

    /**
     * The number of milliseconds before this query is logged
     */
    public static final String JDBC_RUNTIME_LIMIT_LOG       = "jdbc.runtime.limit.log";

    /**
     * The number of milliseconds before this query is recorded using the stack recorder
     */
    public static final String JDBC_RUNTIME_LIMIT_STACK_RECORDER = "jdbc.runtime.limit.stack_recorder";

    /**
     * The maximum size of the SQL text to record
     */
    public static final String JDBC_SQL_TEXT_LIMIT          = "jdbc.sql.text.limit";

    /**
     * True if we should use StackRecorder for this query
     */
    public static final String JDBC_STACKRECORDER_ACTIVE    = "jdbc.stack_recorder.active";

    /**
     * The app source extensions to include in the stack trace
     */
    public static final String JDBC_STACKRECORDER_PATTERNLIST = "jdbc.stack_recorder.patternlist";

    /**
     * The store level
     */
    public static final String JDBC_STORE_LEVEL             = "jdbc.store.level";

    public static final String SERVER_START_TIME            = "server.start.time";

    /**
     * If the SQL text limit enabled or not
     */
    public static final String JDBC_SQL_LIMIT_ENABLE            = "jdbc.sql.limit.enabled";
    
    /**
     * If we should delay recording a jdbc transaction until it is closed.
     */
    public static final String JDBC_DELAY_CLOSE = "jdbc.txn.delay";



    /**
     * Raw string values. Only keys listed in keys are ever written by events.
     */
    private Map<String, String> config;
    /**
     * Whitelist of keys accepted from event payloads. Any other payload entry is ignored.
     */
    private List<String> keys;


    private Vector<String> patterns;

    /*
     *   TO improve clarity and performance, this class contains a list of all config 
     *   values for quick access
     */
    private boolean stackRecorderActive = false;
    private boolean logFileActive = false;
    private int logFileCount=5;
    private int runtimeLimitLog = -1;
    private boolean sqlLimitEnable = false;
    private int sqlTextLimit = 8000;
    private boolean logfileQueryActive = false;
    private boolean delayClose = false;
    private int runtimeLimitStackRecorder = 100;
    private int runtimeLimit = -1;


    public BaseConfiguration() {
        config = new HashMap<String, String>();
        keys = new ArrayList<String>();               //to allow all these to be fed to client
        buildConfigKeysList();      //for use in getting keys we're interested in
        patterns = new Vector<String>(); //app source patterns
    }


    /**
     * Creates a JDBC Configuration object. If {@code useDefault} is true then the default properties will be added to the
     * new object, else the object is initialised the same way as {@link #BaseConfiguration()}.
     * 
     * @param useDefault
     *            are we to initialise the configuration to the default
     */
    public BaseConfiguration(boolean useDefault) {
        // Both branches build the same empty collections. Only the default branch fills the map
        // and parses it into the typed fields.
        if (useDefault) {
            config = new HashMap<String, String>();
            keys = new ArrayList<String>();               //to allow all these to be fed to client
            buildConfigKeysList();      //for use in getting keys we're interested in
            patterns = new Vector<String>(); //app source patterns

            config.put(JDBC_LOGFILE, "jdbc.log");
            config.put(JDBC_LOGFILE_ACTIVE, "false");
            config.put(JDBC_LOGFILE_COUNT, "5");
            config.put(JDBC_LOGFILE_DUMPSIZE, "128");
            config.put(JDBC_LOGFILE_SIZE, "10240");
            config.put(JDBC_LOGFILE_QUERY_ACTIVE, "false");
            config.put(JDBC_RUNTIME_LIMIT, "-1");
            config.put(JDBC_RUNTIME_LIMIT_LOG, "-1");
            config.put(JDBC_RUNTIME_LIMIT_STACK_RECORDER, "100");
            config.put(JDBC_SQL_TEXT_LIMIT, "8000");
            config.put(JDBC_SQL_LIMIT_ENABLE, "false");
            config.put(JDBC_DELAY_CLOSE, "false");

            config.put(JDBC_STACKRECORDER_ACTIVE, "false");
            config.put(JDBC_STACKRECORDER_PATTERNLIST, ".cfm,.jsp,.cfc");
            config.put(JDBC_STORE_LEVEL, "3");
            // Must run after the puts above, or the typed getters would keep their field initial
            // values.
            optimizeConfigPerformance();
        } else {
            config = new HashMap<String, String>();
            keys = new ArrayList<String>();               //to allow all these to be fed to client
            buildConfigKeysList();      //for use in getting keys we're interested in
            patterns = new Vector<String>(); //app source patterns
        }

    }


    //build list of required keys
    private void buildConfigKeysList() {
        
        keys.add(JDBC_LOGFILE);
        keys.add(JDBC_LOGFILE_ACTIVE);
        keys.add(JDBC_LOGFILE_COUNT);
        keys.add(JDBC_LOGFILE_DUMPSIZE);
        keys.add(JDBC_LOGFILE_SIZE);
        keys.add(JDBC_LOGFILE_QUERY_ACTIVE);
        keys.add(JDBC_RUNTIME_LIMIT);
        keys.add(JDBC_RUNTIME_LIMIT_LOG);
        keys.add(JDBC_RUNTIME_LIMIT_STACK_RECORDER);
        keys.add(JDBC_SQL_TEXT_LIMIT);
        keys.add(JDBC_STACKRECORDER_ACTIVE);
        keys.add(JDBC_DELAY_CLOSE);
        keys.add(JDBC_STACKRECORDER_PATTERNLIST);
        keys.add(JDBC_STORE_LEVEL);
        keys.add(SERVER_START_TIME);
        keys.add(JDBC_SQL_LIMIT_ENABLE);
        
    }

    public BaseConfiguration getConfiguration() {
        return currentConfiguration;
    }


    /**
     * Retrieve the shared default Configuration object, creating it on first use.
     * 
     * @return the default Configuration object
     */
    public static BaseConfiguration getDefaultConfiguration() {
        // Created lazily on first request and then reused, so every caller before configuration
        // arrives shares this one default object.
        if (defaultConfiguration == null) {
            defaultConfiguration = new BaseConfiguration(true);
        }
        return defaultConfiguration;
    }

    /**
     * Creates a copy of the provided {@link BaseConfiguration} object. The config map is copied, the key list and
     * patterns are shared.
     * 
     * @param jdbcConfiguration
     *            the {@link BaseConfiguration} config to copy.
     */
    private BaseConfiguration(BaseConfiguration jdbcConfiguration) {
        // The map is copied, so later events do not change this snapshot's values. The pattern
        // Vector is shared by reference, but setupPatternList() assigns a new Vector rather than
        // changing the old one.
        config = new HashMap<String, String>(jdbcConfiguration.config); //shallow copy map
        keys = jdbcConfiguration.keys;
        patterns = jdbcConfiguration.patterns;
        // Parses the copied map, so the snapshot's typed fields match its own string values.
        optimizeConfigPerformance();

    }

    /**
     * Parses map entries into the typed fields in the order written. A missing or non-numeric
     * value for count, SQL text limit or runtime limit throws; every field after it keeps its
     * previous value, and the error is only printed, not thrown. Missing booleans parse as false.
     */
    private void optimizeConfigPerformance() {
        try {
            stackRecorderActive = Boolean.parseBoolean(config.get(JDBC_STACKRECORDER_ACTIVE));
            logFileActive = Boolean.parseBoolean(config.get(JDBC_LOGFILE_ACTIVE));
            logFileCount = Integer.parseInt(config.get(JDBC_LOGFILE_COUNT));
            sqlLimitEnable = Boolean.parseBoolean(config.get(JDBC_SQL_LIMIT_ENABLE));
            sqlTextLimit = Integer.valueOf(config.get(JDBC_SQL_TEXT_LIMIT));
            logfileQueryActive = Boolean.parseBoolean(config.get(JDBC_LOGFILE_QUERY_ACTIVE));
            delayClose = Boolean.parseBoolean(config.get(JDBC_DELAY_CLOSE));
            runtimeLimit = Integer.valueOf(config.get(JDBC_RUNTIME_LIMIT));
            String value = config.get(JDBC_RUNTIME_LIMIT_LOG);
            // A missing or empty log limit means -1, the same as the default.
            if(value != null && !value.equals("")) {
                runtimeLimitLog = Integer.parseInt(value);
            }else {
                runtimeLimitLog = -1;
            }
            value = config.get(JDBC_RUNTIME_LIMIT_STACK_RECORDER);
            // Unlike the log limit, a missing or empty stack recorder limit becomes 0 rather than
            // the default of 100.
            if(value != null && !value.equals("")) {
                runtimeLimitStackRecorder = Integer.parseInt(value);
            }else {
                runtimeLimitStackRecorder = 0;
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        

    }

    public long getServerStartedAt() {
        // Throws NumberFormatException if no event has supplied server.start.time; the defaults do
        // not set it.
        return Long.parseLong(config.get(SERVER_START_TIME));
    }

    public static String getRequiredTopic() {
        return "FusionReactorJdbcConfiguration";
    }


    public Vector<String> getJdbcPatterns() {
        return patterns;
    }

    public boolean isStackRecorderActive() {
        return stackRecorderActive;
    }

    public boolean isLogfileActive() {
        return logFileActive;
    }

    public boolean isSQLLimitEnabled() {
        return sqlLimitEnable;
    }

    public int getSQLLimit() {
        return sqlTextLimit;
    }

    public boolean isQueryLoggingEnabled() {
        return logfileQueryActive;
    }

    public boolean delayTransactionClose() {
        return delayClose;
    }
    
    public int getLogMinimumLimit() {
        return runtimeLimitLog;
    }
    
   public int getRuntimeLimit() {
       return runtimeLimit;
   }
   
   
   
    /**
     * Merges payload values for whitelisted keys into this object's map. Null values are skipped,
     * so an event can add or change settings but never remove one.
     */
    public void handleEvent(IEvent iEvent) {
        Map changes = new HashMap();
        changes.putAll(iEvent.getPayload());

        for (String key : keys) {
            String value = (String) changes.get(key);

            if (value != null) {
                config.put(key, value);
            }
        }


        //app source patterns? Re-init if there is a change to pattern list or the 'active' switch
        if (changes.containsKey(JDBC_STACKRECORDER_PATTERNLIST)
                || changes.containsKey("jdbc.stack_recorder.active") ) {
            // Rebuilt only when the pattern list or the active flag was in the payload. Otherwise
            // the existing list is kept.
            setupPatternList();
        }
        // Must come after setupPatternList() so the new snapshot shares the rebuilt pattern
        // Vector.
        currentConfiguration = new BaseConfiguration(this);
    }

    // Config patterns always in one list, atm
    private List<String> getAllPatternsAsList() {
        List<String> allPatterns = new ArrayList<String>();

        // Throws NullPointerException if the pattern list key was never set. split drops trailing
        // empty entries but keeps interior ones, so ".cfm,,.jsp" gives three entries, one of them
        // empty.
        String[] patterns = config.get(JDBC_STACKRECORDER_PATTERNLIST).split(",");

        allPatterns.addAll(Arrays.asList(patterns));

        return allPatterns;
    }

    private void setupPatternList() {

        // A new Vector is assigned instead of clearing the old one, so earlier snapshots keep
        // their own list.
        patterns = new Vector<String>();

        // When the stack recorder is inactive, the list is left empty.
        if (Boolean.parseBoolean(config.get(JDBC_STACKRECORDER_ACTIVE))
                && config.get(JDBC_STACKRECORDER_PATTERNLIST) != null) {
            if (getAllPatternsAsList().size() > 0) {
                patterns.addAll(getAllPatternsAsList());    //strict application of jdbc.stack_recorder.patternlist value
            }
        }
    }

    public long getStackTraceRecordingThreshold() {
        return runtimeLimitStackRecorder;
    }

}
