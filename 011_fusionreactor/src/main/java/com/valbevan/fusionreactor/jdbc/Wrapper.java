/*
 * Acts as a JDBC driver for URLs of the form jdbc:fusionreactor:wrapper:{real URL};options and
 * hands each successful connect back as a ConnectionSurrogate around a new per-connection Wrapper.
 * That per-connection instance parses the options and loads the real driver. It finds the driver
 * through DriverManager or, failing that, through a class loader built from the cp option with a
 * helper class defined inside it, then opens the real connection with the inner URL. The static
 * initializer registers one shared instance with DriverManager, and that instance only routes
 * connect calls. The per-connection instances also carry the monitoring settings, log statement
 * metrics through handle, and lazily parse the inner URL for database and host names.
 */
package com.valbevan.fusionreactor.jdbc;

import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.jdbc.config.Configuration;
import com.valbevan.fusionreactor.toolkit.db.ConnectionStringParser;
import com.valbevan.fusionreactor.toolkit.db.ParseResult;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Plays two roles: the registered singleton, whose driver fields stay unset, and one instance per
 * wrapped connection that owns its driver, its connection and its option values.
 */
public class Wrapper implements java.sql.Driver {

  /**
   * Set by the driver option; when present, loadDriver loads this class before resolving the inner
   * URL and uses the name as the key into driverCache.
   */
  private String underlyingImplClassname = null;

  private String underlyingConnectionClassname = null;

  /**
   * Starts as the full URL passed in; loadDriver replaces it with the text inside the braces,
   * which is then used for connecting, for the subprotocol and for host parsing.
   */
  private String underlyingImplUrl;

  private Connection underlyingConnection = null;

  private Driver underlyingImpl;

  /**
   * These three limits stay 0 unless a rowlimit, remindafter or notifyafter option, or the
   * matching __fusionreactor_ parameter, is given.
   */
  long rowlimit = 0;

  long remindAfter = 0;

  long notifyAfter = 0;

  boolean inhibitReformat = false;

  boolean logMetricToFusionReactor = true;

  boolean interpretObjectBindings = true;

  public boolean getInterpretObjectBindings() {
    return interpretObjectBindings;
  }

  /**
   * Only the exact string "false" turns autoCommit off. The explain settings are read only on the
   * unwrapped path, so on wrapped URLs explainThreshold keeps -1 and explainTemplate stays null.
   */
  boolean autoCommit = true;
  boolean explainEnabled = true;
  String explainTemplate = null;
  int explainThreshold = -1;
  boolean explainSavePoint = true;

  boolean cursorMode = false;

  /**
   * Static initializers run in textual order, so this instance exists before the static block
   * below registers it.
   */
  private static Driver singleton = new Wrapper();
  private String subProtocol = null;
  /**
   * Filled lazily by getDatabase or getHostName and shared between them; getParsedConnection
   * returns null until one of them has run.
   */
  private ParseResult result;

  String name = null;

  URL[] extraClasspathEntries;
  /**
   * Created only by processUserClasspath, which runs only when DriverManager cannot supply a
   * driver for the inner URL and the cache has none.
   */
  InjectingClassloader customClassloader = null;
  private String userClassPath;

  /**
   * Set by either constructor from the underlying connection's class name, matching both the
   * embedded and the network client connection classes.
   */
  private boolean isDerbyConnection = false;

  /**
   * A URLClassLoader over the cp entries that also defines the helper class from raw bytes inside
   * itself. Code in that helper therefore resolves driver classes through this loader rather than
   * only through the parent.
   */
  public static class InjectingClassloader extends URLClassLoader {

    ClassLoader parent;
    InputStream helperInput;
    Class imposter;

    /**
     * The stream is closed in the finally block whether or not defining the helper succeeded.
     */
    public InjectingClassloader(URL[] urls, ClassLoader parent, InputStream imposterInput) {
      super(urls, parent);
      this.parent = parent;
      this.helperInput = imposterInput;
      try {
        loadImposter();
      } finally {
        try {
          imposterInput.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }

    public Class getImposter() {
      return imposter;
    }

    /**
     * Reads the stream in 16384-byte chunks into a buffer and defines the class from the whole
     * buffer. Any failure is printed and leaves imposter null, which makes the reflective lookup
     * in loadDriver throw and come out as catalogue 9.
     */
    private void loadImposter() {
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      byte[] data = new byte[16384];
      int nRead;
      try {
        while ((nRead = this.helperInput.read(data, 0, data.length)) != -1) {
          buffer.write(data, 0, nRead);
        }
        buffer.flush();
        imposter = defineClass("com.valbevan.fusionreactor.jdbc.DriverHelper", buffer.toByteArray(), 0, buffer.size());
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  public static final int DISABLED = 0;

  private static final int FR_UNDETECTED = 0;
  private static final int FR_INSTALLED_BUT_NOT_RUNNING = 1;
  private static final int FR_INSTALLED_AND_RUNNING = 2;
  private static final int FR_NOT_DETECTED = 3;

  static {
    // If registration throws SQLException, the singleton is deregistered again; an
    // InterruptedException from setup is only printed. In every case the assignments below still
    // run, so the cache, the URL pattern and the substring mode are always set.
    try {
      Configuration.setup();
      DriverManager.registerDriver(singleton);
      System.out.println("FusionReactor JDBC: Driver loaded.");
    } catch (SQLException sqle) {
      System.err.println(Wrapper.class.getName() + ": SQL Exception trying to register with "
               + "JDBC DriverManager: " + sqle.getMessage());

      try {
        DriverManager.deregisterDriver(singleton);
      } catch (SQLException sqle2) {
        System.err.println(Wrapper.class.getName() + ": SQL Exception during SQL Exception "
                 + "handler, while attempting to deregister damaaged driver "
                 + "from JDBC DriverManager: " + sqle2.getMessage());
      }
    } catch (InterruptedException e) {
      e.printStackTrace();
    }

    driverCache = new HashMap<String, Driver>();

    JDBC_URL_PATTERN = Pattern.compile("jdbc:([^:]*):(.*)");

    // A java.specification.version starting with "1.6" selects copying substrings; any other
    // value, such as "1.8" or "11", selects plain substring.
    substringState = ESubstringState.UNCHECKED;
    String jsv = System.getProperty("java.specification.version");
    if (jsv.startsWith("1.6")) {
      substringState = ESubstringState.USE_SAFE;
    } else {
      substringState = ESubstringState.USE_NATIVE;
    }
  }

  /**
   * Creates the wrapper for a wrapped URL, loads the underlying driver and opens the underlying connection.
   * 
   * @param url the wrapped URL
   * @param properties
   */
  public Wrapper(String url, Properties properties) throws SQLException {
    // The options are parsed first, because loadDriver needs the driver and cp values that parsing
    // sets.
    this(url, properties, null);
    // After this call, underlyingImplUrl holds only the inner URL and underlyingImpl holds the
    // resolved driver.
    loadDriver(url, this);
    try {
      // A null Properties is replaced so the exclusion marker can be added; any error while
      // setting it is ignored and the connect still goes ahead.
      if (properties == null) {
        properties = new Properties();
      }
      properties.setProperty("__fusionreactor_exclude", "true");
    } catch (Throwable t) {
      // ignored
    }

    // The real driver receives the inner URL and the caller's properties plus the marker. A null
    // result leaves the class name and the Derby flag unset.
    this.underlyingConnection = underlyingImpl.connect(underlyingImplUrl, properties);
    if (underlyingConnection != null) {
      this.underlyingConnectionClassname = underlyingConnection.getClass().getName();

      this.isDerbyConnection = underlyingConnectionClassname.startsWith("org.apache.derby.impl.jdbc.EmbedConnection")
                               || underlyingConnectionClassname.startsWith("org.apache.derby.client.net.NetConnection");
    }
  }

  /**
   * @param url the URL for the underlying connection
   * @param properties the properties for the connection.
   * @param c the connection if already established.
   * @throws SQLException when a driver option is invalid.
   */
  public Wrapper(String url, Properties properties, Connection c) throws SQLException {
    // A caller that passes an already open connection skips driver loading, and the URL is kept as
    // given.
    this.underlyingImplUrl = url;
    this.underlyingConnection = c;

    if (underlyingConnection != null) {
      this.underlyingConnectionClassname = underlyingConnection.getClass().getName();

      this.isDerbyConnection = underlyingConnectionClassname.startsWith("org.apache.derby.impl.jdbc.EmbedConnection")
                               || underlyingConnectionClassname.startsWith("org.apache.derby.client.net.NetConnection");
    }

    // name defaults to an empty string unless a name option is present.
    name = new String();

    // Any URL other than a wrapped one reads __fusionreactor_ prefixed parameters from the URL and
    // the properties through StaticWrapper.getParameter.
    if (underlyingImplUrl.startsWith("jdbc:fusionreactor:wrapper")) {
      // Wrapped URL: the options follow the braces.
      parseUrl(underlyingImplUrl, this);
    } else {
      try {
        String paramValue;

        if ((paramValue = StaticWrapper.getParameter("__fusionreactor_name", underlyingImplUrl, properties)) != null) {
          name = paramValue;
        }
        if ((paramValue = StaticWrapper.getParameter("__fusionreactor_rowlimit", underlyingImplUrl, properties)) != null) {
          rowlimit = Long.parseLong(paramValue);
        }
        if ((paramValue = StaticWrapper.getParameter("__fusionreactor_remindafter", underlyingImplUrl, properties)) != null) {
          remindAfter = Long.parseLong(paramValue);
        }
        if ((paramValue = StaticWrapper.getParameter("__fusionreactor_notifyafter", underlyingImplUrl, properties)) != null) {
          notifyAfter = Long.parseLong(paramValue);
        }
        if ((paramValue = StaticWrapper.getParameter("__fusionreactor_inhibitreformat", underlyingImplUrl, properties)) != null) {

          // These three flags accept only true or false in any letter case; other text, e.g.
          // "yes", raises catalogue 2.
          if (paramValue.equalsIgnoreCase("true") || paramValue.equalsIgnoreCase("false")) {
            inhibitReformat = Boolean.valueOf(paramValue).booleanValue();
          } else {
            throw generateSQLException(2, "Wrapper - value for driver option 'inhibitReformat' was neither 'true' nor 'false' (" + paramValue + ").");
          }
        }
        if ((paramValue = StaticWrapper.getParameter("__fusionreactor_interpretobjects", underlyingImplUrl, properties)) != null) {

          if (paramValue.equalsIgnoreCase("true") || paramValue.equalsIgnoreCase("false")) {
            interpretObjectBindings = Boolean.valueOf(paramValue).booleanValue();
          } else {
            throw generateSQLException(2, "Wrapper - value for driver option 'interpretObjects' was neither 'true' nor 'false' (" + paramValue + ").");
          }
        }
        if ((paramValue = StaticWrapper.getParameter("__fusionreactor_logtofusionreactor", underlyingImplUrl, properties)) != null) {

          if (paramValue.equalsIgnoreCase("true") || paramValue.equalsIgnoreCase("false")) {
            logMetricToFusionReactor = Boolean.valueOf(paramValue).booleanValue();
          } else {
            throw generateSQLException(2, "Wrapper - value for driver option 'logToFusionReactor' was neither 'true' nor 'false' (" + paramValue + ").");
          }
        }
        if ((paramValue = StaticWrapper.getParameter("__fusionreactor_autocommit", underlyingImplUrl, properties)) != null) {
          // Only lower-case "false" disables autocommit; "FALSE" or any other value leaves it on.
          if (paramValue.equals("false")) {
            autoCommit = false;
          }
        }

        if ((paramValue = StaticWrapper.getParameter("__fusionreactor_explainEnabled", underlyingImplUrl, properties)) != null) {
          // parseBoolean makes any value other than a case-insensitive "true" disable explain.
          explainEnabled = java.lang.Boolean.parseBoolean(paramValue);
        }
        if ((paramValue = StaticWrapper.getParameter("__fusionreactor_explainTemplate", underlyingImplUrl, properties)) != null) {
          // An empty template is ignored, so the null default remains.
          if (!paramValue.isEmpty()) {
            explainTemplate = paramValue;
          }
        }
        if ((paramValue = StaticWrapper.getParameter("__fusionreactor_explainThreshold", underlyingImplUrl, properties)) != null) {
          explainThreshold = Integer.parseInt(paramValue);
        }
        if ((paramValue = StaticWrapper.getParameter("__fusionreactor_explainSavepoint", underlyingImplUrl, properties)) != null) {
          explainSavePoint = java.lang.Boolean.parseBoolean(paramValue);
        }

        cursorMode = isCursorMode(underlyingImplUrl, properties);

      } catch (NumberFormatException nfe) {
        throw generateSQLException(5, "Wrapper - couldn't parse value for driver option as a number: " + underlyingImplUrl);

      }
    }
  }

  /**
   * Cursor mode is reported if any of three driver-specific parameters asks for it: selectMethod
   * or SelectMethod equal to "cursor" ignoring case, or useCursors equal to "true". An absent
   * parameter counts as false, since Boolean.valueOf(null) is false.
   */
  protected boolean isCursorMode(String url, Properties properties) {
    // We need different values to trigger on different driver variations; rather than
    // tokenize the string in advance,
    // grab the entire value and check each option as appropriate.

    String selectMethod = StaticWrapper.getParameter("selectMethod", url, properties);
    boolean mssqlDriver = "cursor".equalsIgnoreCase(selectMethod);

    String useCursors = StaticWrapper.getParameter("useCursors", url, properties);
    boolean jdtsDriver = Boolean.valueOf(useCursors);

    String selectMethod2 = StaticWrapper.getParameter("SelectMethod", url, properties);
    boolean macromediaDriver = "cursor".equalsIgnoreCase(selectMethod2);

    return mssqlDriver || jdtsDriver || macromediaDriver;
  }

  /**
   * Used for the registered singleton, where every option field keeps its default and no driver is
   * loaded.
   */
  public Wrapper() {
  }

  private static String CLASSNAME = Wrapper.class.getName();

  /**
   * Group 1 runs from the first opening brace to the last closing brace, and group 2 is whatever
   * follows after an optional semicolon. For {jdbc:h2:mem:x};driver=org.h2.Driver;rowlimit=100 the
   * groups are jdbc:h2:mem:x and driver=org.h2.Driver;rowlimit=100.
   */
  private static Pattern pattern = Pattern.compile("\\{(.*)\\};?(.*)?");

  private void parseUrl(String url, Wrapper thisConnectionsWrapper) throws SQLException {
    Matcher vars;

    synchronized (pattern) {
      vars = pattern.matcher(url.trim());
    }

    // If no braces are found, group(2) below throws IllegalStateException, which becomes catalogue
    // 9.
    vars.find();

    try {

      // groupCount reflects the pattern, which has two groups, so this test passes whenever the
      // method is reached.
      if (vars.groupCount() > 1) {
        String ourVars = vars.group(2).trim();
        // One trailing semicolon is dropped so that a URL ending in ";" does not yield an empty
        // last pair.
        if (ourVars.endsWith(";")) {
          ourVars = ourVars.substring(0, ourVars.length() - 1);
        }
        if (!ourVars.equals("")) {
          String[] varsAsArray = ourVars.split(";");

          for (int i = 0; i < varsAsArray.length; i++) {

            // Each pair must split into exactly two parts, so a value containing "=" or an empty
            // segment from ";;" raises catalogue 1.
            String[] nvpArray = varsAsArray[i].split("=");
            if (nvpArray.length != 2) {
              throw generateSQLException(1, "Wrapper - driver options must be name=value pairs.");
            }

            // Option names match case-insensitively while values keep their case. Unknown names
            // are skipped silently, and a repeated name overwrites the earlier value.
            String name = nvpArray[0].toLowerCase();
            String value = nvpArray[1];

            try {
              if (name.equals("driver")) {
                thisConnectionsWrapper.underlyingImplClassname = value;
              } else if (name.equals("cp")) {
                thisConnectionsWrapper.userClassPath = value;
              } else if (name.equals("rowlimit")) {
                thisConnectionsWrapper.rowlimit = Long.parseLong(value);
              } else if (name.equals("remindafter")) {
                thisConnectionsWrapper.remindAfter = Long.parseLong(value);
              } else if (name.equals("notifyafter")) {
                thisConnectionsWrapper.notifyAfter = Long.parseLong(value);
              } else if (name.equals("name")) {
                thisConnectionsWrapper.name = value;
              } else if (name.equals("inhibitreformat")) {

                if (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("false")) {
                  thisConnectionsWrapper.inhibitReformat = Boolean.valueOf(value).booleanValue();
                } else {
                  throw generateSQLException(2, "Wrapper - value for driver option 'inhibitReformat' was neither 'true' nor 'false' (" + value + ").");
                }
              } else if (name.equals("interpretobjects")) {

                if (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("false")) {
                  thisConnectionsWrapper.interpretObjectBindings = Boolean.valueOf(value).booleanValue();
                } else {
                  throw generateSQLException(2, "Wrapper - value for driver option 'interpretObjects' was neither 'true' nor 'false' (" + value + ").");
                }
              } else if (name.equals("logtofusionreactor")) {

                if (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("false")) {
                  thisConnectionsWrapper.logMetricToFusionReactor = Boolean.valueOf(value).booleanValue();
                } else {
                  throw generateSQLException(2, "Wrapper - value for driver option 'logToFusionReactor' was neither 'true' nor 'false' (" + value + ").");
                }
              } else if (name.equals("autocommit")) {
                if (value.equals("false")) {
                  thisConnectionsWrapper.autoCommit = false;
                }
              }
            } catch (NumberFormatException nfe) {
              throw generateSQLException(5, "Wrapper - couldn't parse value for driver option '" + name + "' (" + value + ") as a number.");

            }
          }
        }
      }
    } catch (IllegalStateException ise) {
      throw generateSQLException(9, "Wrapper - a problem occurred loading and configuring the underlying driver. The"
               + " underlying exception is attached ('" + ise.getMessage() + ")'", ise);
    }

  }

  @Override
  public synchronized Connection connect(String url, Properties info) throws SQLException {
    Connection connectionToReturn = null;

    if (url != null) {
      if (url.startsWith("jdbc:fusionreactor:wrapper")) {
        Wrapper thisConnectionsWrapper = new Wrapper(url, info);

        ConnectionSurrogate cs = new ConnectionSurrogate(thisConnectionsWrapper);
        connectionToReturn = cs;
      }
    }

    return connectionToReturn;
  }

  Connection getConnection() {
    return this.underlyingConnection;
  }

  private static Map<String, Driver> driverCache;

  private void loadDriver(String url, Wrapper thisConnectionsWrapper) throws SQLException {
    // The named class is loaded through this class's loader first. A ClassNotFoundException is
    // tolerated only when cp is set, since the class can then come from the cp files; any other
    // failure raises catalogue 6.
    if (thisConnectionsWrapper.underlyingImplClassname != null) {
      try {
        try {
          Class.forName(thisConnectionsWrapper.underlyingImplClassname);
        } catch (ClassNotFoundException cnfe) {
          if (thisConnectionsWrapper.userClassPath == null) {
            throw cnfe;
          }
        }
      } catch (Exception e) {
        SQLException sqle = generateSQLException(6, "Wrapper - Driver class " + thisConnectionsWrapper.underlyingImplClassname + " could not be found and loaded.");
        sqle.initCause(e);
        throw sqle;
      }

    }

    Matcher m;
    synchronized (pattern) {
      m = pattern.matcher(url);
    }

    // Uses the same pattern as parseUrl, taking only group 1, the inner URL; no match raises
    // catalogue 7.
    if (m.find()) {
      thisConnectionsWrapper.underlyingImplUrl = m.group(1);

      try {

        try {
          // A driver already registered for the inner URL is used directly; the cp path runs only
          // when this call throws.
          thisConnectionsWrapper.underlyingImpl = DriverManager.getDriver(thisConnectionsWrapper.underlyingImplUrl);
        } catch (Exception e) {

          // The lock serializes loader creation. The cache key is only the driver class name, so a
          // later URL naming the same class reuses the first driver even if its cp differs.
          synchronized (driverCache) {
            if (driverCache.containsKey(thisConnectionsWrapper.underlyingImplClassname)) {
              thisConnectionsWrapper.underlyingImpl = driverCache.get(thisConnectionsWrapper.underlyingImplClassname);
            } else {
              thisConnectionsWrapper.processUserClasspath(thisConnectionsWrapper.userClassPath);
              // Loading with initialization runs the driver's static initializer inside the custom
              // loader, where JDBC drivers conventionally register with DriverManager. The
              // helper's static getDriver(String) is then invoked reflectively to find the driver
              // for the inner URL from within that loader.
              Class.forName(thisConnectionsWrapper.underlyingImplClassname, true, thisConnectionsWrapper.customClassloader);

              // The helper class defined in the custom loader looks the driver up from inside that loader.
              Class imposter = thisConnectionsWrapper.customClassloader.getImposter();
              Method method = imposter.getMethod("getDriver", String.class);
              thisConnectionsWrapper.underlyingImpl = (Driver) method.invoke(null, thisConnectionsWrapper.underlyingImplUrl);
              // A null from the helper is turned into an exception, so nothing null enters the
              // cache.
              if (thisConnectionsWrapper.underlyingImpl == null) {
                throw (new Exception("Could not load a driver from the custom classpath."));
              } else {
                driverCache.put(thisConnectionsWrapper.underlyingImplClassname, thisConnectionsWrapper.underlyingImpl);
              }
            }
          }
        }
      } catch (Exception e) {
        // Every failure on this path, including a missing cp or an absent helper resource, becomes
        // catalogue 9 with the cause's message appended.
        throw generateSQLException(9, "No driver reported it was capable of handling the URL " + thisConnectionsWrapper.underlyingImplUrl + ".  "
                 + e.getMessage());
      }

    } else {
      throw generateSQLException(7, "Wrapper - Could not find a wrapped JDBC URL within the passed string."
               + " The wrapped URL must be within braces {}.");
    }
    return;
  }

  /**
   * Report to FusionReactor.
   * 
   * @param metric What to report
   * @param isUpdate False if Query. True if Update.
   */
  public synchronized void handle(JDBCMetricHolder metric, boolean isUpdate) {
    // Each metric is logged at most once: hasLogged is set before the checks, so a metric that
    // fails them is not retried. Logging also requires an active log file in the metric's
    // configuration, this connection's logToFusionReactor option and the metric's own
    // qualifiesForLog. A PathException from the logger is only printed.
    boolean isLoggable = true;
    if (metric == null)
      return;

    if (metric.hasLogged()) {
      return;
    }

    metric.setHasLogged(true);

    String lcStmt = metric.getStatement().toLowerCase().trim();
    isLoggable = isLoggable || lcStmt.startsWith("[[{call ") || lcStmt.startsWith("[[update");

    if (metric.getConfiguration().isLogfileActive() && this.logMetricToFusionReactor && metric.qualifiesForLog() && isLoggable) {
      try {
        JDBCLogger.jdbcLogMetricEvent(metric);
      } catch (BaseTransaction.PathException e) {
        e.printStackTrace();
      }
    }
  }

  String getName() {
    return this.name;
  }

  /**
   * FR Specific exception - this bundles the catalogue number in the message.
   */
  public static SQLException generateSQLException(int catalogueNumber, String reason) {
    // For example, catalogue 7 gives "FusionReactor JDBC: [7] Wrapper - Could not find a wrapped
    // JDBC URL...".
    return new SQLException("FusionReactor JDBC: [" + catalogueNumber + "] " + reason);
  }

  /**
   * FR Specific exception - this bundles the catalogue number in the message.
   */
  public static SQLException generateSQLException(int catalogueNumber, String reason, Exception ise) {
    return new SQLException("FusionReactor JDBC: [" + catalogueNumber + "] " + reason, ise);
  }

  /**
   * Takes a comma-separated list of file paths, and each must be an existing, readable regular
   * file, so a directory entry raises catalogue 8. The new loader's parent is this class's loader,
   * and the helper bytes come from the DriverHelper.class resource in this package.
   */
  private void processUserClasspath(String value) throws SQLException {
    String[] splits = value.split(",");

    Vector urls = new Vector();

    for (int i = 0; i < splits.length; i++) {

      File file = new File(splits[i]);

      if (file.exists() && file.isFile() && file.canRead()) {
        try {
          urls.add(file.toURL());
        } catch (MalformedURLException e) {
          e.printStackTrace();
        }
      } else {
        throw generateSQLException(8, "cp (Classpath) entry " + file.toString() + " does not exist, is not a plain file or cannot be read.");
      }
    }

    this.extraClasspathEntries = (URL[]) urls.toArray(new URL[urls.size()]);
    this.customClassloader = new InjectingClassloader(this.extraClasspathEntries, getClass().getClassLoader(),
             getClass().getResourceAsStream("/com/valbevan/fusionreactor/jdbc/DriverHelper.class"));
  }

  @Override
  public boolean acceptsURL(String url) throws SQLException {
    // The URL is compared in lower case and must include the colon after wrapper.
    if (url.toLowerCase().startsWith("jdbc:fusionreactor:wrapper:")) {
      return true;
    }
    return false;
  }

  @Override
  public int getMajorVersion() {
    // These delegating methods depend on underlyingImpl, which only loadDriver sets. On the
    // registered singleton it stays null, so neutral values are returned there.
    if (this.underlyingImpl == null) {
      return 0;
    }
    return this.underlyingImpl.getMajorVersion();
  }

  @Override
  public int getMinorVersion() {
    if (this.underlyingImpl == null) {
      return 0;
    }
    return this.underlyingImpl.getMinorVersion();
  }

  @Override
  public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException {
    if (this.underlyingImpl == null) {
      return new DriverPropertyInfo[0];
    }
    return this.underlyingImpl.getPropertyInfo(url, info);
  }

  @Override
  public boolean jdbcCompliant() {
    if (this.underlyingImpl == null) {
      return false;
    }
    return this.underlyingImpl.jdbcCompliant();
  }

  public long getNotifyAfter() {
    return this.notifyAfter;
  }

  public long getRemindAfter() {
    return this.remindAfter;
  }

  public long getRowlimit() {
    return this.rowlimit;
  }

  /**
   * Returns the resolved real driver, which is null on the registered singleton.
   */
  public Driver unwrap() {
    return underlyingImpl;
  }

  public String getWrappedConnectionClassname() {
    return this.underlyingConnectionClassname;
  }

  public ParseResult getParsedConnection() {
    return result;
  }

  @Override
  public Logger getParentLogger() throws SQLFeatureNotSupportedException {
    return underlyingImpl.getParentLogger();
  }

  public boolean isDerbyConnection() {
    return isDerbyConnection;
  }

  private static Pattern JDBC_URL_PATTERN;

  /**
   * The result is cached once it is non-null; a URL that does not match keeps returning null and
   * is parsed again on each call.
   */
  public String getJdbcSubprotocol() {
    if (this.subProtocol != null) {
      return subProtocol;
    }
    this.subProtocol = getJdbcSubprotocol(underlyingImplUrl);
    return subProtocol;
  }

  protected String getJdbcSubprotocol(String url) {
    if (url != null) {
      Matcher m = JDBC_URL_PATTERN.matcher(url);
      if (m.matches()) {
        return m.group(1);
      }
    }
    return null;
  }

  /**
   * On any parse failure, a fallback result built from "unknown", empty sets, an empty map and the
   * subprotocol is stored, so later calls do not parse again.
   */
  protected String getDatabase() {
    if (result == null) {
      try {
        result = ConnectionStringParser.parseConnectionString(this.getConnectionUrl());
      } catch (Exception ignored) {
        result = new ParseResult("unknown", Collections.<String>emptySet(), this.getJdbcSubprotocol(), Collections.<ParseResult.Host>emptySet(),
                 Collections.<String, String>emptyMap());
      }
    }
    return result.getDatabaseName();

  }

  protected String getHostName() {
    if (result == null) {
      try {
        result = ConnectionStringParser.parseConnectionString(this.getConnectionUrl());
      } catch (Exception ignored) {
        result = new ParseResult("unknown", Collections.<String>emptySet(), this.getJdbcSubprotocol(), Collections.<ParseResult.Host>emptySet(),
                 Collections.<String, String>emptyMap());
      }
    }
    // Returns the first host from the set's iterator as text, or "unknown" when there is none,
    // which includes the fallback result.
    final Set<ParseResult.Host> hosts = result.getHosts();
    if (hosts.size() >= 1) {
      final ParseResult.Host next = hosts.iterator().next();
      return next.toString();
    }
    return "unknown";
  }

  public String getConnectionUrl() {
    return underlyingImplUrl;
  }

  /*
   * How substrings are taken; on 1.6 runtimes the result is always copied into a new String.
   */
  private enum ESubstringState {
    UNCHECKED, USE_NATIVE, USE_SAFE,
  }

  private static ESubstringState substringState;

  public static String substringSafe(String input, int start, int end) {

    // The UNCHECKED state falls through to the copying branch; USE_NATIVE returns
    // String.substring's result as it is.
    switch (substringState) {

    case USE_NATIVE:
      return input.substring(start, end);

    default:
    case USE_SAFE:
      return new String(input.substring(start, end));
    }

  }

  public static String substringSafe(StringBuilder input, int start, int end) {

    // The same choice as above, applied to a StringBuilder, whose substring already builds a new
    // String.
    switch (substringState) {

    case USE_NATIVE:
      return input.substring(start, end);

    default:
    case USE_SAFE:
      return new String(input.substring(start, end));
    }
  }
}
