/*
 * Implements a JDBC driver that wraps another driver: a URL starting jdbc:fusionreactor:wrapper
 * names the real connection URL in braces and is followed by options. Each connect call with such
 * a URL builds a per-connection Wrapper, which parses the options, loads the real driver, opens
 * the real connection and is then handed to a ConnectionSurrogate. The real driver is looked up
 * through DriverManager first. Failing that, it comes from a class loader built from the cp
 * option, which also defines a helper class whose getDriver method is called reflectively. Drivers
 * found that way are cached by class name for all connections. A static instance is registered
 * with DriverManager when the class initializes, and handle decides whether a finished statement
 * metric goes to JDBCLogger.
 */
package com.valbevan.fusionreactor.jdbc;

import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.jdbc.Config.Configuration;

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
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This is the actual JDBC wrapper.
 */
public class Wrapper implements java.sql.Driver {
	/**
	 * Used as the prefix of the error messages written by the static initializer.
	 */
	private static String CLASSNAME = Wrapper.class.getName();

	/**
	 * The real driver that calls are passed to; set by loadDriver and null in the registered
	 * singleton, so the Driver methods below fall back to defaults when it is missing.
	 */
	private Driver underlyingImpl;
	
	private String underlyingImplUrl;
	
	/**
	 * Class name from the driver option; loadDriver preloads it and uses it as the driverCache
	 * key.
	 */
	private String underlyingImplClassname = null;
	
	private String underlyingConnectionClassname = null;
	
	/**
	 * The real connection, opened by the two-argument constructor or passed to the three-argument
	 * one; it stays null if the real driver returned null.
	 */
	private Connection underlyingConnection = null;
	
	/**
	 * Instance registered in the static block; it holds no options or driver, and its connect
	 * builds a fresh Wrapper for each connection.
	 */
	private static Driver singleton = new Wrapper();

	 /**
	  * Per-connection option values filled in by parseUrl or the three-argument constructor; an
	  * option that is not given keeps the initial value shown here.
	  */
	 long rowlimit = 0;

	 long remindAfter = 0;

	 long notifyAfter = 0;

	 boolean inhibitReformat = false;

	 boolean logMetricToFusionReactor = true;

	 boolean interpretObjectBindings = true;

	 boolean autoCommit = true;

	 String name = null;

	/**
	 * File URLs built from the cp option by processUserClasspath.
	 */
	URL[] extraClasspathEntries;

	/**
	 * Loader over those URLs; it stays null unless DriverManager fails to give a driver and none
	 * is cached.
	 */
	InjectingClassloader customClassloader = null;

	private String userClassPath;

	/**
	 * True when the real connection's class name starts with one of the two Derby connection class
	 * names checked in the constructors.
	 */
	private boolean isDerbyConnection = false;

	/** Disable the wrapper driver. Use this for testing. */
 	public final static int DISABLED = 0;

 	public boolean getInterpretObjectBindings() {
		return interpretObjectBindings;
	}

	/**
	 * The three-argument call parses the options first, so loadDriver already sees the driver and
	 * cp values. Example: for jdbc:fusionreactor:wrapper:{jdbc:db:x};driver=a.b.D, the inner URL
	 * jdbc:db:x is connected with the given properties.
	 */
	public Wrapper(String url, Properties properties) throws SQLException {
		this(url, properties, null);
		loadDriver(url, this);
		/*
		 * Add a tag into properties to let us know the connection request is
		 * coming from FusionReactor so that we can exclude the connection from
		 * tracking and prevent recursion.
		 */
		try {
			// When the caller passes a Properties object, the marker is written into that object
			// and stays there after the call; a null argument gets a fresh object.
			if (properties == null) {
				properties = new Properties();
			}
			properties.setProperty("__fusionreactor_exclude", "true");
		} catch (Throwable t) {
		}
		// A driver that does not accept the URL returns null here, leaving the class name null and
		// the Derby flag false.
		underlyingConnection = underlyingImpl.connect(underlyingImplUrl, properties);
		if(underlyingConnection != null) {
			underlyingConnectionClassname = underlyingConnection.getClass().getName();
			isDerbyConnection = underlyingConnectionClassname.startsWith("org.apache.derby.impl.jdbc.EmbedConnection") ||
					underlyingConnectionClassname.startsWith("org.apache.derby.client.net.NetConnection");
		}
	}

	/**
	 * Records the URL and options but opens no connection itself. Wrapper URLs carry their options
	 * after the braces; any other URL has its __fusionreactor_ parameters looked up through
	 * StaticWrapper.getParameter with the URL and properties.
	 */
	public Wrapper(String url, Properties properties, Connection c) throws SQLException {
		underlyingImplUrl = url;
		underlyingConnection = c;
		if(underlyingConnection != null) {
			underlyingConnectionClassname = underlyingConnection.getClass().getName();	
			isDerbyConnection = underlyingConnectionClassname.startsWith("org.apache.derby.impl.jdbc.EmbedConnection") ||
					underlyingConnectionClassname.startsWith("org.apache.derby.client.net.NetConnection");			
		}

		// Defaults the name to an empty string for wrappers built here.
		name = new String();

		if (underlyingImplUrl.startsWith("jdbc:fusionreactor:wrapper")) {
			// A wrapper URL: the driver options follow the braced driver URL.
			parseUrl(underlyingImplUrl, this);
		} else {
			// Otherwise the options are read from the URL parameters or the
			// connection properties.
			try {
				String paramValue;

				if ((paramValue = StaticWrapper.getParameter(
						"__fusionreactor_name", underlyingImplUrl, properties)) != null) {
					name = paramValue;
				}

				if ((paramValue = StaticWrapper.getParameter(
						"__fusionreactor_rowlimit", underlyingImplUrl, properties)) != null) {
					rowlimit = Long.parseLong(paramValue);
				}

				if ((paramValue = StaticWrapper.getParameter(
						"__fusionreactor_remindafter", underlyingImplUrl, properties)) != null) {
					remindAfter = Long.parseLong(paramValue);
				}

				if ((paramValue = StaticWrapper.getParameter(
						"__fusionreactor_notifyafter", underlyingImplUrl, properties)) != null) {
					notifyAfter = Long.parseLong(paramValue);
				}

				// These boolean options accept true or false in any case; any other text fails
				// with catalogue number 2 rather than quietly meaning false.
				if ((paramValue = StaticWrapper.getParameter(
						"__fusionreactor_inhibitreformat", underlyingImplUrl, properties)) != null) {
					if (paramValue.equalsIgnoreCase("true")
							|| paramValue.equalsIgnoreCase("false")) {
						inhibitReformat = Boolean.valueOf(paramValue);
					} else {
						throw generateSQLException(
								2,
								"Wrapper - value for driver option 'inhibitReformat' was neither 'true' nor 'false' ("
										+ paramValue + ").");
					}
				}

				if ((paramValue = StaticWrapper.getParameter(
						"__fusionreactor_interpretobjects", underlyingImplUrl, properties)) != null) {
					if (paramValue.equalsIgnoreCase("true")
							|| paramValue.equalsIgnoreCase("false")) {
						interpretObjectBindings = Boolean.valueOf(paramValue);

					} else {
						throw generateSQLException(
								2,
								"Wrapper - value for driver option 'interpretObjects' was neither 'true' nor 'false' ("
										+ paramValue + ").");
					}
				}

				if ((paramValue = StaticWrapper.getParameter(
						"__fusionreactor_logtofusionreactor", underlyingImplUrl, properties)) != null) {
					if (paramValue.equalsIgnoreCase("true")
							|| paramValue.equalsIgnoreCase("false")) {
						logMetricToFusionReactor = Boolean.valueOf(paramValue);
					} else {
						throw generateSQLException(
								2,
								"Wrapper - value for driver option 'logToFusionReactor' was neither 'true' nor 'false' ("
										+ paramValue + ").");
					}
				}
				// Only the exact lower-case value false changes autoCommit; any other value,
				// including FALSE, leaves it true.
				if ((paramValue = StaticWrapper.getParameter(
						"__fusionreactor_autocommit", underlyingImplUrl, properties)) != null) {
					if (paramValue.equals("false")) {
						autoCommit = false;
					}
				}
			} catch (NumberFormatException nfe) {
				// If we couldn't parse the options we've been passed in terms
				// of numbers, we need to flag to the user that there's a
				// problem. So throw an SQLException.
				throw generateSQLException(
						5,
						"Wrapper - couldn't parse value for driver option as a number: "
								+ underlyingImplUrl);
			}
		}
	}
	
	/**
	 * Builds the bare instance used as the registered singleton; no URL, options or underlying
	 * driver are set.
	 */
	public Wrapper() {
		
	}

	/**
	 * Reads semicolon-separated name=value pairs after the closing brace into the given wrapper.
	 * Names are lower-cased, values are kept as written, and unknown names are skipped. Example:
	 * {jdbc:db:x};driver=a.b.D;rowlimit=500; gives group 2 as driver=a.b.D;rowlimit=500; its
	 * trailing semicolon is stripped and the two pairs set the class name and a row limit of 500.
	 */
	private void parseUrl(String url, Wrapper thisConnectionsWrapper)
			throws SQLException {
		Matcher vars;
		synchronized (pattern) {
			vars = pattern.matcher(url.trim());
		}
		// The find result is not checked: if the URL has no braced part, group(2) below throws
		// IllegalStateException, which is reported as catalogue number 9.
		vars.find();
		try {
			// Groups should contain name=value pairs. But possibly the driver
			// options just weren't entered.
			if (vars.groupCount() > 1) {
				String ourVars = vars.group(2).trim();

				// Just in case the user added a trailing semi-colon, remove it
				if (ourVars.endsWith(";")) {
					ourVars = ourVars.substring(0, ourVars.length() - 1);
				}

				if (!ourVars.equals("")) {
					String[] varsAsArray = ourVars.split(";");

					for (int i = 0; i < varsAsArray.length; i++) {
						// A value containing = yields more than two parts, and an empty value such
						// as name= yields one because split drops trailing empty strings; both
						// fail with catalogue number 1, as does an empty entry from ;;.
						String[] nvpArray = varsAsArray[i].split("=");
						if (nvpArray.length != 2) {
							throw generateSQLException(
									1,
									"Wrapper - driver options must be name=value pairs.");
						}

						String name = nvpArray[0].toLowerCase();
						String value = nvpArray[1];

						try {
							if (name.equals("driver")) {
								thisConnectionsWrapper.underlyingImplClassname = value;
								continue;
							}
							if (name.equals("cp")) {
								thisConnectionsWrapper.userClassPath = value;
								continue;
							}
							if (name.equals("rowlimit")) {
								thisConnectionsWrapper.rowlimit = Long
										.parseLong(value);
								continue;
							}

							if (name.equals("remindafter")) {
								thisConnectionsWrapper.remindAfter = Long
										.parseLong(value);
								continue;
							}

							if (name.equals("notifyafter")) {
								thisConnectionsWrapper.notifyAfter = Long
										.parseLong(value);
								continue;
							}

							if (name.equals("name")) {
								thisConnectionsWrapper.name = value;
								continue;
							}

							if (name.equals("inhibitreformat")) {
								if (value.equalsIgnoreCase("true")
										|| value.equalsIgnoreCase("false")) {
									thisConnectionsWrapper.inhibitReformat = Boolean
											.valueOf(value);
									continue;
								} else {
									throw generateSQLException(
											2,
											"Wrapper - value for driver option 'inhibitReformat' was neither 'true' nor 'false' ("
													+ value + ").");
								}
							}

							if (name.equals("interpretobjects")) {
								if (value.equalsIgnoreCase("true")
										|| value.equalsIgnoreCase("false")) {
									thisConnectionsWrapper.interpretObjectBindings = Boolean
											.valueOf(value);
									continue;
								} else {
									throw generateSQLException(
											2,
											"Wrapper - value for driver option 'interpretObjects' was neither 'true' nor 'false' ("
													+ value + ").");
								}
							}
							if (name.equals("logtofusionreactor")) {
								if (value.equalsIgnoreCase("true")
										|| value.equalsIgnoreCase("false")) {
									thisConnectionsWrapper.logMetricToFusionReactor = Boolean
											.valueOf(value);
									continue;
								} else {
									throw generateSQLException(
											2,
											"Wrapper - value for driver option 'logToFusionReactor' was neither 'true' nor 'false' ("
													+ value + ").");
								}
							}
							if (name.equals("autocommit")) {
								if (value.equals("false")) {
									thisConnectionsWrapper.autoCommit = false;
									continue;
								}
							}

						} catch (NumberFormatException nfe) {
							throw generateSQLException(
									5,
									"Wrapper - couldn't parse value for driver option '"
											+ name + "' (" + value
											+ ") as a number.");
						}
					}
				}
			}
		} catch (IllegalStateException ise) {
			throw generateSQLException(
					9,
					"Wrapper - a problem occurred loading and configuring the underlying driver. "
							+ "The underlying exception is attached ('"
							+ ise.getMessage() + ")'", ise);
		}
	}

	/**
	 * Synchronized on this driver instance, so connections through it are opened one at a time.
	 * URLs without the prefix, and null, return null as the Driver contract asks, letting
	 * DriverManager try other drivers.
	 */
	public synchronized Connection connect(String url, Properties info)
			throws SQLException {
		// A null URL is never ours, so null is returned for it.
		if (url != null && url.startsWith("jdbc:fusionreactor:wrapper")) {
			// Let's create the Wrapper which will wrap the Driver,
			// and Connection objects.
			Wrapper thisConnectionsWrapper = new Wrapper(url, info);

			ConnectionSurrogate cs = new ConnectionSurrogate(
					thisConnectionsWrapper);

			return cs;
		}

		return null;
	}

	Connection getConnection() {
		return underlyingConnection;
	}

	/**
	 * Resolves the real driver in order: DriverManager.getDriver on the inner URL, then
	 * driverCache by class name, then a new InjectingClassloader over the cp option whose helper
	 * is asked for a driver. Any failure after the inner URL is found becomes catalogue number 9,
	 * carrying only the failure's message.
	 */
	private void loadDriver(String url, Wrapper thisConnectionsWrapper)
			throws SQLException {
		// Lets try and load up the JDBC driver previously specified.
		if (thisConnectionsWrapper.underlyingImplClassname != null) {
			try {
				// Preloading lets the driver class's static initialization run from the normal
				// classpath; when the class is absent there but cp is set, the failure is ignored
				// because the class is loaded from cp later.
				try {
					Class.forName(thisConnectionsWrapper.underlyingImplClassname);
				} catch (ClassNotFoundException cnfe) {
					if (thisConnectionsWrapper.userClassPath == null)
						throw cnfe;
				}
			} catch (Exception e) {
				SQLException sqle = generateSQLException(
						6,
						"Wrapper - Driver class "
								+ thisConnectionsWrapper.underlyingImplClassname
								+ " could not be found and loaded.");
				sqle.initCause(e);
				throw sqle;
			}
		}

		// Let's try and find the URL that is right for the JDBC Driver.
		Matcher m;
		synchronized (pattern) {
			m = pattern.matcher(url);
		}

		// The inner URL is group 1, the text between the braces.
		if (m.find()) {
			thisConnectionsWrapper.underlyingImplUrl = m.group(1);
			try {
				// First, let's see if DriverManager can give us a driver.
				// If it can then we want to use that in preference.
				try {
					thisConnectionsWrapper.underlyingImpl = DriverManager
							.getDriver(thisConnectionsWrapper.underlyingImplUrl);
				} catch (Exception e) {
					// Otherwise load the driver through the user's classpath,
					// caching it by driver class name.
					synchronized (Wrapper.driverCache) {
						// The cache is shared by all wrappers and locked during the lookup and
						// load, so once one connection has loaded a driver, others naming the same
						// class reuse it instead of building another loader.
						if (Wrapper.driverCache
								.containsKey(thisConnectionsWrapper.underlyingImplClassname)) {
							thisConnectionsWrapper.underlyingImpl = (Driver) Wrapper.driverCache
									.get(thisConnectionsWrapper.underlyingImplClassname);
						} else {
							thisConnectionsWrapper
									.processUserClasspath(thisConnectionsWrapper.userClassPath);

							// Loads and initializes the driver class inside the custom loader
							// before the helper is asked for a driver.
							Class.forName(
									thisConnectionsWrapper.underlyingImplClassname,
									true,
									thisConnectionsWrapper.customClassloader);

							Class imposter = thisConnectionsWrapper.customClassloader
									.getImposter();

							// The helper's static getDriver(String) is called through reflection
							// because its class exists only in the custom loader; a null result
							// counts as a failure and nothing is cached.
							Method method = imposter.getMethod("getDriver",
									String.class);
							thisConnectionsWrapper.underlyingImpl = (Driver) method
									.invoke(
											null,
											new Object[] { thisConnectionsWrapper.underlyingImplUrl });

							if (thisConnectionsWrapper.underlyingImpl == null) {
								throw new Exception(
										"Could not load a driver from the custom classpath.");
							}
							Wrapper.driverCache
									.put(thisConnectionsWrapper.underlyingImplClassname,
											thisConnectionsWrapper.underlyingImpl);
						}
					}
				}

				// The above will throw an exception if the specified driver can
				// not interpret the URL.
			} catch (Exception e) {
				throw generateSQLException(
						9,
						"No driver reported it was capable of handling the URL "
								+ thisConnectionsWrapper.underlyingImplUrl
								+ ".  " + e.getMessage());
			}
		} else
			throw generateSQLException(
					7,
					"Wrapper - Could not find a wrapped JDBC URL within the passed string. "
							+ "The wrapped URL must be within braces {}.");
	}

	/**
	 * Marks the metric logged before any check, so each metric is considered at most once, even
	 * when it is then rejected; a null metric is ignored. It reaches JDBCLogger only when its
	 * configuration has the log file active, this connection allows logging and the metric
	 * qualifies.
	 */
	public synchronized void handle(JDBCMetricHolder metric, boolean isUpdate) {
		boolean isLoggable = true;
		if (metric == null) {
			return;
		}
		
		if (metric.hasLogged()) {
			return;
		}
		
		metric.setHasLogged(true);
			String lcStmt = metric.getStatement().toLowerCase().trim();
			
			isLoggable = isLoggable
					|| lcStmt.startsWith("[[{call ")
					|| lcStmt.startsWith("[[update");

			if (!metric.getConfiguration().isLogfileActive()) {
				isLoggable = false;
			} else if (!logMetricToFusionReactor) {
				isLoggable = false;
			} else if (!(metric.qualifiesForLog())) {
				// The metric didn't want to get logged as it wasn't slow.
				isLoggable = false;
			}

			if (isLoggable) {
				try {
					// Path errors from the logger are printed and not rethrown, so a logging
					// failure does not propagate to the caller of handle.
					JDBCLogger.jdbcLogMetricEvent(metric);
				} catch (BaseTransaction.PathException e) {
					e.printStackTrace();
				}
			}
	}
	
	String getName() {
		return name;
	}
	
	/**
	 * Formats a fixed prefix, the catalogue number in brackets and the reason; e.g. 7 and "x" end
	 * in "[7] x". Numbers used here: 1 malformed pair, 2 bad boolean, 5 bad number, 6 driver class
	 * not loadable, 7 no braces, 8 bad classpath entry, 9 driver loading or configuration.
	 */
	public static SQLException generateSQLException(
			int catalogueNumber, String reason) {
		return new SQLException("FusionReactor JDBC: ["
				+ catalogueNumber + "] " + reason);
	}

	public static SQLException generateSQLException(
			int catalogueNumber, String reason, Exception ise) {
		return new SQLException("FusionReactor JDBC: ["
				+ catalogueNumber + "] " + reason, ise);
	}

	/**
	 * Group 1 is greedy and runs to the last closing brace, so braces inside the inner URL stay in
	 * it; group 2 is the text after an optional semicolon.
	 */
	private static Pattern pattern = Pattern.compile("\\{(.*)\\};?(.*)?");;
	
	/**
	 * Turns a comma-separated list such as a.jar,b.jar into two file URLs; each entry must be an
	 * existing, readable regular file, so a directory fails with catalogue number 8. The new
	 * loader's parent is this class's loader, and it receives the helper class bytes read as a
	 * resource.
	 */
	private void processUserClasspath(String value) throws SQLException {
		String[] splits = value.split(",");
		Vector urls = new Vector();
		for (int i = 0; i < splits.length; i++) {
			File file = new File(splits[i]);
			if (!file.exists() || !file.isFile() || !file.canRead()) {
				throw generateSQLException(
						8,
						"cp (Classpath) entry " + file.toString()
								+ " does not exist, is not a plain file or"
								+ " cannot be read.");
			}
			try {
				urls.add(file.toURL());
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
		}
		extraClasspathEntries = (URL[]) (URL[]) urls.toArray(new URL[urls
				.size()]);
		this.customClassloader = new InjectingClassloader(
				extraClasspathEntries, getClass().getClassLoader(),
				getClass().getResourceAsStream(
						"/com/valbevan/fusionreactor/jdbc/DriverHelper.class"));
	}

	/***
	 * Below this point are the Driver calls; apart from acceptsURL they pass
	 * through to the underlying driver.
	 */
	public boolean acceptsURL(String url) throws SQLException {
		// The prefix check ignores case and requires a colon after wrapper.
		if (url.toLowerCase().startsWith("jdbc:fusionreactor:wrapper:"))
			return true;
		return false;
	}

	/**
	 * Without an underlying driver, as in the registered singleton, version 0, no property info
	 * and false compliance are reported.
	 */
	public int getMajorVersion() {
		if (underlyingImpl == null) {
			return 0;
		}
		return underlyingImpl.getMajorVersion();
	}

	public int getMinorVersion() {
		if (underlyingImpl == null) {
			return 0;
		}
		return underlyingImpl.getMinorVersion();
	}

	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info)
			throws SQLException {
		if (underlyingImpl == null) {
			return new DriverPropertyInfo[0];
		}
		return underlyingImpl.getPropertyInfo(url, info);
	}

	public boolean jdbcCompliant() {
		if (underlyingImpl == null) {
			return false;
		}
		return underlyingImpl.jdbcCompliant();
	}

	public long getNotifyAfter() {
		return notifyAfter;
	}

	public long getRemindAfter() {
		return remindAfter;
	}
	
	public long getRowlimit() {
		return rowlimit;
	}

	/**
	 * Returns the real driver, or null for the singleton.
	 */
	public Driver unwrap() {
		return underlyingImpl;
	}
	
	public String getWrappedConnectionClassname() {
		return underlyingConnectionClassname;
	}

	/**
	 * Keyed by the driver option's class name; entries are never removed, so a driver loaded from
	 * cp is reused by later connections naming the same class even if their cp differs.
	 */
	private static Map<String, Driver> driverCache = new HashMap();

	/**
	 * A class loader over the user's classpath that also defines the
	 * DriverHelper class, which is used to obtain a Driver from that
	 * classpath.
	 */
	public static class InjectingClassloader extends URLClassLoader {
		ClassLoader parent;

		InputStream helperInput;

		Class imposter;

		/**
		 * Defines the helper during construction and closes the stream in all cases, even when
		 * defining fails; a failed definition only prints the error and leaves getImposter
		 * returning null.
		 */
		public InjectingClassloader(URL[] urls, ClassLoader parent,
				InputStream imposterInput) {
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

		private void loadImposter() {
			// Define the imposter class in the classloader from the variable we got in at
			// construction time...
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			int nRead;
			// Reads the whole stream in 16 KB chunks first, since defineClass needs the complete
			// class bytes.
			byte[] data = new byte[16384];
			try {
				while ((nRead = helperInput.read(data, 0, data.length)) != -1) {
					buffer.write(data, 0, nRead);
				}
				buffer.flush();
				// The helper class belongs to this loader, so classes it refers to are resolved
				// through the parent and then the user's classpath URLs.
				imposter = this.defineClass(
						"com.valbevan.fusionreactor.jdbc.DriverHelper", buffer
								.toByteArray(), 0, buffer.size());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		return underlyingImpl.getParentLogger();
	}

	public boolean isDerbyConnection() {
		return isDerbyConnection;
	}

	static {
		// Runs Configuration.setup before registering the singleton, so the configuration exists
		// before DriverManager can route a connection here. If registration fails, the driver is
		// deregistered and both errors go to standard error; an InterruptedException from setup is
		// printed and registration is skipped.
		try {

			Configuration.setup();

			DriverManager.registerDriver(singleton);
			System.out.println("FusionReactor JDBC: Driver loaded.");
		} catch (SQLException sqle) {
			// We couldn't register with the JDBC Driver Manager.
			System.err.println(CLASSNAME
					+ ": SQL Exception trying to register with "
					+ "JDBC DriverManager: " + sqle.getMessage());
			try {
				DriverManager.deregisterDriver(singleton);
			} catch (SQLException sqle2) {
				System.err
						.println(CLASSNAME
								+ ": SQL Exception during SQL Exception "
								+ "handler, while attempting to deregister damaaged driver from "
								+ "JDBC DriverManager: " + sqle2.getMessage());
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

}
