/*
 * Holds per-connection monitoring settings. The constructor parses the connection URL and
 * properties once into a ParseResult, and the getters then look up settings in it by key. Keys
 * carry the "__fusionreactor_" prefix unless the instance is an fr455 wrapper, which uses bare
 * names. Each typed helper falls back to a default when the parse result or the key is absent. The
 * class also identifies Derby connections and reports host and database, and handle() logs a
 * finished JDBC metric at most once.
 */
package com.valbevan.fusionreactor.jdbc.mixin;

import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.jdbc.JDBCLogger;
import com.valbevan.fusionreactor.jdbc.JDBCMetricHolder;
import com.valbevan.fusionreactor.toolkit.db.ConnectionStringParser;
import com.valbevan.fusionreactor.toolkit.db.ParseResult;

import java.sql.Connection;
import java.util.Properties;
import java.util.Set;

public class FRConnectionMetaData {

  /** Constant long for disabled */
  public static final long DISABLED = 0;

  /** Constant for if a we are a coldfusion instance */
  public static boolean IS_COLDFUSION = System.getProperty("coldfusion.libPath") != null;

  /**
   * Enabled when the system property is present, whatever its value, unlike the next two flags.
   * Those use Boolean.getBoolean, which needs the value "true". All three are read once, when the
   * class loads.
   */
  public static boolean SKIP_CF_DERBY_FIX_UP = System.getProperty("fr.nocfderbyfixup") != null;

  public static boolean SKIP_CONNECTION_PROPS = Boolean.getBoolean("fr.no.connection.props");

  public static boolean SKIP_SQL_PROPS = Boolean.getBoolean("fr.no.sql.props");
  /**
   * Decides the key prefix chosen in the constructor, so it must stay final and consistent with
   * the key fields below.
   */
  private final boolean fr455Wrapper;

  /**
   * A flag to indicate that autocommit is being set.
   */
  private boolean settingAutoCommit = false;

  private final String connectionUrl;
  private final Connection connection;
  /**
   * May be null when parsing yields nothing. Every reader checks for that and returns its default
   * instead of failing.
   */
  private final ParseResult result;
  /**
   * Full lookup keys, built once from the prefix. For example, rowlimit is
   * "__fusionreactor_rowlimit" normally and "rowlimit" for an fr455 wrapper.
   */
  private final String rowlimit;
  private final String remindafter;
  private final String notifyafter;
  private final String inhibitreformat;
  private final String logtofusionreactor;
  private final String interpretobjects;
  private final String autocommit;
  private final String explainEnabled;
  private final String explainTemplate;
  private final String explainThreshold;
  private final String explainSavepoint;
  private final String exclude;
  private final String name;

  public FRConnectionMetaData(String connectionUrl, Properties properties, Connection connection) {
    this(connectionUrl, properties, connection, false);
  }

  public FRConnectionMetaData(String connectionUrl, Properties properties, Connection connection,
      boolean fr455Wrapper) {
    this.fr455Wrapper = fr455Wrapper;
    this.result = ConnectionStringParser.parseConnectionString(connectionUrl, properties);
    this.connectionUrl = connectionUrl;
    this.connection = connection;
    String prefix;
    if (fr455Wrapper) {
      prefix = "";
    } else {
      prefix = "__fusionreactor_";
    }
    rowlimit = prefix + "rowlimit";
    remindafter = prefix + "remindafter";
    notifyafter = prefix + "notifyafter";
    inhibitreformat = prefix + "inhibitreformat";
    logtofusionreactor = prefix + "logtofusionreactor";
    interpretobjects = prefix + "interpretobjects";
    autocommit = prefix + "autocommit";
    explainEnabled = prefix + "explainEnabled";
    explainTemplate = prefix + "explainTemplate";
    explainThreshold = prefix + "explainThreshold";
    explainSavepoint = prefix + "explainSavepoint";
    exclude = prefix + "exclude";
    name = prefix + "name";
  }

  public String getConnectionUrl() {
    return this.connectionUrl;
  }

  public Connection getConnection() {
    return this.connection;
  }

  /**
   * A missing key gives DISABLED (0), which FRResultSet reads as "no row limit". A non-numeric
   * value makes Long.valueOf throw NumberFormatException.
   */
  public long getRowlimit() {
    return asLong(rowlimit);
  }

  public long getRemindAfter() {
    return asLong(remindafter);
  }

  public long getNotifyAfter() {
    return asLong(notifyafter);
  }


  /**
   * Defaults differ per setting: exclude and inhibitreformat default to false, while logging,
   * object interpretation, autocommit, explain and savepoint default to true.
   */
  public boolean isExcluded() {
    return asBoolean(exclude, false);
  }

  public boolean isInhibitReformat() {
    return asBoolean(inhibitreformat, false);
  }

  public boolean isLogMetricToFusionReactor() {
    return asBoolean(logtofusionreactor, true);
  }

  public boolean isInterpretObjectBindings() {
    return asBoolean(interpretobjects, true);
  }

  public boolean isAutoCommit() {
    return asBoolean(autocommit, true);
  }

  public boolean isExplainEnabled() {
    return asBoolean(explainEnabled, true);
  }


  public String getExplainTemplate() {
    return asString(explainTemplate);
  }

  /**
   * Missing gives 0. A non-numeric value makes Integer.valueOf throw NumberFormatException.
   */
  public int getExplainThreshold() {
    return asInt(explainThreshold);
  }

  public boolean isExplainSavePoint() {
    return asBoolean(explainSavepoint, true);
  }


  public boolean isFr455Wrapper() {
    return fr455Wrapper;
  }

  /**
   * Any one of the three keys turns cursor mode on. The two selectMethod spellings are both looked
   * up and must equal "cursor" ignoring case. useCursors counts only when Boolean.valueOf reads it
   * as true.
   */
  public boolean isCursorMode() {
    // mssql driver
    String selectMethod = asString("selectMethod");

    boolean isCursorMode = "cursor".equalsIgnoreCase(selectMethod);
    String useCursors = asString("useCursors");
    boolean useCursorsMode = Boolean.valueOf(useCursors);
    String capitalSelectMethod = asString("SelectMethod");
    boolean isCapitalSelectMethodCursor = "cursor".equalsIgnoreCase(capitalSelectMethod);

    isCursorMode = isCursorMode || useCursorsMode || isCapitalSelectMethodCursor;

    if (isCursorMode) {
      return true;
    }

    return false;
  }

  public String getSubProtocol() {
    if (result == null) {
      return "unknown";
    }

    return result.getSubprotocol();
  }

  public ParseResult getResult() {
    return result;
  }

  /**
   * Never returns null: a missing name gives "". FRDriver relies on this when it copies the name
   * into a Properties table.
   */
  public String getName() {
    return asString(name, "");
  }

  /**
   * Decided by the class-name prefix of the connection's runtime class, covering the embedded and
   * network-client Derby connection classes. A null connection is never Derby.
   */
  public boolean isDerbyConnection() {
    if (this.connection == null)
      return false;

    return getUnderlyingConnectionClassName().startsWith("org.apache.derby.impl.jdbc.EmbedConnection") ||
        getUnderlyingConnectionClassName().startsWith("org.apache.derby.client.net.NetConnection");
  }

  /**
   * True only if the fix-up is not disabled, the JVM is a ColdFusion instance and the connection
   * is Derby.
   */
  public boolean isCFDerbyConnection() {
    return !SKIP_CF_DERBY_FIX_UP && IS_COLDFUSION && isDerbyConnection();
  }


  public String getUnderlyingConnectionClassName() {
    if (this.connection == null) {
      return null;
    }

    return this.connection.getClass().getName();
  }


  private long asLong(String key) {
    if (result == null) {
      return DISABLED;
    }
    String property = result.getPropertyIgnoreCase(key);
    if (property == null) {
      return DISABLED;
    }

    return Long.valueOf(property);
  }

  /**
   * Boolean.valueOf is true only for "true" in any case. So "yes" or "1" read as false, not as the
   * default.
   */
  private boolean asBoolean(String key, boolean def) {
    if (result == null) {
      return def;
    }
    String property = result.getPropertyIgnoreCase(key);
    if (property == null) {
      return def;
    }

    return Boolean.valueOf(property);
  }

  private String asString(String key, String def) {
    String s = asString(key);
    if (s == null) {
      return def;
    }
    return s;
  }

  /**
   * Both a null parse result and a missing key give null. The two-argument overload turns that
   * null into its default.
   */
  private String asString(String key) {
    if (result == null) {
      return null;
    }
    String property = result.getPropertyIgnoreCase(key);
    if (property == null) {
      return null;
    }

    return String.valueOf(property);
  }

  private int asInt(String key) {
    if (result == null) {
      return 0;
    }
    String property = result.getPropertyIgnoreCase(key);
    if (property == null) {
      return 0;
    }

    return Integer.valueOf(property);
  }


  /**
   * Uses the first host the set's iterator returns. An empty set or a failed parse gives
   * "unknown".
   */
  public String getHostName() {
    if (result == null) {
      return "unknown";
    }
    Set<ParseResult.Host> hosts = result.getHosts();

    if (hosts.size() >= 1) {
      ParseResult.Host next = hosts.iterator().next();
      return next.toString();
    }

    return "unknown";
  }

  public String getDatabase() {
    if (result != null) {
      return result.getDatabaseName();
    }

    return "unknown";
  }

  /**
   * Marks the metric as logged before logging, so repeated calls with the same metric do nothing,
   * even if logging then fails. A log event is written only when the configured log file is
   * active, this connection allows logging, and the metric qualifies. A PathException is printed,
   * not rethrown.
   */
  public void handle(JDBCMetricHolder metric) {
    if (metric == null) {
      return;
    }

    if (metric.hasLogged()) {
      return;
    }

    metric.setHasLogged(true);

    if (metric.getConfiguration().isLogfileActive()) {
      if (isLogMetricToFusionReactor() &&
          metric.qualifiesForLog()) {
        try {
          JDBCLogger.jdbcLogMetricEvent(metric);
        } catch (BaseTransaction.PathException e) {
          e.printStackTrace();
        }
      }
    }
  }

  /**
   * Sets the flag to indicate that we are setting the autocommit on the <code>Connection</code>.
   */
  public void settingAutoCommit() {
    // No method here clears this flag, so once set it stays true for this metadata instance.
    settingAutoCommit = true;
  }

  public boolean isAutoCommitBeingSet() {
    return settingAutoCommit;
  }
}
