/*
 * Collects closed master transactions into a rotating Datapack and, on each scheduler tick, turns
 * the finished pack into a DatapackMessage built from nested maps, then hands it to the transport
 * manager. Transaction listener threads write into the current pack under the write lock.
 * Meanwhile run swaps in a fresh pack under the read lock, so the old pack is no longer written
 * once the swap returns. Message building flattens per-app aggregates, transaction metrics, flavor
 * stats and globals into ordered maps, lets the extension handler add to them, and attaches trim
 * rules loaded from another bundle. The same object can act as a transport: handle sends the
 * message over the signal connector and maps an acknowledgement to a purge result and anything
 * else to a retryable failure.
 */
package com.valbevan.fusionreactor.gcs.client.impl.push.datapack;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.valbevan.apm.metro.api.AggregatePackage;
import com.valbevan.apm.metro.api.IMetro;
import com.valbevan.apm.metro.api.osgi.IMetroService;
import com.valbevan.apm.transit.api.Aggregate;
import com.valbevan.apm.transit.api.ITransactionClosedListener;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.config.osgi.IConfiguration;
import com.valbevan.fusionreactor.gcs.client.api.Datapack;
import com.valbevan.fusionreactor.gcs.client.api.IDatapackTransport;
import com.valbevan.fusionreactor.gcs.client.api.transport.manager.DTMQueueEntry;
import com.valbevan.fusionreactor.gcs.client.api.transport.manager.IDatapackTransportManager;
import com.valbevan.fusionreactor.gcs.client.impl.ClientComponent;
import com.valbevan.fusionreactor.gcs.client.impl.SignalConfigDrivenComponent;
import com.valbevan.fusionreactor.gcs.signal.api.ISignalConnectorFactory;
import com.valbevan.fusionreactor.gcs.signal.api.messages.AckMessage;
import com.valbevan.fusionreactor.gcs.signal.api.messages.BaseMessage;
import com.valbevan.fusionreactor.gcs.signal.api.messages.DatapackMessage;
import com.valbevan.fusionreactor.gcs.signal.api.messages.trimmer.JSONObjectTrimmer;
import com.valbevan.fusionreactor.plugin.probi.IProbiAvailabilityHook;
import com.valbevan.fusionreactor.plugin.toolkit.json.serializers.ITransactionSerializerService;
import com.valbevan.fusionreactor.plugin.toolkit.osgi.log.LogTools;

import java.io.InputStream;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.json.simple.JSONObject;
import org.osgi.framework.Bundle;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.event.EventHandler;
import org.osgi.service.log.LogService;

/**
 * Declarative Services component created at once and ignoring configuration admin; its mandatory
 * references are injected through the bind methods below before activate runs.
 */
@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
public class DatapackComponent extends SignalConfigDrivenComponent implements ITransactionClosedListener, EventHandler, IDatapackTransport {

	public static final String DATAPACK_COMPONENT = "DatapackComponent";

	public static final String LOG_PREFIX = "DatapackComponent"; //$NON-NLS-1$

	public static final String TLL_LISTENER_NAME = "DatapackComponent"; //$NON-NLS-1$

	/**
	 * Internal transaction property set after a transaction has been added to a pack, so a
	 * transaction reported closed more than once is counted in only one pack.
	 */
	private static final String PROPERTY_DATAPACK_SEEN = "__gcs_processed"; //$NON-NLS-1$

	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
	private ISignalConnectorFactory factory;
	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
	private IConfiguration configuration;
	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
	private IMetroService metroService;
	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
	private IProbiAvailabilityHook probi;
	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
	private IDatapackGlobalMetricsTracker dpgmt;
	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
	private IDatapackExtensionHandler dpExtensionHandler;
	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
	private IDatapackTransportManager transporter;
	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
	private ITransactionSerializerService tss;
	private IMetro metro;
	private DatapackMessage lastSuccesfulSend = null;
	private DatapackMessage lastUnsuccessfulSend = null;

	private ComponentContext context;
	private LogService log;

	/**
	 * Boolean.getBoolean is true only when the system property's value is "true", ignoring case;
	 * both flags are read once when the instance is built, so changing the properties later has no
	 * effect.
	 */
	private final boolean logJson = Boolean.getBoolean("fr.gcs.log.json"); //$NON-NLS-1$

	private final boolean inhibitDatapack = Boolean.getBoolean("fr.gcs.datapack.inhibit");

	/**
	 * Placeholder status until processDatapackMessage first runs; after that it holds the summary
	 * of the latest send attempt.
	 */
	private String queueRunStatusMessage = "[No Run Yet]";

	public static final long NORMAL_ROTATE_PERIOD = 1 * 60 * 1000; // 1 minutes

	/**
	 * Bounds how long stopScheduledJob waits for the scheduler thread to end.
	 */
	private static final long SHUTDOWN_TIMEOUT = 5 * 1000; // 5 seconds

	/**
	 * Default cap on transaction metric blocks, overridden by the system property named below;
	 * constructDatapackMessage counts against it across all apps together, not per app.
	 */
	private static final int MAXIMUM_TRACKED_TRANSACTION_METRICS_PER_APP = 100; // limit for datapack size
	private static final String CONFIG_MAXIMUM_TRACKED_TRANSACTIONS_METRICS_PER_APP = "fr.gcs.app-txn.limit"; //$NON-NLS-1$
	private int maxPerAppTransactionMetrics_global;

	private static final String RULES_FILE = "datapack-trimrules.json"; //$NON-NLS-1$

	private DatapackSchedulerThread dpSchedulerThread;
	ServiceRegistration txnListenerReg;

	/**
	 * Fields are set before doStartup because the new Datapack, the scheduler and the listener all
	 * use the log, context and metro handle; Integer.getInteger falls back to 100 when the
	 * property is absent or not a number.
	 */
	protected void activate(ComponentContext context) {
		this.context = context;
		this.log = LogTools.getLog(context.getBundleContext(), LOG_PREFIX);
		this.metro = metroService.service();
		this.maxPerAppTransactionMetrics_global = Integer.getInteger(CONFIG_MAXIMUM_TRACKED_TRANSACTIONS_METRICS_PER_APP, MAXIMUM_TRACKED_TRANSACTION_METRICS_PER_APP);

		// start the scheduler thread
		doStartup();

		startConfigurationListener(context.getBundleContext(), configuration, log);

		log.log(LogService.LOG_INFO, "Component activated."); //$NON-NLS-1$
	}

	protected void deactivate(ComponentContext context) {
		// stop the scheduler thread
		doShutdown();
	}

	@Override
	public String getEndpoint() {
		return factory.getEndpoint();
	}

	@Override
	protected void doStartup() {
		// Nothing starts unless the configuration enables the client; the inhibit flag is checked
		// afterwards, so when it is set no pack, listener or scheduler exists and hasClosed is
		// never registered.
		if (configuration.getBooleanValue("fr.gcs.client.enabled", false)) {
			log.log(LogService.LOG_DEBUG, "Datapack Starting up"); //$NON-NLS-1$

			if (inhibitDatapack) {
				return;
			}

			// start appropriate services
			currentDatapack = new Datapack(log, configuration, context, tss);
			// The pack is created before the listener is registered so the first closed
			// transaction finds a pack to write into.
			startTxnListener();
			startScheduledJob();
			// The property defaults to "true", so this object is offered as an IDatapackTransport
			// service only when the property is explicitly set to "false" in any case.
			if (System.getProperty("fr.gcs.cc.transport.inhibit", "true").equalsIgnoreCase("false")) {
				log.log(LogService.LOG_WARNING, "The Control Channel datapack transport is enabled.");
				context.getBundleContext().registerService(IDatapackTransport.class, this, null);
			}

		} else {
			log.log(LogService.LOG_DEBUG, "GCS is not enabled - Datapack startup skipped.");
		}
	}

	@Override
	protected void doShutdown() {
		log.log(LogService.LOG_DEBUG, "Datapack Shutting down."); //$NON-NLS-1$

		// clear probi registered metrics
		String[] metricNames = ClientComponent.metrics.getMetrics().keySet().toArray(new String[ClientComponent.metrics.getMetrics().size()]);
		// Keys are copied to an array first so removing entries does not change the map while it
		// is being iterated.
		for (String metricName : metricNames) {
			ClientComponent.metrics.remove(metricName);
		}

		// The scheduler is stopped before the listener is removed; clearing currentDatapack last
		// makes any late hasClosed call skip processing, because it checks for null.
		stopScheduledJob();
		stopTxnListener();
		currentDatapack = null;
	}

	protected void startScheduledJob() {
		// start the scheduler thread
		log.log(LogService.LOG_DEBUG, "Starting FusionReactor - Cloud - Periodic Data Particle Shipping");
		dpSchedulerThread = new DatapackSchedulerThread(log, this, metro);
		dpSchedulerThread.start();
	}

	protected void stopScheduledJob() {
		// stop the scheduler thread
		if (dpSchedulerThread != null) {
			log.log(LogService.LOG_DEBUG, "Stopping FusionReactor - Cloud - Periodic Data Particle Shipping");
			dpSchedulerThread.halt();
			// join returns silently after the timeout, so the warning below is logged only on
			// interrupt; in either case the reference is dropped even if the thread is still
			// running.
			try {
				dpSchedulerThread.join(SHUTDOWN_TIMEOUT);
			} catch (InterruptedException e) {
				log.log(LogService.LOG_WARNING, "Could not shutdown the scheduler within " + SHUTDOWN_TIMEOUT + "ms.");
			}
			dpSchedulerThread = null;
		}
	}

	/**
	 * The registration is kept in a field so stopTxnListener can remove exactly this service.
	 */
	private void startTxnListener() {
		txnListenerReg = context.getBundleContext().registerService(ITransactionClosedListener.class.getName(), this, null);
	}

	private void stopTxnListener() {
		// registered for shutdown in #deactivate
		if (txnListenerReg != null) {
			txnListenerReg.unregister();
			txnListenerReg = null;
		}
	}

	// ------------------------------------------------------------
	// Current Datapack & Locking methods
	// ------------------------------------------------------------
	private volatile Datapack currentDatapack;

	private final ReentrantReadWriteLock currentDatapackLock = new ReentrantReadWriteLock();

	/**
	 * Returns the pack that was current on entry. The read lock cannot be taken while a hasClosed
	 * holds the write lock, so the swap waits for any transaction being added, and hasClosed calls
	 * that start afterwards see the new pack. The read lock does not exclude a concurrent
	 * switchDatapack call.
	 */
	public Datapack switchDatapack() {
		Datapack previousDatapack = currentDatapack;

		currentDatapackLock.readLock().lock();
		try {
			currentDatapack = new Datapack(log, configuration, context, tss);
		} finally {
			currentDatapackLock.readLock().unlock();
		}
		return previousDatapack;
	}

	/**
	 * Rotates the current datapack, builds a datapack message from the previous one and hands it to the transport manager.
	 *
	 */
	protected void run(Date datum) {
		log.log(LogService.LOG_DEBUG, "******  DPC PACK ******");

		checkpoint("Datapack Run Start");
		// From here on, previousPack is no longer written by hasClosed, so it can be read without
		// the lock.
		final Datapack previousPack = switchDatapack();
		DatapackMessage datapackMessage;

		// Debug dump controlled by a system property that is read on every run, unlike the flags
		// held in fields.
		if (Boolean.getBoolean("fr.gcs.dppush.debug")) {
			checkpoint("[DEBUG] Dump pack information");
			String logString = "Datapack rotation: previous pack DTS: " + previousPack.getTimestamp();
			System.err.println(new Date().toString() + " >>> " + logString); //$NON-NLS-1$
			log.log(LogService.LOG_DEBUG, logString);
		}

		// Any failure while building the message ends the run here, so the rotated pack's data is
		// not sent and neither the run-complete checkpoint nor the checkpoint log is written.
		try {
			checkpoint("Construct Datapack Message (JSON)");

			datapackMessage = constructDatapackMessage(previousPack, datum);
		} catch (Throwable t) {
			t.printStackTrace();
			return;
		}

		if (logJson) {
			checkpoint("[DEBUG] Log json");
			logDatapack(datapackMessage);
		}

		// What counts as empty is decided by DatapackMessage; such packs are dropped without
		// reaching the transporter.
		if (datapackMessage.isEmpty()) {
			log.log(LogService.LOG_DEBUG, "Skipping empty datapack (hibernation or sleep)");
			return;
		}

		// The pack travels with its message; handle later reads both from the queue entry it
		// receives.
		if (transporter != null) {
			transporter.transport(datapackMessage, previousPack);
		} else {
			log.log(LogService.LOG_WARNING, "Warning:  No Datapack Transport Manager is available! Datapack is being dropped.");
		}

		checkpoint("Datapack Run Complete");
		// Checkpoint.log receives the whole shared list, which also holds entries added by handle.
		Checkpoint.log(log, checkpoints);

		log.log(LogService.LOG_DEBUG, "******  DPC PACK COMPLETE ******");
	}

	/**
	 * Copies the message into a json-simple JSONObject, which is a Map, so Jackson can
	 * pretty-print it as an ordinary map.
	 */
	private void logDatapack(DatapackMessage datapackMessage) {
		log.log(LogService.LOG_INFO, "---------------------------------------------------------------------------------------");
		log.log(LogService.LOG_INFO, new Date().toString() + ":  DATAPACK"); //$NON-NLS-1$

		// pretty-print the datapack JSON to the log
		ObjectMapper stdoutMapper = new ObjectMapper();

		JSONObject target = new JSONObject();
		datapackMessage.toJson(target);
		try {
			String output = stdoutMapper.writerWithDefaultPrettyPrinter().writeValueAsString(target);
			log.log(LogService.LOG_INFO, output);
		} catch (JsonProcessingException e) {
			log.log(LogService.LOG_ERROR, "Couldn't serialize datapack to JSON", e);
		}

		log.log(LogService.LOG_INFO, "---------------------------------------------------------------------------------------");
	}

	/**
	 * Used only to print the pack timestamp in the debug log.
	 */
	DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");

	/**
	 * Builds one ordered map per app with keys name, app_metrics, app_flv_stats, txn_metrics and
	 * itt, then adds globals for the datum, extension output and trim rules. LinkedHashMap keeps
	 * keys in insertion order in the serialized output.
	 */
	private DatapackMessage constructDatapackMessage(Datapack dp, Date datum) {
		// synthesize the components of the Datapack here
		// Get a handle to the app map -

		Map<String, DatapackApp> appMap = dp.getAppMap();
		List<Map<String, Object>> appList = new ArrayList<Map<String, Object>>(appMap.size());
		// Declared outside the app loop, so the limit covers all apps together. With a limit of
		// 100, an app with 80 transactions keeps all 80, and a following app with 50 keeps only
		// its first 20 in map iteration order; later apps get an empty txn_metrics list.
		int perAppTransactionMetrics_global = 0;
		for (Map.Entry<String, DatapackApp> entry : appMap.entrySet()) {
			Map<String, Object> singleAppMap = new LinkedHashMap<String, Object>(4);
			DatapackApp app = entry.getValue();
			singleAppMap.put("name", app.getName());
			singleAppMap.put("app_metrics", appMetricsToList(app.getAppAggregates(), app.getAppErrorCount()));
			singleAppMap.put("app_flv_stats", appFlavorTracker(app.getAppFlavorTracker()));

			Map<String, AggregatePackage> txns = app.getAppTxnAggregates();
			Map<String, Long> errs = app.getAppTxnErrorCounts();

			List<Map<String, Object>> txnMetricList = new ArrayList<Map<String, Object>>();
			for (Map.Entry<String, AggregatePackage> txn : txns.entrySet()) {
				// The counter is incremented even for skipped entries, so once it passes the limit
				// every remaining transaction is skipped.
				if (perAppTransactionMetrics_global++ < this.maxPerAppTransactionMetrics_global) {
					Map<String, Object> singleTxnBlock = new LinkedHashMap<String, Object>(2);
					singleTxnBlock.put("txn_name", txn.getKey());
					// A transaction with no recorded errors reports an error count of 0.
					long errCount = errs.containsKey(txn.getKey()) ? errs.get(txn.getKey()) : 0;
					singleTxnBlock.put("txn_metric", transactionMetric(txn.getValue(), errCount));
					txnMetricList.add(singleTxnBlock);
				}
			}
			singleAppMap.put("txn_metrics", txnMetricList);
			singleAppMap.put("itt", app.getInterestingTransactionsJsonList());
			appList.add(singleAppMap);
		}

		Map<String, Object> globals = dpgmt.toJsonMap(datum);

		log.log(LogService.LOG_DEBUG, "DP TimeStamp: " + df.format(dp.getTimestamp()));

		Map<String, Object> genericExtensions = new LinkedHashMap<String, Object>();
		// The handler receives the live list and maps and may change them before they go into the
		// message.
		dpExtensionHandler.pollExtensions(appList, globals, genericExtensions);

		// findBundle returns null when no installed bundle has this symbolic name, and this call
		// sits outside the try below, so that case reaches run's catch and the pack is not sent.
		URL propsUrl = findBundle("fr-gcs-signal-api").getResource(RULES_FILE);
		JSONObjectTrimmer trimmer = null;
		// A missing resource gives a null URL whose openStream throws inside the try, so the
		// message is built with a null trimmer after a warning.
		try {
			InputStream rulesInputStream = propsUrl.openStream();
			trimmer = new JSONObjectTrimmer(rulesInputStream, "trim");
		} catch (Exception e) {
			log.log(LogService.LOG_WARNING, "Couldn't open DP trim rulesfile " + RULES_FILE + ", proceding untrimmed.", e);
			e.printStackTrace();
		}

		// ****** CREATE THE DATAPACK MESSAGE Here *******

		if (Boolean.getBoolean("fr.gcs.use.datum.time")) {
			// With fr.gcs.use.datum.time set, the message is stamped with the scheduler's datum;
			// otherwise it uses the pack's own timestamp. The connector supplies the next irmid in
			// both cases.
			return new DatapackMessage(factory.getConnector().getNextIrmid(), datum.getTime(), globals, appList, genericExtensions, trimmer);
		} else {
			return new DatapackMessage(factory.getConnector().getNextIrmid(), dp.getTimestamp().getTime(), globals, appList, genericExtensions, trimmer);
		}
	}

	/**
	 * Linear scan over all installed bundles; returns the first one with a matching symbolic name,
	 * or null.
	 */
	private Bundle findBundle(String synbolicName) {
		for (Bundle b : context.getBundleContext().getBundles()) {
			if (b.getSymbolicName().equals(synbolicName)) {
				return b;
			}
		}
		return null;
	}

	/**
	 * Flattens the two-level flavor map into one list with one entry per inner key and id
	 * "flavor/key": flavor "a" with keys "x" and "y" gives ids "a/x" and "a/y". Each aggregate
	 * includes min and max.
	 */
	private List<Map<String, Object>> appFlavorTracker(Map<String, Map<String, AggregatePackage>> appFlavorTracker) {
		List<Map<String, Object>> agList = new ArrayList<Map<String, Object>>();
		for (Map.Entry<String, Map<String, AggregatePackage>> flavorEntry : appFlavorTracker.entrySet()) {
			String flavor = flavorEntry.getKey();
			Map<String, AggregatePackage> subFlavorEntry = flavorEntry.getValue();
			for (Map.Entry<String, AggregatePackage> aggregatePackageEntry : subFlavorEntry.entrySet()) {
				Map<String, Object> singleAgMap = new LinkedHashMap<String, Object>();
				singleAgMap.put("id", String.format("%s/%s", flavor, aggregatePackageEntry.getKey()));
				singleAgMap.put("aggregate", aggregateToMap(aggregatePackageEntry.getValue(), true));
				agList.add(singleAgMap);
			}
		}
		return agList;
	}

	/**
	 * The error count entry always comes first, followed by one entry per aggregate tagged under
	 * "id"; an empty aggregate map still yields a one-element list.
	 */
	private List<Map<String, Object>> appMetricsToList(Map<String, AggregatePackage> appAggregates, int appErrorCount) {
		List<Map<String, Object>> returnList = new ArrayList<Map<String, Object>>(2);
		Map<String, Object> errorMap = new LinkedHashMap<String, Object>(2);
		errorMap.put("id", "/app/error_count");
		errorMap.put("value", appErrorCount);
		returnList.add(errorMap);

		returnList.addAll(taggedAggregateListFromMap(appAggregates, "id", true));
		return returnList;
	}

	/**
	 * Always returns exactly two entries: the error count under /txn/error_count, then the
	 * throughput aggregate with min and max.
	 */
	public static List<Map<String, Object>> transactionMetric(AggregatePackage txnThroughput, long errCount) {
		List<Map<String, Object>> returnList = new ArrayList<Map<String, Object>>(2);
		Map<String, Object> errorMap = new LinkedHashMap<String, Object>(2);
		errorMap.put("id", "/txn/error_count");
		errorMap.put("value", errCount);
		returnList.add(errorMap);

		Map<String, Object> agMap = new LinkedHashMap<String, Object>(2);
		agMap.put("id", "/txn/throughput");
		agMap.put("aggregate", aggregateToMap(txnThroughput, true));
		returnList.add(agMap);
		return returnList;
	}

	/**
	 * The tag name chooses the key under which each map key is stored; the initial capacity 2 is
	 * only a sizing hint.
	 */
	public static List<Map<String, Object>> taggedAggregateListFromMap(Map<String, AggregatePackage> map, String tagName, boolean includeMinMax) {

		List<Map<String, Object>> returnList = new ArrayList<Map<String, Object>>(2);
		for (Map.Entry<String, AggregatePackage> entry : map.entrySet()) {
			Map<String, Object> singleAgMap = new LinkedHashMap<String, Object>(2);
			singleAgMap.put(tagName, entry.getKey());
			singleAgMap.put("aggregate", aggregateToMap(entry.getValue(), includeMinMax));
			returnList.add(singleAgMap);
		}
		return returnList;

	}

	/**
	 * Copies min, max, count and sum into a new AggregatePackage, passing 0.0 as its last
	 * constructor argument, and always includes min and max.
	 */
	public static Map<String, Object> aggregateToMap(Aggregate aggregate) {
		AggregatePackage ap = new AggregatePackage(aggregate.getMin(), aggregate.getMax(), aggregate.getCount(), aggregate.getSum(), 0.0);
		return aggregateToMap(ap, true);

	}

	/**
	 * Keys come out in the order sum, count, sos and then, when requested, min and max.
	 */
	public static Map<String, Object> aggregateToMap(AggregatePackage aggregate, boolean includeMinMax) {
		Map<String, Object> rm = new LinkedHashMap<String, Object>(3);
		rm.put("sum", aggregate.getSum());
		rm.put("count", aggregate.getCount());
		rm.put("sos", aggregate.getSumOfSquares());
		if (includeMinMax) {
			rm.put("min", aggregate.getMin());
			rm.put("max", aggregate.getMax());
		}
		return rm;
	}

	/*
	 * Sends the datapack message over the signal connector when it is connected and records the run status.
	 *
	 * @param datapackMessage
	 * @return true if the datapack was acknowledged
	 *
	 */
	private boolean processDatapackMessage(DatapackMessage datapackMessage) {
		// disposed is never changed here, so the status always reports trim=0.
		short disposed = 0;
		short sent = 0;
		short notsent = 0;
		long accumNetworkDuration = 0;

		long start = System.currentTimeMillis();
		boolean processed = false;
		// When the connector is not connected, nothing is sent and false is returned, so handle
		// reports a retryable failure.
		if (factory.isConnected()) {
			long netStart = System.currentTimeMillis();
			BaseMessage ret = factory.getConnector().send(datapackMessage);
			accumNetworkDuration += System.currentTimeMillis() - netStart;

			// Only an AckMessage reply counts as success; any other reply type, or null, is
			// recorded as the last unsuccessful send.
			if (ret instanceof AckMessage) {
				this.setLastSuccessful(datapackMessage);
				processed = true;
				sent++;
			} else {
				this.setLastUnSuccessful(datapackMessage);
				processed = false;
				notsent++;
			}

			final long queueProcDuration = System.currentTimeMillis() - start;

			// Exactly one of sent and notsent is 1 on this path, so the divisor is 1 and avenetdur
			// equals netdur; for example, netdur=40ms gives avenetdur=40ms.
			queueRunStatusMessage = String.format("DPC Queue Time - %s Run - sent=%d, notsent=%d, dur=%dms, trim=%d, netdur=%dms, avenetdur=%dms", new Date().toString(), sent, notsent, queueProcDuration, disposed,
					accumNetworkDuration, accumNetworkDuration / (sent + notsent));

			log.log(LogService.LOG_DEBUG, queueRunStatusMessage);

		} else {
			final long queueProcDuration = System.currentTimeMillis() - start;
			queueRunStatusMessage = String.format("DPC Queue Time - %s Run - sent=%d, notsent=%d, dur=%dms, trim=%d", new Date().toString(), sent, notsent, queueProcDuration, disposed);

			log.log(LogService.LOG_DEBUG, queueRunStatusMessage);
		}

		return processed;
	}

	/**
	 * Shared by run and handle, which may run on different threads; entries accumulate across
	 * runs.
	 */
	private List<Checkpoint> checkpoints = new LinkedList<Checkpoint>();

	private final void checkpoint(String name) {
		checkpoints.add(new Checkpoint(name));
	}

	protected void setLastUnSuccessful(DatapackMessage lastUnsuccessful) {
		lastUnsuccessfulSend = lastUnsuccessful;
	}

	protected void setLastSuccessful(DatapackMessage lastSuccessful) {
		lastSuccesfulSend = lastSuccessful;
	}

	// -----------------------------------------------------------
	// Overrides from ITransactionClosedListener
	// -----------------------------------------------------------

	@Override
	public void hasClosed(BaseTransaction transaction) {
		// Only master transactions not yet marked are added. The write lock is exclusive, so
		// transactions are added one at a time and a rotation waits for the one in progress. The
		// mark is set only when a pack existed, so a transaction closed while no pack exists stays
		// unmarked.
		if (transaction.isMasterTransaction() && transaction.getInternalProperty(PROPERTY_DATAPACK_SEEN) == null) {
			currentDatapackLock.writeLock().lock();
			try {
				Datapack pack = currentDatapack;
				if (pack != null) {
					pack.process(transaction);
					transaction.setInternalProperty(PROPERTY_DATAPACK_SEEN, true);
				}

			} finally {
				currentDatapackLock.writeLock().unlock();
			}
		}
	}

	// -----------------------------------------------------------
	// Injected Services
	// -----------------------------------------------------------

	protected void bindFactory(ISignalConnectorFactory factory) {
		this.factory = factory;
	}

	/**
	 * Each unbind clears its field only when the field still holds the instance being removed, so
	 * a replacement bound before the old service is unbound is kept.
	 */
	protected void unbindFactory(ISignalConnectorFactory factory) {
		if (this.factory == factory) {
			this.factory = null;
		}
	}

	protected void bindConfiguration(IConfiguration configuration) {
		this.configuration = configuration;
	}

	protected void unbindConfiguration(IConfiguration configuration) {
		if (this.configuration == configuration) {
			this.configuration = null;
		}
	}

	protected void bindMetroService(IMetroService metroService) {
		this.metroService = metroService;
	}

	protected void unbindMetroService(IMetroService service) {
		if (this.metroService == service) {
			this.metroService = null;
		}
	}

	protected void bindProbi(IProbiAvailabilityHook probi) {
		this.probi = probi;
	}

	protected void unbindProbi(IProbiAvailabilityHook hook) {
		if (this.probi == hook) {
			this.probi = null;
		}
	}

	protected void bindDpgmt(IDatapackGlobalMetricsTracker dpgmt) {
		this.dpgmt = dpgmt;
	}

	protected void unbindDpgmt(IDatapackGlobalMetricsTracker tracker) {
		if (this.dpgmt == tracker) {
			this.dpgmt = null;
		}
	}

	protected void bindDpExtensionHandler(IDatapackExtensionHandler dpExtensionHandler) {
		this.dpExtensionHandler = dpExtensionHandler;
	}

	protected void unbindDpExtensionHandler(IDatapackExtensionHandler handler) {
		if (this.dpExtensionHandler == handler) {
			this.dpExtensionHandler = null;
		}
	}

	protected void bindTransporter(IDatapackTransportManager transporter) {
		this.transporter = transporter;
	}

	protected void unbindTransporter(IDatapackTransportManager manager) {
		if (this.transporter == manager) {
			this.transporter = null;
		}
	}

	protected void bindTss(ITransactionSerializerService tss) {
		this.tss = tss;
	}

	protected void unbindTss(ITransactionSerializerService service) {
		if (this.tss == service) {
			this.tss = null;
		}
	}

	/**
	 * Integer.MAX_VALUE is the largest priority this transport can report; how it is ranked is up
	 * to the transport manager.
	 */
	private static final int dpTransportPrio = Integer.MAX_VALUE;
	private static final String dpTransportName = "CC-Datapack-Transport";

	@Override
	public int getPriority() {
		return dpTransportPrio;
	}

	@Override
	public String getName() {
		return dpTransportName;
	}

	@Override
	public IHandlingResult handle(DTMQueueEntry entry, final IDatapackTransportManager transportManager, final int queueSize) {
		// if the factory is not enabled, then return a failure result immediately
		if (factory == null || !factory.isEnabled()) {
			// drop datapack
			checkpoint("Enqueue/Send Datapack (Inhibited)");
			log.log(LogService.LOG_DEBUG, "... Datapack " + entry.getDatapack().getTimestamp() + " is being dropped - Cloud connector disabled.");
			// A null or disabled factory gives a retryable failure result rather than an
			// exception, with the same -1 argument used by every result built here.
			return new DefaultHandlingResult(IHandlingResult.EState.TRANSPORT_FAILED_CONTINUE, "Factory disabled.", entry, -1, this);
		}

		log.log(LogService.LOG_DEBUG, "Enqueuing Datapack " + entry.getDatapack().getTimestamp());

		checkpoint("Enqueue/Send Datapack Start");

		boolean processed;
		// Any Throwable from sending, including errors, becomes a failed-continue result with the
		// exception attached instead of propagating to the transport manager.
		try {
			processed = processDatapackMessage(entry.getDatapackMessage());
		} catch (Throwable t) {
			log.log(LogService.LOG_WARNING, "When handling a datapack: " + t.getMessage(), t);
			DefaultHandlingResult r = new DefaultHandlingResult(IHandlingResult.EState.TRANSPORT_FAILED_CONTINUE, t.getClass().getName() + " - " + t.getMessage(), entry, -1, this);
			r.setException(t);
			return r;
		}
		// An acknowledged send yields the purge state; an unacknowledged one, including a
		// disconnected connector, leaves the entry as a retryable failure.
		return new DefaultHandlingResult(processed ? IHandlingResult.EState.TRANSPORT_HANDLED_PURGE : IHandlingResult.EState.TRANSPORT_FAILED_CONTINUE, null, entry, -1, this);
	}
}
