/*
 * Embeds an OSGi framework for the agent and drives its lifecycle. The constructor records the
 * installation paths, lists the agent jar's entries and builds a level-filtered logger.
 * initialize() merges the configuration bundled in the agent jar with an optional file on disk,
 * then creates and inits the framework and installs the bundles found on disk and inside the jar.
 * startup() starts the framework at a low start level, registers the host services, gets a license
 * service, uninstalls bundles not allowed for the licensed platform, and then raises the framework
 * to its full start level. Calls must come in the order constructor, initialize, startup;
 * licenseChanged does nothing until startup has finished, and bundle inhibition is kept both in a
 * properties file under conf and in system properties.
 */
package com.valbevan.fusionreactor.osgi.fwh;

import com.valbevan.fusionreactor.api.FRAPI;
import com.valbevan.fusionreactor.api.IVersion;
import com.valbevan.fusionreactor.osgi.fwh.common.ILog;
import com.valbevan.fusionreactor.osgi.fwh.impl.FusionReactorAgentVersion;
import com.valbevan.fusionreactor.osgi.fwh.impl.HtmlCacheThread;
import com.valbevan.fusionreactor.osgi.fwh.impl.InstrumentationProviderImpl;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.instrument.Instrumentation;
import java.net.URL;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.logging.Level;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleException;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.startlevel.StartLevel;

/**
 * Acts both as the host API offered to bundles and as the callback the license service notifies
 * about platform changes; startup registers this one instance under both interfaces.
 */
public class FrameworkHost implements IFrameworkHost, IFrameworkLicenseCallback {
    public static final String MANIFEST_FR_SYSTEM = "FusionReactor-System";

    /**
     * Manifest header declaring the platforms for which this bundle should be included, valid values can be FRAM, Enterprise, Standard or Universal
     */
    public static final String MANIFEST_FR_PLATFORM = "FusionReactor-Platform";

    /**
     * Installation root against which the runtime storage, conf, plugins, osgi/env/bundle and
     * cmconfig folders are all resolved.
     */
    private File rootFolder;

    /**
     * Framework storage directory (root/osgi/env/runtimefw), forced into every configuration map
     * that readConfiguration or loadDefaultConfiguration builds.
     */
    private File osgiRuntimeFolder;

    /**
     * The root/conf folder, which holds reactor.conf and the bundle inhibitions file.
     */
    private File instanceConfigFolder;

    /**
     * Log writing to the print writer supplied to the constructor.
     */
    private ILog log;

    /**
     * pid of this class for use with the OSGi ConfigurationAdmin service
     */
    public static final String PID_FWH = "com/valbevan/fusionreactor/osgi/fwh/FrameworkHost";

    /**
     * Prefix which identifies the inhibit property
     */
    public static final String INHIBIT_KEY = "INHIBIT_";

    /**
     * File name, inside instanceConfigFolder, that FILE_INHIBITS is built from in the constructor.
     */
    public static final String FILENAME_INHIBITS = "bundle-inhibitions.properties";

    /**
     * File to which persisted bundle inhibition information is stored using the FrameworkHost.<br/>
     * A Java properties file where keys are symbolic bundle names with the above {@link FrameworkHost#INHIBIT_KEY} prefix
     * and values of <code>"true"</code> for inhibited bundles and <code>"false"</code> for uninhibited ones.
     */
    public File FILE_INHIBITS;

    /**
     * The OSGi Framework which holds all bundles within FusionReactor
     */
    private Framework fwk;

    /**
     * The start level at which the framework begins, before licensing has been established.
     */
    private int initialLevel = 2;

    /**
     * Set when startup() begins; null before that, so getStartupTime returns null until startup
     * has run.
     */
    private Date startup;

    /**
     * Merged configuration that is passed to newFramework and returned, not copied, by
     * getFrameworkProperties.
     */
    private Map<String, String> configuration;

    /**
     * The type of platform that is currently licensed.
     */
    private int platformType;
    /**
     * License service obtained during startup; it stays null when startup returns early because no
     * single matching service exists, which is why shutdown checks it before use.
     */
    private IFrameworkLicenseService fls;

    /**
     * The OSGi start level of the framework itself.
     */
    public static final int LEVEL_FRAMEWORK = 10;

    /**
     * The start level for bundles that are to be available shortly after startup
     */
    public static final int LEVEL_AUTOSTART = 2;

    /**
     * The start level for system-critical bundles.
     */
    public static final int LEVEL_SYSTEM = 4;

    /**
     * The start level for plugin bundles.
     */
    public static final int LEVEL_DEFPLUGIN = 6;

    /**
     * Bundles to be started at LEVEL_AUTOSTART, filled by initializeBundleList with the filesystem
     * entries first and the jar entries after them.
     */
    private List<BundleWrapper> autoStartBundles = new ArrayList<BundleWrapper>();

    /**
     * Bundles to be started at LEVEL_DEFPLUGIN, filled in the same disk-then-jar order as the
     * autostart list.
     */
    private List<BundleWrapper> pluginBundles = new ArrayList<BundleWrapper>();

    /**
     * Configuration file name, looked up both as a resource in the agent jar and under root/osgi.
     */
    private static final String OSGI_CONFIG_FILE = "fr-osgi.conf";
    /**
     * Configuration key whose value must be accepted by Level.parse, for example "FINE" or "500",
     * or initialize throws IllegalArgumentException.
     */
    private static final String CONFIG_LOGLEVEL = "fusionreactor.osgi.loglevel";

    /**
     * Configuration keys for the HTTP service; initialize fills them from the registry's
     * instance_info only when the merged configuration lacks them.
     */
    private static final String SERVICE_HTTP_PORT = "org.osgi.service.http.port";
    private static final String SERVICE_HTTP_HOST = "org.apache.felix.http.host";

    /**
     * Name of the Felix Configuration Management directory
     */
    private static final String CM_DIR = "cmconfig";

    /**
     * System property prefix for inhibition: a property named fr.osgi.inhibit.a.b inhibits the
     * bundle with symbolic name a.b, whatever the property's value.
     */
    private static final String INHIBIT_PROPERTIES_PREFIX = "fr.osgi.inhibit.";

    /**
     * Shared launch map; the constructor reads its instance_info and manifest maps and startup
     * reads the Instrumentation stored under "instrumentation".
     */
    private Map<String, Object> registry;

    /**
     * The bundles that are currently inhibited.
     */
    private List<Bundle> inhibitedBundles = new ArrayList<Bundle>();

    /**
     * Instance name taken from the registry's instance_info map and passed to the license service.
     */
    private String instanceName;

    /**
     * Classloader which loads classes from fusionreactor.jar
     */
    private ClassLoader agentClassLoader;

    /**
     * Names of all entries in the fusionreactor.jar file.
     */
    private Set<String> agentJarContents;

    /**
     * Version data built from the registry's manifest map; it is logged by announceVersions and
     * registered as the IVersion service.
     */
    private FusionReactorAgentVersion agentVersion;

    /**
     * Symbolic names inhibited by system properties; it is filled at the start of startup() and
     * stays null before that.
     */
    private List<String> inhibitedSymbolics;

    /**
     * Becomes true only at the end of a startup that obtained the license service and reached
     * LEVEL_FRAMEWORK; licenseChanged ignores calls until then.
     */
    private boolean started = false;

    /**
     * FrameworkHost constructor
     *
     * @param rootFolder      The root installation folder (e.g. <code>/opt/fusionreactor</code>).
     * @param agentClassLoader The class loader which loads classes from fusionreactor.jar.
     * @param registry        The registry containing important information about the running platform.
     * @param logPrinter      The {@link PrintWriter} for log output (e.g <code>System.err</code>), must not be <code>null</code>.
     *
     * @throws IOException                   An error occurred reading the jar file.
     */
    public FrameworkHost(final File rootFolder , ClassLoader agentClassLoader , final Map<String, Object> registry , final PrintWriter logPrinter) throws IOException {
        // The constructor needs registry to hold an instance_info map and a manifest map; a
        // missing map ends in a NullPointerException before the logger is built.
        this.rootFolder = rootFolder;
        this.agentClassLoader = agentClassLoader;
        // Listing the jar here means that an agent class loader whose Agent.class is not inside a
        // jar fails construction with an IOException.
        agentJarContents = getJarContents(agentClassLoader);
        osgiRuntimeFolder = new File(rootFolder,"osgi/env/runtimefw");
        this.registry = registry;
        this.instanceName = (String) ((Map<String, Object>) registry.get("instance_info")).get("instanceName");
        this.agentVersion = new FusionReactorAgentVersion((Map<String, Object>) registry.get("manifest"));
        FRAPI.setSharedMap(registry);

        this.instanceConfigFolder = new File(rootFolder,"conf");

        this.FILE_INHIBITS = new File(instanceConfigFolder,FILENAME_INHIBITS);

        if (logPrinter == null) {
            throw new NullPointerException("A print writer must be supplied for framework log output.");
        }

        // Logger that drops messages below its threshold, which starts at INFO and can be changed
        // through setLevel or the configured log level.
        log = new ILog() {
            private Level lvl = Level.INFO;

            public void setLevel(final Level level) {
                lvl = level;
            }

            public void log(final Level lev , final String message , final Throwable t) {
                // Compares the numeric level values: with an INFO (800) threshold, WARNING (900)
                // is printed while FINE (500) is dropped.
                if (lev.intValue() >= lvl.intValue()) {
                    logPrinter.println((lev == null ? Level.INFO : lev) + " FusionReactor FW: " + message + " " + (t == null ? "" : t.getMessage()));

                    // Flushes the message line before the stack trace, which is printed on the
                    // same writer.
                    logPrinter.flush();

                    if (t != null) t.printStackTrace(logPrinter);

                }
            }

            public void log(final Throwable t , final String message) {
                log(Level.WARNING, message, t);
            }

            public void log(final String message) {
                // Logs at the current threshold itself, so a plain message always passes the
                // filter whatever the level is set to.
                log(lvl, message, null);
            }

            public void log(final Level level , final String message) {
                log(level, message, null);
            }
        };
    }

    /**
     * Must run once before startup(); it builds the framework, so every later use of fwk depends
     * on it.
     */
    public void initialize() throws Exception {
        try {
            // Calling run() directly performs the cache work synchronously on this thread, before
            // any configuration is read.
            HtmlCacheThread cacheThread = new HtmlCacheThread(agentClassLoader,agentJarContents,registry);
            cacheThread.run();

            log("Initializing framework.");
            File osgiConf = new File(rootFolder,"osgi/"+OSGI_CONFIG_FILE);

            // The base configuration comes from the resource in the agent jar; the on-disk file,
            // when it exists, overrides any matching keys through putAll.
            configuration = readConfiguration(agentClassLoader.getResourceAsStream("com.valbevan.fusionreactor.resources/osgi/" + OSGI_CONFIG_FILE));

            if (osgiConf.exists()) configuration.putAll(readConfiguration(osgiConf));

            if (configuration.containsKey(CONFIG_LOGLEVEL)) {
                log.setLevel(Level.parse(configuration.get(CONFIG_LOGLEVEL)));
                log.log("Logging at level " + Level.parse(configuration.get(CONFIG_LOGLEVEL)));
            }

            String servicePort = null;

            // The HTTP host is copied from instance_info's instance.address only when the
            // configuration does not set one; any exception here, such as a failed cast, leaves
            // the host unset.
            if (!configuration.containsKey(SERVICE_HTTP_HOST)) {
                try {
                    servicePort = (String) ((Map<String, String>) registry.get("instance_info")).get("instance.address");
                    if (servicePort != null) {
                        configuration.put(SERVICE_HTTP_HOST,servicePort);
                    }
                }
                catch (Exception e) {
                }
            }

            // With no configured port and no instance.port, or if reading instance_info throws,
            // the HTTP service is disabled and its port set to -1; otherwise the instance port is
            // used.
            if (!configuration.containsKey(SERVICE_HTTP_PORT)) {
                servicePort = null;
                try {
                    servicePort = (String) ((Map<String, String>) registry.get("instance_info")).get("instance.port");
                    if (servicePort==null) {
                        configuration.put("org.apache.felix.http.enable","false");
                        configuration.put(SERVICE_HTTP_PORT,"-1");
                    }
                    else {
                        configuration.put(SERVICE_HTTP_PORT,servicePort);
                    }
                }
                catch (Exception e) {
                    try {
                        configuration.put("org.apache.felix.http.enable","false");
                        configuration.put(SERVICE_HTTP_PORT,"-1");
                    }
                    finally {
                        // Logged in the finally block, so the message appears even though the
                        // fallback values were stored; servicePort may still be null here.
                        log.log("Unable to set "+SERVICE_HTTP_PORT+" to "+servicePort);
                    }
                }
            }

            FrameworkFactory factory = getFrameworkFactory();

            // Overrides any configured beginning level with initialLevel (2), so the first start()
            // activates only bundles at level 2 or lower; startup raises the level to 10
            // afterwards.
            configuration.put("org.osgi.framework.startlevel.beginning", String.valueOf(initialLevel));

            fwk = factory.newFramework(configuration);

            // init() without start() gives a usable bundle context, so bundles can be installed
            // before any of them run.
            fwk.init();

            initializeBundleList();
        } catch (final IOException e) {
            e.printStackTrace();
        }

        announceVersions();

        // debugging:  if DUMP_BUNDLES is a property, then dump all bundles found.
        if (System.getProperty("DUMP_BUNDLES") != null) {
            dumpBundleList(autoStartBundles,"AutoStart Bundles");
            dumpBundleList(pluginBundles,"Plugin/System Bundles");
        }
    }

    /**
     * Logs a banner with the agent version, build number, revision, optional branch and build time
     * taken from agentVersion.
     */
    private void announceVersions() {
        log("--------------------------------------------------------------------------------------");
        log("FusionReactor - Copyright (C) Intergral GmbH. All Rights Reserved");
        String branch = agentVersion.getSubversionBranch();

        // A branch of "trunk" adds nothing to the revision line; any other branch, for example
        // "x", is appended as ".x".
        if (branch.equals("trunk")) {
            branch = "";
        }
        else {
            branch = "." + branch;
        }

        log("Revision:  " + agentVersion.getVersion() + " fusionreactor." + agentVersion.getBuildNumber() + "." + agentVersion.getSubversionRevision() + branch);
        // Uses the US locale so day and month names are English whatever the default locale is,
        // and the GMT zone so the time matches the literal suffix.
        SimpleDateFormat gmtFrmt = new SimpleDateFormat("E, d MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        gmtFrmt.setTimeZone(TimeZone.getTimeZone("GMT"));
        log("Date    :  " + gmtFrmt.format(agentVersion.getBuildTime()));
        log("--------------------------------------------------------------------------------------");
    }

    /**
     * A simple utility method for dumping the contents of a bundle list to the logs.
     *
     * @param bundleList The list to be dumped
     */
    private void dumpBundleList(List<BundleWrapper> bundleList, String title) {
        log("  Bundle List - " + title);
        if (bundleList.size() == 0) log("   * None.");
        for (int i = 0; i < bundleList.size(); i++) {
            final BundleWrapper bundle = bundleList.get(i);

            // Indices below 10 get one extra leading space so the numbers line up in a two-digit
            // column.
            log("   " + (i < 10 ? " " : "") + i + ": " + bundle.toString());
        }
    }

    /**
     * Returns a new list holding the autostart entries followed by the plugin entries, so the
     * caller can change it without affecting either field.
     */
    public List<BundleWrapper> getAllBundles() {
        List<BundleWrapper> returnList = new ArrayList<BundleWrapper>(autoStartBundles);
        returnList.addAll(pluginBundles);
        return returnList;
    }

    /**
     * @return the autoStartBundles
     */
    public List<BundleWrapper> getAutoStartBundles() {
        // Returns the field itself, not a copy as getAllBundles does, so changes made by the
        // caller alter the host's list.
        return autoStartBundles;
    }

    /**
     * @return the pluginBundles
     */
    public List<BundleWrapper> getPluginBundles() {
        // Returns the live field, like getAutoStartBundles.
        return pluginBundles;
    }

    /**
     * Needs initialize() to have run first; each step below depends on the one before it, from
     * installation through licensing to reaching the full start level.
     */
    public void startup() throws Exception {
        startup = new Date();
        // Must be read before uninstallUnauthorizedBundles and licenseChange_Startup, which
        // consult this list through isInhibitedBySystemProperty.
        inhibitedSymbolics = getInhibitedSymbolicNames();

        log("Installing AutoStart bundles.");
        installBundles(this.autoStartBundles);

        log("Installing Plugin bundles.");
        installBundles(this.pluginBundles);

        // Publishes the launch registry as a Map service marked LaunchRegistry=true, so bundles
        // can select it with a service filter.
        if (registry != null) {
            Dictionary dict = new Hashtable();
            dict.put("LaunchRegistry", "true");
            fwk.getBundleContext().registerService(Map.class.getName(),registry,dict);
        }

        // Services are registered before fwk.start() so that bundles activated at the first start
        // level can already find the host, logger, version and instrumentation provider.
        fwk.getBundleContext().registerService(IFrameworkHost.class.getName(),this,null);
        fwk.getBundleContext().registerService(IFrameworkLicenseCallback.class.getName(),this,null);
        fwk.getBundleContext().registerService(ILog.class.getName(),(ILog)log,null);
        fwk.getBundleContext().registerService(IVersion.class.getName(),agentVersion,null);
        fwk.getBundleContext().registerService(IInstrumentationProvider.class.getName(),new InstrumentationProviderImpl((Instrumentation)registry.get("instrumentation")),null);

        log("Bootstrap: Ascending to runlevel " + initialLevel);

        // Starts the framework at the beginning level set in initialize (2), so only bundles whose
        // start level is 2 or lower activate now.
        fwk.start();

        log("Bootstrap: Runlevel " + initialLevel + " achieved.");
        
        ServiceReference[] sr; 
        // -Dfrlicense.enableLegacyLicensing=true selects the license service registered with
        // ODL=false; otherwise the one with ODL=true is required.
        if(Boolean.getBoolean("frlicense.enableLegacyLicensing")) {
        	sr = fwk.getBundleContext().getServiceReferences(IFrameworkLicenseService.class.getName(),"(ODL=false)");
        } else {
        	sr = fwk.getBundleContext().getServiceReferences(IFrameworkLicenseService.class.getName(),"(ODL=true)");
        }

        // Exactly one matching service is required; with none or several the framework is stopped
        // and started stays false, so licenseChanged remains inert.
        if (sr == null || sr.length != 1) {
            System.err.println("ERROR FusionReactor FW: The system cannot start because the license service ("+(Boolean.getBoolean("frlicense.enableLegacyLicensing")?"fr-license-service":"fusionreactor-odl-bundle")+") is not available.");
            fwk.stop();
            return;
        }

        fls = (IFrameworkLicenseService) fwk.getBundleContext().getService(sr[0]);

        File workingFolder;

        try {
            // The working folder is fr.workingdir when set, otherwise the grandparent of
            // rootFolder (for /a/b/c it is /a); any throwable, such as a root with too few
            // parents, falls back to rootFolder.
            if (System.getProperties().containsKey("fr.workingdir")) {
                workingFolder = new File((String) System.getProperty("fr.workingdir"));
            }
            else {
                workingFolder = rootFolder.getParentFile().getParentFile();
            }
        }
        catch (Throwable t) {
            workingFolder = rootFolder;
        }

        // The returned platform type is what checkPlatforms tests bundle headers against; this
        // instance is passed as the callback for later licenseChanged calls.
        platformType = fls.startLicensing(instanceName, workingFolder, true, false, this);

        log("FusionReactor platform type is: " + platformType + ", " + platformTypeToString(platformType));

        // Uninstalling happens after the platform is known but before the level is raised, so
        // disallowed bundles at levels 4 or 6 never get to start.
        uninstallUnauthorizedBundles(autoStartBundles);
        uninstallUnauthorizedBundles(pluginBundles);

        ServiceReference startLevelSR = fwk.getBundleContext().getServiceReference(org.osgi.service.startlevel.StartLevel.class.getName());

        StartLevel startLevel = (StartLevel) fwk.getBundleContext().getService(startLevelSR);

        log("Bootstrap: Ascending to runlevel " + LEVEL_FRAMEWORK);

        // setStartLevel works asynchronously, so the loop polls every 50 ms until level 10 is
        // reached; there is no timeout and interrupts are ignored.
        startLevel.setStartLevel(LEVEL_FRAMEWORK);

        while (startLevel.getStartLevel() != LEVEL_FRAMEWORK) {
            try {
                Thread.sleep(50);
            }
            catch (InterruptedException ie) {
            }
        }

        log("Bootstrap: Runlevel " + LEVEL_FRAMEWORK + " achieved.");

        if (System.getProperty("DUMP_BUNDLES") != null) {
            dumpFramework("POST-STARTUP STATUS");
        }

        started  = true;

    }

    /**
     * Collects the symbolic names from every system property key that begins with the prefix; for
     * example fr.osgi.inhibit.a.b gives a.b, and the property's value is never read.
     */
    private List<String> getInhibitedSymbolicNames() {
        final Properties allProps = System.getProperties();

        List<String> inhibitedSymbolics = new ArrayList<String>();

        for (final Object keyObject : allProps.keySet()) {
            final String key = (String) keyObject;

            if (key.startsWith(INHIBIT_PROPERTIES_PREFIX)) {
                inhibitedSymbolics.add(key.substring(INHIBIT_PROPERTIES_PREFIX.length()));
            }
        }

        return inhibitedSymbolics;
    }

    /**
     * Checks each wrapper against the licensed platformType and then against the system-property
     * inhibitions; it must run after platformType has been set.
     */
    private void uninstallUnauthorizedBundles(List<BundleWrapper> bundles) {
        // Uninstall all bundles that are not appropriate for the current platform type
        for (final BundleWrapper bundle : bundles) {

            // A bundle none of whose declared platform types matches is uninstalled and logged
            // only at FINEST, so with the default INFO threshold nothing is printed.
            if (!checkPlatforms(platformType, bundle.getBundlePlatformType())) {
                log.log(Level.FINEST, "Dropped - This bundle is being dropped because none of its platform types (" + bundle.getBundlePlatformType() + ") are appropriate for the current platform type (" + platformTypeToString(platformType) + ").  [" + bundle.getLocation() + "]");
                try {
                    bundle.getOSGIBundle().uninstall();
                }
                catch (BundleException e) {
                    e.printStackTrace();
                }
            }
            else {
                // The system-property check applies only to bundles that passed the platform
                // check; for bundles at LEVEL_AUTOSTART the inhibition is merely recorded.
                if (isInhibitedBySystemProperty(bundle.getSymbolicName())) {

                    // If the inhibition is at autostart level maintain this and let the bundle do its own thing, otherwise uninstall the bundle
                    if (bundle.getStartLevel() > LEVEL_AUTOSTART) {
                        log.log(Level.WARNING, "Dropped - This bundle has been inhibited using system properties and will not be loaded. [" + bundle.getSymbolicName() + "] ");
                        try {
                            bundle.getOSGIBundle().uninstall();
                        }
                        catch (BundleException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

        }
    }

    /**
     * Loads root/conf/reactor.conf as Properties and returns null on any failure, including a
     * missing file; the stream is closed on every path.
     */
    private Properties getProperties() {
    	File configFile = new File(instanceConfigFolder,"reactor.conf");
        FileInputStream fis = null;
        Properties p;
        try {
            fis = new FileInputStream(configFile);
            p = new Properties();
            p.load(fis);
        }
        catch (final Exception e) {
            e.printStackTrace();
            return null;
        }
        finally {
            if (fis != null) try {
                fis.close();
            }
            catch (final IOException e) {
            }
        }

        return p;
    }

    /**
     * Read configuration values from the given file.
     *
     * @param folder The file from which to read the configuration.
     *
     * @return The configuration, or the default configuration if the file could not be read.
     */
    Map<String, String> readConfiguration(File folder) {
        Map<String,String> configuration = new LinkedHashMap<String, String>();

        File confFile = folder;

        // Both failure paths, a missing file or an IOException, return the built-in defaults
        // instead of throwing.
        if (confFile.exists()) {
            try {
                log("Loading Framework Configuration from " + confFile.getPath());
                return readConfiguration(new FileInputStream(confFile));
            }
            catch (final IOException e) {
                log.log(Level.WARNING, "Configuration could not be loaded", e);
                return loadDefaultConfiguration();
            }
        }
        else {
            log.log(Level.WARNING, "Configuration is being set from template because file " + confFile.getPath() + " could not be found.", null);
            return loadDefaultConfiguration();
        }
    }

    /**
     * Read the configuration given an InputStream
     *
     * @param fis An InputStream, which will be closed at the end of this method call.
     */
    Map<String, String> readConfiguration(InputStream fis) {
        // Produces the same entries as the stream, plus three values that this method sets itself.
        LinkedHashMap<String, String> configuration = new LinkedHashMap<String, String>();
        Properties p = new Properties();

        try {
            p.load(fis);
            // Storage is always forced to osgiRuntimeFolder, replacing any value given in the
            // file.
            p.setProperty(Constants.FRAMEWORK_STORAGE, osgiRuntimeFolder.getAbsolutePath());

            // The beginning start level defaults to LEVEL_FRAMEWORK only when absent; initialize
            // later overrides it with initialLevel either way.
            if (p.getProperty(Constants.FRAMEWORK_BEGINNING_STARTLEVEL) == null) {
                p.put(Constants.FRAMEWORK_BEGINNING_STARTLEVEL,String.valueOf(LEVEL_FRAMEWORK));
            }

            // The ConfigurationAdmin store is always root/cmconfig, whatever the file says.
            p.setProperty("felix.cm.dir",new File(rootFolder,CM_DIR).getAbsolutePath());

            for (Map.Entry<Object,Object> entry : p.entrySet()) {
                // The casts hold because a Properties object loaded from a stream and filled with
                // setProperty contains only String keys and values.
                configuration.put((String) entry.getKey(),(String) entry.getValue());
            }

        }
        catch (final IOException e) {
            log.log(Level.WARNING, "Configuration could not be loaded", e);
            // A read failure yields the defaults; the finally block below still closes the stream,
            // as the javadoc promises.
            return loadDefaultConfiguration();
        }
        finally {
            if (fis != null) try {
                fis.close();
            }
            catch (final IOException e) {
                e.printStackTrace();
            }
        }

        return configuration;
    }

    /**
     * Fallback configuration: storage cleaned on the first init, embedded execution, the cmconfig
     * store, and extra packages exported by the system bundle so that bundles can import them from
     * the host class path.
     */
    private Map<String, String> loadDefaultConfiguration() {
        Map<String,String> configuration = new HashMap<String, String>();
        configuration.put(Constants.FRAMEWORK_BEGINNING_STARTLEVEL,String.valueOf(LEVEL_FRAMEWORK));
        configuration.put(Constants.FRAMEWORK_STORAGE_CLEAN,Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
        configuration.put(Constants.FRAMEWORK_STORAGE,osgiRuntimeFolder.getAbsolutePath());
        configuration.put("felix.embedded.execution","true");
        configuration.put("felix.cm.dir",new File(rootFolder,CM_DIR).getAbsolutePath());
        configuration.put(Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA,"com.valbevan.fusionreactor.logging,com.valbevan.osgi.cominf,com.valbevan.fusionreactor.osgi,com.valbevan.fusionreactor.plugin");

        return configuration;
    }

    /**
     * Logs the framework name, version, current level and startup time, then one line per bundle
     * with its id, decoded state, start level, symbolic name and version.
     */
    private void dumpFramework(String reason) {
        log("--------------------------------------------------------------------------------------");
        log("Framework Dump : " + reason);
        log("--------------------------------------------------------------------------------------");
        log("Framework:           " + getFrameworkName() + " " + getFrameworkVersion());
        log("Framework Level:     " + getStartLevelService().getStartLevel());
        log("Started:             " + getStartupTime());

        final Bundle[] allBundles = fwk.getBundleContext().getBundles();

        for (int i = 0; i < allBundles.length; i++) {
            // The padding depends on the array index i, not on the bundle id printed after it.
            log("   " + (i < 10 ? " " : "") + allBundles[i].getBundleId() + ": " + decodeState(allBundles[i].getState()) + " " + getStartLevelService().getBundleStartLevel(allBundles[i]) + " " + allBundles[i].getSymbolicName() + " (" + allBundles[i].getVersion() + ")");
        }

        log("--------------------------------------------------------------------------------------");
    }

    /**
     * Convert a state integer to a string.
     *
     * @param state The state constant (Bundle.ACTIVE, etc)
     */
    public static String decodeState(final int state) {
        // Bundle state constants are distinct bits, so every bit set in state adds one word:
        // ACTIVE alone gives "ACTIVE", and RESOLVED with ACTIVE gives "RESOLVED ACTIVE".
        StringBuffer stateBuf = new StringBuffer();

        if ((state & Bundle.UNINSTALLED) == Bundle.UNINSTALLED) stateBuf.append("UNINSTALLED ");

        if ((state & Bundle.INSTALLED) == Bundle.INSTALLED) stateBuf.append("INSTALLED ");

        if ((state & Bundle.RESOLVED) == Bundle.RESOLVED) stateBuf.append("RESOLVED ");

        if ((state & Bundle.STARTING) == Bundle.STARTING) stateBuf.append("STARTING ");

        if ((state & Bundle.STOPPING) == Bundle.STOPPING) stateBuf.append("STOPPING ");

        if ((state & Bundle.ACTIVE) == Bundle.ACTIVE) stateBuf.append("ACTIVE ");

        // Removes the trailing space left by the last word that was appended.
        stateBuf.deleteCharAt(stateBuf.length() - 1);

        return stateBuf.toString();
    }

    /**
     * Stops licensing first, then stops the framework; waitForStop(0) blocks without a timeout
     * until the framework has stopped.
     */
    public void shutdown() {
        log("Framework stopping.");
        if (fls != null) fls.stopLicensing();

        try {
            fwk.stop();
            try {
                fwk.waitForStop(0);
            }
            catch (final InterruptedException e) {
                e.printStackTrace();
            }
        }
        catch (final BundleException e) {
            e.printStackTrace();
        }

        log("Framework stopped.");
    }

    public String getFrameworkName() {
        return fwk.getSymbolicName();
    }

    public String getFrameworkVersion() {
        return fwk.getVersion().toString();
    }

    public int getFrameworkStartLevel() {
        return getStartLevelService().getStartLevel();
    }

    /**
     * Looks up the StartLevel service on each call, so fwk must already be initialized.
     */
    StartLevel getStartLevelService() {
        final ServiceReference sr = fwk.getBundleContext().getServiceReference(org.osgi.service.startlevel.StartLevel.class.getName());
        return (StartLevel) fwk.getBundleContext().getService(sr);
    }

    public Date getStartupTime() {
        return startup;
    }

    /**
     * Loads the Apache Felix factory class by name through this class's loader; setting
     * fr.frameworkhost.useOldSearch switches to the service-file lookup.
     */
    private FrameworkFactory getFrameworkFactory() throws Exception {
        if (System.getProperty("fr.frameworkhost.useOldSearch") != null) {
            return getFrameworkFactory2();
        }
        else {
            return (FrameworkFactory) Class.forName("org.apache.felix.framework.FrameworkFactory", true, getClass().getClassLoader()).newInstance();
        }
    }

    /**
     * Reads the first line of the META-INF/services file that is neither blank nor a # comment and
     * instantiates it as the factory; for lines "# x", "", "p.F" it loads p.F.
     */
    private FrameworkFactory getFrameworkFactory2() throws Exception {
        final URL url = FrameworkHost.class.getClassLoader().getResource("META-INF/services/org.osgi.framework.launch.FrameworkFactory");

        if (url != null) {
            final BufferedReader br = new BufferedReader(new InputStreamReader(url.openStream()));
            try {
                for (String s = br.readLine(); s != null; s = br.readLine()) {
                    s = s.trim();

                    if (s.length() > 0 && s.charAt(0) != '#') return (FrameworkFactory) Class.forName(s).newInstance();
                }
            }
            finally {
                if (br != null) br.close();
            }
        }

        // Reached when the services file is absent or contains only blank or comment lines.
        throw new Exception("Could not find framework factory.");
    }

    /**
     * The log methods below delegate to the level-filtered logger built in the constructor.
     */
    public void log(String message) {
        log.log(message);
    }

    public void log(Throwable t , String message) {
        log.log(t,message);
    }

    public void log(Level level , String message , Throwable t) {
        log.log(level,message,t);
    }

    public void setLevel(Level levelName) {
        log.setLevel(levelName);
    }

    /**
     * Lists the entry names of the jar file that contains the agent classes.
     *
     * @return The names of all entries contained within fusionreactor.jar.
     *
     * @throws IOException The contents of the fusionreactor.jar could not be listed.
     */
    public Set<String> getJarContents(ClassLoader classLoader) throws IOException {
        // Finds the jar that holds Agent.class and returns every entry name in it; the result
        // feeds getResources and the HTML cache.
        Set<String> result = new HashSet<String>();

        URL dirURL = null;
        String jarPath = null;
        JarFile jar = null;

        try {
            dirURL = classLoader.getResource("com/valbevan/fusionreactor/agent/Agent.class");
            // For a URL like jar:file:/opt/x/agent.jar!/com/.../Agent.class, getPath() is
            // file:/opt/x/agent.jar!/com/...; the text between the last "file:" and the first "!"
            // is /opt/x/agent.jar.
            jarPath = dirURL.getPath().substring(dirURL.getPath().lastIndexOf("file:") + 5, dirURL.getPath().indexOf("!"));
            // Pluses are escaped to %2B before URL-decoding so that a literal + survives; for
            // example /opt/my%20dir/a+b.jar decodes to /opt/my dir/a+b.jar.
            jar = new JarFile(URLDecoder.decode(jarPath.replace("+", "%2B"), "UTF-8"));

            Enumeration<JarEntry> entries = jar.entries();

            while (entries.hasMoreElements()) {
                String name = entries.nextElement().getName();

                result.add(name);
            }
        }
        catch (final Throwable t) {
            if (System.getProperty("_FR_DEBUG") != null) {
                t.printStackTrace();
                System.out.println("classloader: " + classLoader);
                System.err.println("classLoader: " + classLoader);
                System.out.println("dirURL: " + dirURL);
                System.err.println("dirURL: " + dirURL);
                System.err.println("dirURL.getPath(): " + dirURL.getPath());
                System.out.println("dirURL.getPath(): " + dirURL.getPath());
                System.out.println("jar: " + jar);
                System.err.println("jar: " + jar);
            }

            throw new IOException("Could not get the contents of the fusionreactor.jar", t);
        }

        return result;
    }


    /**
     * Matches entry names by prefix and .jar suffix, so nested entries such as prefix/sub/b.jar
     * match too; the HashSet gives no defined order among the results.
     */
    private Set<String> getResources(final String path) {
        final Set<String> result = new HashSet<String>();

        for (String resource : agentJarContents) {
            if (resource.startsWith(path) && resource.endsWith(".jar")) result.add(resource);
        }

        return result;
    }

    /**
     * Clears both lists first so that a repeated call does not accumulate wrappers; every bundle
     * is installed but not started here.
     */
    private void initializeBundleList() throws IOException {
        pluginBundles.clear();
        autoStartBundles.clear();

        // checks the filesystem for bundles first.  This allows overriding standard bundles.
        checkBundleFolder(new File(rootFolder,"plugins"),LEVEL_DEFPLUGIN,"Plugins",pluginBundles);
        checkBundleFolder(new File(rootFolder,"osgi/env/bundle"),LEVEL_AUTOSTART,"Autostart",autoStartBundles);

        // then install the bundles packaged inside the agent jar
        initializeFromJar(LEVEL_AUTOSTART, "Autostart", "com.valbevan.fusionreactor.resources/osgi/env/bundle", autoStartBundles,agentClassLoader);
        initializeFromJar(LEVEL_DEFPLUGIN, "Plugins", "com.valbevan.fusionreactor.resources/plugins", pluginBundles,agentClassLoader);
    }

    /**
     * Checks the filesystem for bundles and installs them.  This allows overriding standard bundles.
     */
    private void checkBundleFolder(final File osgiDir , final int startLevel , final String startClass ,
                                   final List<BundleWrapper> targetList) {
        // listFiles returns null for a missing folder, in which case nothing is added.
        final File[] files = osgiDir.listFiles();

        if (files == null) return;

        for (final File f : files) {

            // getManifestProperties returns null both for files that are not jars and for jars
            // without a manifest, and such files are skipped with a warning.
            final Map<String, String> manifest = FrameworkHost.getManifestProperties(f);

            if (manifest == null) {
                log("WARNING: This file is being dropped because it is not a valid jar or bundle. (No manifest) " + f.getName());
                continue;
            }

            BundleWrapper wrapper = null;

            try {
                final InputStream fis;
                fis = new FileInputStream(f);

                Bundle newlyInstalledBundle;
                try {
                    // The bundle location is the file URI string, which is what isInstalled later
                    // compares against.
                    newlyInstalledBundle = fwk.getBundleContext().installBundle(f.toURI().toURL().toString(), fis);
                }
                catch (final BundleException e) {
                    log("WARNING: File System bundle is being dropped because of a " + e);
                    // A rejected file is skipped before a wrapper is created, so it never reaches
                    // targetList.
                    continue;
                }

                wrapper = new BundleWrapper(newlyInstalledBundle, startLevel, startClass, f.getAbsolutePath(),fis);
            }
            catch (final IOException e) {
                e.printStackTrace();
            }

            targetList.add(wrapper);
        }
    }

    /**
     * Installs the bundles found under the given path inside the agent jar.
     *
     */
    private void initializeFromJar(final int startLevel , final String startClass , final String path, final List<BundleWrapper> targetList, ClassLoader classLoader) throws IOException {
        List<BundleWrapper> originalList = new ArrayList<BundleWrapper>();
        originalList.addAll(targetList);

        // Ensures a trailing slash so that "a/plugins" matches only entries under a/plugins/ and
        // not, say, a/pluginsX.jar.
        final Set<String> resources = getResources(path + (path.endsWith("/") ? "" : "/"));

        for (final String resource : resources) {
            BundleWrapper wrapper = null;

            Bundle newlyInstalledBundle;

            try {
                // The location is the jar entry name itself, for example
                // com.valbevan.fusionreactor.resources/plugins/p.jar.
                newlyInstalledBundle = fwk.getBundleContext().installBundle(resource, classLoader.getResourceAsStream(resource));
            }
            catch (final BundleException e) {
                log("WARNING: Jar bundle is being dropped because of a " + e);
                continue;
            }

            // A second stream is opened for the wrapper because installBundle consumes the first
            // one.
            wrapper = new BundleWrapper(newlyInstalledBundle, startLevel, startClass, resource, classLoader.getResourceAsStream(resource));

            // Whether a wrapper counts as already present depends on BundleWrapper's equals.
            if (!targetList.contains(wrapper)) targetList.add(wrapper);
        }
    }

    /**
     * Reads the main attributes of the manifest of the given jar file.
     *
     * @param file The jar file.
     *
     * @return A Map from attribute names to their values,
     *         or null if the file is not a jar file or has no manifest.
     */
    public static Map<String, String> getManifestProperties(final File file) {
        // Copies only the main manifest attributes, keyed by their header names; the jar is closed
        // on both return paths that follow a successful open.
        try {
            final JarFile jf = new JarFile(file);

            final Manifest mf = jf.getManifest();

            if (mf == null) {
                jf.close();
                return null;
            }

            final Attributes attrs = mf.getMainAttributes();

            final Map<String, String> retMap = new HashMap<String, String>();

            final Iterator<Map.Entry<Object, Object>> entries = attrs.entrySet().iterator();

            Map.Entry<Object, Object> entry;
            Attributes.Name name;

            while (entries.hasNext()) {
                entry = entries.next();

                name = (Attributes.Name) entry.getKey();

                retMap.put(name.toString(), entry.getValue().toString());
            }

            jf.close();

            return retMap;

        }
        catch (final IOException e) {
            // A file that cannot be opened as a jar ends up here, and the method returns null.
            System.err.println("Couldn't load manifest from file " + file);
        }

        return null;
    }

    /**
     * Runs on bundles already installed by initialize: it drops non-bundles and lower versions,
     * sets each remaining bundle's start level and calls start(), which activates the bundle only
     * once the framework reaches that level.
     */
    private void installBundles(List<BundleWrapper> bundles) {
        // Replaced on every call, so the list holds the inhibited bundles of the most recent call
        // only.
        inhibitedBundles = new ArrayList<Bundle>();

        if (bundles.size() == 0) {
            log("  * None.");
            return;
        }

        for (int i = 0; i < bundles.size(); i++) {
            final BundleWrapper bundle = bundles.get(i);
            final Bundle newlyInstalledBundle = bundle.getBundle();

            try {
                // A jar without a Bundle-SymbolicName header is not treated as an OSGi bundle and
                // is uninstalled.
                if (newlyInstalledBundle.getSymbolicName() == null) {
                    log("   " + (i < 10 ? " " : "") + i + ": " + bundle.toString());
                    log.log(Level.WARNING, "WARNING: This jar is being dropped because it is not an OSGi bundle. " + newlyInstalledBundle.getLocation(), null);
                    newlyInstalledBundle.uninstall();
                }
                else {
                    final Bundle[] installedBundles = fwk.getBundleContext().getBundles();

                    for (final Bundle installedBundle : installedBundles) {
                        // Compares against every other installed bundle with the same symbolic
                        // name, and only while the bundle being processed is still installed.
                        if (installedBundle != newlyInstalledBundle && newlyInstalledBundle.getSymbolicName().equals(installedBundle.getSymbolicName()) && newlyInstalledBundle.getState() != Bundle.UNINSTALLED) {
                            final int existingVersion = installedBundle.getVersion().compareTo(newlyInstalledBundle.getVersion());

                            // When the other copy's version is equal or higher (for example 1.2.0
                            // against 1.1.0), the copy being processed is uninstalled; otherwise,
                            // for example 1.0.0 against 1.1.0, the older copy is uninstalled and
                            // the loop continues.
                            if (existingVersion >= 0) {
                                log("   " + (i < 10 ? " " : "") + i + ": " + bundle.toString());
                                log
                                  .log
                                    (Level.WARNING, "WARNING: This bundle is being dropped because a newer or equal version has already been loaded. " + newlyInstalledBundle.toString());
                                newlyInstalledBundle.uninstall();
                            }
                            else {
                                log("   " + (i < 10 ? " " : "") + i + ": " + bundle.toString());
                                log
                                  .log
                                    (Level.WARNING, "WARNING: Already-installed bundle is being dropped because a newer version is being installed. " + installedBundle.toString() + "");
                                installedBundle.uninstall();
                            }
                        }
                    }
                }

                // Skips bundles dropped above, since a start level cannot be set on an uninstalled
                // bundle.
                if (newlyInstalledBundle.getState() == Bundle.UNINSTALLED) continue;

                // Uses the persisted file inhibition; the start level is set before start() so
                // that activation waits until the framework reaches that level.
                if (!isInhibited(newlyInstalledBundle)) {
                    getStartLevelService().setBundleStartLevel(newlyInstalledBundle, bundle.getStartLevel());
                    bundle.setOSGIBundle(newlyInstalledBundle);
                    newlyInstalledBundle.start();
                }
                else {
                    // An inhibited bundle stays installed but not started and is recorded for
                    // getInhibitedBundles.
                    inhibitedBundles.add(newlyInstalledBundle);
                }
            }
            catch (final BundleException e) {
                log("   " + (i < 10 ? " " : "") + i + ": " + bundle.toString());
                log("    -> Failed: " + e.getMessage());

                e.printStackTrace();
            }
        }
    }

    /**
     * Splits the header on commas; "Universal" matches any platform, and type 3 matches only
     * "Universal" entries. For type 2, "Enterprise,Standard" matches on its second entry; entries
     * are not trimmed, so " Standard" matches nothing.
     */
    private boolean checkPlatforms(final int ourType , final String bundleType) {
        final String[] splits = bundleType.split(",");

        for (int i = 0; i < splits.length; i++) {
            if (splits[i].equalsIgnoreCase("Universal")) return true;

            if (ourType == 0 && splits[i].equalsIgnoreCase("FRAM")) return true;

            if (ourType == 1 && splits[i].equalsIgnoreCase("Enterprise")) return true;

            if (ourType == 2 && splits[i].equalsIgnoreCase("Standard")) return true;
        }

        return false;
    }

    /**
     * Clears the persisted inhibition before starting, so the bundle also starts on later
     * launches; an unknown name is only logged.
     */
    public void startBundle(String symbolic) {
        final Bundle requiredBundle = findBundle(symbolic);

        if (requiredBundle == null) {
            log.log(Level.WARNING, "Could not locate bundle " + symbolic, null);
            return;
        }

        try {
            setInhibited(requiredBundle, false);
            requiredBundle.start();
        }
        catch (final BundleException e) {
            log.log(Level.WARNING, "Bundle " + symbolic + " throw exception during stop", e);
            e.printStackTrace();
        }
    }

    /**
     * Persists the inhibition, then stop(0) also clears the bundle's persistent autostart setting.
     */
    public void stopBundle(String symbolic) {
        final Bundle requiredBundle = findBundle(symbolic);

        if (requiredBundle == null) {
            log.log(Level.WARNING, "Could not locate bundle " + symbolic, null);
            return;
        }

        try {
            setInhibited(requiredBundle, true);
            requiredBundle.stop(0);
        }
        catch (final BundleException e) {
            log.log(Level.WARNING, "Bundle " + symbolic + " throw exception during stop", e);
            e.printStackTrace();
        }
    }

    /**
     * Returns a copy so callers cannot change inhibitedBundles.
     */
    private List<Bundle> getInhibitedBundlesInternal() {
        return new ArrayList<Bundle>(inhibitedBundles);
    }


    /**
     * Wraps each inhibited bundle with start level -1 and no start class, values that mark these
     * wrappers as not drawn from the bundle lists.
     */
    public List<BundleWrapper> getInhibitedBundles() {
        List<Bundle> bundles = getInhibitedBundlesInternal();
        List<BundleWrapper> wrappedBundles = new ArrayList<BundleWrapper>();

        for (int i = 0; i < bundles.size(); i++) {
            Bundle currentBundle = bundles.get(i);
            BundleWrapper wrappedBundle = null;
            wrappedBundle = new BundleWrapper(currentBundle, -1, (String) null, currentBundle.getLocation());
            wrappedBundles.add(wrappedBundle);
        }

        return wrappedBundles;
    }

    /**
     * Fetches, or creates with an empty dictionary on first use, the ConfigurationAdmin record for
     * PID_FWH; a null location leaves the configuration unbound to any bundle.
     */
    private Dictionary getConfigurationDictionary() throws Exception {
        final ServiceReference configService = fwk.getBundleContext().getServiceReference(org.osgi.service.cm.ConfigurationAdmin.class.getName());

        final ConfigurationAdmin config;
        config = (ConfigurationAdmin) fwk.getBundleContext().getService(configService);

        // Reached when the ConfigurationAdmin service cannot be obtained from the reference.
        if (config == null) throw new Exception("ConfigurationAdmin service is not available - bundle inhibit status not set.");

        final Configuration configuration;
        try {
            final String pid = PID_FWH;
            final String location = null;
            configuration = config.getConfiguration(pid, location);
        }
        catch (final IOException e) {
            throw new Exception("Couldn't retrieve our configuration from OSGi.", e);
        }

        Dictionary properties = configuration.getProperties();

        if (properties == null) {
            log.log("Configuration properties for the FrameworkHost are being initialized for the first time.");
            properties = new Hashtable();
            configuration.update(properties);
        }

        return properties;
    }

    /**
     * Updates the in-memory list without creating duplicates, then rewrites the whole file with
     * INHIBIT_<symbolic>=true or false; for example stopBundle("a.b") stores INHIBIT_a.b=true.
     */
    private void setInhibited(Bundle requiredBundle, boolean b) {
        Properties properties = null;

        if (b) {
            if (!inhibitedBundles.contains(requiredBundle)) inhibitedBundles.add(requiredBundle);
        }
        else {
            inhibitedBundles.remove(requiredBundle);
        }

        try {
            properties = readInhibitProperties();
        }
        catch (final Exception e) {
            log
              .log
                (Level.WARNING, "Could not obtain our OSGi properties dictionary.  Bundle inhibit state not changed: " + requiredBundle, e);
            e.printStackTrace();
        }

        properties.put(INHIBIT_KEY + requiredBundle.getSymbolicName(), Boolean.toString(b));
        writeInhibitProperties(properties);
    }

    /**
     * True only when the stored value is exactly "true"; a missing key, "false" or "TRUE" all give
     * false.
     */
    private boolean isInhibited(String symbolicName) {
        Properties properties = null;

        try {
            properties = readInhibitProperties();
        }
        catch (final Exception e) {
            log.log(Level.WARNING, "Could not obtain our OSGi properties dictionary to check inhibit status of " + symbolicName, e);
            e.printStackTrace();

            return false;
        }

        if (properties.get(INHIBIT_KEY + symbolicName) == null) return false;
        return ((properties.get(INHIBIT_KEY + symbolicName)).equals(Boolean.TRUE.toString()));
    }

    /**
     * Returns true if the bundle given is inhibited by a system property named fr.osgi.inhibit.&lt;SymbolicName&gt;.
     */
    private boolean isInhibitedBySystemProperty(String symbolicName) {
        // Depends on inhibitedSymbolics, which is set in startup.
        if (inhibitedSymbolics.contains(symbolicName)) return true;

        return false;
    }

    private boolean isInhibited(Bundle requiredBundle) {
        return isInhibited(requiredBundle.getSymbolicName());
    }

    /**
     * A missing or unreadable file yields empty Properties, which callers read as no bundle being
     * inhibited.
     */
    private Properties readInhibitProperties() {
        if (FILE_INHIBITS.exists()) {
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(FILE_INHIBITS);

                final Properties props = new Properties();
                props.load(fis);

                return props;
            }
            catch (final Exception e) {
                e.printStackTrace();

                return new Properties();
            }
            finally {
                if (fis != null) try {
                    fis.close();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        else {
            // file doesn't exist, return empty properties
            return new Properties();
        }

    }

    /**
     * Overwrites the file rather than appending; Properties.store writes the comment and a
     * timestamp line before the entries, and failures are only printed.
     */
    private void writeInhibitProperties(final Properties p) {
        FileOutputStream fos = null;

        try {
            fos = new FileOutputStream(FILE_INHIBITS, false);
            p.store(fos, "FrameworkHost Bundle Inhibitions");

        }
        catch (final Exception e) {
            e.printStackTrace();
        }
        finally {
            if (fos != null) try {
                fos.close();
            }
            catch (final IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the first bundle, in the order getBundles gives them, whose symbolic name equals the
     * argument, or null if none does.
     */
    private Bundle findBundle(String symbolic) {
        final Bundle[] bundles = fwk.getBundleContext().getBundles();

        for (int i = 0; i < bundles.length; i++) {
            if (bundles[i].getSymbolicName().equals(symbolic)) {
                return bundles[i];
            }
        }

        return null;
    }

    public int getFrameworkLevel() {
        return getStartLevelService().getStartLevel();
    }

    /**
     * Returns the live merged configuration map, not a copy.
     */
    public Map<String, String> getFrameworkProperties() {
        return configuration;
    }

    public int getPlatformType() {
        return platformType;
    }

    /**
     * Returns a more detailed string from the coded integer for platform type.
     *
     * @param platform The platform constant.
     */
    public static String platformTypeToString(int platform) {
        switch (platform) {
            case 0:
                return "FRAM";
            case 1:
                return "Enterprise";
            case 2:
                return "Standard";
            case 3:
                return "Universal";
            default:
                return "Unknown (" + platform + ")";
        }
    }

    /**
     * Returns the constant integer for the given platform string.
     *
     * @param string The string, valid values can be FRAM, Enterprise, Standard or Universal
     *
     * @return The constant integer for the given platform string, returns -1 if not found.
     */
    public static int getPlatformType(String string) {
        // Matching is exact and case-sensitive, unlike checkPlatforms, which ignores case.
        if (string.equals("FRAM")) return 0;
        if (string.equals("Enterprise")) return 1;
        if (string.equals("Standard")) return 2;
        if (string.equals("Universal")) return 3;

        return -1;
    }

    /**
     * Synchronized so concurrent license callbacks run their resynchronizations one at a time; for
     * a change from Standard (2) to Enterprise (1), bundles without Enterprise or Universal are
     * removed and newly allowed ones are installed and started.
     */
    public synchronized void licenseChanged(final int newPlatformType) {
        if(!started) {
            return;
        }
        
        if (newPlatformType != platformType) {
            log
              .log
                ("Licensing has changed from " + platformTypeToString(platformType) + " to " + platformTypeToString(newPlatformType) + " - the framework is being resynchronized");

            licenceChange_Shutdown(newPlatformType);
            licenseChange_Startup(newPlatformType);
        }

        // Stored even when the type is unchanged; the shutdown and startup passes above run only
        // when the type differs.
        platformType = newPlatformType;
    }

    /**
     * Wraps each installed bundle only to read its platform header; bundles whose header does not
     * match the new type are stopped before being uninstalled.
     */
    private void licenceChange_Shutdown(int newPlatformType) {
        final Bundle[] allBundles = fwk.getBundleContext().getBundles();

        for (Bundle bundle : allBundles) {
            BundleWrapper bw = new BundleWrapper(bundle, LEVEL_DEFPLUGIN, "Plugins", bundle.getLocation());

            if (!checkPlatforms(newPlatformType, bw.getBundlePlatformType())) {
                // uninstall bundle
                log.log(Level.FINEST, "Dropped - This bundle is being dropped because none of its platform types (" + bw.getBundlePlatformType() + ") are appropriate for the new platform type (" + platformTypeToString(newPlatformType) + ").  [" + bundle.getLocation() + "]");

                try {
                    bundle.stop();
                    bundle.uninstall();
                }
                catch (BundleException e) {
                    log.log("Bundle could not be dropped from the framework: " + e.getMessage());
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * Rescans the disk folders and the agent jar into one list; if a scan throws an IOException,
     * no bundle is installed or started by this pass.
     */
    private void licenseChange_Startup(int newPlatformType) {
        List<BundleWrapper> bundles = new ArrayList<BundleWrapper>();

        try {
            checkBundleFolder(new File(rootFolder, "osgi/env/bundle"), LEVEL_AUTOSTART, "Autostart", bundles);
            checkBundleFolder(new File(rootFolder, "plugins"), LEVEL_DEFPLUGIN, "Plugins", bundles);
            initializeFromJar(LEVEL_AUTOSTART, "Autostart", "com.valbevan.fusionreactor.resources/osgi/env/bundle", bundles,agentClassLoader);
            initializeFromJar(LEVEL_DEFPLUGIN, "Plugins", "com.valbevan.fusionreactor.resources/plugins", bundles,agentClassLoader);
        }
        catch (final IOException ioe) {
            ioe.printStackTrace();

            return;
        }

        for (BundleWrapper bw : bundles) {
            // Bundles above LEVEL_AUTOSTART that are inhibited by system property are uninstalled
            // and skipped, as in uninstallUnauthorizedBundles.
            if (bw.getStartLevel() > LEVEL_AUTOSTART && isInhibitedBySystemProperty(bw.getSymbolicName())) {
                log.log(Level.WARNING, "Dropped - This bundle has been inhibited using system properties and will not be loaded. [" + bw.getSymbolicName() + "] ");

                try {
                    bw.getOSGIBundle().uninstall();
                }
                catch (BundleException e) {
                    log.log("Bundle could not be uninstalled from the framework: " + e.getMessage());
                    e.printStackTrace();
                }

                continue;
            }

            // A bundle is installed and started only when no bundle has its location yet, its
            // header allows the new platform type, and the inhibitions file does not mark it
            // inhibited.
            if (!isInstalled(bw.getLocation()) && checkPlatforms(newPlatformType, bw.getBundlePlatformType())) {
                if (!isInhibited(bw.getSymbolicName())) {
                    log
                      .log
                        ("Starting - This bundle is being started because one of its platform types (" + bw.getBundlePlatformType() + ") is appropriate for the new platform type (" + platformTypeToString(newPlatformType) + ").  [" + bw.getLocation() + "]");

                    try {
                        final Bundle newBundle = fwk.getBundleContext().installBundle(bw.getLocation(), bw.getInputStream());
                        newBundle.start();
                    }
                    catch (BundleException e) {
                        log.log("Bundle could not be installed into the framework: " + e.getMessage());
                        e.printStackTrace();
                    }
                }
            }
        }

    }

    /**
     * Compares locations as exact strings, so the same jar reached through a file URI and through
     * a jar entry name counts as two different locations.
     */
    private boolean isInstalled(String location) {
        final Bundle[] allBundles = fwk.getBundleContext().getBundles();

        for (Bundle bundle : allBundles) {
            if (bundle.getLocation().equals(location)) return true;
        }

        return false;
    }
}
