package com.valbevan.fusionreactor.jdbc.config;

import com.valbevan.fusionreactor.capi.event.IEvent;
import com.valbevan.fusionreactor.capi.event.IEventHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Holds the JDBC settings as strings plus parsed copies; each configuration event builds a new
 * snapshot in currentConfiguration instead of mutating one already handed out.
 */
public class BaseConfiguration implements IEventHandler
{
	// This is last known configuration used when created new configuration
	// effectively configuration is attached to a chain of configuration
	private BaseConfiguration currentConfiguration;
	// Default configuration fr can used for instance when fr has not started yet
	private static BaseConfiguration defaultConfiguration;

	public static final String JDBC_LOGFILE = "jdbc.logfile";
	public static final String JDBC_LOGFILE_ACTIVE = "jdbc.logfile.active";
	public static final String JDBC_LOGFILE_COUNT = "jdbc.logfile.count";
	public static final String JDBC_LOGFILE_DUMPSIZE = "jdbc.logfile.dumpsize";
	public static final String JDBC_LOGFILE_SIZE = "jdbc.logfile.size";
	public static final String JDBC_LOGFILE_QUERY_ACTIVE = "jdbc.logfile.query.active";

	public static final String JDBC_RUNTIME_LIMIT = "jdbc.runtime.limit";
	public static final String JDBC_RUNTIME_LIMIT_LOG = "jdbc.runtime.limit.log";
	public static final String JDBC_RUNTIME_LIMIT_STACK_RECORDER = "jdbc.runtime.limit.stack_recorder";
	public static final String JDBC_SQL_TEXT_LIMIT = "jdbc.sql.text.limit";

	// Used (pattern matching the Stack trace elements classnames)
	public static final String JDBC_STACKRECORDER_ACTIVE = "jdbc.stack_recorder.active";
	public static final String JDBC_STACKRECORDER_PATTERNLIST = "jdbc.stack_recorder.patternlist";

	public static final String JDBC_STORE_LEVEL = "jdbc.store.level";

	public static final String SERVER_START_TIME = "server.start.time";

	public static final String JDBC_SQL_LIMIT_ENABLE = "jdbc.sql.limit.enabled";

	public static final String JDBC_SQL_PS_TEXT_LIMIT = "jdbc.sql.ps.text.limit";
	public static final String JDBC_SQL_PS_LIMIT_ENABLED = "jdbc.sql.ps.limit.enabled";

	public static final String JDBC_DELAY_CLOSE = "jdbc.txn.delay";

	public static final String JDBC_EXPLAIN_ENABLE = "jdbc.explain.enable";

	public static final String JDBC_EXPLAIN_THRESHOLD = "jdbc.explain.threshold";

	private Map<String, String> config;

	/**
	 * Only these keys are copied from an event payload, so a new setting must be added in
	 * buildConfigKeysList to be picked up.
	 */
	private List<String> keys;

	private Vector<String> patterns; // used to store the pattern list

	private boolean stackRecorderActive = false;

	private boolean logFileActive = false;
	private int logFileCount = 5;

	private int runtimeLimitLog = -1;
	private boolean sqlLimitEnable = false;
	private int sqlTextLimit = 8000;
	private boolean logfileQueryActive = false;
	private boolean delayClose = false;

	private int runtimeLimitStackRecorder = 100; // default 100

	private int runtimeLimit = -1;

	private boolean explainEnabled = false;

	private int explainThreshold = 3;

	private int sqlPsTextLimit = 20;
	private boolean sqlPsLimitEnable = false;

	/**
	 * The default constructor
	 */
	public BaseConfiguration()
	{
		this.config = new HashMap<String, String>();
		this.keys = new ArrayList<String>();
		buildConfigKeysList();
		this.patterns = new Vector<String>();
	}

	/**
	 * 
	 * @param useDefault
	 *            indicates if defaults should be used or not
	 */
	public BaseConfiguration(boolean useDefault)
	{
		// If the defaults are to be used
		// set them
		if (useDefault)
		{
			this.config = new HashMap<String, String>();
			this.keys = new ArrayList<String>();
			buildConfigKeysList();
			this.patterns = new Vector<String>();

			this.config.put(JDBC_LOGFILE, "jdbc.log"); // default
			this.config.put(JDBC_LOGFILE_ACTIVE, "false");
			this.config.put(JDBC_LOGFILE_COUNT, "5"); // default
			this.config.put(JDBC_LOGFILE_DUMPSIZE, "128"); // default
			this.config.put(JDBC_LOGFILE_SIZE, "10240");
			this.config.put(JDBC_LOGFILE_QUERY_ACTIVE, "false");

			this.config.put(JDBC_RUNTIME_LIMIT, "-1");
			this.config.put(JDBC_RUNTIME_LIMIT_LOG, "-1");
			this.config.put(JDBC_RUNTIME_LIMIT_STACK_RECORDER, "100");

			this.config.put(JDBC_SQL_TEXT_LIMIT, "8000");
			this.config.put(JDBC_SQL_LIMIT_ENABLE, "false");
			// This default of 10 differs from the field initializer of 20, which applies only when
			// optimizeConfigPerformance is never run.
			this.config.put(JDBC_SQL_PS_TEXT_LIMIT, "10");
			this.config.put(JDBC_SQL_PS_LIMIT_ENABLED, "false");
			this.config.put(JDBC_DELAY_CLOSE, "false");

			this.config.put(JDBC_STACKRECORDER_ACTIVE, "false");
			this.config.put(JDBC_STACKRECORDER_PATTERNLIST, ".cfm,.jsp,.cfc");

			this.config.put(JDBC_STORE_LEVEL, "3"); // default

			this.config.put(JDBC_EXPLAIN_ENABLE, "false"); // default
			this.config.put(JDBC_EXPLAIN_THRESHOLD, "3"); // default

			// Based on the configuration values, pre-computed
			// values for performance enhancement
			optimizeConfigPerformance();
		}
		else
		{
			this.config = new HashMap<String, String>();
			this.keys = new ArrayList<String>();
			buildConfigKeysList();
			this.patterns = new Vector<String>();
		}
	}

	/**
	 * Order does not matter here; the list only filters which payload entries handleEvent accepts.
	 * SERVER_START_TIME is accepted but never parsed into a field.
	 */
	private void buildConfigKeysList()
	{
		this.keys.add(JDBC_LOGFILE);
		this.keys.add(JDBC_LOGFILE_ACTIVE);
		this.keys.add(JDBC_LOGFILE_COUNT);
		this.keys.add(JDBC_LOGFILE_DUMPSIZE);
		this.keys.add(JDBC_LOGFILE_SIZE);
		this.keys.add(JDBC_LOGFILE_QUERY_ACTIVE);
		this.keys.add(JDBC_RUNTIME_LIMIT);
		this.keys.add(JDBC_RUNTIME_LIMIT_LOG);
		this.keys.add(JDBC_RUNTIME_LIMIT_STACK_RECORDER);
		this.keys.add(JDBC_SQL_TEXT_LIMIT);
		this.keys.add(JDBC_STACKRECORDER_ACTIVE);
		this.keys.add(JDBC_SQL_PS_TEXT_LIMIT);
		this.keys.add(JDBC_SQL_PS_LIMIT_ENABLED);
		this.keys.add(JDBC_DELAY_CLOSE);

		this.keys.add(JDBC_STACKRECORDER_PATTERNLIST);
		this.keys.add(JDBC_STORE_LEVEL);
		this.keys.add(SERVER_START_TIME);
		this.keys.add(JDBC_SQL_LIMIT_ENABLE);

		this.keys.add(JDBC_EXPLAIN_ENABLE);
		this.keys.add(JDBC_EXPLAIN_THRESHOLD);

	}

	/**
	 * Return the latest configuration APIs should always use a fresh and consistent configuration obtained from this
	 * method and not yet another static method
	 * 
	 * @return
	 */
	public BaseConfiguration getConfiguration()
	{
		// Null until the first handleEvent, so callers must fall back when it returns null.
		return currentConfiguration;
	}

	/**
	 * Gets the default configuration, used when FR is not available at the moment; it is created on first use
	 * 
	 * @return
	 */
	public static BaseConfiguration getDefaultConfiguration()
	{
		// Lazy creation is unsynchronized, so concurrent first calls may each build a default
		// instance; they hold equal values.
		if (defaultConfiguration == null)
		{
			defaultConfiguration = new BaseConfiguration(true);
		}
		return defaultConfiguration;
	}

	/**
	 * Private constructor to create new Configuration based on a parent
	 * 
	 * @param jdbcConfiguration
	 */
	private BaseConfiguration(BaseConfiguration jdbcConfiguration)
	{
		// The map is copied so later events on the parent do not change this snapshot; keys and
		// patterns are shared by reference, and setupPatternList replaces patterns rather than
		// editing it, so older snapshots keep their list.
		this.config = new HashMap<String, String>(jdbcConfiguration.config);
		this.keys = jdbcConfiguration.keys;
		this.patterns = jdbcConfiguration.patterns;
		optimizeConfigPerformance();
	}

	/**
	 * Computes values based on the current configuration for better performance
	 */
	private void optimizeConfigPerformance()
	{
		// One bad value aborts the rest: fields parsed after the failure keep their previous
		// values while earlier ones are already updated. A missing integer key throws here too,
		// since Integer.parseInt(null) fails.
		try
		{

			// Boolean.parseBoolean gives false for null or any text other than "true" ignoring
			// case, so a missing flag means disabled.
			stackRecorderActive = Boolean.parseBoolean(config.get(JDBC_STACKRECORDER_ACTIVE));
			logFileActive = Boolean.parseBoolean(config.get(JDBC_LOGFILE_ACTIVE));
			logFileCount = Integer.parseInt(config.get(JDBC_LOGFILE_COUNT));
			sqlLimitEnable = Boolean.parseBoolean(config.get(JDBC_SQL_LIMIT_ENABLE));
			sqlTextLimit = Integer.valueOf(config.get(JDBC_SQL_TEXT_LIMIT));
			logfileQueryActive = Boolean.parseBoolean(config.get(JDBC_LOGFILE_QUERY_ACTIVE));
			delayClose = Boolean.parseBoolean(config.get(JDBC_DELAY_CLOSE));
			runtimeLimit = Integer.valueOf(config.get(JDBC_RUNTIME_LIMIT));
			sqlPsTextLimit = Integer.valueOf(config.get(JDBC_SQL_PS_TEXT_LIMIT));
			sqlPsLimitEnable = Boolean.parseBoolean(config.get(JDBC_SQL_PS_LIMIT_ENABLED));

			String value = config.get(JDBC_RUNTIME_LIMIT_LOG);
			if (value == null || value.equals(""))
			{
				runtimeLimitLog = -1;
			}
			else
			{
				runtimeLimitLog = Integer.parseInt(value);
			}

			value = config.get(JDBC_RUNTIME_LIMIT_STACK_RECORDER);
			if (value == null || value.equals(""))
			{
				// Empty or missing means 0 here, whereas an empty runtime log limit means -1.
				runtimeLimitStackRecorder = 0;
			}
			else
			{
				runtimeLimitStackRecorder = Integer.parseInt(value);
			}

			value = config.get(JDBC_EXPLAIN_ENABLE);
			if (value == null || value.equals(""))
			{
				explainEnabled = false;
			}
			else
			{
				explainEnabled = Boolean.parseBoolean(value);
			}

			value = config.get(JDBC_EXPLAIN_THRESHOLD);
			if (value == null || value.equals(""))
			{
				explainThreshold = 3;
			}
			else
			{
				explainThreshold = Integer.valueOf(value);
			}

		}
		catch (Throwable t)
		{
			t.printStackTrace();
		}
	}

	/**
	 * Gets JDBC Configuration server start time
	 * 
	 * @return
	 */
	public long getServerStartedAt()
	{
		// Throws NumberFormatException if no event has supplied the start time, since the key has
		// no default.
		return Long.parseLong(this.config.get(SERVER_START_TIME));
	}

	/**
	 * Gets the topic it is required for new configuration
	 * 
	 * @return
	 */
	public static String getRequiredTopic()
	{
		return "FusionReactorJdbcConfiguration";
	}

	/**
	 * Gets the Stack Recorder Patterns
	 * 
	 * @return
	 */
	public Vector<String> getJdbcPatterns()
	{
		return patterns;
	}

	/**
	 * Is stack recorder active
	 * 
	 * @return
	 */
	public boolean isStackRecorderActive()
	{
		return stackRecorderActive;
	}

	/**
	 * Is logfile active
	 * 
	 * @return
	 */
	public boolean isLogfileActive()
	{
		return logFileActive;
	}

	/**
	 * 
	 * @return true if sql text size limit
	 */
	public boolean isSQLLimitEnabled()
	{
		return sqlLimitEnable;
	}

	/**
	 * @return sql text size limit
	 */
	public int getSQLLimit()
	{
		return sqlTextLimit;
	}

	/**
	 * If query logging is enable in the log file
	 * 
	 * @return
	 */
	public boolean isQueryLoggingEnabled()
	{
		return logfileQueryActive;
	}

	public int getSQLPsLimit()
	{
		return sqlPsTextLimit;
	}

	public boolean isQueryParamLimitingEnabled()
	{
		return sqlPsLimitEnable;
	}

	/**
	 * If transaction close is delayed
	 * 
	 * @return
	 */
	public boolean delayTransactionClose()
	{
		return delayClose;
	}

	/**
	 * The minimum query duration to log the query
	 * 
	 * @return
	 */
	public int getLogMinimumLimit()
	{
		return runtimeLimitLog;
	}

	/**
	 * The lower limit of the queries to track it as a slow statement
	 * 
	 * @return
	 */
	public int getRuntimeLimit()
	{
		return runtimeLimit;
	}

	/**
	 * Is explain panel recording ENABLED
	 * 
	 * @return
	 */
	public boolean isExplainEnabled()
	{
		return explainEnabled;
	}

	/**
	 * The lower limit of queries to run the explain panel
	 * 
	 * @return
	 */
	public int getExplainThreshold()
	{
		return explainThreshold;
	}

	/**
	 * Applies changes to this live object, then freezes a copy as currentConfiguration; readers
	 * see either the old or the new snapshot, never a half-applied one.
	 */
	public void handleEvent(IEvent iEvent)
	{
		Map changes = new HashMap();
		changes.putAll(iEvent.getPayload());

		// For each configuration update
		for (String key : keys)
		{
			// Check if event has any change that has a matched key for key
			// configuration
			String value = (String) changes.get(key);
			// A key present with a null value is treated as absent and leaves the old setting in
			// place.
			if (value != null)
			{
				// change value in current configuration
				config.put(key, value);
			}
		}

		// Have a flag regarding when the JDBCPatterns need to be computed
		// because a change only in patterns
		// The new configuration can be build without computing
		if (changes.containsKey(JDBC_STACKRECORDER_PATTERNLIST)
				|| changes.containsKey(JDBC_STACKRECORDER_ACTIVE))
		{
			setupPatternList();
		}

		// Having a new configuration object every time a configuration event is
		// received allows dynamic changes to configuration
		// without modifying old configuration, it does require an extra cost
		// (but configuration changes are low frequent)
		// but is worth the sake of not having synchronization mechanisms
		currentConfiguration = new BaseConfiguration(this);
	}

	/**
	 * Gets a list out of the comma separated list of stack recording patterns
	 * 
	 * @return
	 */
	private List<String> getAllPatternsAsList()
	{
		List<String> allPatterns = new ArrayList<String>();

		// Throws NullPointerException if the pattern list key was never set. Entries are not
		// trimmed, so ".cfm, .jsp" keeps a leading space on ".jsp".
		String[] patterns = config.get(JDBC_STACKRECORDER_PATTERNLIST).split(",");
		allPatterns.addAll(Arrays.asList(patterns));
		return allPatterns;
	}

	/**
	 * Sets up the pattern list.
	 */
	private void setupPatternList()
	{
		// With the recorder inactive the list is left empty rather than holding stale patterns.
		patterns = new Vector<String>();
		boolean active = Boolean.parseBoolean(config.get(JDBC_STACKRECORDER_ACTIVE))
				&& config.get(JDBC_STACKRECORDER_PATTERNLIST) != null;

		if (active)
		{
			List<String> allPatterns = getAllPatternsAsList();
			if (allPatterns.size() > 0)
			{
				patterns.addAll(allPatterns);
			}
		}
	}

	/**
	 * Gets Stack recording threshold
	 * 
	 * @return
	 */
	public long getStackTraceRecordingThreshold()
	{
		return runtimeLimitStackRecorder;
	}

}
