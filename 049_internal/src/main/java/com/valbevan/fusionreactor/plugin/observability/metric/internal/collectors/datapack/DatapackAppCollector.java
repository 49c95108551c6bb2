package com.valbevan.fusionreactor.plugin.observability.metric.internal.collectors.datapack;

import com.valbevan.apm.metro.api.AggregatePackage;
import com.valbevan.apm.transit.api.ITransactionClosedListener;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.plugin.observability.metric.internal.collectors.CollectorUtils;
import com.valbevan.fusionreactor.sdk.attributes.AttributeConstants;
import com.valbevan.fusionreactor.sdk.metric.IMetricWithCleanUp;

import io.opentelemetry.api.common.Attributes;
import io.opentelemetry.api.metrics.Meter;
import io.opentelemetry.api.metrics.ObservableDoubleMeasurement;
import io.opentelemetry.api.metrics.ObservableLongMeasurement;
import io.opentelemetry.api.metrics.ObservableMeasurement;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.osgi.service.log.LogService;

/**
 * Collects per-application metrics from closed master transactions.
 */
public class DatapackAppCollector implements ITransactionClosedListener, IMetricWithCleanUp {

	/**
	 * Boolean.getBoolean defaults to false and is read once when the class loads.
	 */
	private static final boolean REDIS_MASTER_TXN_METRICS_DISABLED = Boolean.getBoolean(
			"fr.gcs.txn.metrics.redismaster.disabled");
	/**
	 * Maximum number of applications to track (limits memory usage).
	 */
	protected int appLimit = Integer.getInteger("fr.gcs.app.limit", 100);

	/**
	 * Application metrics map used to aggregate data across time frame
	 */
	protected final ConcurrentHashMap<String, DatapackApp> appMap = new ConcurrentHashMap<>(16, 0.75f, 1);

	public AutoCloseable registerOtlp(final LogService logger, final Meter otelMeter) {
		final ObservableLongMeasurement appUp = otelMeter.gaugeBuilder("app_up")
				.setDescription("Indicates the application was active in the past minute.")
				.ofLongs()
				.buildObserver();
		final ObservableLongMeasurement appErr = otelMeter.gaugeBuilder("app_error_count")
				.setDescription("The number of errors from the app that occurred in the metric collection timeframe.")
				.ofLongs()
				.buildObserver();
		final ObservableDoubleMeasurement appThru = otelMeter.gaugeBuilder("app_throughput")
				.setDescription("Per-application average duration (ms) of master transactions over the past minute.")
				.buildObserver();
		final ObservableLongMeasurement appThruCnt = otelMeter.gaugeBuilder("app_throughput_cnt")
				.setDescription("Per-application count of master transactions over the past minute.")
				.ofLongs()
				.buildObserver();
		final ObservableDoubleMeasurement appThruSum = otelMeter.gaugeBuilder("app_throughput_sum")
				.setDescription("Per-application total duration (ms) of master transactions over the past minute.")
				.buildObserver();
		final ObservableLongMeasurement appTxnErr = otelMeter.gaugeBuilder("app_txn_error_count")
				.setDescription("Per-transaction total errors over the last minute.")
				.ofLongs()
				.buildObserver();
		final ObservableDoubleMeasurement appTxnThru = otelMeter.gaugeBuilder("app_txn_throughput")
				.setDescription(
						"Per-transaction average duration (ms) of master transactions over the past minute.")
				.buildObserver();
		final ObservableLongMeasurement appTxnThruCnt = otelMeter.gaugeBuilder("app_txn_throughput_cnt")
				.setDescription("Per-transaction count of master transactions over the past minute.")
				.ofLongs()
				.buildObserver();
		final ObservableDoubleMeasurement appTxnThruSum = otelMeter.gaugeBuilder("app_txn_throughput_sum")
				.setDescription("Per-transaction total duration (ms) of master transactions over the past minute.")
				.buildObserver();
		// The maps are emptied after every collection, so each gauge covers only the interval
		// since the previous collection. Apps with no closed transaction in that interval are not
		// reported at all.
		return otelMeter.batchCallback(() -> {
			try {
				for (Map.Entry<String, DatapackApp> appEntry : appMap.entrySet()) {
					final String appName = appEntry.getKey();
					final DatapackApp app = appEntry.getValue();
					final Attributes appAttrs = CollectorUtils.withAttribute(AttributeConstants.APP_NAME_KEY, appName);
					synchronized (app) {
					appUp.record(1, appAttrs);
					appErr.record(app.getAppErrorCount(), appAttrs);
					// An app stored just before its first transaction is processed has no
					// aggregate yet.
					final AggregatePackage appAgg = app.getAppAggregates().get(DatapackApp.MIB_SUFFIX_THROUGHPUT);
					if (appAgg != null) {
						appThru.record(appAgg.getMean(), appAttrs);
						appThruCnt.record(appAgg.getCount(), appAttrs);
						appThruSum.record(appAgg.getSum(), appAttrs);
					}
					for (final Map.Entry<String, Long> appTxnErrorEntry : app.getAppTxnErrorCounts().entrySet()) {
						// Two names that share the first 2048 characters record to the same
						// attribute set in one collection.
						final String txnName = truncateTxnName(appTxnErrorEntry.getKey());
						appTxnErr.record(appTxnErrorEntry.getValue(), CollectorUtils.withAttribute(
								AttributeConstants.APP_NAME_KEY, appName,
								AttributeConstants.METRICS_TXN_NAME_KEY, txnName
						));
					}
					for (final Map.Entry<String, AggregatePackage> appTxnAggEntry : app.getAppTxnAggregates()
							.entrySet()) {
						final String txnName = truncateTxnName(appTxnAggEntry.getKey());
						final AggregatePackage txnAgg = appTxnAggEntry.getValue();
						final Attributes txnAttrs = CollectorUtils.withAttribute(AttributeConstants.APP_NAME_KEY, appName,
								AttributeConstants.METRICS_TXN_NAME_KEY, txnName
						);
						appTxnThru.record(txnAgg.getMean(), txnAttrs);
						appTxnThruCnt.record(txnAgg.getCount(), txnAttrs);
						appTxnThruSum.record(txnAgg.getSum(), txnAttrs);
					}
					}
				}
			} catch (Throwable t) {
				if (logger != null) {
					logger.log(LogService.LOG_ERROR, "failed to collect DatapackAppCollector otlp", t);
				}
			}
			// clean up
			cleanup();
		}, appUp, appErr, appThru, appThruCnt, appThruSum, appTxnErr, appTxnThru, appTxnThruCnt, appTxnThruSum);
	}

	/**
	 * Clears the application metrics map, which serves as intermediate storage
	 * between transaction closure and metric collection.
	 */
	@Override
	public void cleanup() {
		appMap.clear();
	}

	/**
	 * Process transaction closed event and aggregate metrics.
	 * <p>
	 * For master transactions, processes the transaction for application-level metrics.
	 * Non-master transactions are ignored.
	 *
	 * @param transaction the closed transaction to process (
	 *                    must not be null)
	 */
	@Override
	public void hasClosed(BaseTransaction transaction) {
		// Only master transactions are counted, so the Redis check in processToAppTxnAggregate
		// always sees a master transaction.
		if (transaction.isMasterTransaction()) {
			final String appName = transaction.getApplicationName().getName();
			DatapackApp datapackApp = getDatapackApp(appName);
			// protection against capacity limit
			if (datapackApp != null) {
				synchronized (datapackApp) {
					datapackApp.process(transaction);
				}
			}
		}
	}

	/**
	 * Get or create application metrics with capacity protection.
	 * <p>
	 * Uses a two-phase approach for efficiency:
	 * <ol>
	 *   <li><strong>Fast path:</strong> Check for existing application without allocation</li>
	 *   <li><strong>Slow path:</strong> Create new application with capacity check</li>
	 * </ol>
	 * <p>
	 * If capacity limit is reached, new applications are silently dropped
	 * to prevent unbounded memory growth.
	 * <p>
	 * Uses ConcurrentHashMap.putIfAbsent to handle concurrent creation attempts.
	 *
	 * @param appName non-null application name
	 *
	 * @return the datapackApp or null if capacity exceeded
	 */
	protected DatapackApp getDatapackApp(final String appName) {
		// fast path: check existing without allocation
		DatapackApp app = appMap.get(appName);
		if (app != null) {
			return app;
		}
		// check capacity before allocation
		if (appMap.size() >= appLimit) {
			return null;
		}
		// slow path: create new datapackApp
		app = new DatapackApp();
		DatapackApp existing = appMap.putIfAbsent(appName, app);
		// If another thread inserted first, its instance is used and ours is discarded.
		return existing != null ? existing : app;
	}

	/**
	 * Aggregated metrics for a single application across the collection interval.
	 * <p>
	 * These metrics accumulate all transaction data for an application between collections;
	 * the application map is cleared after each collection. The accumulated data provides
	 * counts, throughput statistics, and per-transaction error counts that are converted
	 * into OpenTelemetry metrics.
	 *
	 * @see AggregatePackage for throughput calculations
	 */
	protected static class DatapackApp {
		private static final String MIB_SUFFIX_THROUGHPUT = "/app/throughput";
		/**
		 * Total error count across all transactions in this application
		 */
		private int appErrorCount;

		/**
		 * Application-wide throughput aggregate used for the /app/throughput gauge.
		 */
		private final Map<String, AggregatePackage> appAggregates;

		/**
		 * Per-transaction throughput aggregates. Keys are raw transaction paths;
		 * names are truncated to 2048 characters during collection.
		 */
		private final Map<String, AggregatePackage> appTxnAggregates;

		/**
		 * Per-transaction error counts.
		 */
		private final Map<String, Long> appTxnErrCounts;

		/**
		 * DatapackApp uses plain maps and int fields. Concurrent hasClosed calls for the same app,
		 * or a collection running alongside them, need outside coordination.
		 */
		public DatapackApp() {
			this.appAggregates = new LinkedHashMap<>();
			this.appTxnAggregates = new LinkedHashMap<>();
			this.appTxnErrCounts = new LinkedHashMap<>();
			this.appErrorCount = 0;
		}

		/**
		 * Process a closed transaction and update all relevant metrics.
		 * <p>
		 * Updates three categories of metrics:
		 * <ul>
		 *   <li><strong>Error tracking:</strong> Increments application error count</li>
		 *   <li><strong>Application throughput:</strong> Adds duration to app-wide aggregate</li>
		 *   <li><strong>Per-transaction throughput:</strong> Adds duration to transaction aggregate</li>
		 * </ul>
		 * <p>
		 * <strong>Thread Safety:</strong> This method is not thread-safe for individual
		 * DatapackApp instances. External synchronization is required if multiple
		 * threads access the same instance.
		 *
		 * @param txn the transaction to process (
		 *            must not be null)
		 */
		public void process(final BaseTransaction txn) {
			// update error count
			processAppErrorRate(txn);

			// update aggregates
			processToAppAggregate(txn);
			processToAppTxnAggregate(txn);
		}

		/**
		 * Error counts are kept for every transaction name, including names whose throughput
		 * aggregate is skipped for Redis.
		 */
		private void processAppErrorRate(BaseTransaction txn) {
			// update error count
			this.appErrorCount += txn.getErrorQuantity();
			final String txnName = txn.getTransactionName().getName();
			final Long current = appTxnErrCounts.get(txnName);
			if (current == null) {
				appTxnErrCounts.put(txnName, (long) txn.getErrorQuantity());
			} else {
				appTxnErrCounts.put(txnName, current + txn.getErrorQuantity());
			}
		}

		private void processToAppAggregate(BaseTransaction txn) {
			AggregatePackage throughput = appAggregates.get(MIB_SUFFIX_THROUGHPUT);
			if (throughput == null) {
				throughput = new AggregatePackage(0, 0, 0, 0, 0);
				appAggregates.put(MIB_SUFFIX_THROUGHPUT, throughput);
			}
			throughput.update(txn.getDuration());
		}

		private void processToAppTxnAggregate(BaseTransaction txn) {
			// When this is enabled, Redis master transactions are left out of per-transaction
			// throughput only. They still count toward app-wide throughput and errors.
			if (REDIS_MASTER_TXN_METRICS_DISABLED && txn.isMasterTransaction() && txn.getFlavor().equals("Redis")) {
				return;
			}
			final String name = txn.getTransactionName().getName();
			AggregatePackage txnThroughput = appTxnAggregates.get(name);
			if (txnThroughput == null) {
				txnThroughput = new AggregatePackage();
				appTxnAggregates.put(name, txnThroughput);
			}
			final long duration = txn.getDuration();
			txnThroughput.update(duration);
		}

		/**
		 * Get the total error count for this application in the current interval.
		 * <p>
		 * This count aggregates all error counts from individual transactions
		 * processed for this application.
		 *
		 * @return total error count for this application in the current interval
		 */
		public int getAppErrorCount() {
			return appErrorCount;
		}

		/**
		 * Access to the application-wide throughput aggregate used for /app/throughput.
		 */
		public Map<String, AggregatePackage> getAppAggregates() {
			return appAggregates;
		}

		/**
		 * Access to the per-transaction throughput aggregates. Map keys are raw transaction
		 * names.
		 */
		public Map<String, AggregatePackage> getAppTxnAggregates() {
			return appTxnAggregates;
		}

		/**
		 * Access to the per-transaction error counts. Collection truncates names to 2048 chars
		 * before exporting.
		 */
		public Map<String, Long> getAppTxnErrorCounts() {
			return appTxnErrCounts;
		}
	}

	/**
	 * Truncates transaction names to at most 2048 characters.
	 * Returns the first 2048 characters if the name exceeds this limit, otherwise returns the full name.
	 */
	private static String truncateTxnName(String txnName) {
		// For example, a 3000-character name keeps characters 0 to 2047.
		return txnName.length() > CollectorUtils.MAX_LABEL_VALUE_LENGTH ? txnName.substring(0, CollectorUtils.MAX_LABEL_VALUE_LENGTH) : txnName;
	}
}
