/*
 * Reads the JDBC monitoring settings once from an IConfiguration in the constructor, storing each
 * in a final field, and exposes them through getters. Each setting has a property key constant and
 * a default that applies when the key has no value. Because nothing changes after construction, a
 * changed setting only takes effect through a new instance. The constructor is package-private, so
 * instances are created only from this package.
 */
package com.valbevan.fusionreactor.jdbc.config;

import com.valbevan.fusionreactor.osgi.configuration.IConfiguration;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class BaseConfiguration {

    private static final String JDBC_LOGFILE = "jdbc.logfile";
    private static final String JDBC_LOGFILE_ACTIVE = "jdbc.logfile.active";
    private static final String JDBC_LOGFILE_COUNT = "jdbc.logfile.count";
    private static final String JDBC_LOGFILE_DUMPSIZE = "jdbc.logfile.dumpsize";
    private static final String JDBC_LOGFILE_SIZE = "jdbc.logfile.size";
    private static final String JDBC_LOGFILE_QUERY_ACTIVE = "jdbc.logfile.query.active";
    private static final String JDBC_RUNTIME_LIMIT = "jdbc.runtime.limit";
    private static final String JDBC_RUNTIME_LIMIT_LOG = "jdbc.runtime.limit.log";
    /**
     * Protected rather than private, so subclasses and this package can look up the stack recorder
     * threshold key themselves.
     */
    protected static final String JDBC_RUNTIME_LIMIT_STACK_RECORDER = "jdbc.runtime.limit.stack_recorder";
    private static final String JDBC_SQL_TEXT_LIMIT = "jdbc.sql.text.limit";
    private static final String JDBC_STACKRECORDER_ACTIVE = "jdbc.stack_recorder.active";
    private static final String JDBC_STACKRECORDER_PATTERNLIST = "jdbc.stack_recorder.patternlist";
    private static final String JDBC_STORE_LEVEL = "jdbc.store.level";
    private static final String SERVER_START_TIME = "server.start.time";
    private static final String JDBC_SQL_LIMIT_ENABLE = "jdbc.sql.limit.enabled";
    private static final String JDBC_SQL_PS_TEXT_LIMIT = "jdbc.sql.ps.text.limit";
    private static final String JDBC_SQL_PS_LIMIT_ENABLED = "jdbc.sql.ps.limit.enabled";
    private static final String JDBC_DELAY_CLOSE = "jdbc.txn.delay";
    /**
     * The two explain keys are public, so code outside this class can refer to the same property
     * names.
     */
    public static final String JDBC_EXPLAIN_ENABLE = "jdbc.explain.enable";
    public static final String JDBC_EXPLAIN_THRESHOLD = "jdbc.explain.threshold";

    /**
     * The list of packages to search with the stack traces
     */
    private final List<String> patterns;
    /**
     * the stack recorder should be active
     */
    private final boolean stackRecorderActive;
    /**
     * If the logfile should be active
     */
    private final boolean logFileActive;
    /**
     * The number of logfiles to write
     */
    private final int logFileCount;
    /**
     * The minimum transaction time to store
     */
    private final int runtimeLimitLog;
    /**
     * sql limiter active
     */
    private final boolean sqlLimitEnable;
    /**
     * sql limiter characters to show
     */
    private final int sqlTextLimit;
    /**
     * query logging enabled
     */
    private final boolean logfileQueryActive;
    /**
     * delay txn close until method finished
     */
    private final boolean delayClose;
    /**
     * the lower limit of when stack traces should be recorded
     */
    private final int runtimeLimitStackRecorder;
    /**
     * the lower limit of when we should record a transaction into a logfile
     */
    private final int runtimeLimit;
    /**
     * If active execute explain plan queries
     */
    private final boolean explainEnabled;
    /**
     * how long a transaction must execute for, before we create an explain plan
     */
    private final int explainThreshold;
    /**
     * How many characters to show
     */
    private final int sqlPsTextLimit;
    /**
     * Property enables limits to text
     */
    private final boolean sqlPsLimitEnable;
    /**
     * the startup time on the server
     */
    private final long startTime;

    /**
     * All settings are read in this single pass, and each getter later returns the value stored
     * here.
     */
    BaseConfiguration(IConfiguration instance) {
        // The empty-string default means an absent key is treated the same as an empty pattern
        // list.
        String stringValue = instance.getStringValueOrDefault(JDBC_STACKRECORDER_PATTERNLIST, "");
        if (stringValue.isEmpty()) {
            this.patterns = Collections.unmodifiableList(Collections.emptyList());
        } else {
            // Entries are split on commas without trimming, so "a, b" gives "a" and " b".
            // String.split also drops trailing empty entries, so "a,," gives only "a", while ",a"
            // keeps a leading empty entry.
            String[] split = stringValue.split(",");
            // Arrays.asList is fixed-size, and the unmodifiable wrapper also blocks set calls, so
            // callers cannot alter the shared list.
            this.patterns = Collections.unmodifiableList(Arrays.asList(split));
        }
        this.stackRecorderActive = instance.getBooleanValueOrDefault(JDBC_STACKRECORDER_ACTIVE, false);
        this.logFileActive = instance.getBooleanValueOrDefault(JDBC_LOGFILE_ACTIVE, false);
        // Defaults to 5 log files when unset.
        this.logFileCount = instance.getIntValueOrDefault(JDBC_LOGFILE_COUNT, 5);
        // Read as a string so that an empty value can fall back to -1. A non-numeric value makes
        // Integer.valueOf throw NumberFormatException, and the constructor then fails.
        String runtimeLimitLogValue = instance.getStringValueOrDefault(JDBC_RUNTIME_LIMIT_LOG, "-1");
        if (runtimeLimitLogValue.isEmpty()) {
            this.runtimeLimitLog = -1;
        } else {
            this.runtimeLimitLog = Integer.valueOf(runtimeLimitLogValue);
        }
        this.sqlLimitEnable = instance.getBooleanValueOrDefault(JDBC_SQL_LIMIT_ENABLE, false);
        // Defaults to 8000 characters of SQL text.
        this.sqlTextLimit = instance.getIntValueOrDefault(JDBC_SQL_TEXT_LIMIT, 8000);
        this.logfileQueryActive = instance.getBooleanValueOrDefault(JDBC_LOGFILE_QUERY_ACTIVE, false);
        this.delayClose = instance.getBooleanValueOrDefault(JDBC_DELAY_CLOSE, false);
        // Defaults to 100 when unset, and is returned as a long by
        // getStackTraceRecordingThreshold.
        this.runtimeLimitStackRecorder = instance.getIntValueOrDefault(JDBC_RUNTIME_LIMIT_STACK_RECORDER, 100);
        // Read directly as an int, unlike runtimeLimitLog, so an empty value does not get the -1
        // handling used above.
        this.runtimeLimit = instance.getIntValueOrDefault(JDBC_RUNTIME_LIMIT, -1);
        this.explainEnabled = instance.getBooleanValueOrDefault(JDBC_EXPLAIN_ENABLE, false);
        // Defaults to 3 when unset.
        this.explainThreshold = instance.getIntValueOrDefault(JDBC_EXPLAIN_THRESHOLD, 3);
        // Defaults to 20 characters for prepared statement text.
        this.sqlPsTextLimit = instance.getIntValueOrDefault(JDBC_SQL_PS_TEXT_LIMIT, 20);
        this.sqlPsLimitEnable = instance.getBooleanValueOrDefault(JDBC_SQL_PS_LIMIT_ENABLED, false);
        // Stays at -1 when no start time is set, so callers can tell that case apart from a real
        // time.
        this.startTime = instance.getLongValueOrDefault(SERVER_START_TIME, -1L);
    }

    public long getServerStartedAt() {
        return startTime;
    }

    public List<String> getJdbcPatterns() {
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

    public int getSQLPsLimit() {
        return sqlPsTextLimit;
    }

    public boolean isQueryParamLimitingEnabled() {
        return sqlPsLimitEnable;
    }

    public boolean delayTransactionClose() {
        return delayClose;
    }

    /**
     * Returns -1 when the property is absent or empty.
     */
    public int getLogMinimumLimit() {
        return runtimeLimitLog;
    }

    public int getRuntimeLimit() {
        return runtimeLimit;
    }

    public boolean isExplainEnabled() {
        return explainEnabled;
    }

    public int getExplainThreshold() {
        return explainThreshold;
    }

    /**
     * The stored int is widened to long on return, so values stay within int range.
     */
    public long getStackTraceRecordingThreshold() {
        return runtimeLimitStackRecorder;
    }
}
