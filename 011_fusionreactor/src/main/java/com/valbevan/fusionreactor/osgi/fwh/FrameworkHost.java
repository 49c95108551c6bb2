/*
 * Hosts an embedded OSGi framework. It scans an autostart folder and a plugins folder for jar
 * manifests, boots the framework at a low start level and installs those bundles. It then
 * registers itself, its logger and an optional launch registry as services and obtains a license
 * service whose platform type decides which bundles stay installed. initialize must run before
 * startup, because startup consumes the configuration map and bundle lists that initialize fills.
 * Once filtering is done the framework is raised to its top start level. Bundles stopped by name
 * are recorded as inhibited in a properties file so that later installs leave them unstarted.
 */
package com.valbevan.fusionreactor.osgi.fwh;

import com.valbevan.fusionreactor.osgi.fwh.common.ILog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.logging.Level;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleException;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.startlevel.StartLevel;

public class FrameworkHost implements IFrameworkHost, IFrameworkLicenseCallback {
  /**
   * Manifest header checked while installing plugins: a bundle whose value is absent or exactly
   * "false" goes through the duplicate-version comparison, any other value skips it.
   */
  public static final String MANIFEST_FR_SYSTEM = "FusionReactor-System";

  public static final String MANIFEST_FR_PLATFORM = "FusionReactor-Platform";
  private File osgiRootFolder;

  private File pluginsFolder;
  private File osgiAutoStartBundles;
  private File osgiSystemLibraries;

  /**
   * Passed to the framework as org.osgi.framework.storage in both the file-based and the default
   * configuration.
   */
  private File osgiRuntimeFolder;
  /**
   * Sibling of the plugins folder; holds reactor.conf and the inhibitions file.
   */
  private File instanceConfigFolder;

  private ILog log;
  /**
   * Persistent identity under which getConfigurationDictionary asks ConfigurationAdmin for this
   * host's configuration record.
   */
  public static String PID_FWH = "com/valbevan/fusionreactor/osgi/fwh/FrameworkHost";

  /**
   * Prefix of inhibition keys: stopping bundle "a.b" stores INHIBIT_a.b=true, starting it stores
   * INHIBIT_a.b=false.
   */
  public static String INHIBIT_KEY = "INHIBIT_";
  public static String FILENAME_INHIBITS = "bundle-inhibitions.properties";
  /**
   * Resolved once in the constructor to conf/bundle-inhibitions.properties beside the plugins
   * folder; read and rewritten as a whole on every inhibit change.
   */
  public File FILE_INHIBITS;

  /**
   * Created in startup; every method that reaches the bundle context or start level needs startup
   * to have run first.
   */
  private Framework fwk;
  private Date startup;
  private Map<String, String> configuration;
  /**
   * Code returned by the license service and later by licenseChanged; platformTypeToString maps 0
   * to FRAM, 1 to Enterprise, 2 to Standard and 3 to Universal.
   */
  private int platformType;
  /**
   * Stays null until startup finds the license service, which is why shutdown tests it before
   * stopping licensing.
   */
  private IFrameworkLicenseService fls;

  /**
   * Level the framework is raised to after license filtering; also the default beginning level in
   * both configuration paths, though startup overrides that.
   */
  public static final int LEVEL_FRAMEWORK = 10;
  /**
   * Beginning level used by startup and the start level given to autostart bundles, so only they
   * run while licensing is set up.
   */
  public static final int LEVEL_AUTOSTART = 2;
  public static final int LEVEL_SYSTEM = 4;
  /**
   * Plugin start level, between the autostart level and the final level, so plugins are marked
   * started at install but only activate when the framework climbs to 10.
   */
  public static final int LEVEL_DEFPLUGIN = 6;

  /**
   * Filled by initializeBundleList; installBundles stores the OSGi bundle into each wrapper it
   * starts.
   */
  List<BundleWrapper> autoStartBundles = new ArrayList<>();
  List<BundleWrapper> pluginBundles = new ArrayList<>();
  private static final String OSGI_CONFIG_FILE = new String("fr-osgi.conf");
  private static final String CONFIG_LOGLEVEL = "fusionreactor.osgi.loglevel";
  private static final String CM_DIR = "cmconfig";
  /**
   * Optional map; when not null startup registers it as a java.util.Map service with the property
   * LaunchRegistry=true.
   */
  private Map<String, Object> registry;
  /**
   * Bundles installed but left unstarted because their inhibition flag is set; stopBundle and
   * startBundle add and remove entries.
   */
  private List<Bundle> inhibitedBundles = new ArrayList<Bundle>();

  /**
   * Creates a framework Host instance.
   *
   * @param logPrinter - The PrintWriter to use for logging.  Cannot be null, or a NPE will be thrown.
   */
  public FrameworkHost(File osgiRootFolder,
      File pluginsFolder,
      File osgiAutoStartBundles,
      File osgiSystemLibraries,
      File osgiRuntimeFolder,
      Map<String, Object> registry,
      final PrintWriter logPrinter) {
    this.osgiRootFolder = osgiRootFolder;
    this.pluginsFolder = pluginsFolder;
    this.osgiAutoStartBundles = osgiAutoStartBundles;
    this.osgiSystemLibraries = osgiSystemLibraries;
    this.osgiRuntimeFolder = osgiRuntimeFolder;
    // The conf folder is derived from the plugins folder: plugins at /i/plugins gives /i/conf.
    this.instanceConfigFolder = new File(pluginsFolder.getParentFile(), "conf");

    this.FILE_INHIBITS = new File(this.instanceConfigFolder, FILENAME_INHIBITS);

    this.registry = registry;
    // The anonymous logger below captures logPrinter, so a null writer is refused here rather than
    // failing on the first log call.
    if (logPrinter == null) {
      throw new NullPointerException("A print writer must be supplied for framework log output.");
    }
    // Threshold logger: lvl starts at INFO and any message whose level value is below it is
    // dropped.
    this.log = new ILog() {
      Level lvl = Level.INFO;

      public void setLevel(Level level) {
        this.lvl = level;
      }

      @Override
      public void log(Level level, String message, Throwable t) {
        // Compares the standard Level values: FINE (500) under an INFO (800) threshold is dropped,
        // WARNING (900) is printed.
        if (level.intValue() >= this.lvl.intValue()) {
          // One line per message holding level, text and the exception's message, followed by the
          // stack trace when an exception is given.
          logPrinter.println(((level == null ? Level.INFO : level) + " ") + message + " " + (t == null ? "" : t.getMessage()));
          if (t != null) {
            t.printStackTrace(logPrinter);
          }
        }
      }

      @Override
      public void log(Throwable t, String message) {
        // Exception logs without an explicit level are always written at WARNING.
        this.log(Level.WARNING, message, t);
      }

      @Override
      public void log(String message) {
        // A message without a level is logged at the current threshold, so it always passes the
        // filter.
        this.log(this.lvl, message, null);
      }

      @Override
      public void log(Level level, String message) {
        this.log(level, message, null);
      }
    };
  }

  /**
   * Must run before startup. The configured log level is applied before the folder scan, so the
   * scan's own messages already follow it.
   */
  public void initialize() {
        /**
         * Initialize
         * - Initlogger
         * - reads configuration
         * - initializes bundlelists
         * - finds versions for logging
         *  - dump bundles (includes logging version info) for fw logs.
         */
    this.log("Initializing framework.");

    this.configuration = this.readConfiguration(this.osgiRootFolder);

    if (this.configuration.containsKey(CONFIG_LOGLEVEL)) {
      // Level.parse accepts names such as FINE or integer strings; an unparseable value throws
      // IllegalArgumentException out of initialize.
      log.setLevel(Level.parse(this.configuration.get(CONFIG_LOGLEVEL)));
      log.log("Logging at level " + Level.parse(this.configuration.get(CONFIG_LOGLEVEL)));
    }

    this.initializeBundleList();
    this.announceVersions();

    // Any value of the DUMP_BUNDLES system property turns the listing on.
    if ((System.getProperty("DUMP_BUNDLES")) != null) {
      this.dumpBundleList(this.autoStartBundles, "AutoStart Bundles");
      this.dumpBundleList(this.pluginBundles, "Plugin/System Bundles");
    }
  }

  /**
   * Logs a banner with the core bundle's symbolic name and version; when no core bundle was
   * scanned it warns and returns before the closing rule line.
   */
  private void announceVersions() {
    BundleWrapper frCore = findCoreBundle();

    log("--------------------------------------------------------------------------------------");
    log("FusionReactor - Copyright (C) Example Vendor Inc. All Rights Reserved");

    if (null == frCore) {
      log("** WARNING:  FusionReactor Core bundle not found.  Initialization will continue, but FusionReactor may be unavailable.");
      return;
    }
    this.log("Revision:  " + frCore.getSymbolicName() + " " + frCore.getVersion());
    log("--------------------------------------------------------------------------------------");
  }

  /**
   * Plugins are searched before autostart bundles and the first exact symbolic-name match wins.
   */
  private BundleWrapper findCoreBundle() {
    String coreSymbolic = "fusionreactor-core";

    for (BundleWrapper bw : pluginBundles) {
      if (bw.getSymbolicName().equals(coreSymbolic)) {
        return bw;
      }
    }
    for (BundleWrapper bw : autoStartBundles) {
      if (bw.getSymbolicName().equals(coreSymbolic)) {
        return bw;
      }
    }
    return null;
  }

  /**
   * Indexes below 10 get one extra space so the columns line up, for example "    3: ..." next to
   * "   12: ...".
   */
  private void dumpBundleList(List<BundleWrapper> bundleList, String title) {
    BundleWrapper bundle = null;
    this.log("  Bundle List - " + title);
    if (bundleList.size() == 0) {
      this.log("   * None.");
    }
    for (int i = 0; i < bundleList.size(); i++) {
      bundle = bundleList.get(i);
      this.log("   " + (i < 10 ? " " : "") + i + ": " + bundle.toString());
    }
  }

  public List<BundleWrapper> getAllBundles() {
    // A fresh list with autostart bundles first, then plugins; changing it does not touch the
    // host's own lists.
    List<BundleWrapper> returnList = new ArrayList<BundleWrapper>(this.autoStartBundles);

    returnList.addAll(this.pluginBundles);
    return returnList;
  }

  public List<BundleWrapper> getAutoStartBundles() {
    // Returns the live list, not a copy.
    return this.autoStartBundles;
  }

  public List<BundleWrapper> getPluginBundles() {
    return this.pluginBundles;
  }

  /**
   * Requires initialize to have run, since the configuration map is handed straight to the
   * factory.
   */
  public void startup() throws Exception {
    FrameworkFactory factory = getFrameworkFactory();
    final int initialLevel = LEVEL_AUTOSTART;

    // Forces the beginning level to 2 whatever the configuration said, so only autostart-level
    // bundles activate when the framework starts.
    this.configuration.put("org.osgi.framework.startlevel.beginning", String.valueOf(initialLevel));

    this.fwk = factory.newFramework(this.configuration);

    // init creates the bundle context without starting, so bundles can be installed and services
    // registered before anything activates.
    this.fwk.init();

    this.startup = new Date();

    this.log("Installing AutoStart bundles.");
    // Autostart bundles skip the duplicate-version check; plugins are compared against everything
    // already installed, autostart bundles included.
    this.installBundles(this.autoStartBundles, false);

    this.log("Installing Plugin bundles.");
    this.installBundles(this.pluginBundles, true);

    if (this.registry != null) {
      final Dictionary dict = new Hashtable();
      dict.put("LaunchRegistry", Boolean.TRUE.toString());

      // Services are registered under class-name strings taken from lazily cached Class objects.
      this.fwk.getBundleContext().registerService((classJavaUtilMap == null ? (classJavaUtilMap = classForName("java.util.Map")) : classJavaUtilMap).getName(),
          this.registry,
          dict);
    }
    // The host is published under two interfaces so bundles can call its methods and deliver
    // license-change callbacks.
    this.fwk.getBundleContext().registerService((classIFrameworkHost == null ? (classIFrameworkHost = classForName("com.valbevan.fusionreactor.osgi.fwh.IFrameworkHost")) : classIFrameworkHost).getName(),
        this,
        null);
    this.fwk.getBundleContext().registerService((classIFrameworkLicenseCallback == null ? (classIFrameworkLicenseCallback = classForName("com.valbevan.fusionreactor.osgi.fwh.IFrameworkLicenseCallback")) : classIFrameworkLicenseCallback).getName(),
        this,
        null);
    this.fwk.getBundleContext().registerService((classILog == null ? (classILog = classForName("com.valbevan.fusionreactor.osgi.fwh.common.ILog")) : classILog).getName(),
        this.log,
        null);

    this.log("Bootstrap: Ascending to runlevel " + initialLevel);
    // start brings the framework to level 2; only autostart bundles are active at this point, so
    // the license service must already be registered by then.
    this.fwk.start();
    this.log("Bootstrap: Runlevel " + initialLevel + " achieved.");

    // Read the license information from the framework
    final ServiceReference sr =
        this.fwk.getBundleContext()
            .getServiceReference((classIFrameworkLicenseService == null ? (classIFrameworkLicenseService = classForName("com.valbevan.fusionreactor.osgi.fwh.IFrameworkLicenseService")) : classIFrameworkLicenseService).getName());

    // Without a license service the framework is stopped and startup returns normally, leaving fls
    // null and the level never raised.
    if (null == sr) {
      System.err.println("FusionReactor:  The system cannot start because the license service (fr-license-service) is not available.");
      this.fwk.stop();
      return;
    }
    this.fls = (IFrameworkLicenseService) this.fwk.getBundleContext().getService(sr);
    // The working folder is three levels above the OSGi root: /w/a/b/osgi yields /w.
    final File workingFolder = this.osgiRootFolder.getParentFile().getParentFile().getParentFile();

    final Properties p = this.getProperties();
    final String instanceName = p.getProperty("name");
    // This host is passed as the callback, which lets the license service invoke licenseChanged
    // later.
    this.platformType = this.fls.startLicensing(instanceName, workingFolder, true, false, this);

    this.log("FusionReactor platform type is: " + this.platformType + ", " + platformTypeToString(this.platformType));

    // Framework is started, let's uninstall things we cannot use & fire instrinsic services
    this.uninstallUnauthorizedBundles(this.autoStartBundles);
    this.uninstallUnauthorizedBundles(this.pluginBundles);

    ServiceReference startLevelSR = this.fwk.getBundleContext()
        .getServiceReference((classStartLevel == null ? (classStartLevel = classForName("org.osgi.service.startlevel.StartLevel")) : classStartLevel).getName());
    StartLevel startLevel = (StartLevel) this.fwk.getBundleContext().getService(startLevelSR);
    this.log("Bootstrap: Ascending to runlevel " + LEVEL_FRAMEWORK);
    // StartLevel.setStartLevel changes the level asynchronously, so the loop spins until the
    // framework reports level 10.
    startLevel.setStartLevel(LEVEL_FRAMEWORK);
    while (startLevel.getStartLevel() != LEVEL_FRAMEWORK) {
    }
    this.log("Bootstrap: Runlevel " + LEVEL_FRAMEWORK + " achieved.");

    if ((System.getProperty("DUMP_BUNDLES")) != null) {
      this.dumpFramework("POST-STARTUP STATUS");
    }
  }

  /**
   * Uses the OSGi bundle that installBundles stored in each wrapper; an uninstall failure is
   * printed and the loop moves on to the next bundle.
   */
  private void uninstallUnauthorizedBundles(List<BundleWrapper> bundles) {
    for (BundleWrapper bundle : bundles) {
      if (!this.checkPlatforms(this.platformType, bundle.getBundlePlatformType())) {
        this.log.log("FrameworkHost: Dropped - This bundle is being dropped because none of its platform types (" + bundle.getBundlePlatformType() + ") are appropriate for the current platform type (" + platformTypeToString(this.platformType) + ").  [" + bundle.getLocation() + "]");
        try {
          bundle.getOSGIBundle()
              .uninstall();
        } catch (BundleException e) {
          e.printStackTrace();
        }
      }
    }
  }

  /**
   * Loads conf/reactor.conf; any failure prints a stack trace and yields null, and the stream is
   * closed in every case.
   */
  private Properties getProperties() {
    File configFile = new File(this.instanceConfigFolder, "reactor.conf");
    FileInputStream fis = null;
    try {
      fis = new FileInputStream(configFile);
      final Properties p = new Properties();
      p.load(fis);
      return p;
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    } finally {
      if (fis != null) {
        try {
          fis.close();
        } catch (IOException e) {
        }
      }
    }
  }

  /**
   * Reads fr-osgi.conf from the given folder; a missing file or a load IOException falls back to
   * loadDefaultConfiguration.
   */
  Map<String, String> readConfiguration(File folder) {
    Map<String, String> configuration = new LinkedHashMap<String, String>();
    File confFile = new File(folder, this.OSGI_CONFIG_FILE);
    if (confFile.exists()) {
      log("Loading Framework Configuration from " + confFile.getPath());
      Properties p = new Properties();
      FileInputStream fis = null;
      try {
        fis = new FileInputStream(confFile);
        p.load(fis);
                /*
                 * Important Note:  These values must go in before copying the
                 * 'from-properties-configuration' values - we must override their
                 * settings for needed/required properties.
                 */
        p.setProperty("org.osgi.framework.storage", this.osgiRuntimeFolder.getPath());
        // The beginning level is only defaulted when the file omits it; startup overrides it
        // anyway.
        if (p.getProperty("org.osgi.framework.startlevel.beginning") == null) {
          p.put("org.osgi.framework.startlevel.beginning", String.valueOf(LEVEL_FRAMEWORK));
        }
        // Configuration-admin data lives in cmconfig beside the plugins folder: plugins at
        // /i/plugins gives /i/cmconfig.
        p.setProperty("felix.cm.dir", new File(this.pluginsFolder.getParent(), this.CM_DIR).getPath());
        for (Map.Entry<Object, Object> entry : p.entrySet()) {
          // The casts hold because Properties.load only produces string keys and values.
          configuration.put((String) entry.getKey(), (String) entry.getValue());
        }
        return configuration;
      } catch (IOException e) {
        log.log(Level.WARNING,
            "Configuration could not be loaded from " + confFile.getPath(),
            e);
        // The finally block still closes the stream after this fallback return.
        return loadDefaultConfiguration();
      } finally {
        if (fis != null) {
          try {
            fis.close();
          } catch (IOException e) {
            e.printStackTrace();
          }
        }
      }
    } else {
      log.log(Level.WARNING,
          "Configuration is being set from template because file " + confFile.getPath() + " could not be found.",
          null);
      return loadDefaultConfiguration();
    }
  }

  /**
   * Built-in settings: storage is wiped on first init, and
   * org.osgi.framework.system.packages.extra makes the system bundle export the listed host
   * packages so bundles can import them.
   */
  private Map<String, String> loadDefaultConfiguration() {
    Map<String, String> configuration = new HashMap<String, String>();
    configuration.put("org.osgi.framework.startlevel.beginning", String.valueOf(LEVEL_FRAMEWORK));
    configuration.put("org.osgi.framework.storage.clean", "onFirstInit");
    configuration.put("org.osgi.framework.storage", this.osgiRuntimeFolder.getPath());
    configuration.put("felix.embedded.execution", "true");
    configuration.put("org.osgi.service.http.port", "6666");
    configuration.put("felix.cm.dir", new File(this.pluginsFolder.getParent(), this.CM_DIR).getPath());

    configuration.put("org.osgi.framework.system.packages.extra",
        "com.valbevan.fusionreactor.logging," +
            "com.valbevan.osgi.cominf," +
            "com.valbevan.fusionreactor.osgi," +
            "com.valbevan.fusionreactor.plugin"
    );

    return configuration;
  }

  /**
   * Logs framework name, version, current level and start time, then one line per installed bundle
   * with its id, decoded state, bundle start level, symbolic name and version.
   */
  private void dumpFramework(final String reason) {
    this.log("--------------------------------------------------------------------------------------");
    this.log("Framework Dump : " + reason);
    this.log("--------------------------------------------------------------------------------------");
    this.log("Framework:           " + getFrameworkName() + " " + getFrameworkVersion());
    this.log("Framework Level:     " + getStartLevelService().getStartLevel());
    this.log("Started:             " + getStartupTime());
    Bundle[] allBundles = this.fwk.getBundleContext().getBundles();
    for (int i = 0; i < allBundles.length; i++) {
      this.log("   " + (i < 10 ? " " : "") + allBundles[i].getBundleId() + ": " + FrameworkHost.decodeState(allBundles[i].getState()) + " " + getStartLevelService().getBundleStartLevel(allBundles[i]) + " " + allBundles[i].getSymbolicName() + " (" + allBundles[i].getVersion() + ")");
    }
    this.log("--------------------------------------------------------------------------------------");
  }

  /**
   * OSGi bundle states are single bits (UNINSTALLED 0x01, INSTALLED 0x02, RESOLVED 0x04, STARTING
   * 0x08, STOPPING 0x10, ACTIVE 0x20), each tested on its own: 0x20 gives "ACTIVE" and 0x24 gives
   * "RESOLVED ACTIVE".
   */
  public static String decodeState(int state) {
    StringBuffer stateBuf = new StringBuffer();

    if ((state & Bundle.UNINSTALLED) == Bundle.UNINSTALLED) {
      stateBuf.append("UNINSTALLED ");
    }
    if ((state & Bundle.INSTALLED) == Bundle.INSTALLED) {
      stateBuf.append("INSTALLED ");
    }
    if ((state & Bundle.RESOLVED) == Bundle.RESOLVED) {
      stateBuf.append("RESOLVED ");
    }
    if ((state & Bundle.STARTING) == Bundle.STARTING) {
      stateBuf.append("STARTING ");
    }
    if ((state & Bundle.STOPPING) == Bundle.STOPPING) {
      stateBuf.append("STOPPING ");
    }
    if ((state & Bundle.ACTIVE) == Bundle.ACTIVE) {
      stateBuf.append("ACTIVE ");
    }

    // Drops the trailing space left by the last appended name.
    stateBuf.deleteCharAt(stateBuf.length() - 1);

    return stateBuf.toString();
  }

  /**
   * Licensing is stopped before the framework; waitForStop(0) blocks with no timeout. Exceptions
   * are printed and "Framework stopped." is logged either way.
   */
  public void shutdown() {
    log("Framework stopping.");
    if (this.fls != null) {
      this.fls.stopLicensing();
    }
    try {
      this.fwk.stop();
      try {
        this.fwk.waitForStop(0);
      } catch (InterruptedException e) {
        e.printStackTrace();  //TODO: Extend logging here.
      }
    } catch (BundleException e) {
      e.printStackTrace();  //TODO: Extend logging here.
    }
    log("Framework stopped.");
  }

  @Override
  public String getFrameworkName() {
    return this.fwk.getSymbolicName();
  }

  @Override
  public String getFrameworkVersion() {
    return this.fwk.getVersion().toString();
  }

  @Override
  public int getFrameworkStartLevel() {
    return this.getStartLevelService().getStartLevel();
  }

  /**
   * Looks the StartLevel service up by name on every call rather than caching it.
   */
  StartLevel getStartLevelService() {
    ServiceReference sr =
        this.fwk.getBundleContext().getServiceReference("org.osgi.service.startlevel.StartLevel");
    return (StartLevel) this.fwk.getBundleContext().getService(sr);
  }

  @Override
  public Date getStartupTime() {
    return this.startup;
  }

  /**
   * Follows the META-INF/services convention: the first non-blank line not starting with # is
   * taken as a class name and created through its no-argument constructor. A missing resource or
   * no such line ends in the thrown exception.
   */
  private static FrameworkFactory getFrameworkFactory() throws Exception {

    URL url =
        (classFrameworkHost == null ? (classFrameworkHost = classForName("com.valbevan.fusionreactor.osgi.fwh.FrameworkHost")) : classFrameworkHost).getClassLoader()
            .getResource("META-INF/services/org.osgi.framework.launch.FrameworkFactory");
    if (null != url) {
      BufferedReader br = new BufferedReader(new InputStreamReader(url.openStream()));
      try {
        for (String s = br.readLine(); null != s; s = br.readLine()) {
          s = s.trim();
          // Try to load first non-empty, non-commented line.
          if (s.length() > 0 && s.charAt(0) != '#') {
            return (FrameworkFactory) Class.forName(s).newInstance();
          }
        }
      } finally {
        if (null != br) {
          br.close();
        }
      }
    }
    throw new Exception("Could not find framework factory.");
  }

  @Override
  public void log(String message) {
    // The host's log methods add a fixed tag in front of each message and delegate to the
    // threshold logger built in the constructor.
    this.log.log("FusionReactor FW: " + message);
  }

  @Override
  public void log(Throwable t, String message) {
    this.log.log(t, "FusionReactor FW: " + message);
  }

  @Override
  public void log(Level level, String message, Throwable t) {
    this.log.log(level, "FusionReactor FW: " + message, t);
  }

  @Override
  public void setLevel(Level levelName) {
    this.log.setLevel(levelName);
  }

  /**
   * Clearing first means a repeated initialize replaces the lists instead of appending duplicates.
   */
  private void initializeBundleList() {
    this.pluginBundles.clear();
    this.autoStartBundles.clear();

    initializeFromFolder(LEVEL_AUTOSTART, "Autostart", this.osgiAutoStartBundles, this.autoStartBundles);
    initializeFromFolder(LEVEL_DEFPLUGIN, "Plugins", this.pluginsFolder, this.pluginBundles);
  }

  /**
   * Only names ending in lower-case ".jar" are taken, so "x.JAR" is skipped. A jar without a
   * manifest is logged and left out; each other jar is wrapped with the given start level, class
   * label and file URL.
   */
  private void initializeFromFolder(int startLevel, String startClass, File folder, List<BundleWrapper> targetList) {
    File[] candidates = folder.listFiles(new FilenameFilter() {
      public boolean accept(File dir, String name) {
        return name.endsWith(".jar");
      }
    });
    BundleWrapper wrapper = null;
    Map<String, String> manifest = null;

    for (int i = 0; i < candidates.length; i++) {
      manifest = getManifestProperties(candidates[i]);
      if (null == manifest) {
        this.log("WARNING: This file is being dropped because it is not a valid jar or bundle. (No manifest) " + candidates[i]);
      } else {
        wrapper = null;
        try {
          // The location is the jar's file URL string, such as file:/i/plugins/x.jar;
          // installBundle receives it later and isInstalled compares against it.
          wrapper = new BundleWrapper(null, manifest, startLevel, startClass, candidates[i].toURI().toURL().toString());
        } catch (MalformedURLException e) {
        }
        targetList.add(wrapper);
      }
    }
  }

  /**
   * Copies the manifest's main attributes into a string map; returns null when the jar has no
   * manifest or cannot be read. try-with-resources closes the jar.
   */
  public static Map<String, String> getManifestProperties(final File file) {
    Map<String, String> retMap = null;
    try (JarFile jf = new JarFile(file)) {
      Manifest mf = jf.getManifest();
      if (mf == null) {
        return null;
      }
      Attributes attrs = mf.getMainAttributes();

      retMap = new HashMap<String, String>();

      for (final Iterator<Map.Entry<Object, Object>> entries = attrs.entrySet()
          .iterator(); entries.hasNext(); ) {
        final Map.Entry<Object, Object> entry = entries.next();
        final Attributes.Name name = (Attributes.Name) entry.getKey();

        retMap.put(name.toString(), entry.getValue()
            .toString());
      }
    } catch (IOException e) {
      System.err.println("Couldn't load manifest from file " + file);
      retMap = null;
    }
    return retMap;
  }

  /**
   * Installs each wrapper by location. A jar without a symbolic name is uninstalled as non-OSGi.
   * With the duplicate check, the older of two same-name bundles is uninstalled. A survivor gets
   * its start level and is started unless inhibited, in which case it stays installed and is
   * listed as inhibited. A BundleException is logged and the loop continues.
   */
  private void installBundles(List<BundleWrapper> bundles, boolean checkForDuplicates) {
    Bundle newlyInstalledBundle = null;
    inhibitedBundles = new ArrayList<Bundle>();

    if (bundles.size() == 0) {
      this.log("  * None.");
      return;
    }
    for (int i = 0; i < bundles.size(); i++) {
      BundleWrapper bundle = bundles.get(i);
      try {
        newlyInstalledBundle = this.fwk.getBundleContext().installBundle(bundle.getLocation()
            .toString());
        if (null == newlyInstalledBundle.getSymbolicName()) {
          this.log("   " + (i < 10 ? " " : "") + i + ": " + bundle.toString());
          this.log.log(Level.WARNING,
              "WARNING: This jar is being dropped because it is not an OSGi bundle. " + newlyInstalledBundle.getLocation(),
              null);
          newlyInstalledBundle.uninstall();
        } else if (checkForDuplicates) {
          // A header value of "true" or anything else other than "false" exempts the bundle from
          // version comparison, so system bundles never replace or get replaced.
          if ((null == newlyInstalledBundle.getHeaders()
              .get(FrameworkHost.MANIFEST_FR_SYSTEM)) || (newlyInstalledBundle.getHeaders()
              .get(FrameworkHost.MANIFEST_FR_SYSTEM)
              .equals(Boolean.FALSE.toString()))) {
            Bundle[] installedBundles = this.fwk.getBundleContext()
                .getBundles();
            for (int j = 0; j < installedBundles.length; j++) {
              Bundle installedBundle = installedBundles[j];
              // Identity comparison so the newly installed bundle is not compared with itself.
              if (installedBundle != newlyInstalledBundle) {
                if (installedBundle.getSymbolicName()
                    .equals(newlyInstalledBundle.getSymbolicName())) {
                  int existingVersion = installedBundle.getVersion()
                      .compareTo(newlyInstalledBundle.getVersion());
                  // compareTo decides the survivor: existing 1.3.0 against new 1.3.0 gives 0 and
                  // the newcomer is dropped; existing 1.2.0 against new 1.3.0 is negative and the
                  // existing bundle is uninstalled.
                  if (existingVersion >= 0) {
                    this.log("   " + (i < 10 ? " " : "") + i + ": " + bundle.toString());
                    this.log.log(Level.WARNING,
                        "WARNING: This bundle is being dropped because a newer or equal version has already been loaded. " + newlyInstalledBundle.toString(),
                        null);
                    newlyInstalledBundle.uninstall();
                  } else {
                    this.log("   " + (i < 10 ? " " : "") + i + ": " + bundle.toString());
                    this.log.log(Level.WARNING,
                        "WARNING: Already-installed bundle is being dropped because a newer version is being installed. " + installedBundle.toString() + "",
                        null);
                    installedBundle.uninstall();
                  }
                }
              }
            }
          }
        }

        // Re-reads the state because the branches above may have uninstalled the newcomer.
        if (newlyInstalledBundle.getState() != Bundle.UNINSTALLED) {
          if (!this.isInhibited(newlyInstalledBundle)) {
            this.getStartLevelService()
                .setBundleStartLevel(newlyInstalledBundle, bundle.getStartLevel());
            // The wrapper records the OSGi bundle only when it is started, and
            // uninstallUnauthorizedBundles later reads it.
            bundle.setOSGIBundle(newlyInstalledBundle);
            newlyInstalledBundle.start();
          } else {
            this.inhibitedBundles.add(newlyInstalledBundle);
          }
        }
      } catch (BundleException e) {
        this.log("   " + (i < 10 ? " " : "") + i + ": " + bundle.toString());
        this.log("    -> Failed: " + e.getMessage());
        e.printStackTrace();
      }
    }
  }

  /**
   * Splits the comma list and matches each entry case-insensitively without trimming, so "
   * Enterprise" after a comma never matches. Universal fits every platform; with ourType 2,
   * "Enterprise,Standard" matches on its second entry.
   */
  private boolean checkPlatforms(int ourType, String bundleType) {
    String[] splits = bundleType.split(",");
    for (int i = 0; i < splits.length; i++) {
      if (splits[i].equalsIgnoreCase("Universal")) {
        return true;
      }
      if ((ourType == 0) && (splits[i].equalsIgnoreCase("FRAM"))) {
        return true;
      }
      if ((ourType == 1) && (splits[i].equalsIgnoreCase("Enterprise"))) {
        return true;
      }
      if ((ourType == 2) && (splits[i].equalsIgnoreCase("Standard"))) {
        return true;
      }
    }
    return false;
  }

  @Override
  public void startBundle(String symbolic) {
    Bundle requiredBundle = this.findBundle(symbolic);
    if (null == requiredBundle) {
      this.log(Level.WARNING,
          "Could not locate bundle " + symbolic,
          null);
      return;
    }
    try {
      // The inhibition flag is cleared and persisted before start, so it stays cleared even if
      // start throws.
      this.setInhibited(requiredBundle, false);
      requiredBundle.start();
    } catch (BundleException e) {
      this.log(Level.WARNING, "Bundle " + symbolic + " throw exception during stop", e);
      e.printStackTrace();
    }
  }

  @Override
  public void stopBundle(String symbolic) {
    Bundle requiredBundle = this.findBundle(symbolic);
    if (null == requiredBundle) {
      this.log(Level.WARNING,
          "Could not locate bundle " + symbolic,
          null);
      return;
    }
    try {
      // stop(0) is a persistent stop; together with the stored flag, later installs leave this
      // bundle unstarted.
      this.setInhibited(requiredBundle, true);
      requiredBundle.stop(0);
    } catch (BundleException e) {
      this.log(Level.WARNING, "Bundle " + symbolic + " throw exception during stop", e);
      e.printStackTrace();
    }
  }

  private List<Bundle> getInhibitedBundlesInternal() {
    // Returns a copy so callers cannot change the host's list.
    return new ArrayList<Bundle>(this.inhibitedBundles);
  }

  @Override
  public List<BundleWrapper> getInhibitedBundles() {
    List<Bundle> bundles = this.getInhibitedBundlesInternal();
    List<BundleWrapper> wrappedBundles = new ArrayList<BundleWrapper>();
    for (int i = 0; i < bundles.size(); i++) {
      Bundle currentBundle = bundles.get(i);
      BundleWrapper wrappedBundle = null;
      // Wrappers for inhibited bundles carry start level -1 and no start class, since only the
      // bundle and its location are known here.
      wrappedBundle = new BundleWrapper(currentBundle,
          -1,
          (String) null,
          currentBundle.getLocation());
      wrappedBundles.add(wrappedBundle);
    }
    return wrappedBundles;
  }

  /**
   * Asks ConfigurationAdmin for the record under PID_FWH; on first use stores an empty Hashtable
   * so later reads find properties. Throws if the service is missing or the lookup fails.
   */
  private Dictionary getConfigurationDictionary() throws Exception {
    Dictionary properties = null;
    ServiceReference configService = this.fwk.getBundleContext()
        .getServiceReference((classConfigurationAdmin == null ? (classConfigurationAdmin = classForName("org.osgi.service.cm.ConfigurationAdmin")) : classConfigurationAdmin).getName());
    ConfigurationAdmin config =
        (ConfigurationAdmin) this.fwk.getBundleContext().getService(configService);
    Configuration configuration;

    if (null == config) {
      throw new Exception("ConfigurationAdmin service is not available - bundle inhibit status not set.");
    }
    try {
      configuration = config.getConfiguration(PID_FWH, null);
    } catch (IOException e) {
      throw new Exception("Couldn't retrieve our configuration from OSGi.", e);
    }
    properties = configuration.getProperties();
    if (null == properties) {
      this.log.log("Configuration properties for the FrameworkHost are being initialized for the first time.");
      properties = new Hashtable<Object, Object>();
      configuration.update(properties);
    }
    return properties;
  }

  /**
   * Updates the in-memory list without duplicates, then reads the inhibitions file, sets this
   * bundle's key and rewrites the whole file.
   */
  private void setInhibited(Bundle requiredBundle, boolean inhibit) {
    Properties properties = null;

    if (inhibit) {
      if (!this.inhibitedBundles.contains(requiredBundle)) {
        this.inhibitedBundles.add(requiredBundle);
      }
    } else {
      this.inhibitedBundles.remove(requiredBundle);
    }

    try {
      properties = this.readInhibitProperties();
    } catch (Exception e) {
      this.log.log(Level.WARNING,
          "Could not obtain our OSGi properties dictionary.  Bundle inhibit state not changed: " + requiredBundle,
          e);
      e.printStackTrace();
    }
    properties.put(INHIBIT_KEY + requiredBundle.getSymbolicName(), Boolean.toString(inhibit));
    this.writeInhibitProperties(properties);
  }

  /**
   * A missing key counts as not inhibited, and only the exact string "true" counts as inhibited.
   */
  private boolean isInhibited(String symbolicName) {
    Properties properties = null;

    try {
      properties = this.readInhibitProperties();
    } catch (Exception e) {
      this.log.log(Level.WARNING,
          "Could not obtain our OSGi properties dictionary to check inhibit status of " + symbolicName,
          e);
      e.printStackTrace();
      return false;
    }
    if (properties.get(INHIBIT_KEY + symbolicName) == null) {
      return false;
    }
    return properties.get(INHIBIT_KEY + symbolicName)
        .equals(Boolean.TRUE.toString());
  }

  private boolean isInhibited(Bundle requiredBundle) {
    return this.isInhibited(requiredBundle.getSymbolicName());
  }

  /**
   * A missing or unreadable file yields empty Properties, which makes every bundle count as not
   * inhibited.
   */
  private Properties readInhibitProperties() {
    if (this.FILE_INHIBITS.exists()) {
      FileInputStream fis = null;
      try {
        fis = new FileInputStream(this.FILE_INHIBITS);
        Properties props = new Properties();
        props.load(fis);
        return props;
      } catch (Exception e) {
        e.printStackTrace();
        return new Properties();
      } finally {
        if (fis != null) {
          try {
            fis.close();
          } catch (IOException e) {
            e.printStackTrace();
          }
        }
      }
    }
    return new Properties();
  }

  private void writeInhibitProperties(final Properties properties) {
    FileOutputStream fos = null;
    try {
      // Opened without append, so the file is replaced with the full set of keys each time.
      fos = new FileOutputStream(this.FILE_INHIBITS, false);
      properties.store(fos, "FrameworkHost Bundle Inhibitions");
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      if (fos != null) {
        try {
          fos.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
  }

  /**
   * Returns the first bundle in getBundles order whose symbolic name matches exactly; with several
   * versions installed only that first one is seen.
   */
  private Bundle findBundle(String symbolic) {
    Bundle[] bundles = this.fwk.getBundleContext().getBundles();
    for (int i = 0; i < bundles.length; i++) {
      if (bundles[i].getSymbolicName().equals(symbolic)) {
        return bundles[i];
      }
    }
    return null;
  }

  @Override
  public int getFrameworkLevel() {
    return this.getStartLevelService().getStartLevel();
  }

  @Override
  public Map<String, String> getFrameworkProperties() {
    // Returns the live configuration map that was handed to the framework factory.
    return this.configuration;
  }

  @Override
  public int getPlatformType() {
    return this.platformType;
  }

  /**
   * Inverse of getPlatformType(String); any other code yields a label such as "Unknown (7)".
   */
  public static String platformTypeToString(int platform) {
    String retStr = null;

    switch (platform) {
      case 0:
        retStr = "FRAM";
        break;
      case 1:
        retStr = "Enterprise";
        break;
      case 3:
        retStr = "Universal";
        break;
      case 2:
        retStr = "Standard";
        break;
      default:
        retStr = "Unknown (" + platform + ")";
    }
    return retStr;
  }

  /**
   * Exact, case-sensitive match, unlike checkPlatforms; any other string gives -1.
   */
  public static int getPlatformType(final String pt) {
    if (pt.equals("FRAM")) {
      return 0;
    } else if (pt.equals("Enterprise")) {
      return 1;
    } else if (pt.equals("Standard")) {
      return 2;
    } else if (pt.equals("Universal")) {
      return 3;
    } else {
      return -1;
    }
  }

  @Override
  public synchronized void licenseChanged(int newPlatformType) {
    this.log.log("Licensing has changed from " + platformTypeToString(this.platformType) + " to " + platformTypeToString(newPlatformType) + " - the framework is being resynchronized");
    this.licenceChange_Shutdown(newPlatformType);
    this.licenseChange_Startup(newPlatformType);
    this.platformType = newPlatformType;
  }

  /**
   * Wraps every installed bundle only to read its platform list; a bundle that does not fit the
   * new type is stopped and then uninstalled, and failures are logged per bundle.
   */
  private void licenceChange_Shutdown(int newPlatformType) {
    Bundle[] allBundles = this.fwk.getBundleContext().getBundles();
    BundleWrapper bw;

    for (Bundle bundle : allBundles) {
      bw = new BundleWrapper(bundle,
          FrameworkHost.LEVEL_DEFPLUGIN,
          "Plugins",
          bundle.getLocation());
      if (!this.checkPlatforms(newPlatformType, bw.getBundlePlatformType())) {
        this.log.log("FrameworkHost: Dropped - This bundle is being dropped because none of its platform types (" + bw.getBundlePlatformType() + ") are appropriate for the new platform type (" + FrameworkHost.platformTypeToString(newPlatformType) + ").  [" + bundle.getLocation() + "]");
        try {
          bundle.stop();
          bundle.uninstall();
        } catch (BundleException e) {
          this.log.log("FrameworkHost:  -- Bundle could not be dropped from the framework: " + e.getMessage());
          e.printStackTrace();
        }
      }
    }
  }

  /**
   * Rescans both folders into one list. It installs and starts each jar that is not yet installed
   * at the same location, fits the new type and is not inhibited.
   */
  private void licenseChange_Startup(int newPlatformType) {
    List<BundleWrapper> bundles = new ArrayList<BundleWrapper>();
    Bundle newBundle;

    FrameworkHost.this.initializeFromFolder(FrameworkHost.LEVEL_AUTOSTART, "Autostart", this.osgiAutoStartBundles, bundles);
    FrameworkHost.this.initializeFromFolder(FrameworkHost.LEVEL_DEFPLUGIN, "Plugins", this.pluginsFolder, bundles);
    for (BundleWrapper bw : bundles) {
      if (!this.isInstalled(bw.getLocation())) {
        if (this.checkPlatforms(newPlatformType, bw.getBundlePlatformType())) {
          if (!this.isInhibited(bw.getSymbolicName())) {
            this.log.log("FrameworkHost: Starting - This bundle is being started because one of its platform types (" + bw.getBundlePlatformType() + ") is appropriate for the new platform type (" + FrameworkHost.platformTypeToString(newPlatformType) + ").  [" + bw.getLocation() + "]");
            try {
              newBundle = this.fwk.getBundleContext().installBundle(bw.getLocation());
              newBundle.start();
            } catch (BundleException e) {
              this.log.log("FrameworkHost:  -- Bundle could not be installed into the framework: " + e.getMessage());
              e.printStackTrace();
            }
          }
        }
      }
    }
  }

  /**
   * Compares location strings exactly; both install paths build them from the same file URL form,
   * so a jar installed at startup is recognised here.
   */
  private boolean isInstalled(String location) {
    Bundle[] allBundles = this.fwk.getBundleContext().getBundles();
    for (Bundle bundle : allBundles) {
      if (bundle.getLocation().equals(location)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Class objects cached on first use by the null-checking expressions at each registration and
   * lookup.
   */
  static Class classJavaUtilMap;
  static Class classIFrameworkHost;
  static Class classIFrameworkLicenseCallback;
  static Class classILog;
  static Class classIFrameworkLicenseService;
  static Class classStartLevel;
  static Class classFrameworkHost;
  static Class classConfigurationAdmin;

  /**
   * Turns ClassNotFoundException into an unchecked NoClassDefFoundError that keeps the original as
   * its cause.
   */
  static Class classForName(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException notFound) {
      throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(notFound);
    }
  }
}
