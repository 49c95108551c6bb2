package com.valbevan.fusionreactor.core;

import com.valbevan.apm.metro.api.IMetro;
import com.valbevan.apm.metro.api.Series;
import com.valbevan.apm.metro.api.metrics.Metric;
import com.valbevan.apm.metro.api.osgi.IMetroService;
import com.valbevan.apm.transit.api.ITransit;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.api.IVersion;
import com.valbevan.fusionreactor.capi.log.IFusionLoggerService;
import com.valbevan.fusionreactor.commands.JvmNativeState;
import com.valbevan.fusionreactor.config.Configuration;
import com.valbevan.fusionreactor.config.ConfigurationDefaults;
import com.valbevan.fusionreactor.config.ConfigurationHandler;
import com.valbevan.fusionreactor.config.Validation.ConfigurationInvalidException;
import com.valbevan.fusionreactor.config.osgi.ConfigurationService;
import com.valbevan.fusionreactor.config.upgrader.ConfigurationVersionConversionException;
import com.valbevan.fusionreactor.event.EventLogger;
import com.valbevan.fusionreactor.event.FusionEvent;
import com.valbevan.fusionreactor.event.FusionEventListener;
import com.valbevan.fusionreactor.event.JDBCMetricAddedEvent;
import com.valbevan.fusionreactor.event.osgi.handlers.AnalyticsTargets;
import com.valbevan.fusionreactor.fac.OldLogFolderRotater;
import com.valbevan.fusionreactor.fac.archiver.Archiver;
import com.valbevan.fusionreactor.fac.processor.Processor;
import com.valbevan.fusionreactor.fac.processor.framd.DescriptorLockedException;
import com.valbevan.fusionreactor.fac.processor.framd.FRAMDescriptor;
import com.valbevan.fusionreactor.fac.processor.framd.IFRAMDescriptor;
import com.valbevan.fusionreactor.fac.scheduler.Scheduler;
import com.valbevan.fusionreactor.fac.scheduler.SchedulerTask;
import com.valbevan.fusionreactor.crashprotection.CrashProtectionQueue2;
import com.valbevan.fusionreactor.crashprotection.FreeMemoryCrashProtection;
import com.valbevan.fusionreactor.crashprotection.RequestQuantityCrashProtection;
import com.valbevan.fusionreactor.crashprotection.SingleCrashProtection;
import com.valbevan.fusionreactor.core.metricsprocessor.MetricProbe;
import com.valbevan.fusionreactor.core.probe.CPUProbe;
import com.valbevan.fusionreactor.core.probe.CompositeMemoryCPUProbe;
import com.valbevan.fusionreactor.core.probe.JDBCProbe;
import com.valbevan.fusionreactor.core.probe.MemoryProbe;
import com.valbevan.fusionreactor.core.probe.RequestProbe;
import com.valbevan.fusionreactor.core.security.UserManager;
import com.valbevan.fusionreactor.core.semanticlist.IncludeExcludeList;
import com.valbevan.fusionreactor.filter.gzip.GzipFilterBlock;
import com.valbevan.fusionreactor.licensing.FusionLicenseManager;
import com.valbevan.fusionreactor.licensing.FusionReactorLicenseManager;
import com.valbevan.fusionreactor.logging.LogHandler;
import com.valbevan.fusionreactor.nanohttpd.RestrictedNanoHTTPD;
import com.valbevan.fusionreactor.federated.FederatedDataManager;
import com.valbevan.fusionreactor.helpers.NotificationHelper;
import com.valbevan.fusionreactor.helpers.OsgiServiceFinder;
import com.valbevan.fusionreactor.monitor.Monitor;
import com.valbevan.fusionreactor.osgi.common.FusionReactorMessager;
import com.valbevan.fusionreactor.osgi.fwh.common.IBundlePlatformTypes.EPlatformType;
import com.valbevan.fusionreactor.plugin.api.IODLicenseService;
import com.valbevan.fusionreactor.rest.EnterpriseAutoRegister;
import com.valbevan.fusionreactor.rest.EnterpriseShutdownHandler;
import com.valbevan.fusionreactor.security.IUserManager;
import com.valbevan.fusionreactor.service.FusionReactorService;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.management.ManagementFactory;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.logging.Level;

import javax.servlet.http.HttpServletResponseWrapper;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;

/**
 * Entry class for FusionReactor web monitoring.
 * <p>
 * Contains the entry and reference points for lifecycle support.
 * Starts up the core configuration and control elements of FR.
 * <p>
 * Main lifecycle entry points are the {@link #init(String, BundleContext)} and
 * {@link #destroy()} methods.
 */
public abstract class FusionReactor {

	public static long PID = (long) -1;

	//Initialize core configuration object
	public static Configuration configuration = FusionReactorService.config;

	//Internal - enterprise handler run on JVM shutdown
	private static EnterpriseShutdownHandler enterpriseShutdown = new EnterpriseShutdownHandler();
	static {
		// The hook is registered once, when this class loads, and acts only if both
		// frshutdownaction and frregisterwith are set. The action must then be "remove" or "stop",
		// ignoring case; any other value does nothing.
		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run() {
				if (System.getProperties().containsKey("frshutdownaction") && System.getProperties().containsKey("frregisterwith")) {
					String mode = System.getProperty("frshutdownaction");
					if (mode.equalsIgnoreCase("remove") || mode.equalsIgnoreCase("stop")) {
						FusionReactor.enterpriseShutdown.run(mode);
					}
				}
			}
		});
	}

	//FusionReactor initialization controls
	public static boolean startupFailed = false;
	public static boolean started = false;

	//User manager reference
	public static UserManager userManager = null;

	//Start time
	private static long startedAt = System.currentTimeMillis();

	public static FederatedDataManager federatedDataManager = null;

	//Collection of event listeners for dispatch of system events
	private static Vector eventListeners = new Vector();

	//Versioning elements
	private static String versionString = "??";

	private static String buildString = "??";

	//Router for messages from the FR messager
	private static FusionReactorMessageRouter frm = new FusionReactorMessageRouter();
	public static boolean threadUsageActive = true;

	public static boolean memoryUsageActive = true;
	public static BundleContext bundleContext;
	public static ClassLoader ourClassloader;

	public static String logFileVersion = "4";
	final static String doubleQuote = "\"";
	final static String escapedDoubleQuote = "\"\"";

	/** FRAM CID */
	public final static String CID = "FusionReactor/FRDES/ILIM";

	/**
	 * Shutdown the FusionReactor instance.
	 */
	public static void destroy() {
		// These flags are cleared before any service is shut down, so code that reads them stops
		// using thread and memory figures first.
		threadUsageActive = false;
		memoryUsageActive = false;

		// Each shutdown step below has its own try block, so one failing service cannot keep the
		// rest from shutting down. Failures print a stack trace only when the _FR_DEBUG system
		// property is set.
		boolean debugDestroy = (System.getProperty("_FR_DEBUG") != null);

		//Shutdown singleton based services
		try {
			NotificationHelper.getNotificationManager().shutdown();
		} catch (Throwable t) {
			if (debugDestroy)
				t.printStackTrace();
		}

		try {
			Scheduler.instance().shutdown();
		} catch (Throwable t) {
			if (debugDestroy)
				t.printStackTrace();
		}

		try {
			Processor.instance().shutdown();
		} catch (Throwable t) {
			if (debugDestroy)
				t.printStackTrace();
		}

		try {
			stopRequestTracking();
		} catch (Throwable t) {
			if (debugDestroy)
				t.printStackTrace();
		}

		try {
			// The log service is shut down last, so the steps before it can still log.
			FusionReactorService.logService.shutdown();
		} catch (Throwable t) {
			if (debugDestroy)
				t.printStackTrace();
		}
	}

	/**
	 * Entry point to startup FusionReactor, store references to the needed resources and initialize the subsystems.
	 * <p>
	 * The configuration is read from the given properties file (conf/reactor.conf in the instance
	 * folder) and validated before anything starts; the users are read from it as well.
	 * 
	 * @param conf
	 *            - the path of the configuration file
	 * @param bundleContext
	 *            - the OSGi bundle context
	 */
	public static void init(String conf, BundleContext bundleContext)
			throws NullPointerException, ConfigurationInvalidException, FileNotFoundException, IOException, Exception {
		// These references are stored before initCommon runs, because it reads configuration and
		// bundleContext right away.
		FusionReactor.bundleContext = bundleContext;
		findLogService();

		File confFile = new File(conf);
		Configuration config = ConfigurationHandler.load(confFile);
		completeInstanceSettings(config, confFile);
		config.assertValidity();

		FusionReactor.configuration = config;
		FusionReactorService.config = config;
		// The log folder is made and the loggers set up before the logger service comes up with
		// the configuration service: a logger that cannot open its file logs that through it.
		LogHandler.initLogging(false);
		ConfigurationService.register(bundleContext);
		FusionReactor.userManager = UserManager.getInstance(config);
		FusionReactor.licMgr = FusionReactorLicenseManager.getInstance();

		initCommon();
	}

	/**
	 * Reads the version and build details from the IVersion service.
	 */
	private static void initVersion() {
		// This expects an IVersion service to be registered. If it is missing, getService or the
		// calls that follow fail and init stops.
		ServiceReference sr = bundleContext.getServiceReference(IVersion.class.getName());
		IVersion version = (IVersion) bundleContext.getService(sr);

		String branch = version.getSubversionBranch();
		// A build on the "trunk" branch gets no suffix; any other branch is added with a dot. For
		// example build 12, revision 345 and branch "hotfix" give "fusionreactor.12.345.hotfix".
		if ("trunk".equals(branch)) {
			branch = "";
		} else {
			branch = "." + branch;
		}

		buildString = "fusionreactor." + version.getBuildNumber() + "." + version.getSubversionRevision() + branch;
		versionString = version.getVersion();
	}

	/**
	 * Common initialization called from init().
	 */
	private static void initCommon()
			throws IOException, ConfigurationInvalidException, FileNotFoundException, ConfigurationVersionConversionException, Exception {
		// Both usage flags are forced off when the management beans are unavailable, whatever the
		// configuration says.
		if (ThreadMXBeanUtil.isManagementAvailable()) {
			threadUsageActive = configuration.getBooleanValue("monitor.threadusageactive");
			memoryUsageActive = configuration.getBooleanValue("monitor.memoryusageactive");
		} else {
			threadUsageActive = false;
			memoryUsageActive = false;
		}

		if (ThreadMXBeanUtil.isManagementAvailable() && threadUsageActive) {
			try {
				ThreadMXBeanUtil.setThreadCpuTimeEnabled(true);
				ThreadMXBeanUtil.setThreadContentionMonitoringEnabled(true);
			} catch (Exception e) {
				FusionReactorService.logService.log(Level.WARNING, "Could not setup ThreadMXBean options.", e);
			}
		}

		startedAt = System.currentTimeMillis();

		long start = startedAt;

		initVersion();

		ourClassloader = FusionReactor.class.getClassLoader();

		FusionReactorMessager.setMessagerRecipient(FusionReactorMessageRouter.class);

		FusionReactorService.log("FusionReactor Rev. " + versionString + ", Build: " + buildString);
		FusionReactorService.log("Initializing configuration");

		// The FRAM override runs before the singletons start, so the processor reads the changed
		// worker count and enable flag when it starts.
		if (isEnterpriseMonitor()) {
			doFramOverride();
		}

		FusionReactorService.log("Initializing subsystems.");

		initializeSingletons();

		log("Initializing request tracking.");
		initializeRequestTracking();
		// how the trace pages take thread stacks on this JVM
		JvmNativeState.initializeJvmNativeState();

		federatedDataManager = new FederatedDataManager();
		federatedDataManager.init();

		initializeEventListeners();

		FusionReactorService.log("Initialization complete in " + (System.currentTimeMillis() - start) + "ms.");

		//Mark FR started
		started = true;

		//Handle any enterprise auto-registration
		if (isEnterpriseEdition() && System.getProperties().containsKey("frregisterwith")) {
			// Registration runs on a daemon thread, so a slow remote call cannot hold up startup
			// or keep the JVM alive.
			EnterpriseAutoRegister reg = new EnterpriseAutoRegister(OsgiServiceFinder.find(IUserManager.class));
			Thread t = new Thread(reg);
			t.setDaemon(true);
			t.setName("FusionReactor: Auto Register Thread");
			t.start();
		}

		try {
			OldLogFolderRotater oldRotater = new OldLogFolderRotater();
			Thread olfr = new Thread(oldRotater);
			olfr.setDaemon(true);
			olfr.start();
		} catch (Exception e) {
			log("Could not rotate old log folders", e);
		}

		log("FusionReactor Ready.");
	}

	/**
	 * Method checks the log folder for any old folders, those that match the numeric form. If found these get
	 * passed to the scheduler for rotation.
	 */
	public static void cleanOldLogFolders() {
		File logdir = new File(configuration.getStringValue("logdir"));
		if (configuration.getBooleanValue("loggers.new")) {
			try {
				String[] fileList = logdir.list();
				if (fileList != null) {
					List<File> foldersToRotate = new ArrayList<File>();
					// A directory whose name is all digits counts as an old log folder. The
					// pattern "[0-9]*" also matches an empty name. The current logpath is excluded
					// so the active folder is never rotated.
					for (File file : logdir.listFiles()) {
						// find all old folders that match the numeric "dir name" pattern, except the current log path
						if (file.isDirectory()) {
							if (file.getName().matches("[0-9]*")) {
								if (!file.getAbsolutePath().equals(configuration.getStringValue("logpath"))) {
									foldersToRotate.add(file);
								}
							}
						}
					}
					if (foldersToRotate.size() > 0) {
						Scheduler.instance().rotateOldFolders(foldersToRotate);
					}
				}
			} catch (NullPointerException npe) {
				npe.printStackTrace();
			}
		}
	}

	/**
	 * Clears the FRAM and analytics targets and enables the FA Connector processor with 4 workers.
	 */
	private static void doFramOverride() {
		IFRAMDescriptor descriptor = FRAMDescriptor.instance();
		try {
			descriptor.clearFRAMTarget();
			AnalyticsTargets.clearTargets();
		} catch (DescriptorLockedException e1) {
			e1.printStackTrace();
		}
		try {
			Map<String, String> changes = new HashMap<String, String>();
			// Writing these keys through applyChanges turns the processor on with 4 workers,
			// whatever was configured before.
			changes.put("fac.processor.workers", String.valueOf(4));
			changes.put("fac.processor.enable", String.valueOf("true"));
			configuration.applyChanges(changes);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Method triggers the initialization of the singletons that are shared across the system. This handles
	 * the installation and init for
	 * <ul>
	 * <li>Plugin Notification Manager</li>
	 * <li>Local log archive</li>
	 * <li>FA Connector Processor</li>
	 * <li>FA Connector Scheduler</li>
	 * <li>Monitor</li>
	 * <li>Plugins folder</li>
	 * </ul>
	 * <p>
	 * <i>The initialization of the listeners is not currently here.</i>
	 */
	private static void initializeSingletons() throws Exception {
		// The order matters: the archive and processor folders exist before the scheduler starts,
		// and the monitor starts after them.
		log("Initializing Plugin Notification Manager");
		initializePluginNotificationManager();
		log("Initializing archiver.");
		initializeArchive();
		log("Initializing FA Connector Processor.");
		initializeFACProcessor();
		log("Initializing FA Connector Scheduler.");
		initializeScheduler();
		initializeMonitor();
		log("Initializing plugins.");
		initializePlugins();
	}

	private static void initializeMonitor() {
		Monitor.instance().init();
	}

	private static void initializePlugins() {
		String requiredFolder = "plugins";

		File plugins = checkAndCreateFolder(requiredFolder);
		if (plugins == null)
			return;
	}

	public static void initializeScheduler() throws Exception {
		String requiredFolder = "scheduler";

		File scheduler = checkAndCreateFolder(requiredFolder);
		if (scheduler == null)
			return;
		Scheduler.instance().startup(scheduler);

	}

	public static void initializePluginNotificationManager() {
		NotificationHelper.getNotificationManager();
	}

	/**
	 * Installs the local archive folder and starts the archiver.
	 */
	private static void initializeArchive() throws Exception {
		File archive = checkAndCreateFolder("archive");
		if (archive == null) {
			return;
		}
		Archiver.instance().startup();
	}

	/**
	 * Installs the local processor folder and starts the FA Connector processor.
	 */
	private static void initializeFACProcessor() throws Exception {
		File proc = checkAndCreateFolder("processor");
		if (proc == null) {
			return;
		}
		Processor.instance().startup(proc);
	}

	/**
	 * The folder is created under instance_location. The path is returned even when mkdir fails or
	 * a plain file already has that name, so callers' null checks never trigger.
	 */
	public static File checkAndCreateFolder(String requiredFolder) {
		File rootArea = new File(configuration.getStringValue("instance_location"));
		File folder = new File(rootArea, requiredFolder);
		if (folder.exists() && folder.isDirectory()) {
			FusionReactorService.log("Using existing folder at " + folder.toString());
		} else {
			FusionReactorService.log("Creating folder at " + folder.toString());
			folder.mkdir();
		}
		return folder;
	}

	/**
	 * Signal initialization and assignment of listeners to the base sub-systems in FR.
	 */
	private static void initializeEventListeners() {

		FusionReactor.log("Initializing event listeners...");

		EventLogger.instance();

		FusionReactor.log("... done.");
	}

	public static void log(Object s) {
		// log checks for a null log service, but warn and debug do not, and they throw if called
		// before the service exists.
		if (FusionReactorService.logService != null && FusionReactorService.logService.isLoggable("reactor", Level.INFO))
			FusionReactorService.logService.log("reactor", Level.INFO, s.toString());
	}

	public static void warn(Object s) {
		if (FusionReactorService.logService.isLoggable("reactor", Level.WARNING))
			FusionReactorService.logService.log("reactor", Level.WARNING, s.toString());
	}

	public static void log(String m, Throwable e) {
		if (FusionReactorService.logService != null)
			FusionReactorService.logService.log("reactor", Level.WARNING, m, e);

	}

	public static void debug(Object s) {
		if (FusionReactorService.logService.isLoggable("reactor", Level.FINEST))
			FusionReactorService.logService.log("reactor", Level.FINEST, s.toString());
	}

	public static String getStartedString() {
		// Shows the local start time of this process, for example "14:05:09 03-Mar-2021".
		// getStartedAt, by contrast, reads server.start.time from the configuration.
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss dd-MMM-yyyy");
		return sdf.format(new Date(startedAt));
	}

	public static void version(PrintWriter sr) {
		write(sr, "Version: " + versionString);
	}

	private static void write(PrintWriter sr, String s) {
		log(s);
		sr.write(s + "<BR>");
	}

	public static String byteArrayToHexString(byte[] in) {

		byte ch = 0x00;
		int i = 0;
		// Returns null for both null and empty input, not an empty string.
		if (in == null || in.length <= 0) {
			return null;
		}

		String[] pseudo = { "0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "A", "B", "C", "D", "E", "F" };

		StringBuffer out = new StringBuffer(in.length * 2);

		while (i < in.length) {
			// First check the leftmost four bits
			ch = (byte) (in[i] & 0xF0); // 0x60
			// Then shift them right by four bit positions
			ch = (byte) (ch >>> 4);
			// Then mask them
			ch = (byte) (ch & 0x0F); // 0x06
			// Append ch to out.
			out.append(pseudo[ch]);

			// Then check the rightmost four bits
			ch = (byte) (in[i] & 0x0F); // 0x09
			// Then append ch to out.
			out.append(pseudo[ch]);

			i++;
		}

		return new String(out);
	}

	public static int getNumberOfLongRunningRequests(long threshold) {
		IMetroService metroService = OsgiServiceFinder.find(IMetroService.class);
		int count = 0;
		if (metroService != null) {
			IMetro metro = metroService.service();
			if (metro != null) {
				Series<?> series = metro.getSeries("/transit/txntracker/WebRequest/history");
				if (series != null) {
					// The history series covers only the last 60000 ms. Transactions returned by
					// the transit query are counted as well, so one request found in both sources
					// is counted twice.
					for (Metric<?> metric : series.getDiscreteValues(System.currentTimeMillis() - 60000)) {
						BaseTransaction transaction = (BaseTransaction) metric.getValue();
						if (transaction != null) {
							if (transaction.getDuration() > threshold) {
								count++;
							}
						}
					}
				}
			}
		}

		ITransit transit = OsgiServiceFinder.find(ITransit.class);
		if (transit != null) {
			// The flags value 5 is passed through unchanged to ITransit.query.
			short flags = (short) 5;
			List<BaseTransaction> transactions = transit.query("WebRequest", flags);
			if (transactions != null) {
				for (BaseTransaction transaction : transactions) {
					if (transaction.getDuration() > threshold) {
						count++;
					}
				}
			}
		}
		return count;
	}

	public static long getStartedAt() {
		return configuration.getLongValue("server.start.time");
	}

	public static void addEventListener(FusionEventListener fel) {
		synchronized (eventListeners) {
			eventListeners.addElement(fel);
		}
	}

	public static void removeEventListener(FusionEventListener fel) {
		synchronized (eventListeners) {
			eventListeners.removeElement(fel);
		}
	}

	public static FusionEventListener[] getEventListeners() {
		synchronized (eventListeners) {
			// Returns a copy of the list, so callers can iterate it while listeners are added or
			// removed.
			return (FusionEventListener[]) eventListeners.toArray(new FusionEventListener[0]);
		}
	}

	public static void dispatch(FusionEvent fe) {
		FusionEventListener[] listeners;
		synchronized (eventListeners) {
			// The listeners are copied under the lock and called outside it, so a handler can add
			// or remove listeners without deadlocking.
			listeners = (FusionEventListener[]) eventListeners.toArray(new FusionEventListener[eventListeners.size()]);
		}
		try {
			// An exception from one listener ends dispatch, and the listeners after it do not
			// receive the event.
			for (int i = 0; i < listeners.length; i++) {
				listeners[i].handle(fe);
			}
		} catch (Exception e) {
			FusionReactor.log("FR Event Dispatch on " + fe, e);
		}
	}

	public static boolean isEnterpriseEdition() {
		IODLicenseService odlService = OsgiServiceFinder.find(IODLicenseService.class);
		// This throws if no license service is registered.
		return odlService.getPlatformType().isEnterprise();
	}

	public static boolean isEnterpriseMonitor() {
		return configuration.getBooleanValue("enterprise.monitor");
	}

	public static final String getCookieName() {
		return "FusionReactorAuthorization." + configuration.getStringValue("name").toLowerCase();
	}

	public static String writelog(String j) {
		StringBuffer ret = new StringBuffer(j.length());
		char c;
		for (int i = 0; i < j.length(); i++) {
			c = j.charAt(i);
			// Letters are rotated 13 places and digits 5 places, and everything else is left
			// unchanged. Applying this twice gives back the input, for example "a7" -> "n2" ->
			// "a7".
			if ((c >= 'a') && (c <= 'm')) {
				c += 13;
			} else if ((c >= 'n') && (c <= 'z')) {
				c -= 13;
			} else if ((c >= 'A') && (c <= 'M')) {
				c += 13;
			} else if ((c >= 'N') && (c <= 'Z')) {
				c -= 13;
			} else if ((c >= '0') && (c <= '4')) {
				c += 5;
			} else if ((c >= '5') && (c <= '9')) {
				c -= 5;
			}
			ret.append(c);
		}
		return ret.toString();
	}

	public static String decode(int[] v) {
		byte[] b = new byte[v.length];
		int n;
		for (n = 0; n < b.length; n++) {
			// Each value is divided by 7 and kept as its low byte, then the bytes are decoded with
			// the platform charset.
			b[n] = (byte) (v[n] / 7);
		}
		return new String(b);
	}

	public static String md5(String in) {
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			// getBytes uses the platform charset, so a non-ASCII input can hash differently on
			// different JVMs. Any failure returns null.
			md5.update(in.getBytes());

			return FusionReactor.byteArrayToHexString(md5.digest());
		} catch (Exception e) {
		}
		return null;
	}

	public static String getVersionString() {
		return versionString;
	}

	public static String getBuildString() {
		return buildString;
	}

	/**
	 * Spaces are replaced with + to work with basic common log formats e.g. CLF
	 */
	public static String toLogString(String string) {
		// Null or empty input gives "" (two quote characters) in the log field. Other input has
		// its spaces turned into +, for example "a b" gives "a+b".
		if (string != null && (string.length() > 0)) {
			if (string.indexOf(" ") != -1) {
				return string.replace(' ', '+');
			} else {
				return string;
			}
		} else
			return escapedDoubleQuote;
	}

	public static String escapeQuotes(String s) {
		if (s == null) {
			return null;
		}

		final int sLength = s.length();

		StringBuffer sb = null;
		int c = 0;
		int i = 0;

		// If a quote is found 	
		while ((i = s.indexOf(doubleQuote, i)) > -1) {
			// Count the quotes
			c++;
			// Searching resumes after each match, so every quote is counted exactly once.
			i++;
		}

		// If there are no quotes simply return the
		// string as is.
		if (c == 0) {
			return s;
		}

		// create a buffer with the same size of the string
		// + 1 character size for each quote found
		sb = new StringBuffer(sLength + c);

		// replace all the quotes
		int j = 0;
		int x = 0;
		while ((x = s.indexOf(doubleQuote, j)) > -1) {
			sb.append(s.substring(j, x));
			sb.append(escapedDoubleQuote);
			j = x + 1;
		}

		// Add the tail of the string
		sb.append(s.substring(j));

		return sb.toString();
	}

	public static String toLogQuotedString(String string) {
		if (string != null && (string.length() > 0)) {
			// A value that contains a quote is wrapped in quotes with its inner quotes doubled,
			// and its spaces are kept. Values without quotes fall back to replacing spaces with +.
			if (string.indexOf('"') != -1) {
				return doubleQuote + FusionReactor.escapeQuotes(string) + doubleQuote;
			} else {
				return toLogString(string);
			}
		} else
			return escapedDoubleQuote;
	}

	public static String toLogString(Integer value) {
		if (value != null) {
			return value.toString();
		}

		return escapedDoubleQuote;
	}

	public static String toLogString(Long value) {
		if (value != null) {
			return value.toString();
		}

		return escapedDoubleQuote;
	}

	public static String getInstanceName() {
		return configuration.getStringValue("name");
	}

	/**
	 * Get a reference to the home path where the product is installed, if this can be determined. Uses the configured
	 * install location, then the FR-Home system property.
	 * 
	 * @return File the proposed install home of the product.
	 */
	public static File getInstallHome() {
		String loc = configuration.getStringValue("install_location");
		File frHome;
		// Fallback order: install_location, then the FR-Home property, then two levels above
		// instance_location.
		if (loc != null) {
			frHome = new File(loc);
		} else if (System.getProperties().containsKey("FR-Home")) {
			frHome = new File(System.getProperty("FR-Home"));
		} else {
			// As a last resort assume that we are normally located in ${FusionReactorHome}/instances/${Instance_ID}
			frHome = new File(configuration.getStringValue("instance_location")).getParentFile().getParentFile();
		}
		return frHome;
	}
	// ------------------------------------------------------------------ request tracking

	/** The requests running now, by request id (see FusionRequest.getRequestId). */
	public static LinkedHashMap requestMap = new LinkedHashMap();

	/** The most recently finished requests; "request.history" of them are kept. */
	public static RequestQueue finishedRequests = new RequestQueue(ConfigurationDefaults.Q_FINISHED_REQUESTS);

	/**
	 * The most recent requests that ran longer than "metrics.slow_threshold" seconds;
	 * "metrics.longest_queue_size" of them are kept.
	 */
	public static RequestQueue longRunningRequests = new RequestQueue(ConfigurationDefaults.Q_METRICS_QUEUESIZE);

	/** The most recent requests the free memory protection acted on. */
	public static RequestQueue memoryCrashes = new RequestQueue(ConfigurationDefaults.Q_METRICS_QUEUESIZE);

	/** The most recent requests the request quantity protection acted on. */
	public static RequestQueue quantityCrashes = new RequestQueue(ConfigurationDefaults.Q_METRICS_QUEUESIZE);

	/** The most recent requests the request timeout protection acted on. */
	public static RequestQueue timeoutCrashes = new RequestQueue(ConfigurationDefaults.Q_METRICS_QUEUESIZE);

	/**
	 * The resource samples (CompositeMemoryCPUProbe) taken every "probe.interval" milliseconds,
	 * oldest first; "probe.history" of them are kept.
	 */
	public static Queue memoryUsageHistory = new Queue(ConfigurationDefaults.Q_MEMORY_USAGE_HISTORY);

	/** Samples the probes every second, keeping the last minute. */
	public static ProbeSamplerTask oneMinuteProbeSampler = null;

	/** Samples the probes every minute, keeping the last hour. */
	public static ProbeSamplerTask sixtyMinuteProbeSampler = null;

	/** The JDBC figures since start and over the last minute. */
	public static JDBCMetricAggregateProvider jdbcMetricAverages = null;

	/** Totals of the requests finished since start, for the request probe. */
	private static long totalRequestsFinished = 0;
	private static long totalRequestsRuntime = 0;
	private static final Object totalsMutex = new Object();

	/** The timer of the resource history and the probe samplers. */
	private static Timer probeTimer = null;

	/** Stops the requests that run past their time of death. */
	private static RequestAssassin requestAssassin = null;

	/** How often the request assassin looks for requests past their time of death. */
	private static final long ASSASSIN_INTERVAL_MS = 1000;

	// ------------------------------------------------------------------ crash protection settings

	/** Survival strategies of the crash protections, as configured by name. */
	private static final int STRATEGY_ABORT = 0;
	private static final int STRATEGY_QUEUE = 1;
	private static final int STRATEGY_NOTIFY = 2;

	/** Free memory protection: the free memory (MB) below which it acts, 0 for off. */
	public static int cpFreeMemory = 0;
	public static int cpFreeMemory_SurvivalStrategy = STRATEGY_ABORT;

	/** Request quantity protection: the number of running requests at which it acts, 0 for off. */
	public static int cpRequestLimit = 0;
	public static int cpRequestLimit_SurvivalStrategy = STRATEGY_ABORT;

	/** Request timeout protection: the runtime (seconds) after which it acts, 0 for off. */
	public static int cpRequestTimeout = 0;
	public static int cpRequestTimeout_SurvivalStrategy = STRATEGY_ABORT;

	/** What an aborted request gets: 0 = a redirect to cpAbortData, 1 = the message cpAbortData. */
	public static int cpAbortStrategy = 0;
	public static String cpAbortData = "";
	public static boolean cpRedirectWithParameters = false;

	/** Whether a request's own requestTimeout parameter extends its time of death. */
	public static boolean cpHonourTimeout = ConfigurationDefaults.CP_HONOUR_TIMEOUT;
	public static int cpGracePeriod = ConfigurationDefaults.CP_GRACE_PERIOD;

	/** The longest time (seconds) a request waits in the crash protection queue. */
	public static int cpMaxQueueTime = 0;

	/** Crash protection e-mail notification. */
	public static boolean cpEmailActive = false;
	public static String cpEmailServer = null;
	public static String cpEmailFrom = null;
	public static String cpEmailTo = null;
	public static int cpEmailInhibitDelayMinutes = 0;

	/** The queue of requests held back by a crash protection with the QUEUE strategy. */
	public static CrashProtectionQueue2 cpq = null;

	/** The crash protection exceptions ("crashprotection.exception" list). */
	public static IncludeExcludeList crashProtectionFilterList = new IncludeExcludeList();

	// ------------------------------------------------------------------ filter settings

	/** The pages that are monitored ("reactor.watchlist" list). */
	public static IncludeExcludeList watchlist = new IncludeExcludeList();

	/** The pages the search and replace filters apply to ("stringfilter.pagelist" list). */
	public static IncludeExcludeList stringSubstitutionFilterList = new IncludeExcludeList();

	/** The search and replace filters (StringFilter). */
	public static Vector stringFilters = new Vector();

	/** Response compression and its lists: gzipMeaningOfList 0 = include list, 1 = exclude list. */
	public static boolean gzipActive = ConfigurationDefaults.GZIP_RESPONSE_ACTIVE;
	public static int gzipMeaningOfList = 1;
	public static Vector<GzipFilterBlock> gzipMimeTypeFilters = new Vector<GzipFilterBlock>();
	public static Vector<GzipFilterBlock> gzipURLFilters = new Vector<GzipFilterBlock>();

	/** Request capture ("serializer.active"): 0 = off, 1 = requests, 2 = requests and responses. */
	public static int serializerMode = 0;

	/** Whether each request is written to the request log. */
	public static boolean requestLogging = true;

	/** Whether the stack of JDBC statements is recorded, and the stack frames recorded. */
	public static boolean jdbcStackRecorderActiveCachedConfig = ConfigurationDefaults.JDBC_STACK_RECORDER_ACTIVE;
	public static Vector jdbcPatterns = null;

	/** How much (KB) of a log file the log pages show. */
	public static int logfileDumpsize = ConfigurationDefaults.LOGFILE_DUMPSIZE;

	/** The secret the authentication cookies are signed with. */
	public static String secret = null;

	/** Whether the commands are served through the servlet filter ("j2ee.active"). */
	public static boolean j2eeActive = ConfigurationDefaults.J2EE_CHANNEL_ACTIVE;

	/** The embedded web server of the instance; null when it is not running. */
	public static RestrictedNanoHTTPD webserver = null;

	/** The licence manager of the core. */
	public static FusionLicenseManager licMgr = null;

	/**
	 * Uses the framework's log service, when one is registered, for the core's own log messages.
	 */
	private static void findLogService() {
		if (bundleContext == null) {
			return;
		}
		ServiceReference sr = bundleContext.getServiceReference(IFusionLoggerService.class.getName());
		if (sr != null) {
			IFusionLoggerService service = (IFusionLoggerService) bundleContext.getService(sr);
			if (service != null) {
				FusionReactorService.logService = service;
			}
		}
	}

	/**
	 * The settings the core reads without a default of its own, with the values of
	 * {@link ConfigurationDefaults} they get when a configuration lacks them.
	 */
	private static final String[][] CORE_DEFAULTS = {
			{ "monitor.threadusageactive", "true" },
			{ "monitor.memoryusageactive", "true" },
			{ "enterprise.monitor", String.valueOf(ConfigurationDefaults.ENTERPRISE_MONITOR) },
			{ "fac.processor.enable", String.valueOf(ConfigurationDefaults.FAC_PROCESSOR_ENABLE) },
			{ "fram.sendmode", String.valueOf(ConfigurationDefaults.FAC_PROCESSOR_MODE) },
			{ "loggers.new", String.valueOf(ConfigurationDefaults.LOGGER_USE_NEW) },
			{ "metrics.slow_threshold", String.valueOf(ConfigurationDefaults.METRICS_SLOW_THRESHOLD) },
			{ "metric.running_requests.scaling", String.valueOf(ConfigurationDefaults.METRIC_RUNNING_REQUESTS_SCALING) },
			{ "metric.recent_request_mean_runtime_millis.scaling", ConfigurationDefaults.METRIC_RECENT_REQUEST_MEAN_RUNTIME_MILLIS_SCALING },
			{ "metric.recent_slow_pages.statusthreshold.ok2w", String.valueOf(ConfigurationDefaults.METRIC_RECENT_SLOW_PAGES_STATUSTHRESHOLD_OK2W) },
			{ "metric.recent_slow_pages.statusthreshold.w2c", String.valueOf(ConfigurationDefaults.METRIC_RECENT_SLOW_PAGES_STATUSTHRESHOLD_W2C) },
			{ "metric.jdbc.statusthreshold.ok2w", String.valueOf(ConfigurationDefaults.METRIC_JDBC_STATUSTHRESHOLD_OK2W) },
			{ "metric.jdbc.statusthreshold.w2c", String.valueOf(ConfigurationDefaults.METRIC_JDBC_STATUSTHRESHOLD_W2C) },
			{ "metric.jdbc.scaling", ConfigurationDefaults.METRIC_JDBC_SCALING },
			{ "metric.crashprotection.statusthreshold.ok2w", String.valueOf(ConfigurationDefaults.METRIC_CRASHPROTECTION_STATUSTHRESHOLDS_OK2W) },
			{ "metric.crashprotection.statusthreshold.w2c", String.valueOf(ConfigurationDefaults.METRIC_CRASHPROTECTION_STATUSTHRESHOLDS_W2C) },
			{ "crashprotection.freemem", "0" },
			{ "list.directories", "false" },
			{ "locked", "false" },
			{ "gzip.response.typelist.count", "0" },
			{ "gzip.response.urllist.count", "0" },
			{ "fr.http.proxy.enabled", "false" },
			{ "archive.downloadable", String.valueOf(ConfigurationDefaults.FAC_ARCHIVE_DOWNLOADABLE) },
			// the web UI's commands are dispatched from a path of their own (UniversalCommandProcessor)
			{ "j2ee.path", "/fusionreactor/" },
			{ Archiver.CK_ARCHIVE_ROOT, ConfigurationDefaults.FAC_ARCHIVE_ROOT },
			{ Archiver.CK_RETENTION_STRATEGY, ConfigurationDefaults.FAC_ARCHIVE_RETENTION_STRATEGY },
			{ Archiver.CK_RETENTION_VALUE, String.valueOf(ConfigurationDefaults.FAC_ARCHIVE_RETENTION_VALUE) } };

	/**
	 * Fills in what an instance configuration needs before the core can start on it. The instance
	 * folder is the folder above conf/; it names the instance unless the launch registry gives a
	 * name. A new instance starts with the empty configuration file the framework host creates:
	 * such a configuration also gets the mandatory keys (version, active, text, and html_path, the
	 * html folder of the instance). The settings the core reads without a default of its own get
	 * their default values when absent. What was filled in is saved to the file; values already
	 * set are kept.
	 */
	private static void completeInstanceSettings(Configuration config, File confFile) throws IOException {
		File instanceFolder = confFile.getAbsoluteFile().getParentFile().getParentFile();
		boolean isNew = config.keys().length == 0;
		boolean changed = false;

		if (config.getStringValue("instance_location") == null) {
			config.setValue("instance_location", instanceFolder.getPath());
			changed = true;
		}
		if (config.getStringValue("name") == null) {
			String name = null;
			Map instanceInfo = getInstanceInfo();
			if (instanceInfo != null) {
				name = (String) instanceInfo.get("instanceName");
			}
			config.setValue("name", name != null ? name : instanceFolder.getName());
			changed = true;
		}
		if (config.getStringValue("logpath") == null && config.getStringValue("install_location") == null) {
			// Not installed (no install_location): the logs go to a dated folder in the instance's
			// own log folder, as LogHandler.initLogging makes them in an installation.
			synchronized (SchedulerTask.sdf) {
				config.setValue("logpath", new File(new File(instanceFolder, "log"), SchedulerTask.sdf.format(new Date())).getPath());
			}
			changed = true;
		}
		if (config.getStringValue("logdir") == null && config.getStringValue("logpath") != null) {
			// cleanOldLogFolders reads the folder that holds the dated log folders.
			config.setValue("logdir", new File(config.getStringValue("logpath")).getParent());
			changed = true;
		}
		if (isNew) {
			File html = new File(instanceFolder, "html");
			html.mkdirs();
			config.setValue("version", String.valueOf(Configuration.CURRENT_VERSION));
			config.setValue("active", "true");
			config.setValue("text", "FusionReactor (initial configuration: " + new Date() + ")");
			config.setValue("html_path", html.getPath());
			changed = true;
		}
		for (int i = 0; i < CORE_DEFAULTS.length; i++) {
			if (config.getStringValue(CORE_DEFAULTS[i][0]) == null) {
				config.setValue(CORE_DEFAULTS[i][0], CORE_DEFAULTS[i][1]);
				changed = true;
			}
		}
		if (changed) {
			ConfigurationHandler.save(config, confFile);
		}

		// The start time of the server (the JVM) is stamped on every log line; it is kept in the
		// running configuration only and set anew on each start.
		config.setValue("server.start.time", String.valueOf(ManagementFactory.getRuntimeMXBean().getStartTime()));
	}

	/**
	 * @return the instance details the framework host was started with (keys instanceRoot,
	 *         instanceName, instance.port, instance.address), or null when they are not available
	 */
	public static Map getInstanceInfo() {
		if (bundleContext == null) {
			return null;
		}
		try {
			ServiceReference[] srs = bundleContext.getServiceReferences(Map.class.getName(), "(LaunchRegistry=true)");
			if (srs == null || srs.length == 0) {
				return null;
			}
			Map registry = (Map) bundleContext.getService(srs[0]);
			return registry == null ? null : (Map) registry.get("instance_info");
		} catch (InvalidSyntaxException e) {
			return null;
		}
	}

	/**
	 * Reads the settings the request tracking keeps at hand from the configuration: crash
	 * protection, lists, filters, compression, request capture and logging.
	 */
	private static void applyConfiguration() throws ConfigurationInvalidException {
		Configuration c = configuration;

		// A configuration read again from its file (see FReset) lacks the server start time.
		if (c.getStringValue("server.start.time") == null) {
			c.setValue("server.start.time", String.valueOf(ManagementFactory.getRuntimeMXBean().getStartTime()));
		}

		finishedRequests.resize(c.getIntValue("request.history", ConfigurationDefaults.Q_FINISHED_REQUESTS));
		longRunningRequests.resize(c.getIntValue("metrics.longest_queue_size", ConfigurationDefaults.Q_METRICS_QUEUESIZE));
		memoryUsageHistory.resize(c.getIntValue("probe.history", ConfigurationDefaults.Q_MEMORY_USAGE_HISTORY));

		// Crash protection
		cpFreeMemory = c.getIntValue("crashprotection.freemem", 0);
		cpFreeMemory_SurvivalStrategy = decodeStrategy(c.getStringValue("crashprotection.freemem.survival_strategy", "ABORT"));
		cpRequestLimit = c.getIntValue("crashprotection.requests", 0);
		cpRequestLimit_SurvivalStrategy = decodeStrategy(c.getStringValue("crashprotection.requests.survival_strategy", "ABORT"));
		cpRequestTimeout = c.getIntValue("crashprotection.request_timeout", 0);
		cpRequestTimeout_SurvivalStrategy = decodeStrategy(c.getStringValue("crashprotection.request_timeout.survival_strategy", "ABORT"));
		cpAbortStrategy = "MESSAGE".equals(c.getStringValue("crashprotection.abort_strategy", "REDIRECT")) ? 1 : 0;
		cpAbortData = c.getStringValue("crashprotection.abort_data", "");
		cpRedirectWithParameters = c.getBooleanValue("crashprotection.redirect_with_params", false);
		cpHonourTimeout = c.getBooleanValue("crashprotection.honour_timeout", ConfigurationDefaults.CP_HONOUR_TIMEOUT);
		cpGracePeriod = c.getIntValue("crashprotection.grace_period", ConfigurationDefaults.CP_GRACE_PERIOD);
		cpMaxQueueTime = c.getIntValue("crashprotection.queue_timeout", 0);
		cpEmailActive = c.getBooleanValue("crashprotection.email.active", false);
		cpEmailServer = c.getStringValue("crashprotection.email.server");
		cpEmailFrom = c.getStringValue("crashprotection.email.address.from");
		cpEmailTo = c.getStringValue("crashprotection.email.address.to");
		cpEmailInhibitDelayMinutes = c.getIntValue("crashprotection.email.delay", 0);

		IncludeExcludeList cpList = new IncludeExcludeList();
		cpList.configure(c, "crashprotection.exception", "Crash Protection Exceptions", new String[] { "scope", "track_stats" });
		crashProtectionFilterList = cpList;

		// Page metrics: the status counts and the longest requests
		PageMetrics.active = c.getBooleanValue("metrics.active", false);
		if (PageMetrics.highestPageCounts == null) {
			PageMetrics.reinitPageCounts(c.getIntValue("metrics.longest_queue_size", ConfigurationDefaults.Q_METRICS_QUEUESIZE));
		}

		// Page lists
		IncludeExcludeList wl = new IncludeExcludeList();
		wl.configure(c, "reactor.watchlist", "Watchlist", null);
		watchlist = wl;
		IncludeExcludeList sfl = new IncludeExcludeList();
		sfl.configure(c, "stringfilter.pagelist", "Search and Replace Page List", null);
		stringSubstitutionFilterList = sfl;

		// Search and replace filters
		Vector filters = new Vector();
		int count = c.getIntValue("stringfilter.count", 0);
		for (int i = 0; i < count; i++) {
			String string = c.getStringValue("stringfilter." + i + ".string");
			if (string == null) {
				continue;
			}
			int strategy = "ONCE".equals(c.getStringValue("stringfilter." + i + ".match_strategy",
					ConfigurationDefaults.STRINGFILTER_MATCH_STRATEGY))
					? StringFilter.MATCH_STRATEGY_ONCE : StringFilter.MATCH_STRATEGY_ALL;
			filters.add(new StringFilter(strategy, string, c.getStringValue("stringfilter." + i + ".replace", ""),
					c.getBooleanValue("stringfilter." + i + ".regex", false)));
		}
		stringFilters = filters;

		// Response compression
		gzipActive = c.getBooleanValue("gzip.response.active", ConfigurationDefaults.GZIP_RESPONSE_ACTIVE);
		gzipMeaningOfList = "INCLUDE".equals(c.getStringValue("gzip.response.typelist.meaning",
				ConfigurationDefaults.GZIP_RESPONSE_TYPELIST_MEANING)) ? 0 : 1;
		Vector<GzipFilterBlock> mimeFilters = new Vector<GzipFilterBlock>();
		count = c.getIntValue("gzip.response.typelist.count", 0);
		for (int i = 0; i < count; i++) {
			String string = c.getStringValue("gzip.response.typelist.type." + i + ".string");
			if (string != null) {
				mimeFilters.add(new GzipFilterBlock(string, c.getBooleanValue("gzip.response.typelist.type." + i + ".regex", false)));
			}
		}
		gzipMimeTypeFilters = mimeFilters;
		Vector<GzipFilterBlock> urlFilters = new Vector<GzipFilterBlock>();
		count = c.getIntValue("gzip.response.urllist.count", 0);
		for (int i = 0; i < count; i++) {
			String prefix = "gzip.response.urllist.url." + i;
			String string = c.getStringValue(prefix + ".string");
			if (string != null) {
				urlFilters.add(new GzipFilterBlock(string, c.getBooleanValue(prefix + ".regex", false),
						c.getBooleanValue(prefix + ".prepend_hostname", ConfigurationDefaults.GZIP_RESPONSE_URLLIST_CONSIDER_HOST),
						c.getBooleanValue(prefix + ".append_parameters", ConfigurationDefaults.GZIP_RESPONSE_URLLIST_CONSIDER_PARAMS)));
			}
		}
		gzipURLFilters = urlFilters;

		// Request capture, request log and JDBC stack recorder
		String serializer = c.getStringValue("serializer.active", "OFF");
		serializerMode = "ALL".equals(serializer) ? 2 : ("REQUEST".equals(serializer) ? 1 : 0);
		requestLogging = c.getBooleanValue("request.logfile.active", c.getBooleanValue("logfile.active", true));
		jdbcStackRecorderActiveCachedConfig = c.getBooleanValue("jdbc.stack_recorder.active", ConfigurationDefaults.JDBC_STACK_RECORDER_ACTIVE);
		Vector patterns = new Vector();
		count = c.getIntValue("jdbc.stack_recorder.target.count", 0);
		for (int i = 0; i < count; i++) {
			String pattern = c.getStringValue("jdbc.stack_recorder.target." + i + ".pattern");
			if (pattern != null) {
				patterns.add(pattern);
			}
		}
		jdbcPatterns = patterns;
		logfileDumpsize = c.getIntValue("logfile.dumpsize", ConfigurationDefaults.LOGFILE_DUMPSIZE);
		j2eeActive = c.getBooleanValue("j2ee.active", ConfigurationDefaults.J2EE_CHANNEL_ACTIVE);

		// The cookie secret: a configuration without one gets a random secret, kept in the
		// configuration so the cookies stay valid across configuration changes.
		secret = c.getStringValue("secret");
		if (secret == null || secret.length() == 0) {
			byte[] bytes = new byte[16];
			new SecureRandom().nextBytes(bytes);
			secret = byteArrayToHexString(bytes);
			c.setValue("secret", secret);
		}
	}

	/**
	 * @return the survival strategy of a crash protection from its configured name
	 */
	private static int decodeStrategy(String name) {
		if ("QUEUE".equals(name)) {
			return STRATEGY_QUEUE;
		}
		if ("NOTIFY".equals(name)) {
			return STRATEGY_NOTIFY;
		}
		return STRATEGY_ABORT;
	}

	/**
	 * Starts what tracks the requests: the settings, the crash protection queue, the request
	 * assassin, the probe samplers and the resource history, and the embedded web server.
	 */
	private static void initializeRequestTracking() throws Exception {
		applyConfiguration();

		cpq = new CrashProtectionQueue2(new SingleCrashProtection[] { new RequestQuantityCrashProtection(),
				new FreeMemoryCrashProtection() }, cpMaxQueueTime);

		jdbcMetricAverages = JDBCMetricAggregateProvider.instance();

		requestAssassin = new RequestAssassin(ASSASSIN_INTERVAL_MS);
		requestAssassin.setDaemon(true);
		requestAssassin.start();

		probeTimer = new Timer("FusionReactor Probe Timer", true);
		oneMinuteProbeSampler = new ProbeSamplerTask(newMetricProbes(60));
		sixtyMinuteProbeSampler = new ProbeSamplerTask(newMetricProbes(60));
		probeTimer.schedule(oneMinuteProbeSampler, 0, 1000);
		probeTimer.schedule(sixtyMinuteProbeSampler, 0, 60 * 1000);

		long interval = configuration.getIntValue("probe.interval", ConfigurationDefaults.PROBE_INTERVAL);
		long delay = configuration.getIntValue("probe.initial_delay", ConfigurationDefaults.PROBE_INITIAL_DELAY);
		probeTimer.schedule(new TimerTask() {
			private final CompositeMemoryCPUProbe probe = new CompositeMemoryCPUProbe();

			public void run() {
				try {
					probe.capture();
					synchronized (memoryUsageHistory) {
						memoryUsageHistory.add(probe.copy());
					}
					probe.log();
				} catch (Throwable t) {
					log("Resource probe failed", t);
				}
			}
		}, delay, interval);

		startWebServer();
	}

	/**
	 * @return one metric probe of each kind, keeping samples samples
	 */
	private static MetricProbe[] newMetricProbes(int samples) {
		return new MetricProbe[] { new MetricProbe(new MemoryProbe(), samples), new MetricProbe(new CPUProbe(), samples),
				new MetricProbe(new RequestProbe(), samples), new MetricProbe(new JDBCProbe(), samples) };
	}

	/**
	 * Starts the embedded web server on the instance port: "webserver.port" and
	 * "webserver.address" of the configuration, else the port and address the instance was
	 * started with. It does not start when "webserver.active" is false or no port is known.
	 */
	private static void startWebServer() {
		if (!configuration.getBooleanValue("webserver.active", true)) {
			log("Web server is not active.");
			return;
		}
		Map instanceInfo = getInstanceInfo();
		String port = configuration.getStringValue("webserver.port");
		String address = configuration.getStringValue("webserver.address");
		if (port == null && instanceInfo != null) {
			port = (String) instanceInfo.get("instance.port");
		}
		if (address == null && instanceInfo != null) {
			address = (String) instanceInfo.get("instance.address");
		}
		if (port == null) {
			log("No instance port is configured; the web server is not started.");
			return;
		}
		try {
			webserver = new RestrictedNanoHTTPD(Integer.parseInt(port.trim()), address);
			log("Web server listening on " + (address == null ? "all addresses" : address) + ", port " + port);
		} catch (Exception e) {
			log("Could not start the web server on port " + port, e);
		}
	}

	/**
	 * Stops what initializeRequestTracking started.
	 */
	private static void stopRequestTracking() {
		if (webserver != null) {
			webserver.stop();
			webserver = null;
		}
		if (probeTimer != null) {
			probeTimer.cancel();
			probeTimer = null;
		}
		if (requestAssassin != null) {
			requestAssassin.halt();
			requestAssassin = null;
		}
		if (cpq != null) {
			cpq.stop();
		}
		if (jdbcMetricAverages != null) {
			jdbcMetricAverages.shutdown();
		}
		Monitor.instance().shutdown();
		ConfigurationService.unregister();
	}

	/**
	 * Tells the core that FusionReactor.configuration has changed: the settings the request
	 * tracking keeps at hand are read again, and the logs are reopened.
	 * 
	 * @param reset
	 *            true if the configuration was reloaded from its file, in which case the users are
	 *            read again too
	 */
	public static void signalConfigurationChange(boolean reset) {
		try {
			FusionReactorService.config = configuration;
			applyConfiguration();
			if (reset && userManager != null) {
				userManager.reload(configuration);
			}
			LogHandler.initLogging(true);
			log("Configuration change applied.");
		} catch (Exception e) {
			log("The configuration change could not be applied", e);
		}
	}

	/**
	 * @return true if a crash protection holds requests back in the queue
	 */
	public static boolean queueActive() {
		return cpq != null
				&& ((cpRequestLimit > 0 && cpRequestLimit_SurvivalStrategy == STRATEGY_QUEUE)
				|| (cpFreeMemory > 0 && cpFreeMemory_SurvivalStrategy == STRATEGY_QUEUE));
	}

	/**
	 * Starts tracking a request.
	 */
	public static void addRequest(FusionRequest fr) {
		synchronized (requestMap) {
			requestMap.put(fr.getRequestId(), fr);
		}
	}

	/**
	 * Finishes a request: records how it ended and stops tracking it.
	 * 
	 * @param fr
	 *            the request
	 * @param response
	 *            the response wrapper that holds the response status, or null
	 * @param processPageMetrics
	 *            true to count the request in the page metrics
	 * @throws IOException
	 *             declared for the callers that finish a request while its response is written
	 */
	public static void finish(FusionRequest fr, HttpServletResponseWrapper response, boolean processPageMetrics)
			throws IOException {
		try {
			fr.finished(response, processPageMetrics);
		} finally {
			synchronized (requestMap) {
				requestMap.remove(fr.getRequestId());
			}
		}
	}

	/**
	 * Records a finished request in the history and the totals.
	 */
	public static void addFinishedRequest(FusionRequest fr) {
		synchronized (finishedRequests) {
			finishedRequests.add(fr);
		}
		synchronized (totalsMutex) {
			totalRequestsFinished++;
			totalRequestsRuntime += fr.getExecutionTimeAsLong();
		}
	}

	/**
	 * @return the number of requests running now
	 */
	public static int getActiveRequests() {
		synchronized (requestMap) {
			return requestMap.size();
		}
	}

	/**
	 * @param includeUntracked
	 *            false to count only the requests the request quantity protection tracks
	 * @return the number of requests running now
	 */
	public static int calculateNumberOfRunningRequests(boolean includeUntracked) {
		int count = 0;
		synchronized (requestMap) {
			for (Iterator i = requestMap.values().iterator(); i.hasNext();) {
				FusionRequest fr = (FusionRequest) i.next();
				if (fr.hasFinished()) {
					continue;
				}
				if (includeUntracked || (fr.getCrashProtectionTrackingFlags() != null
						&& fr.getCrashProtectionTrackingFlags().cpTrackRequestQuantity)) {
					count++;
				}
			}
		}
		return count;
	}

	/**
	 * @return the number of requests finished since start
	 */
	public static long getTotalRequestsFinished() {
		synchronized (totalsMutex) {
			return totalRequestsFinished;
		}
	}

	/**
	 * @return the summed runtime (ms) of the requests finished since start
	 */
	public static long getTotalRequestsRuntime() {
		synchronized (totalsMutex) {
			return totalRequestsRuntime;
		}
	}

	/**
	 * @return the mean runtime so far of the running requests that are counted in the statistics
	 *         and have a time of death
	 */
	public static Mean getMeanRuntimeOfMortalRunningRequests() {
		Mean mean = new Mean(0, 0);
		synchronized (requestMap) {
			for (Iterator i = requestMap.values().iterator(); i.hasNext();) {
				FusionRequest fr = (FusionRequest) i.next();
				if (!fr.hasFinished() && !fr.isImmortal() && includedInStats(fr)) {
					mean.add(fr.getExecutionTimeAsLong());
				}
			}
		}
		return mean;
	}

	/**
	 * @return the mean runtime so far of the JDBC statements that running requests with a time of
	 *         death execute now
	 */
	public static Mean getMeanRuntimeOfMortalRunningJDBCRequests() {
		Mean mean = new Mean(0, 0);
		synchronized (requestMap) {
			for (Iterator i = requestMap.values().iterator(); i.hasNext();) {
				FusionRequest fr = (FusionRequest) i.next();
				if (!fr.hasFinished() && !fr.isImmortal() && includedInStats(fr) && fr.jdbcIsCurrentlyExecutingStatement()) {
					mean.add(fr.jdbcGetRunningStatementExecutionTimeMillis());
				}
			}
		}
		return mean;
	}

	private static boolean includedInStats(FusionRequest fr) {
		return fr.getCrashProtectionTrackingFlags() == null || fr.getCrashProtectionTrackingFlags().cpIncludeInStats;
	}

	/**
	 * @return the running request the thread serves, or null
	 */
	public static FusionRequest getRequestByThread(Thread thread) {
		synchronized (requestMap) {
			for (Iterator i = requestMap.values().iterator(); i.hasNext();) {
				FusionRequest fr = (FusionRequest) i.next();
				if (fr.getThread() == thread) {
					return fr;
				}
			}
		}
		return null;
	}

	/**
	 * @return the capture folder of the request capture ("serializer.path")
	 */
	public static String getWriteProbePath() {
		return configuration.getStringValue("serializer.path");
	}

	/**
	 * @return true if the search and replace filters are on and there are filters
	 */
	public static boolean isStringFilterActive() {
		return configuration.getBooleanValue("stringfilter.active", false) && stringFilters.size() > 0;
	}

	/**
	 * Writes a JDBC statement to the JDBC log.
	 */
	public static void jdbcLogMetricEvent(JDBCMetricHolder metric, FusionRequest fr) {
		LogHandler.log("jdbc", System.currentTimeMillis() + " " + logFileVersion + " " + getStartedAt() + " "
				+ toLogString(fr.getRequestId()) + " " + toLogString(fr.getThreadName()) + " " + metric.toMetricString());
	}

	/**
	 * Tells the event listeners that a request ran a JDBC statement.
	 */
	public static void fireJDBCMetricAddedEvent(FusionRequest fr, JDBCMetricHolder metric) {
		try {
			dispatch(new JDBCMetricAddedEvent(fr, FusionReactor.class.getName(), metric));
		} catch (Exception e) {
			log("JDBC metric event could not be sent", e);
		}
	}

	/**
	 * @return the stack trace of a throwable as text
	 */
	public static String getStackTrace(Throwable t) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		t.printStackTrace(pw);
		pw.close();
		return sw.toString();
	}

	/**
	 * @return the thread group all threads of the JVM belong to
	 */
	public static ThreadGroup findRootThreadGroup() {
		ThreadGroup group = Thread.currentThread().getThreadGroup();
		while (group.getParent() != null) {
			group = group.getParent();
		}
		return group;
	}

	/**
	 * @return the live thread with the given name, or null
	 */
	public static Thread findThreadByName(String name) {
		ThreadGroup root = findRootThreadGroup();
		Thread[] threads = new Thread[root.activeCount() * 2 + 16];
		int n = root.enumerate(threads, true);
		for (int i = 0; i < n; i++) {
			if (threads[i] != null && threads[i].getName().equals(name)) {
				return threads[i];
			}
		}
		return null;
	}

	/**
	 * @return the licensed edition, as shown on the licence pages
	 */
	public static String editionTag() {
		IODLicenseService odlService = OsgiServiceFinder.find(IODLicenseService.class);
		if (odlService == null) {
			return EPlatformType.UnLicensed.getFriendlyName();
		}
		return odlService.getPlatformType().getFriendlyName();
	}

	/**
	 * @return the name of a framework platform type number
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
		case 4:
			return "Ultimate";
		default:
			return "Unknown (" + platform + ")";
		}
	}
}
