package com.valbevan.fusionreactor.osgi.fwh;

import com.valbevan.fusionreactor.api.FRAPI;
import com.valbevan.fusionreactor.api.IVersion;
import com.valbevan.fusionreactor.capi.log.FusionLoggerServiceHook;
import com.valbevan.fusionreactor.capi.log.IStdRedirect;
import com.valbevan.fusionreactor.osgi.IColdFusionServerStats;
import com.valbevan.fusionreactor.osgi.IHTMLProvider;
import com.valbevan.fusionreactor.osgi.IScrProblems;
import com.valbevan.fusionreactor.osgi.ISessionTrackerProvider;
import com.valbevan.fusionreactor.osgi.fwh.common.IBundlePlatformTypes;
import com.valbevan.fusionreactor.osgi.fwh.common.IBundlePlatformTypes.EBundleEditions;
import com.valbevan.fusionreactor.osgi.fwh.common.ILog;
import com.valbevan.fusionreactor.osgi.fwh.common.IPluginStarter;
import com.valbevan.fusionreactor.osgi.fwh.impl.FrameworkListenerImpl;
import com.valbevan.fusionreactor.osgi.fwh.impl.FusionReactorAgentVersion;
import com.valbevan.fusionreactor.osgi.fwh.impl.HTMLProviderImpl;
import com.valbevan.fusionreactor.osgi.fwh.impl.InstrumentationProviderImpl;
import com.valbevan.fusionreactor.plugin.KafkaPluginStarter;
import com.valbevan.fusionreactor.plugin.SessionTracker;
import com.valbevan.fusionreactor.plugin.coldfusion.ColdFusionPluginStarter;
import com.valbevan.fusionreactor.plugin.coldfusion.ColdFusionServerStats;
import com.valbevan.fusionreactor.plugin.coldfusion.ColdFusionSessionsTracker;
import com.valbevan.fusionreactor.plugin.lucee.LuceePluginStarter;
import com.valbevan.fusionreactor.plugin.railo.RailoPluginStarter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.instrument.Instrumentation;
import java.net.URL;
import java.net.URLDecoder;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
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
import java.util.Map.Entry;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.jar.Attributes;
import java.util.jar.Attributes.Name;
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
import org.osgi.service.packageadmin.PackageAdmin;
import org.osgi.service.startlevel.StartLevel;

/**
 * Manages the running OSGi framework instance.
 */
public class FrameworkHost implements IFrameworkHost, IFrameworkLicenseCallback, IPluginStarter {

    public static final  String                   MANIFEST_FR_SYSTEM                 = "FusionReactor-System";
    public static final  String                   MANIFEST_FR_PLATFORM               = "FusionReactor-Platform";

    private static final String                   FR_COLD_FUSION_PLUGIN_SYMBOLIC     = "fr-coldfusion-plugin";
    private static final String                   FR_LUCEE_PLUGIN_SYMBOLIC           = "fr-lucee-plugin";
    private static final String                   FR_RAILO_PLUGIN_SYMBOLIC           = "fr-railo-plugin";
    private static final String                   FR_KAFKA_METRICS_PLUGIN_SYMBOLIC   = "fr-kafka-metrics-plugin";

    /**
     * Symbolic names of bundles that installBundles installs and gives a start level but does not
     * start, and that licenseChange_Startup skips; startup hands each one found to its own
     * starter, together with this host as IPluginStarter.
     */
    private static final Set<String>              SYMBOLIC_PLUGINS                   = new HashSet<String>();

    /**
     * Read once when the class loads; Boolean.valueOf accepts "true" in any letter case and treats
     * every other value as false.
     */
    private static final boolean                  START_UP_PROFILE_ENABLED           = Boolean.valueOf(System.getProperty( "fr.enable.framework.profile", "false" ));

    /**
     * Stays null unless profiling is on; initialize then attaches it as a bundle listener and
     * startup calls finish on it as its last step.
     */
    private TimingListener listener;

    static {
        SYMBOLIC_PLUGINS.add( FR_COLD_FUSION_PLUGIN_SYMBOLIC );
        SYMBOLIC_PLUGINS.add( FR_LUCEE_PLUGIN_SYMBOLIC );
        SYMBOLIC_PLUGINS.add( FR_RAILO_PLUGIN_SYMBOLIC );
        SYMBOLIC_PLUGINS.add( FR_KAFKA_METRICS_PLUGIN_SYMBOLIC );
    }

    /** Root folder for the FR agent. */
    private File                                  rootFolder;
    /** Root folder for OSGi/Felix runtime files. */
    private File                                  osgiRuntimeFolder;
    /** Root folder for configuration files. */
    private File                                  instanceConfigFolder;
    /** System logging service. */
    private ILog                                  log;
    /** PID for the Framework Host configuration in OSGi. */
    public static final String                    PID_FWH                            = "com/valbevan/fusionreactor/osgi/fwh/FrameworkHost";
    /** Prefix for OSGi config keys indicating if a bundle is inhibited. **/
    public static final String                    INHIBIT_KEY                        = "INHIBIT_";
    /** Filename for a properties file mapping bundle names to inhibited status. */
    public static final String                    FILENAME_INHIBITS                  = "bundle-inhibitions.properties";
    /** Where the inhibition properties file lives. */
    public                      File              FILE_INHIBITS;

    /** Reference to the OSGi framework instance */
    private Framework                             fwk;
    /** The level at which the framework will be when it automatically starts (normally 2) */
    private int                                   initialLevel;
    /** A {@link Date} representing when the framework was started. */
    private Date                                  startup;
    /** Configuration for the OSGi Framework. */
    private Map<String, String>                   configuration;
    /** Platform type of this FusionReactor. */
    private int                                   platformType;
    /** Platform edition of this FusionReactor. */
    private EBundleEditions                       platformEdition;
    /** The license service obtained from the framework. */
    private IFrameworkLicenseService              fls;

    /**
     * Start levels: the framework begins at LEVEL_AUTOSTART (2), so only bundles at level 2 or
     * below run after fwk.start(); bundles taken from the plugin sources get LEVEL_DEFPLUGIN (6)
     * and run only once startup raises the framework to LEVEL_FRAMEWORK (10).
     */
    public static final int                       LEVEL_FRAMEWORK                    = 10;

    public static final int                       LEVEL_AUTOSTART                    = 2;

    public static final int                       LEVEL_SYSTEM                       = 4;

    public static final int                       LEVEL_DEFPLUGIN                    = 6;

    /** List of the autostart bundles */
    private List<BundleWrapper>                   autoStartBundles;
    /** List of the non-autostart plugin bundles */
    private List<BundleWrapper>                   pluginBundles;

    /**
     * Looked up twice: once as a resource inside the agent jar and once as a file under
     * rootFolder/osgi, whose entries override the first.
     */
    private static final String                   OSGI_CONFIG_FILE                   = "fr-osgi.conf";

    /**
     * The value goes through Level.parse, so either a level name such as "FINE" or a number such
     * as "500" is accepted.
     */
    private static final String                   CONFIG_LOGLEVEL                    = "fusionreactor.osgi.loglevel";

    /**
     * initialize always sets this key and the HTTPS one to "-1", whatever either configuration
     * file says.
     */
    private static final String                   SERVICE_HTTP_PORT                  = "org.osgi.service.http.port";

    private static final String                   SERVICE_HTTPS_PORT                 = "org.osgi.service.https.port";

    private static final String                   SERVICE_HTTP_HOST                  = "org.apache.felix.http.host";

    /** Sub directory for the configuration manager cache. */
    private static final String                   CM_DIR                             = "cmconfig";

    /**
     * getInhibitedSymbolicNames strips this prefix from system property keys; for example the key
     * "fr.osgi.inhibit.my-bundle" yields the symbolic name "my-bundle".
     */
    private static final String                   INHIBIT_PROPERTIES_PREFIX          = "fr.osgi.inhibit."; // + <symbolic_name>. Set to "true" or "false"

    /** Launch Registry. */
    private Map<String, Object>                   registry;
    /**
     * In-memory mirror of bundles held back by the inhibitions file; installBundles replaces it on
     * each call and setInhibited adds or removes single bundles.
     */
    private Set<Bundle>                           inhibitedBundles;

    /** Instance name. */
    private String                                instanceName;

    /** The classloader for the FR agent - used to load resources from the agent jar. */
    private ClassLoader                           agentClassLoader;

    /** A set of the contents of the FusionReactor JAR file. */
    private Set<String>                           agentJarContents;

    /** The FRAgentVersion object. */
    private FusionReactorAgentVersion             agentVersion;

    /** The symbolic names of plugins which the FR agent has had explicitly inhibited. */
    private List<String>                          inhibitedSymbolics;

    /** Boolean set once the startup operations have completed. */
    private boolean                               started = false;

    /**
     * A license change that arrived before startup finished; startup replays these in arrival
     * order through licenseChanged. The timestamp appears only in toString.
     */
    private class PendingLicenseEvent
    {
        int type;
        EBundleEditions edition;
        long ts;

        /**
         * The timestamp is taken when the event is queued, not when it is replayed.
         */
        public PendingLicenseEvent( int type, EBundleEditions edition )
        {
            super();
            this.type = type;
            this.edition = edition;
            this.ts = System.currentTimeMillis();
        }

        public int getType()
        {
            return type;
        }

        public EBundleEditions getEdition()
        {
            return edition;
        }

        @Override
        public String toString()
        {
            return "PendingLicenseEvent{" +
                   "type=" + type +
                   ", edition=" + edition +
                   ", ts=" + ts +
                   '}';
        }
    }

    /**
     * Messages below this level are discarded; with the WARNING default, plain log(String) calls
     * at INFO print nothing unless debug mode lowers the threshold.
     */
    private Level ILOG_LEVEL = Level.WARNING;

    /** Initialize the framework management system. */
    public FrameworkHost( File rootFolder, ClassLoader agentClassLoader, Map<String, Object> registry  ) throws IOException {
        this.rootFolder = rootFolder;
        this.agentClassLoader = agentClassLoader;
        // Runs first and throws IOException if the agent jar cannot be located or read, so no host
        // is built in that case; getResources depends on this set later.
        agentJarContents = getJarContents( agentClassLoader ); // Obtain the set of files from the fusionreactor.jar file
        osgiRuntimeFolder = new File( rootFolder, "osgi/env/runtimefw" );
        this.registry = registry;
        // The registry must hold an "instance_info" map with an "instanceName" entry; a missing
        // map fails here with a NullPointerException.
        instanceName = (String) ((Map) registry.get("instance_info")).get("instanceName");
        // Version details come from the "manifest" map in the registry and are printed by
        // announceVersions and registered as the IVersion service.
        agentVersion = new FusionReactorAgentVersion((Map) registry.get("manifest"));
        // Hands the same registry object to the static API, so both sides share its entries.
        FRAPI.setSharedMap(this.registry);
        instanceConfigFolder = new File( rootFolder, "conf" );

        // Resolves to rootFolder/conf/bundle-inhibitions.properties; readInhibitProperties and
        // writeInhibitProperties both use this path.
        FILE_INHIBITS = new File( instanceConfigFolder, FILENAME_INHIBITS );

        pluginBundles = new ArrayList<BundleWrapper>();
        autoStartBundles = new ArrayList<BundleWrapper>();
        // Written into the framework configuration as the beginning start level, so fwk.start()
        // stops at level 2.
        initialLevel = FrameworkHost.LEVEL_AUTOSTART;
        inhibitedBundles = new HashSet<Bundle>();

        // In debug mode every level is printed, and setLevel calls are obeyed from then on.
        if (FusionLoggerServiceHook.FR_DEBUG)
        {
            ILOG_LEVEL = Level.ALL;
        }

        // Logger that writes to standard output; it is also registered as the ILog service, so
        // bundles share this threshold.
        log = new ILog()
        { // Instantiate the logger.
            public void setLevel( Level level )
            {
                // Outside debug mode level changes are ignored, so the configured log level only
                // takes effect when debug mode is on.
                if (FusionLoggerServiceHook.FR_DEBUG)
                {
                    ILOG_LEVEL = level;
                }
            }

            public void log( Level lev, String message, Throwable t )
            { // Log method
                // Compares numeric levels: INFO is 800 and WARNING is 900, so with the default
                // threshold an INFO message is dropped and a SEVERE (1000) one printed.
                if (lev.intValue() >= ILOG_LEVEL.intValue())
                {
                    // Appends only the throwable's message to the line; the full stack trace
                    // follows separately below.
                    System.out.println( lev + " FusionReactor FW: " + message + " " + (t == null ? "" : t.getMessage()) );
                    System.out.flush();
                    if (t != null)
                    {
                        t.printStackTrace( System.out );
                    }
                }
            }

            // Throwable messages are always logged at WARNING, so they pass the default threshold.
            public void log( Throwable t, String message )
            {
                log( Level.WARNING, message, t );
            }

            public void log( String message )
            {
                log( Level.INFO, message, null );
            }

            public void log( Level level, String message )
            {
                log( level, message, null );
            }
        };
    }

    /** Where we put the list of pending license changes until 'start' has been run. */
    private List<PendingLicenseEvent> pendingLicenseEvents = Collections.synchronizedList(new ArrayList<PendingLicenseEvent>());

    /**
     * Initialize the embedded OSGi framework, but do not start anything (no bundles, no framework threads ...)
     * @throws Exception If there was an issue starting the framework.
     */
    public void initialize()throws Exception {
        // Only IOException is caught here; an exception from the factory or from fwk.init()
        // propagates to the caller.
        try {
            log("Initializing framework.");
            File osgiConf = new File(rootFolder, "osgi/" + OSGI_CONFIG_FILE );
            // The bundled defaults are read first and the on-disk file, when present, is merged
            // over them with putAll, so its keys win.
            configuration = readConfiguration(agentClassLoader.getResourceAsStream("com.valbevan.fusionreactor.resources/osgi/" + OSGI_CONFIG_FILE ));
            if (osgiConf.exists())
                configuration.putAll(readConfiguration(osgiConf));

            // Allow controlling the log through the runtime configuration file
            if (configuration.containsKey(CONFIG_LOGLEVEL)) {
                // Parsed twice, once to set the level and once for the message; an unknown name
                // makes Level.parse throw IllegalArgumentException, which escapes initialize.
                log.setLevel(Level.parse(configuration.get(CONFIG_LOGLEVEL)));
                log.log("Logging at level " + Level.parse(configuration.get(CONFIG_LOGLEVEL)));
            }

            // Disable (initially) all of the incoming HTTP
            configuration.put("org.apache.felix.http.enable", "false");
            // HTTP and HTTPS are forced off after both files are merged, so no configuration can
            // enable them at this point.
            configuration.put("org.apache.felix.https.enable", "false");

            // Belt and braces. We don't want any ports being opened.
            configuration.put(SERVICE_HTTP_PORT, "-1");
            configuration.put(SERVICE_HTTPS_PORT, "-1");

            // Chosen by getFrameworkFactory, either the Felix class directly or the service file
            // entry.
            FrameworkFactory factory = getFrameworkFactory();
            // Overwrites any beginning level from the files, including the default of 10 that
            // readConfiguration inserts, with initialLevel (2).
            configuration.put("org.osgi.framework.startlevel.beginning", String.valueOf(initialLevel));
            fwk = factory.newFramework(configuration);

            // init() gives the framework a bundle context, so bundles can be installed below while
            // no bundle is started yet.
            fwk.init();
            if ( START_UP_PROFILE_ENABLED )
            {
                listener = new TimingListener( fwk );
                fwk.getBundleContext().addBundleListener( listener );
            }
            // Installs every candidate into the framework now; startup later filters and starts
            // them.
            initializeBundleList();


        } catch (IOException e) {
             // An IOException is printed and initialization carries on, so the version banner
             // still appears.
             e.printStackTrace();
        }

        announceVersions();

        // Any value of the system property, even an empty one, turns on the dump.
        if (System.getProperty("DUMP_BUNDLES")!=null) {
            dumpBundleList(autoStartBundles,"AutoStart Bundles");
            dumpBundleList(pluginBundles,"Plugin/System Bundles");
        }
    }

    private void announce(String message)
    {
        // Printed directly to standard output, bypassing the logger threshold.
        System.out.println( "INFO Fusionreactor: " + message);
    }

    private void announceVersions()
    {
        announce("--------------------------------------------------------------------------------------");
        announce("FusionReactor - Copyright (C) Intergral GmbH. All Rights Reserved");

        // Branch "trunk" yields no suffix; any other branch, for example "b2", adds ".b2" after
        // the revision.
        String branch = agentVersion.getSubversionBranch();
        if (branch.equals("trunk"))
            branch = "";
        else
            branch = "."+branch;

        announce("Revision:  "+agentVersion.getVersion()+" fusionreactor."+agentVersion.getBuildNumber()+"."+agentVersion.getSubversionRevision()+branch);
        // A fixed US locale and the GMT zone make the build date print the same on every host.
        SimpleDateFormat gmtFrmt = new SimpleDateFormat("E, d MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        gmtFrmt.setTimeZone(TimeZone.getTimeZone("GMT"));

        announce("Date    :  "+gmtFrmt.format(agentVersion.getBuildTime()));
        announce("Java    :  "+System.getProperty("java.version")+" ["+System.getProperty("java.vm.version")+"] "+System.getProperty("java.vm.vendor")+" "+(is64BitJava()?"(64 bit)":"(32 bit)"));
        announce("OS      :  "+System.getProperty("os.name")+" ["+System.getProperty("os.version")+"] "+System.getProperty("os.arch"));
        announce("--------------------------------------------------------------------------------------");
    }

    private static boolean is64BitJava() {
        // Uses the numeric data model property first; for example "32" returns false at once,
        // while a missing or non-numeric value falls back to the VM name.
        String arch = System.getProperty("sun.arch.data.model");
        if (arch != null) {
        try
        {
            int version = Integer.parseInt(arch);
            return version == 64;
        }
        catch (NumberFormatException nfe) {}
        }
        // Fallback: the VM name contains "64" on 64-bit VMs, for example "...64-Bit Server VM".
        return System.getProperty("java.vm.name").toLowerCase().contains("64");
    }

    /**
     * Output goes through the logger at INFO, so it appears only when the threshold allows INFO.
     */
    private void dumpBundleList(List<BundleWrapper> bundleList, String title) {
        log("  Bundle List - "+title);
        if (bundleList.size()==0)
            log("   * None.");
        for (int i=0; i<bundleList.size(); i++) {
            BundleWrapper bundle = bundleList.get(i);
            // Indices below 10 get an extra space so single- and double-digit numbers line up.
            log("   "+(i<10?" ":"")+i+": "+bundle.toString());
        }
    }

    /** {@inheritDoc} */
    public List<BundleWrapper> getAllBundles()
    {
        // Returns a new list with autostart entries first, then plugin entries; the other two
        // getters return the live lists.
        List<BundleWrapper> returnList = new ArrayList<BundleWrapper>(autoStartBundles);
        returnList.addAll(pluginBundles);
        return returnList;
    }

    /** {@inheritDoc} */
    public List<BundleWrapper> getAutoStartBundles()
    {
        return autoStartBundles;
    }

    /** {@inheritDoc} */
    public List<BundleWrapper> getPluginBundles()
    {
        return pluginBundles;
    }

    /**
     * Start the framework and check licensing.
     * @throws Exception If the framework cannot be started.
     */
    public void startup() throws Exception {

        // Recorded before anything else so dumpFramework can report when startup began.
        startup = new Date();

        // System properties are read once here; later changes to them have no effect on
        // uninstallUnauthorizedBundles or licenseChange_Startup.
        inhibitedSymbolics = getInhibitedSymbolicNames();
        // Now Start the framework and register the services

        log("Installing AutoStart bundles.");
        // The autostart list is processed before the plugin list, which fixes the order in which
        // duplicate symbolic names are compared and dropped.
        installBundles(autoStartBundles);
        log("Installing Plugin bundles.");
        installBundles(pluginBundles);

        if (registry != null) {
            Dictionary<String, Object> dict = new Hashtable<String, Object>();
            dict.put( "LaunchRegistry", "true");
            // The launch registry is published as a Map service tagged LaunchRegistry=true so
            // bundles can find it with a filter.
            fwk.getBundleContext().registerService( Map.class.getName(), registry, dict );
        }

        fwk.getBundleContext().registerService(IHTMLProvider.class.getName(), new HTMLProviderImpl(agentClassLoader, (Map) registry.get("instance_info")), null);
        fwk.getBundleContext().addFrameworkListener(new FrameworkListenerImpl(fwk.getBundleContext()));

        // Host services are registered before fwk.start(), so bundles find them as soon as they
        // activate.
        fwk.getBundleContext().registerService( IFrameworkHost.class.getName(), this, null );
        fwk.getBundleContext().registerService( IFrameworkLicenseCallback.class.getName(), this, null );
        fwk.getBundleContext().registerService( ILog.class.getName(), log, null );
        fwk.getBundleContext().registerService( IVersion.class.getName(), agentVersion, null );
        fwk.getBundleContext().registerService( IInstrumentationProvider.class.getName(), new InstrumentationProviderImpl((Instrumentation) registry.get("instrumentation")), null );
        fwk.getBundleContext().registerService( ISessionTrackerProvider.class.getName(), ColdFusionSessionsTracker.instance(), null );
        fwk.getBundleContext().registerService( ISessionTrackerProvider.class.getName(), SessionTracker.getInstance(), null );

        // Initialize the CF plugin starter.
        ColdFusionPluginStarter.init(findBundle(FR_COLD_FUSION_PLUGIN_SYMBOLIC), this);
        fwk.getBundleContext().registerService( IColdFusionServerStats.class.getName(), ColdFusionServerStats.getInstance(), null );

        // Initialize the std in/out redirect
        IStdRedirect stdRedirect = (IStdRedirect) registry.get("std_redirect");
        if (stdRedirect != null)
            fwk.getBundleContext().registerService(IStdRedirect.class.getName(), stdRedirect, null);

        // Initialize the Lucee, Railo and Kafka plugins.
        LuceePluginStarter.init(findBundle(FR_LUCEE_PLUGIN_SYMBOLIC), this);
        // Each starter receives the bundle from findBundle, which is null when no bundle of that
        // symbolic name is installed, and this host as its IPluginStarter.
        RailoPluginStarter.init(findBundle(FR_RAILO_PLUGIN_SYMBOLIC), this);
        KafkaPluginStarter.init( findBundle( FR_KAFKA_METRICS_PLUGIN_SYMBOLIC ), this );

        log("Bootstrap: Ascending to runlevel "+ initialLevel);
        // The same start time feeds both timing messages, so the second one covers the licensing
        // and filtering steps too.
        long start = System.nanoTime();

        // Start the framework.
        fwk.start();

        final long initRunlevelTime = System.nanoTime();
        final long initRunlevelDuration = initRunlevelTime - start;
        final NumberFormat formatter = new DecimalFormat( "#.###" );
        // Nanoseconds are divided by 1e9 and printed with at most three decimals; for example
        // 1234400000 ns prints "1.234s".
        log("Bootstrap: Runlevel " + initialLevel + " achieved. " + formatter.format( ( (double) initRunlevelDuration ) / 1e9 ) + 's' );

        // Exactly one license service matching the (ODL=true) filter must be registered by the
        // time level 2 is reached.
        ServiceReference[] sr = fwk.getBundleContext().getServiceReferences(IFrameworkLicenseService.class.getName(), "(ODL=true)");

        // With none or more than one match the framework is stopped and startup returns; started
        // stays false, so later license events keep being queued.
        if (sr==null || sr.length!=1) {
            System.err.println("ERROR FusionReactor FW: The system cannot start because the license service (fusionreactor-odl-bundle) is not available.");
            // In debug mode an IScrProblems service, if one is registered, is asked to display
            // itself before the stop.
            if (FusionLoggerServiceHook.FR_DEBUG) {
                ServiceReference<IScrProblems> serviceReference = fwk.getBundleContext().getServiceReference(IScrProblems.class);
                if (serviceReference != null) {
                    IScrProblems service = fwk.getBundleContext().getService(serviceReference);
                    if (service != null)
                        service.display();
                }
            }
            fwk.stop();
            return;
        }

        // Kept in a field so shutdown can call stopLicensing on it.
        fls = (IFrameworkLicenseService) fwk.getBundleContext().getService(sr[0]);
        File workingFolder = null;

        // Working folder: the fr.workingdir property if set, otherwise the grandparent of
        // rootFolder, for example /opt/app for /opt/app/instance/agent.
        try {
            if (System.getProperties().containsKey( "fr.workingdir" ))
            {
                workingFolder = new File(System.getProperty("fr.workingdir"));
            } else
            {
                workingFolder = rootFolder.getParentFile().getParentFile();
            }
        } catch (Throwable t) {
            // If computing the grandparent throws, for example a NullPointerException when
            // rootFolder has no parent, the root folder itself is used.
            workingFolder = rootFolder;
        }

        // This host is the license callback, so licenseChanged calls made during or after this
        // call are queued until started is set.
        Map platformDetails = fls.startLicensing(instanceName, workingFolder, true, false, this);
        // The returned map must hold an Integer under "Platform" and an EBundleEditions under
        // "Edition"; other value types fail these casts.
        platformType = ((Integer)platformDetails.get("Platform"));
        platformEdition = (EBundleEditions) platformDetails.get("Edition");
        log("FusionReactor platform type is: "+platformType+", "+platformTypeToString(platformType));
        log("FusionReactor platform edition is: "+platformEdition);

        // Filtering happens while the framework is still at level 2, so dropped plugin bundles
        // (level 6) never get to start.
        uninstallUnauthorizedBundles(autoStartBundles);
        uninstallUnauthorizedBundles(pluginBundles);

        ServiceReference startLevelSR = fwk.getBundleContext().getServiceReference(StartLevel.class.getName());
        StartLevel startLevel = (StartLevel) fwk.getBundleContext().getService(startLevelSR);
        log("Bootstrap: Ascending to runlevel "+ LEVEL_FRAMEWORK);
        // The StartLevel service changes the level asynchronously, so the call returns before
        // level 10 is reached.
        startLevel.setStartLevel(LEVEL_FRAMEWORK);

        // Polls every 50 ms until level 10 is reached; interrupts are swallowed and there is no
        // timeout.
        while (startLevel.getStartLevel() != LEVEL_FRAMEWORK) {
            try {
                Thread.sleep(50);
            } catch (java.lang.InterruptedException ie) {
                // Do nothing.
            }
        }

        final long fullRunlevelTime = System.nanoTime() - start;
        log("Bootstrap: Runlevel " + LEVEL_FRAMEWORK + " achieved. " + formatter.format( ( (double) fullRunlevelTime ) / 1e9 ) + 's' );

        if (System.getProperty("DUMP_BUNDLES")!=null)
            dumpFramework("POST-STARTUP STATUS");

        // Set before the queue is drained, so the replayed licenseChanged calls act on the change
        // instead of queueing it again.
        started = true;

        // Holding the list's own lock, which Collections.synchronizedList uses for add, keeps
        // other threads from queueing events while this loop iterates.
        synchronized (pendingLicenseEvents)
        {
            for (Iterator<PendingLicenseEvent> it = pendingLicenseEvents.iterator(); it.hasNext(); )
            {
                PendingLicenseEvent pendingLicenseEvent = it.next();
                // Each replay takes the normal path, so an event that matches the platform now in
                // effect returns without changes.
                licenseChanged( pendingLicenseEvent.getType(), pendingLicenseEvent.getEdition() );
                log.log( Level.INFO, pendingLicenseEvent + " re-sent" );
            }
            // Cleared only after all replays, still holding the lock, so no event is lost between
            // replay and clear.
            pendingLicenseEvents.clear();
        }
        if ( listener != null)
        {
            // Closes the profiling data collected since initialize.
            listener.finish();
        }


    }

    private List<String> getInhibitedSymbolicNames()
    {
        Properties allProps = System.getProperties();
        List<String> inhibitedSymbolics = new ArrayList<String>();

        for (Object keyObject : allProps.keySet()) {
            String key = (String) keyObject;
            // Only the key is examined; the suffix after the prefix becomes the symbolic name.
            if (key.startsWith(INHIBIT_PROPERTIES_PREFIX)) {
                inhibitedSymbolics.add(key.substring(INHIBIT_PROPERTIES_PREFIX.length()));
            }
        }

        return inhibitedSymbolics;
    }

    /**
     * Uninstalls bundles that fail the license check, and bundles above level 2 named in the
     * fr.osgi.inhibit.* properties.
     */
    private void uninstallUnauthorizedBundles(List<BundleWrapper> bundles) {

        for (BundleWrapper bundle : bundles) {
            // Checked against the platform type and edition set by startLicensing just before this
            // call.
            if (!checkPlatforms(platformType, bundle.getBundlePlatformType(), platformEdition, bundle.getBundleEditionType())) {
                logDroppedBundle(bundle, platformType, platformEdition, log);
                try {
                    bundle.getOSGIBundle().uninstall();
                } catch (BundleException e) { e.printStackTrace(); }
                // A bundle already uninstalled for its platform is not also tested against the
                // system properties.
                continue;
            }
            if (isInhibitedBySystemProperty(bundle.getSymbolicName())) {
                // Only bundles above LEVEL_AUTOSTART can be dropped through system properties; for
                // example a plugin at level 6 is uninstalled, while an autostart bundle at level 2
                // stays.
                if (bundle.getStartLevel() > LEVEL_AUTOSTART) {
                    log.log(Level.WARNING, "Dropped - This bundle has been inhibited using system properties and will not be loaded. [" + bundle.getSymbolicName() + "] " );
                    try {
                        bundle.getOSGIBundle().uninstall();
                    } catch (BundleException e) { e.printStackTrace(); }
                }
            }
        }
    }

    private static void logDroppedBundle(BundleWrapper bundle, int platformType, EBundleEditions platformEdition, ILog log)
    {
        String logMessage = String.format("Dropped - This bundle is being dropped because either its platform type (%s)  or its platform edition (%s) is inappropriate for the currently license type (%s, %s). [%s]", bundle.getBundlePlatformType(), bundle.getBundleEditionType(), platformTypeToString(platformType), platformEdition, bundle.getLocation());
        // Logged at FINE, so these messages appear only when the threshold is FINE or lower.
        log.log( Level.FINE, logMessage );
    }

    /**
     * We store the configuration for the framework in a properties file.  This method reads the contents of that
     * file and loads it.
     * @param folder The configuration file to load.
     * @return the configuration values as a <code>Map</code>.
     */
    Map<String, String> readConfiguration(File folder) {

        Map<String, String> configuration = new LinkedHashMap<String, String>();
        File confFile = folder;
        // A missing file, or one that cannot be opened, yields loadDefaultConfiguration() instead
        // of an empty map.
        if (confFile.exists()) {
            try {
                log("Loading Framework Configuration from "+confFile.getPath());
                // The stream overload closes the FileInputStream in its finally block.
                return readConfiguration(new FileInputStream(confFile));
            } catch (IOException e) { // This shouldn't happen, but check it anyhow.
                log.log(Level.WARNING, "Configuration could not be loaded", e);
                return loadDefaultConfiguration();
            }
        }
        log.log(Level.WARNING, "Configuration is being set from template because file "+confFile.getPath()+" could not be found.");
        return loadDefaultConfiguration();
    }

    /**
     * Takes ownership of the stream and closes it; a load failure returns
     * loadDefaultConfiguration().
     */
    Map<String, String> readConfiguration(InputStream fis) {
        LinkedHashMap<String, String> configuration = new LinkedHashMap<String, String>();
        Properties props = new Properties();
        try {
            props.load(fis);
            // Framework storage is always set to the runtime folder under the root, whatever the
            // file says.
            props.setProperty( Constants.FRAMEWORK_STORAGE, osgiRuntimeFolder.getAbsolutePath());

            // Adds a beginning level of 10 only when the file has none; initialize later
            // overwrites it with initialLevel.
            if (props.getProperty("org.osgi.framework.startlevel.beginning")==null)
                props.put("org.osgi.framework.startlevel.beginning", String.valueOf(LEVEL_FRAMEWORK));

            // The configuration admin cache always lives in rootFolder/cmconfig.
            props.setProperty("felix.cm.dir", new File(rootFolder, CM_DIR).getAbsolutePath());
            // The map is filled in the Properties table's own iteration order, not in the order of
            // lines in the file.
            for (Entry<Object, Object> entry : props.entrySet()) {
                configuration.put( (String) entry.getKey(), (String)entry.getValue());
            }
            return configuration;
        } catch (IOException e) { // This shouldn't happen, but check it anyhow.
            log.log(Level.WARNING, "Configuration could not be loaded", e);
            return loadDefaultConfiguration();
        }
        finally {
            if (fis!=null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Fallback configuration when no file can be read; it points storage and the cache at the same
     * folders as readConfiguration does.
     */
    private Map<String, String> loadDefaultConfiguration() {
        Map<String, String> configuration = new HashMap<String, String>();
        configuration.put( "org.osgi.framework.startlevel.beginning", String.valueOf(LEVEL_FRAMEWORK));
        // The framework storage is wiped on the first init() only.
        configuration.put( Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
        configuration.put( Constants.FRAMEWORK_STORAGE, osgiRuntimeFolder.getAbsolutePath() );
        configuration.put( "felix.embedded.execution", "true");
        configuration.put( "felix.cm.dir", new File( rootFolder, CM_DIR ).getAbsolutePath() );
        // These host class-path packages are exported by the system bundle so that installed
        // bundles can import them.
        configuration.put( Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA, "com.valbevan.fusionreactor.logging,com.valbevan.osgi.cominf,com.valbevan.fusionreactor.osgi,com.valbevan.fusionreactor.plugin" );
        return configuration;
    }

    /**
     * Prints the framework level and, for each installed bundle, its id, decoded state, start
     * level, symbolic name and version.
     */
    private void dumpFramework(String reason) {
        log("--------------------------------------------------------------------------------------");
        log("Framework Dump : "+reason);
        log("--------------------------------------------------------------------------------------");
        log("Framework:           "+getFrameworkName()+" "+getFrameworkVersion());
        log("Framework Level:     "+getStartLevelService().getStartLevel());
        log("Started:             "+getStartupTime());
        Bundle[] allBundles = fwk.getBundleContext().getBundles();
        for (int i=0; i<allBundles.length; i++) {
            // The padding follows the array index, while the number printed is the bundle id.
            log("   "+(i<10?" ":"")+allBundles[i].getBundleId()+": "+decodeState(allBundles[i].getState())+" "+getStartLevelService().getBundleStartLevel(allBundles[i])+" "+allBundles[i].getSymbolicName()+" ("+allBundles[i].getVersion()+")");
        }
        log("--------------------------------------------------------------------------------------");
    }


    /**
     * Make the state readable.
     * @param state The OSGi framework integer.
     * @return The decoded <code>String</code> in readable form.
     */
    public static String decodeState(int state) {
        // Tests each OSGi state bit separately and joins the names with spaces; for example
        // Bundle.ACTIVE (32) gives "ACTIVE".
        StringBuffer stateBuf = new StringBuffer();

        if ((state & Bundle.UNINSTALLED) == Bundle.UNINSTALLED)
            stateBuf.append("UNINSTALLED ");
        if ((state & Bundle.INSTALLED) == Bundle.INSTALLED)
            stateBuf.append("INSTALLED ");
        if ((state & Bundle.RESOLVED) == Bundle.RESOLVED)
            stateBuf.append("RESOLVED ");
        if ((state & Bundle.STARTING) == Bundle.STARTING)
            stateBuf.append("STARTING ");
        if ((state&Bundle.STOPPING) == Bundle.STOPPING)
            stateBuf.append("STOPPING ");
        if ((state&Bundle.ACTIVE) == Bundle.ACTIVE)
            stateBuf.append("ACTIVE ");

        // Drops the trailing space; the state passed in must have at least one of the tested bits
        // set, because this needs a non-empty buffer.
        stateBuf.deleteCharAt(stateBuf.length()-1);

        return stateBuf.toString();
    }

    /**
     * Shut down the framework and kill all of the bundles.
     */
    public void shutdown() {
        // Licensing is stopped before the framework so the license service is still running when
        // stopLicensing is called.
        log("Framework stopping.");
        // fls is still null when startup never ran or returned before obtaining the license
        // service.
        if (fls!=null)
            fls.stopLicensing();
        try {
            fwk.stop();
            try
            {
                // A timeout of 0 waits until the framework has fully stopped.
                fwk.waitForStop(0);
            } catch (InterruptedException e)
            {
                e.printStackTrace();
            }
        } catch (BundleException e) {
            e.printStackTrace();
        }
        log("Framework stopped.");
    }

    /** {@inheritDoc} */
    public String getFrameworkName() {
        return fwk.getSymbolicName();
    }

    /** {@inheritDoc} */
    public String getFrameworkVersion() {
        return fwk.getVersion().toString();
    }

    /** {@inheritDoc} */
    public int getFrameworkStartLevel() {
        return getStartLevelService().getStartLevel();
    }

    /**
     * Get the framework's <code>StartLevel</code> service.
     * @return The <code>StartLevel</code> service provided by the framework.
     */
    StartLevel getStartLevelService() {
        // Looks the service up on every call; getFrameworkStartLevel, getFrameworkLevel,
        // dumpFramework and installBundles all go through here.
        ServiceReference sr = fwk.getBundleContext().getServiceReference( "org.osgi.service.startlevel.StartLevel");
        return (StartLevel) fwk.getBundleContext().getService(sr);
    }

    /** {@inheritDoc} */
    public Date getStartupTime() {
        return startup;
    }

    private FrameworkFactory getFrameworkFactory() throws Exception
    {
        // The fr.frameworkhost.useOldSearch property, with any value, switches to reading the
        // service file.
        if ( System.getProperty( "fr.frameworkhost.useOldSearch" ) != null )
        {
            return getFrameworkFactoryFromServicesFile();
        }
        else
        {
            // Otherwise the Felix factory class is loaded and instantiated through this class's
            // own class loader.
            return (FrameworkFactory) Class.forName( "org.apache.felix.framework.FrameworkFactory", true, getClass().getClassLoader() ).newInstance();
        }
    }

    private FrameworkFactory getFrameworkFactoryFromServicesFile() throws Exception
    {
        // Standard service file of the OSGi launch API; an absent file ends in the exception
        // below.
        URL url = FrameworkHost.class.getClassLoader().getResource( "META-INF/services/org.osgi.framework.launch.FrameworkFactory" );
        if ( url != null )
        {
            BufferedReader br = new BufferedReader( new InputStreamReader( url.openStream() ) );
            try
            {
                // Takes the first line that is not empty and not a '#' comment after trimming; the
                // loop returns on the first such line.
                for ( String s = br.readLine(); s != null; s = br.readLine() )
                {
                    s = s.trim();
                    // Try to load first non-empty, non-commented line.
                    if ( s.length() > 0 && s.charAt( 0 ) != '#' )
                    {
                        // Loaded with Class.forName, so the class must be visible to this class's
                        // loader.
                        return (FrameworkFactory) Class.forName( s ).newInstance();
                    }
                }
            }
            finally
            {
                if ( br != null )
                {
                    br.close();
                }
            }
        }

        // No valid FrameworkFactory implementation found.
        throw new Exception( "Could not find framework factory." );
    }

    /**
     * These public delegates share the logger built in the constructor, so the same threshold
     * applies to them.
     */
    public void log(String message) {
        log.log(message);
    }

    public void log(Throwable t, String message) {
        log.log(t, message);
    }

    public void log(Level level, String message, Throwable t)
    {
        log.log( level, message, t );
    }

    public void setLevel( Level levelName )
    {
        log.setLevel( levelName );
    }

    /**
     * Collects every entry name in the jar that holds Agent.class, directories included; any
     * failure is rethrown as IOException.
     */
    public Set<String> getJarContents(ClassLoader classLoader) throws IOException {
        Set<String> result = new HashSet<String>();
        URL dirURL = null;
        String jarPath = null;
        JarFile jar = null;
        try
        {
            // The class lives inside the agent jar, so its URL looks like
            // jar:file:/opt/x/agent.jar!/com/...
            dirURL = classLoader.getResource("com/valbevan/fusionreactor/agent/Agent.class");
            // Cuts the path between the last "file:" and the first "!"; for the URL above this
            // yields "/opt/x/agent.jar". A class loaded from a directory has no "!", so this
            // throws.
            jarPath = dirURL.getPath().substring(dirURL.getPath().lastIndexOf("file:")+5, dirURL.getPath().indexOf("!"));
            // URLDecoder turns '+' into a space, so literal plus signs are first escaped as %2B;
            // for example "/opt/my%20dir/a+b.jar" decodes to "/opt/my dir/a+b.jar".
            jar = new JarFile(URLDecoder.decode(jarPath.replace("+", "%2B"), "UTF-8"));
            Enumeration<JarEntry> entries = jar.entries();

            String name;
            while (entries.hasMoreElements())
            {
                name = entries.nextElement().getName();
                result.add(name);
            }
            return result;

        } catch (Throwable t) {
            // Extra diagnostics, printed to both output streams, only in debug mode.
            if (FusionLoggerServiceHook.FR_DEBUG) {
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

            // Any Throwable, including runtime errors from the path slicing, is wrapped so the
            // constructor reports a single IOException.
            throw new IOException("Could not get the contents of the fusionreactor.jar", t);
        }
    }

    /**
     * Obtain a <code>Set</code> of the full path (<code>/</code>-separated) names of the embedded jar files
     * which are below the given (<code>/</code> separated, no leading <code>/</code>) path.
     * <br>NB: This contents of the <code>fusionreactor.jar</code> file will have been read and stored when
     * the <code>FrameworkHost</code> was instantiated.
     * @param path A path in the fusionreactor.jar file.
     * @return The matching resource names.
     */
    private Set<String> getResources(String path) {
        // Scans the cached entry names instead of the class loader, since a class loader cannot
        // list a jar's directories.
        Set<String> result = new HashSet<String>();
        for (String resource : agentJarContents) {
            // Prefix plus ".jar" suffix, so jars in nested folders match too; for example the
            // prefix ".../plugins/" matches ".../plugins/sub/b.jar".
            if (resource.startsWith(path) && resource.endsWith(".jar")) {
                result.add(resource);
            }
        }

        return result;
    }

    /**
     * Initialize the list of bundles to be started in the framework.
     */
    private void initializeBundleList() throws IOException {
        // Both lists are cleared first, so calling this again does not duplicate entries.
        pluginBundles.clear();
        autoStartBundles.clear();
        // Disk folders are scanned before the jar resources, so disk entries come first in each
        // list; installBundles relies on this order when it compares versions.
        checkBundleFolder( new File( rootFolder, "plugins" ), LEVEL_DEFPLUGIN, "Plugins", pluginBundles );
        checkBundleFolder( new File( rootFolder, "osgi/env/bundle" ), LEVEL_AUTOSTART, "Autostart", autoStartBundles );
        // Jar-embedded bundles are added after disk ones; with equal versions installBundles meets
        // the disk copy first and drops it in favour of the jar copy.
        initializeFromJar(LEVEL_AUTOSTART, "Autostart", "com.valbevan.fusionreactor.resources/osgi/env/bundle", autoStartBundles, agentClassLoader);
        initializeFromJar(LEVEL_DEFPLUGIN, "Plugins", "com.valbevan.fusionreactor.resources/plugins", pluginBundles, agentClassLoader);
    }

    /**
     * This method trawls through the passed folder trying to add bundles to the list passed in.
     * @param osgiDir The directory containing the bundles.
     * @param startLevel The level at which bundles will be started.
     * @param startClass The bundle category.
     * @param targetList The list which the bundles will be added to.
     */
    private void checkBundleFolder(File osgiDir, int startLevel, String startClass, List<BundleWrapper> targetList) {
        // A missing folder makes listFiles return null, and nothing is added.
        File[] files = osgiDir.listFiles();
        if (files == null)
            return;
        for (File f : files) {
            // Reading the manifest filters out files that are not jars before any install is
            // attempted.
            Map<String, String> manifest = getManifestProperties(f);
            if (manifest == null) {
                log( "WARNING: This file is being dropped because it is not a valid jar or bundle. (No manifest) " + f.getName());
            } else {
                Bundle newlyInstalledBundle;
                BundleWrapper wrapper = null;
                try {
                    InputStream fis = new FileInputStream(f);

                    try {
                        // The location is the file URL; per the OSGi installBundle contract, a
                        // location that is already installed returns the existing bundle instead
                        // of a new one.
                        newlyInstalledBundle = fwk.getBundleContext().installBundle(f.toURI().toURL().toString(), fis);
                    } catch (BundleException e) {
                        log("WARNING: File System bundle is being dropped because of a " + e);
                        // A bundle the framework rejects is logged and never added to the list.
                        continue;
                    }
                    // The wrapper keeps the absolute path and the same stream object that was
                    // passed to installBundle.
                    wrapper = new BundleWrapper(newlyInstalledBundle, startLevel, startClass, f.getAbsolutePath(), fis);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // Added on every path except the rejected install; after an IOException the
                // wrapper is still null here.
                targetList.add(wrapper);
            }
        }
    }

    private void initializeFromJar(int startLevel, String startClass, String path, List<BundleWrapper> targetList, ClassLoader classLoader) throws IOException {

        List<BundleWrapper> originalList = new ArrayList<BundleWrapper>();
        originalList.addAll( targetList );
        // A trailing slash is added so that "plugins" does not also match jars under a sibling
        // such as "pluginsX/".
        Set<String> resources = getResources(path + (path.endsWith("/") ? "" : "/" ));
        for (String resource : resources) {
            BundleWrapper wrapper = null;
            Bundle newlyInstalledBundle;
            try {
                // The jar resource path itself is the location, and the stream comes from the
                // agent class loader.
                newlyInstalledBundle = fwk.getBundleContext().installBundle(resource, classLoader.getResourceAsStream(resource));
            } catch (BundleException e) {
                log("WARNING: Jar bundle is being dropped because of a " + e);
                continue;
            }
            // A second stream is opened for the wrapper, since the first one was handed to
            // installBundle.
            wrapper = new BundleWrapper(newlyInstalledBundle, startLevel, startClass, resource, classLoader.getResourceAsStream(resource));
            // Skips wrappers the list already holds, as decided by BundleWrapper.equals.
            if (!targetList.contains(wrapper))
                targetList.add(wrapper);
        }
    }

    /**
     * Return the properties from the manifest of the jar/bundle file passed in.
     * @param file The file.
     * @return The main manifest attributes, or <code>null</code> if the manifest could not be read.
     */
    public static Map<String, String> getManifestProperties(File file) {
        JarFile jf;
        try
        {
            // A file that is not a zip archive throws an IOException here and the method returns
            // null.
            jf = new JarFile(file);
            Manifest mf = jf.getManifest();
            // A jar without a manifest returns null, which callers treat as not a bundle.
            if (mf == null) {
                jf.close();
                return null;
            }

            Attributes attrs = mf.getMainAttributes();

            Map<String, String> retMap = new HashMap<String, String>();

            Iterator<Entry<Object, Object>> entries = attrs.entrySet().iterator();
            while (entries.hasNext()){
                Entry<Object, Object> entry = entries.next();
                // Keys are Attributes.Name objects whose toString gives the header name, for
                // example "Bundle-SymbolicName".
                Name name = (Name) entry.getKey();
                retMap.put(name.toString(), entry.getValue().toString());
            }
            jf.close();
            return retMap;

        } catch (IOException e) {
            // Read errors are reported on standard error and end in a null result, not an
            // exception.
            System.err.println("Couldn't load manifest from file "+file);
            return null;
        }
    }

    /**
     * Prepares each wrapped bundle in list order: drops non-OSGi jars and lower or equal duplicate
     * versions, then sets the start level and marks it to start unless the inhibitions file holds
     * it back.
     */
    private void installBundles(List<BundleWrapper> bundles) {
        // A new set on every call; startup calls this once per list, so the set left afterwards is
        // the one built by the last call.
        inhibitedBundles = new HashSet<Bundle>();

        // An empty list only logs "None" and still leaves the set empty.
        if (bundles.size() == 0) {
            log("  * None.");
            return;
        }

        for (int i=0; i<bundles.size(); i++) {
            BundleWrapper bundle = bundles.get(i);
            Bundle newlyInstalledBundle = bundle.getBundle();

            try {
                // A jar without a symbolic name is not an OSGi bundle and is uninstalled right
                // away.
                if (newlyInstalledBundle.getSymbolicName() == null) {
                    log("   "+(i<10?" ":"")+i+": "+bundle.toString());
                    log.log(Level.WARNING, "WARNING: This jar is being dropped because it is not an OSGi bundle. "+newlyInstalledBundle.getLocation());
                    newlyInstalledBundle.uninstall();
                    continue;
                }

                // Compared against every installed bundle, which includes bundles from both lists,
                // because everything was installed during initialize.
                Bundle[] installedBundles = fwk.getBundleContext().getBundles();
                for (Bundle installedBundle : installedBundles) {
                    if ((installedBundle != newlyInstalledBundle) && installedBundle.getSymbolicName().equals(newlyInstalledBundle.getSymbolicName())) {
                        // Once the new bundle has been dropped, further matches against it are
                        // skipped.
                        if (newlyInstalledBundle.getState() == Bundle.UNINSTALLED)
                            continue;
                        // The higher version wins and ties go to the bundle already installed; for
                        // example a disk 2.0 against a jar 1.0 uninstalls the jar copy, while 1.0
                        // against 1.0 uninstalls the one being processed.
                        int existingVersion = installedBundle.getVersion().compareTo(newlyInstalledBundle.getVersion());
                        if (existingVersion >= 0) {
                            log("   "+(i<10?" ":"")+i+": "+bundle.toString());
                            log.log(Level.WARNING, "WARNING: This bundle is being dropped because a newer or equal version has already been loaded. "+ newlyInstalledBundle.toString());
                            newlyInstalledBundle.uninstall();
                        } else {
                            log("   "+(i<10?" ":"")+i+": "+bundle.toString());
                            log.log(Level.WARNING, "WARNING: Already-installed bundle is being dropped because a newer version is being installed. "+ installedBundle.toString()+"");
                            installedBundle.uninstall();
                        }
                    }
                }

                // A bundle dropped as a duplicate gets no start level and is not started.
                if (newlyInstalledBundle.getState() == Bundle.UNINSTALLED)
                    continue;

                // The inhibitions file decides here; a held-back bundle stays installed but gets
                // no start level and is not started.
                if (!isInhibited( newlyInstalledBundle )) {
                    // The level must be set before start(), so that the bundle waits until the
                    // framework reaches it.
                    getStartLevelService().setBundleStartLevel(newlyInstalledBundle, bundle.getStartLevel());
                    bundle.setOSGIBundle( newlyInstalledBundle);

                    // Don't start plugins yet
                    if (!SYMBOLIC_PLUGINS.contains(newlyInstalledBundle.getSymbolicName())) {
                        // Under the OSGi start-level rules, start() only marks the bundle as
                        // started; it activates once the framework level reaches its own, for
                        // example level 6 only after startup raises the framework to 10.
                        newlyInstalledBundle.start();
                    }

                } else {

                    // Tracked so that isInhibitedBundle and getInhibitedBundles can report it.
                    inhibitedBundles.add( newlyInstalledBundle );

                }
            } catch (BundleException e) {
                // A failing bundle is logged and the loop moves on to the next one.
                log("   "+(i<10?" ":"")+i+": "+bundle.toString());
                log("    -> Failed: "+e.getMessage());
                e.printStackTrace();
            }
        }
    }

    /**
     * This method checks a bundle's platform types and edition against the licensing/platform information.  A bundle
     * will only be started if its platform is consistent with the platform information.
     * @param ourType The current platform type.
     * @param bundleTypeList The comma-separated platform types of the bundle.
     * @param ourEdition The current platform edition.
     * @param bundleEdition The edition of the bundle.
     * @return <code>true</code> if the bundle can be started, <code>false</code> otherwise.
     */
    private boolean checkPlatforms(int ourType, String bundleTypeList, EBundleEditions ourEdition, EBundleEditions bundleEdition) {
        // The manifest value is split on commas and each entry compared case-insensitively; for
        // example type 1 with "Standard,Enterprise" passes on the second entry.
        String[] bundleTypes = bundleTypeList.split(",");
        boolean platformTypeStartable = false;

        // "Universal" passes for any type; otherwise 0, 1, 2 and 4 each match one keyword, and
        // type 3 has none, so with it only "Universal" bundles pass.
        for (String bundleType : bundleTypes) {
            // If we find "Universal" the bundle is start OK regardless of the configuration of the bundle manifest.
            if (bundleType.equalsIgnoreCase( "Universal" )) {
                platformTypeStartable = true;
                break;
            }

            // We translated the platform type into the bundle's capabilities manifest header, using the various
            // keywords.  So we match against that.
            if (ourType == 0 && bundleType.equalsIgnoreCase("FRAM") ){
                platformTypeStartable = true;
                break;
            }
            if (ourType == 1 && bundleType.equalsIgnoreCase("Enterprise") ){
                platformTypeStartable = true;
                break;
            }
            if (ourType == 4 && bundleType.equalsIgnoreCase("Ultimate") ){
                platformTypeStartable = true;
                break;
            }
            if (ourType == 2 && bundleType.equalsIgnoreCase("Standard") ){
                platformTypeStartable = true;
                break;
            }
        }

        // Edition is checked only once the type matched.
        if (!platformTypeStartable)
            return false;

        // If we get to here, then the platform type works, so we look at the platform edition.

        if (bundleEdition == IBundlePlatformTypes.EBundleEditions.Any)
            return true;
        // Editions must match exactly unless the bundle declares Any.
        if (bundleEdition == ourEdition) {
            return true;
        }

        return false;
    }

    public void startBundle(String symbolic) {
        // The first bundle with that symbolic name is used; an unknown name only logs a warning.
        Bundle requiredBundle = findBundle(symbolic);
        if (requiredBundle==null) {
            log(java.util.logging.Level.WARNING, "Could not locate bundle "+symbolic, null);
            return;
        }
        try {
            // The inhibition is cleared in memory and in the file before starting, so the bundle
            // also starts on later launches.
            setInhibited(requiredBundle, false);
            requiredBundle.start();
        } catch (BundleException e) {
            log(java.util.logging.Level.WARNING, "Bundle "+symbolic+" throw exception during stop", e);
            e.printStackTrace();
        }
    }

    /* (non-Javadoc)
     * @see com.valbevan.fusionreactor.osgi.fwh.IFrameworkHost#stopBundle(java.lang.String)
     */
    public void stopBundle(String symbolic) {
        Bundle requiredBundle = findBundle(symbolic);
        if (requiredBundle==null) {
            log(java.util.logging.Level.WARNING, "Could not locate bundle "+symbolic, null);
            return;
        }
        try {
            // Recorded before stopping, so the inhibition is saved even if stop throws.
            setInhibited(requiredBundle, true);
            // Options 0 make the stop persistent, so the framework also records the bundle as
            // stopped.
            requiredBundle.stop(0);
        } catch (BundleException e) {
            log(java.util.logging.Level.WARNING, "Bundle "+symbolic+" throw exception during stop", e);
            e.printStackTrace();
        }
    }

    /* (non-Javadoc)
     * @see com.valbevan.fusionreactor.osgi.fwh.IFrameworkHost#getInhibitedBundles()
     */
    public List<BundleWrapper> getInhibitedBundles()
    {
        // Built from the in-memory set on each call, with start level -1 and no category, since
        // those are not tracked for held-back bundles.
        List<BundleWrapper> wrappedBundles = new ArrayList<BundleWrapper>();
        for (Bundle currentBundle : inhibitedBundles)
        {
            BundleWrapper wrappedBundle = new BundleWrapper(currentBundle, -1, (String)null, currentBundle.getLocation());
            wrappedBundles.add(wrappedBundle);
        }
        return wrappedBundles;
    }



    /**
     * Obtain the OSGi framework's <code>ConfigurationAdmin</code> service.
     * @return The {@link Dictionary} containing properties from the OSGi <code>ConfigurationAdmin</code> service.
     * @throws Exception If the <code>ConfigurationAdmin</code> cannot be obtained.
     */
    private Dictionary getConfigurationDictionary() throws Exception {

        // Looks up ConfigurationAdmin and returns the properties stored under PID_FWH.
        ServiceReference configService = fwk.getBundleContext().getServiceReference(ConfigurationAdmin.class.getName());
        ConfigurationAdmin config = (ConfigurationAdmin) fwk.getBundleContext().getService(configService);

        if (config==null)
            throw new Exception("ConfigurationAdmin service is not available - bundle inhibit status not set.");

        Configuration configuration;

        try {
            // A null location argument binds the configuration to the first bundle that uses it.
            configuration = config.getConfiguration(PID_FWH, null);
        } catch (IOException e) {
            throw new Exception("Couldn't retrieve our configuration from OSGi.", e);
        }

        Dictionary properties = configuration.getProperties();
        // A configuration without properties is saved with an empty table first, so later reads
        // find one.
        if (properties == null) {
            log.log("Configuration properties for the FrameworkHost are being initialized for the first time.");
            properties = new Hashtable();
            configuration.update(properties);
        }
        return properties;
    }

    /**
     * Set a bundle's inhibited status by storing it in the inhibitions properties file.  We don't even try to
     * preserve the start level of the bundle once it's stopped -- that gets handled in startBundle.
     * @param inhibit <code>true</code> to inhibit.
     * @param requiredBundle The {@link Bundle} to inhibit.
     */
    private void setInhibited(Bundle requiredBundle, boolean inhibit) {

        // Updates the in-memory set, then rewrites the whole inhibitions file with
        // INHIBIT_<symbolic name> set to "true" or "false"; for example stopping "abc" stores
        // INHIBIT_abc=true.
        Properties properties = null;
        if (inhibit) {
            if (!inhibitedBundles.contains(requiredBundle))
                inhibitedBundles.add(requiredBundle);
        } else {
            inhibitedBundles.remove(requiredBundle);
        }

        try {
            // readInhibitProperties returns empty properties on its own failures, so the file is
            // then rewritten holding only this key.
            properties = readInhibitProperties();
        } catch (Exception e) {
            log.log(Level.WARNING, "Could not obtain our OSGi properties dictionary.  Bundle inhibit state not changed: " + requiredBundle, e);
            e.printStackTrace();
        }

        properties.put(INHIBIT_KEY+requiredBundle.getSymbolicName(), Boolean.toString(inhibit));
        writeInhibitProperties(properties);
    }

    /**
     * Check the symbolic name of a bundle to see whether it is marked as inhibited in the inhibitions file.
     * @param symbolicName The symbolic name of the bundle to check.
     * @return <code>true</code> if the bundle is inhibited.
     */
    private boolean isInhibited(String symbolicName) {

        // Reads the file again on every check, so edits to it between calls are picked up.
        Properties properties = null;
        try {
            properties = readInhibitProperties();
        } catch (Exception e) {
            log.log(Level.WARNING, "Could not obtain our OSGi properties dictionary to check inhibit status of " + symbolicName, e);
            e.printStackTrace();
            return false;
        }

        // A missing key means not inhibited.
        if (properties.get(INHIBIT_KEY+symbolicName)==null)
            return false;
        // The comparison is exact: only "true" counts, while "TRUE" or "yes" leave the bundle
        // enabled.
        return properties.get(INHIBIT_KEY+symbolicName).equals(Boolean.TRUE.toString());
    }

    /**
     * This method checks the system properties to see whether a bundle should not be loaded or not.
     * @param symbolicName The symbolic name of the bundle to check.
     * @return <code>true</code> if the bundle should not be loaded.
     */
    private boolean isInhibitedBySystemProperty( String symbolicName )
    {
        // Uses the list read at the start of startup, so it must not be called before startup.
        return inhibitedSymbolics.contains( symbolicName );
    }

    private boolean isInhibited(Bundle requiredBundle) {
        return isInhibited(requiredBundle.getSymbolicName());
    }

    /**
     * A missing or unreadable file yields empty properties, which means nothing is inhibited.
     */
    private Properties readInhibitProperties() {

        if (FILE_INHIBITS.exists()) {
            FileInputStream fis = null;
            try {
                fis = new FileInputStream( FILE_INHIBITS );
                Properties props = new Properties();
                props.load( fis );
                return props;

            } catch (Exception e) {
                e.printStackTrace();
                return new Properties();
            }
            finally {
                if (fis!=null)
                    try {
                        fis.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
            }

        } else {
            return new Properties();
        }
    }

    /**
     * The whole file is replaced, so callers must pass the complete set of keys; write failures
     * are printed, not thrown.
     */
    private void writeInhibitProperties(Properties properties) {

        FileOutputStream fos = null;

        try {
            try {
                // Append mode is off, so the stored content replaces the old file; the conf folder
                // must already exist.
                fos = new FileOutputStream( FILE_INHIBITS, false );
                properties.store( fos, "FrameworkHost Bundle Inhibitions" );
            } catch (Exception e) {
                e.printStackTrace();
            }

        } finally {
            if (fos!=null)
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }
    }

    /**
     * Linear scan in the framework's bundle order; the first symbolic name match wins and null
     * means none.
     */
    private Bundle findBundle(String symbolic) {
        Bundle[] bundles = fwk.getBundleContext().getBundles();
        for (int i=0; i<bundles.length; i++) {
            if (bundles[i].getSymbolicName().equals(symbolic))
                return bundles[i];
        }
        return null;
    }

    /* (non-Javadoc)
     * @see com.valbevan.fusionreactor.osgi.fwh.IFrameworkHost#getFrameworkLevel()
     */
    public int getFrameworkLevel() {
        return getStartLevelService().getStartLevel();
    }

    /* (non-Javadoc)
     * @see com.valbevan.fusionreactor.osgi.fwh.IFrameworkHost#getFrameworkProperties()
     */
    public Map<String, String> getFrameworkProperties() {
        // Returns the live configuration map, not a copy.
        return configuration;
    }

    /* (non-Javadoc)
     * @see com.valbevan.fusionreactor.osgi.fwh.IFrameworkHost#getPlatformType()
     */
    public int getPlatformType() {
        return platformType;
    }

    /**
     * Maps the numeric platform type to its keyword; for example 4 gives "Ultimate" and 7 gives
     * "Unknown (7)".
     */
    public static String platformTypeToString(int platform) {
        switch (platform) {
        case 0 : return "FRAM";
        case 1 : return "Enterprise";
        case 2 : return "Standard";
        case 3 : return "Universal";
        case 4 : return "Ultimate";
            default: return "Unknown ("+platform+")";
        }
    }

    /**
     * Inverse of platformTypeToString; the match is case-sensitive, so "standard" returns -1.
     */
    public static int getPlatformType(String name) {
        if (name.equals("FRAM")) return 0;
        if (name.equals("Enterprise")) return 1;
        if (name.equals("Standard")) return 2;
        if (name.equals("Universal")) return 3;
        if (name.equals("Ultimate")) return 4;
        return -1;
    }


    /* (non-Javadoc)
     * @see com.valbevan.fusionreactor.osgi.fwh.IFrameworkLicenseCallback#licenseChanged(int, com.valbevan.fusionreactor.osgi.fwh.common.IBundlePlatformTypes.EBundleEditions)
     */
    public synchronized void licenseChanged( int newPlatformType, EBundleEditions newPlatformEdition) {
        // Synchronized on the host, so two license changes are never applied at the same time.
        ServiceReference  ref = fwk.getBundleContext().getServiceReference( "org.osgi.service.packageadmin.PackageAdmin" );
        PackageAdmin pa = (ref == null) ? null : (PackageAdmin) fwk.getBundleContext().getService(ref);

        // Before startup finishes the change is only queued; startup replays it once licensing and
        // the level raise are done.
        if (!started)
        {

            // Be sure to re-hand this event in once the server is up
            pendingLicenseEvents.add( new PendingLicenseEvent( newPlatformType, newPlatformEdition ) );
            log.log( Level.INFO, pendingLicenseEvents.size() + " events pending" );

            return;
        }

        log.log(Level.FINE, String.format("FrameworkHost - License Change Event: Platform types: %s -> %s, Platform editions: %s -> %s",
                platformTypeToString(platformType),
                platformTypeToString(newPlatformType),
                platformEdition, newPlatformEdition)
                );

        // A change to the platform already in effect does nothing.
        if ((newPlatformType == platformType) && (newPlatformEdition == platformEdition))
            return;

        // Unfit bundles are removed first and the packages refreshed, so the later starts resolve
        // against the remaining bundles.
        licenceChange_Shutdown(newPlatformType, newPlatformEdition);

        // Complete removal.
        pa.refreshPackages(null);

        // refreshPackages(null) acts on every bundle uninstalled or updated since the last
        // refresh; the second refresh follows the new starts.
        licenseChange_Startup(newPlatformType, newPlatformEdition);

        // And restart.
        pa.refreshPackages(null);

        // The fields change only at the end, so the log line above shows old and new, and both
        // helper steps use the new values passed in.
        platformType = newPlatformType;
        platformEdition = newPlatformEdition;
    }

    private void licenceChange_Shutdown(int newPlatformType, EBundleEditions newPlatformEdition ) {
        // Goes over every installed bundle, not just the two lists, and stops and uninstalls each
        // one whose manifest no longer fits.
        Bundle[] allBundles = fwk.getBundleContext().getBundles();
        for (Bundle bundle : allBundles) {
            // The start level and category are placeholders; the wrapper is built only to read the
            // bundle's platform type and edition.
            BundleWrapper bw = new BundleWrapper(bundle, LEVEL_DEFPLUGIN, "Plugins", bundle.getLocation());

            if (!checkPlatforms(newPlatformType, bw.getBundlePlatformType(), newPlatformEdition, bw.getBundleEditionType())) {

                logDroppedBundle(bw, newPlatformType, newPlatformEdition, log);

                try {
                    // Stopped before uninstalling so the bundle's activator runs its stop logic.
                    bundle.stop();
                    bundle.uninstall();
                } catch (BundleException e) {
                    log.log("Bundle could not be dropped from the framework: "+e.getMessage());
                    e.printStackTrace();
                }
            }
        }
    }

    private void licenseChange_Startup(int newPlatformType, EBundleEditions newPlatformEdition ) {
        // Rescans both disk folders and the jar; per the OSGi installBundle contract a location
        // already installed returns the existing bundle, so only missing ones are newly installed.
        List<BundleWrapper> bundles = new ArrayList<BundleWrapper>();
        try {
            // The literals 2 and 6 equal LEVEL_AUTOSTART and LEVEL_DEFPLUGIN.
            checkBundleFolder( new File( rootFolder, "osgi/env/bundle" ), 2, "Autostart", bundles );
            checkBundleFolder( new File( rootFolder, "plugins" ), 6, "Plugins", bundles );
            initializeFromJar(LEVEL_AUTOSTART, "Autostart", "com.valbevan.fusionreactor.resources/osgi/env/bundle", bundles, agentClassLoader);
            initializeFromJar(LEVEL_DEFPLUGIN, "Plugins", "com.valbevan.fusionreactor.resources/plugins", bundles, agentClassLoader);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            return;
        }

        for (BundleWrapper bw : bundles) {

            // Bundles in SYMBOLIC_PLUGINS are left to their starters.
            if (SYMBOLIC_PLUGINS.contains(bw.getSymbolicName())) {
                continue;
            }

            // As in uninstallUnauthorizedBundles, only bundles above level 2 can be dropped
            // through system properties.
            if (bw.getStartLevel() > LEVEL_AUTOSTART) {
                if (isInhibitedBySystemProperty(bw.getSymbolicName())) {
                    log.log(Level.WARNING, "Dropped - This bundle has been inhibited using system properties and will not be loaded. [" + bw.getSymbolicName() + "] " );
                    try {
                        bw.getOSGIBundle().uninstall();
                    } catch (BundleException e) {
                        log.log("Bundle could not be uninstalled from the framework: "+e.getMessage());
                        e.printStackTrace();
                    }
                    continue;
                }
            }

            // Bundles that do not fit the new platform, or that the inhibitions file holds back,
            // are uninstalled.
            if (!checkPlatforms(newPlatformType, bw.getBundlePlatformType(), newPlatformEdition, bw.getBundleEditionType()) || isInhibited(bw.getSymbolicName())) {
                try {
                    bw.getBundle().uninstall();
                } catch (BundleException e) {
                    e.printStackTrace();
                }
                continue;
            }

            try {
                // The same location again returns the bundle installed by the rescan, which is
                // then started unless it is already active.
                Bundle newBundle = fwk.getBundleContext().installBundle( bw.getLocation(), bw.getInputStream() );
                if (newBundle.getState()!=Bundle.ACTIVE) {
                    log.log(Level.FINE, "Starting - This bundle is being started because one of its platform types ("+bw.getBundlePlatformType()+") is appropriate for the new platform type ("+platformTypeToString(newPlatformType)+").  ["+bw.getLocation()+"]");
                    newBundle.start();
                }
            } catch (BundleException e) {
                log.log("Bundle could not be installed into the framework: "+e.getMessage());
                e.printStackTrace();
            }
        }
    }

    private boolean isInstalled(String location) {
        if (!location.startsWith("file:"))
            location = "file:"+location;

        Bundle[] allBundles = fwk.getBundleContext().getBundles();
        for (Bundle bundle : allBundles) {
            if (bundle.getLocation().equals(location))
                return true;
        }
        return false;
    }

    public boolean isInhibitedBundle( Bundle bundle )
    {
        // Reflects the in-memory set only; the inhibitions file is not read here.
        return inhibitedBundles.contains( bundle );
    }

    /** {@inheritDoc} */
    public void start( Object bundle ) {
        // IPluginStarter callback used by the plugin starters; arguments that are not Bundle
        // objects are ignored.
        if (bundle instanceof Bundle) {
            Bundle b = (Bundle) bundle;
            try {
                // Starts only bundles that are still installed and not held back by the
                // inhibitions file.
                if ((b.getState() != Bundle.UNINSTALLED) && !isInhibited(b))
                ((Bundle)bundle).start();
            } catch (BundleException e) {
                e.printStackTrace();
            }
        }
    }
}
