package com.valbevan.fusionreactor.core;

import com.valbevan.apm.metro.api.IMetro;
import com.valbevan.apm.metro.api.Series;
import com.valbevan.apm.metro.api.metrics.Metric;
import com.valbevan.apm.metro.api.osgi.IMetroService;
import com.valbevan.apm.transit.api.ITransit;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.api.IVersion;
import com.valbevan.fusionreactor.config.Validation.ConfigurationInvalidException;
import com.valbevan.fusionreactor.config.osgi.IConfiguration;
import com.valbevan.fusionreactor.config.upgrader.ConfigurationVersionConversionException;
import com.valbevan.fusionreactor.event.EventLogger;
import com.valbevan.fusionreactor.event.FusionEvent;
import com.valbevan.fusionreactor.event.FusionEventListener;
import com.valbevan.fusionreactor.event.osgi.handlers.AnalyticsTargets;
import com.valbevan.fusionreactor.fac.OldLogFolderRotater;
import com.valbevan.fusionreactor.fac.archiver.Archiver;
import com.valbevan.fusionreactor.fac.processor.Processor;
import com.valbevan.fusionreactor.fac.processor.framd.DescriptorLockedException;
import com.valbevan.fusionreactor.fac.processor.framd.FRAMDescriptor;
import com.valbevan.fusionreactor.fac.processor.framd.IFRAMDescriptor;
import com.valbevan.fusionreactor.fac.scheduler.Scheduler;
import com.valbevan.fusionreactor.federated.FederatedDataManager;
import com.valbevan.fusionreactor.helpers.NotificationHelper;
import com.valbevan.fusionreactor.helpers.OsgiServiceFinder;
import com.valbevan.fusionreactor.monitor.Monitor;
import com.valbevan.fusionreactor.osgi.common.FusionReactorMessager;
import com.valbevan.fusionreactor.plugin.api.IODLicenseService;
import com.valbevan.fusionreactor.rest.EnterpriseAutoRegister;
import com.valbevan.fusionreactor.rest.EnterpriseShutdownHandler;
import com.valbevan.fusionreactor.security.IUserManager;
import com.valbevan.fusionreactor.service.FusionReactorService;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/**
 * Entry class for FusionReactor web monitoring.
 * <p>
 * Contains the entry and reference points for lifecycle support.
 * Starts up the core configuration and control elements of FR.
 * <p>
 * Main lifecycle entry points are the {@link #init(BundleContext, IConfiguration, IUserManager)} and
 * {@link #destroy()} methods.
 */
public abstract class FusionReactor {

	public static long PID = (long) -1;

	//Initialize core configuration object
	public static IConfiguration configuration = FusionReactorService.config;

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
	public static IUserManager userManager = null;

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
			// The log service is shut down last, so the steps before it can still log.
			FusionReactorService.logService.shutdown();
		} catch (Throwable t) {
			if (debugDestroy)
				t.printStackTrace();
		}
	}

	/**
	 * Entry point to startup FusionReactor, store references to the needed resources and initialize the subsystems.
	 * 
	 * @param bundleContext
	 *            - the OSGi bundle context
	 * @param config
	 *            - the configuration
	 * @param userManager
	 *            - the user manager
	 */
	public static void init(BundleContext bundleContext, IConfiguration config, IUserManager userManager)
			throws NullPointerException, ConfigurationInvalidException, FileNotFoundException, IOException, Exception {
		// These references are stored before initCommon runs, because it reads configuration and
		// bundleContext right away.
		FusionReactor.bundleContext = bundleContext;

		FusionReactor.configuration = config;
		FusionReactor.userManager = userManager;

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
			EnterpriseAutoRegister reg = new EnterpriseAutoRegister(userManager);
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

		String rslt = new String(out);
		return rslt;
	}

	public static int getNumberOfLongRunningRequests(long threshold) {
		IMetroService metroService = (IMetroService) OsgiServiceFinder.find(IMetroService.class);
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

		ITransit transit = (ITransit) OsgiServiceFinder.find(ITransit.class);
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
			FusionEventListener[] fel = (FusionEventListener[]) eventListeners.toArray(new FusionEventListener[0]);
			return fel;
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
		IODLicenseService odlService = (IODLicenseService) OsgiServiceFinder.find(IODLicenseService.class);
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
}
