package com.valbevan.fusionreactor.plugin.observability.log.internal.shipper;

import com.valbevan.fusionreactor.capi.http.HttpException;
import com.valbevan.fusionreactor.capi.http.IHttpFetcherService;
import com.valbevan.fusionreactor.capi.http.IHttpRequest;
import com.valbevan.fusionreactor.capi.http.IHttpRequestBuilder;
import com.valbevan.fusionreactor.capi.http.IHttpResponse;
import com.valbevan.fusionreactor.capi.license.ILicense;
import com.valbevan.fusionreactor.capi.license.ISessionProvider;
import com.valbevan.fusionreactor.osgi.configuration.IConfiguration;
import com.valbevan.fusionreactor.plugin.observability.api.common.shipper.ITelemetryShipper;
import com.valbevan.fusionreactor.plugin.observability.api.common.shipper.RequestResultHolder;
import com.valbevan.fusionreactor.plugin.observability.log.internal.config.ILogConfig;
import com.valbevan.fusionreactor.plugin.observability.log.internal.exclusions.ILogExclusionService;
import com.valbevan.fusionreactor.plugin.observability.api.log.FusionReactorLogEntry;
import com.valbevan.fusionreactor.plugin.observability.log.internal.obfuscation.ILogObfuscator;
import com.valbevan.fusionreactor.plugin.observability.log.internal.store.ILogStore;
import com.valbevan.fusionreactor.plugin.toolkit.thread.IScheduledTask;
import com.valbevan.fusionreactor.plugin.toolkit.thread.IScheduler;
import com.valbevan.fusionreactor.toolkit.Base64Coder;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import logproto.Logproto;

import org.apache.commons.collections4.queue.CircularFifoQueue;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.Service;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.log.LogService;
import org.xerial.snappy.Snappy;

/**
 * Log shipper implementation.
 * <p>
 * Runs on an interval and takes logs from the store, converts them to Loki proto objects and then uses the HttpFetcher to ship those logs. If the
 * shipment fails the logs are stored in a queue, to be retried on the next run (after a brief backoff).
 *
 */
@SuppressWarnings ({"unused", "FieldAccessedSynchronizedAndUnsynchronized"})
@Component(
		immediate = true,
		policy = ConfigurationPolicy.IGNORE
)
@Service (ITelemetryShipper.class)
public class LogShipper implements
		ITelemetryShipper {
	private static final boolean LOG_ENABLED = Boolean.parseBoolean( System.getProperty( "fr.observability.log.enabled", "true" ) );
	private static final String LOG_ENDPOINT = System.getProperty(
			"fr.observability.log.endpoint",
			System.getProperty( "fr.cloud.endpoint", "https://api.fusionreactor.io" ) + "/logs/v1/" );
	private static final long LOG_SHIP_RATE = Long.getLong( "fr.observability.log.ship.rate", 5000L );
	// Clamped to at least 1 because the circular queue needs a positive capacity. A configured 0
	// or a negative value becomes 1.
	private static final int LOG_RETRY_QUEUE_SIZE = Math.max( 1,
			Integer.getInteger( "fr.observability.log.retry.queue.size", 256 ) );

	@Reference (
			cardinality = ReferenceCardinality.MANDATORY_UNARY
	)
	protected volatile IHttpFetcherService httpService;

	@Reference (
			cardinality = ReferenceCardinality.MANDATORY_UNARY
	)
	protected volatile IConfiguration configuration;

	@Reference (
			cardinality = ReferenceCardinality.MANDATORY_UNARY
	)
	protected volatile ILogConfig loggingConfig;

	@Reference (
			cardinality = ReferenceCardinality.MANDATORY_UNARY
	)
	private volatile ILogObfuscator logObfuscator;

	@Reference (
			cardinality = ReferenceCardinality.MANDATORY_UNARY
	)
	protected volatile ISessionProvider sessionProvider;

	@Reference (
			cardinality = ReferenceCardinality.MANDATORY_UNARY
	)
	protected volatile ILicense license;

	@Reference (
			cardinality = ReferenceCardinality.MANDATORY_UNARY
	)
	protected volatile ILogStore logStore;

	@Reference (
			cardinality = ReferenceCardinality.MANDATORY_UNARY
	)
	protected volatile LogService logService;

	@Reference (
			cardinality = ReferenceCardinality.MANDATORY_UNARY
	)
	protected volatile IScheduler scheduler;

	@Reference (
			cardinality = ReferenceCardinality.MANDATORY_UNARY
	)
	protected volatile ILogExclusionService logExclusionService;

	@Reference (
			cardinality = ReferenceCardinality.MANDATORY_UNARY
	)
	protected volatile ILogGroupConfig logGroupConfig;

	private boolean isInRetryMode = false;
	private RequestResultHolder requestResultHolder = RequestResultHolder.init();
	private IScheduledTask shipperTask;
	private boolean closed = false;
	private long backoff = 0;

	//backed by a circular queue, when (if) the queue size is exceeded the first element is automatically evicted
	private final Queue<IHttpRequest> retryQueue = new CircularFifoQueue<>( LOG_RETRY_QUEUE_SIZE );

	protected void activate(ComponentContext context) {
		// With logging disabled, no task is scheduled and deactivate finds shipperTask null.
		if ( !LOG_ENABLED ) {
			return;
		}

		ProtobufLogConverter protobufLogConverter = new ProtobufLogConverter( configuration, logService );

		// A fixed delay means the next run starts LOG_SHIP_RATE ms after the previous one ends, so
		// runs never overlap on the unsynchronized state.
		this.shipperTask = scheduler.scheduleWithFixedDelay( new Runnable() {
			@Override
			public void run() {
				// Set permanently after a malformed endpoint. The task keeps being scheduled but
				// does no work.
				if ( closed ) {
					return;
				}
				try {
					// The retry queue is drained before new logs are collected, so older batches
					// are sent ahead of this run's batch.
					processRetryQueue();

					List<Logproto.StreamAdapter> streams = new ArrayList<>();

					// Each service reference is copied to a local variable because any of them can
					// be unbound to null between reads.
					ILogStore logStore = LogShipper.this.logStore;
					ILogObfuscator logObfuscator = LogShipper.this.logObfuscator;
					if ( logStore != null ) {
						List<FusionReactorLogEntry> logs = logStore.collect();

						for ( FusionReactorLogEntry entry : logs ) {
							// Check if the log source ID has been disabled in the logGroupConfig
							// If disabled then skip the log
							ILogGroupConfig logGroupConfig = LogShipper.this.logGroupConfig;
							if ( !logGroupConfig.shouldShipLog( entry.getFrDataType() ) ) {
								continue;
							}

							ILogExclusionService logExclusionService = LogShipper.this.logExclusionService;
							if ( logExclusionService.isLogExcluded( entry ) ) {
								continue;
							}

							ILogConfig loggingConfig = LogShipper.this.loggingConfig;
							// Without logging config no entry can be level-checked, so every entry
							// is skipped for this run.
							if ( loggingConfig == null ) {
								continue;
							}

							//skip logs which are below the minimum level or come from this shipper thread
							Level level = entry.getLevel();
							// Entries logged by the shipper's own thread are dropped so that its
							// error logging cannot feed back into the batch it is shipping. A null
							// level is never filtered by the minimum level.
							if ( ( level != null && level.intValue() < loggingConfig.getMinimumLogSendLevel()
									.intValue() ) || Thread.currentThread().equals( entry.getSourceThread() ) ) {
								continue;
							}

							//apply log obfuscation
							entry = logObfuscator.obfuscate( entry );

							Logproto.StreamAdapter proto = protobufLogConverter.convert( entry );

							if ( proto != null ) {
								streams.add( proto );
							}
						}
					}

					// An empty run sends nothing, so no empty request is built.
					if ( !streams.isEmpty() ) {
						Logproto.PushRequest.Builder protoBuilder = Logproto.PushRequest.newBuilder();
						Logproto.PushRequest.Builder batchBuilder = protoBuilder.addAllStreams( streams );

						Logproto.PushRequest message = batchBuilder.build();

						push( message );
					}
				} catch ( Throwable t ) {
					LogService logService = LogShipper.this.logService;
					if(logService != null) {
						logService.log( LogService.LOG_ERROR, "error shipping logs", t );
					}
				}
			}
		}, 0, LOG_SHIP_RATE );
	}

	protected void deactivate(ComponentContext context) {
		if ( this.shipperTask != null ) {
			this.shipperTask.cancel();
		}
	}

	/**
	 * Execute the HTTP request
	 *
	 * @param pushRequest to push
	 */
	private void push(Logproto.PushRequest pushRequest) {
		IHttpFetcherService httpService = this.httpService;
		ISessionProvider sessionProvider = this.sessionProvider;
		ILicense license = this.license;
		if ( httpService == null || sessionProvider == null || license == null ) {
			logError( "OSGi service unavailable",
					null,
					"IHttpFetcherService=" + httpService,
					"ISessionProvider=" + sessionProvider,
					"ILicense=" + license );
			return;
		}

		IHttpRequest request;
		try {
			// The protobuf payload is snappy-compressed, matching the snappy encoding header set
			// below.
			byte[] compressed = Snappy.compress( pushRequest.toByteArray() );

			// Basic credentials are formed as sessionId:licenseKey.
			String auth = Base64Coder.encodeString( sessionProvider.getSessionId() + ":" + license.getLicenseKey() );

			IHttpRequestBuilder requestBuilder = httpService.builder( LOG_ENDPOINT )
					.withHeader( "Authorization", "Basic " + auth )
					.withMethod( IHttpRequestBuilder.Method.POST )
					.withCompression()
					.withEncoding( "snappy" )
					.withEntity( compressed )
					.withContentType( "application/x-protobuf" );

			if ( configuration.getBooleanValueOrDefault( "fr.http.proxy.enabled", false ) ) {
				requestBuilder.enableProxy();
			}

			request = requestBuilder.build();
		} catch ( IOException e ) {
			//fatal error - a malformed URL cannot be resolved by retry, otherwise we have failed to compress/build for some other reason
			if ( e instanceof MalformedURLException ) {
				// A malformed endpoint cannot recover. The shipper sets closed, each later run
				// returns immediately, and isEnabled reports false.
				this.closed = true;
				logService.log( LogService.LOG_WARNING, "Log shipper disabled." );
			}

			logError( "unable to generate request", e );
			return;
		}

		// While backoff is in force, each new batch is queued instead of sent. If the queue is
		// full, the circular queue evicts the oldest batch.
		if ( System.currentTimeMillis() < backoff ) { //if we're still backing off just add to queue
			isInRetryMode = true;

			retryQueue.offer( request );
			return;
		}

		// New batches are only sent directly when nothing is queued. Otherwise they join the tail
		// so they go out after the older batches.
		if ( retryQueue.isEmpty() ) { //no need to go on retries if there are none queued already
			// Measured before execution so the compressed size is recorded for success and failure
			// alike.
			int lastRequestEntitySize = ( (byte[]) request.entity() ).length; // the length of the snappy compressed entity

			try ( IHttpResponse response = httpService.execute( request ) ) {
				int status = response.statusCode();

				// A response inside the 2xx range is recorded as a success along with the
				// compressed size.
				if ( !isResponseStatusInErrorState( status ) ) { //anything that's not a 2xx is deemed an error
					requestResultHolder.update( true, status, lastRequestEntitySize );
				} else {
					requestResultHolder.update( false, status, lastRequestEntitySize );
					// Only non-4xx errors, plus 404 and 429, are queued with a five-second
					// backoff.
					if ( !isResponseBadUserRequest( status ) ) { // 4xx requests won't succeed on retry
						isInRetryMode = true;

						retryQueue.offer( request );

						logError( "Log ship failed - will retry", null, "status=" + status );

						//regardless of repeat offender backing off the same pace
						backoff = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis( 5 );
					} else {
						//won't try a 4xx invalid request, since no amount of retries will fix it
						logService.log(
								LogService.LOG_ERROR,
								"Log ship failed - bad request received. Response code " + status
										+ ". Will not retry." );
					}
				}
			} catch ( HttpException | IOException e ) {
				// A transport failure is always treated as retryable.
				requestResultHolder.update( false, e, lastRequestEntitySize );

				isInRetryMode = true;
				retryQueue.offer( request );

				logError( "error performing request - will retry", e );

				//regardless of repeat offender backing off the same pace
				backoff = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis( 5 );
			}
		} else {//general retries cases
			retryQueue.offer( request );
		}
	}

	/**
	 * Is the status not a 2XX (success) code.
	 *
	 * @param status the code to test
	 *
	 * @return if error state
	 */
	private boolean isResponseStatusInErrorState(int status) {
		// Any status outside 200 to 299, including 1xx and 3xx, counts as an error.
		return status < 200 || status > 299;
	}

	/**
	 * Log an error
	 *
	 * @param message to log
	 * @param t       exception
	 * @param extra   optional message
	 */
	private void logError(String message, Throwable t, String... extra) {
		LogService logService = this.logService;
		if ( logService != null ) {
			StringBuilder sb = new StringBuilder( "error=\"cannot ship logs\" msg=\"" + message + "\"" );
			for ( String s : extra ) {
				sb.append( " " ).append( s );
			}

			logService.log(
					LogService.LOG_ERROR, sb.toString(), t );
		}
	}

	/**
	 * Retry the requests in the queue.
	 */
	private void processRetryQueue() {
		// Stays -1 if a failure happens before any entity is read.
		int lastRequestEntitySize = -1;

		try {
			// Does nothing while backoff is in force. Queued requests wait for the next run.
			if ( System.currentTimeMillis() < backoff ) { // not within retry horizon
				return;
			}

			LogService logService = this.logService;
			IHttpFetcherService httpService = this.httpService;

			if ( !retryQueue.isEmpty() ) {
				logService.log( LogService.LOG_DEBUG, String.format( "Retry queue has %d elements", retryQueue.size() ) );
			}

			while ( !retryQueue.isEmpty() ) { // Want to retry at least one
				// The head is only peeked here and is polled after a final outcome. A failure that
				// breaks out of the loop or throws therefore leaves it at the front for the next
				// run.
				IHttpRequest earliestLog = retryQueue.peek(); // DON'T REMOVE FIRST WE TAKE ANOTHER LOOK
				lastRequestEntitySize = ( (byte[]) earliestLog.entity() ).length; // the length of the snappy compressed entity

				int status;
				try ( IHttpResponse response = httpService.execute( earliestLog ) ) {
					status = response.statusCode();
				}

				if ( isResponseStatusInErrorState( status ) ) {
					requestResultHolder.update( false, status, lastRequestEntitySize );

					if ( !isResponseBadUserRequest( status ) ) { // 4xx requests won't succeed on retry
						logError( "Retry batch failed - will retry", null, "Response code: " + status );

						//regardless of repeat offender backing off the same pace
						backoff = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis( 5 );
						// Stops at the first retryable failure so that later requests stay queued
						// behind it in their original order.
						break; // Leave, failure. Could have been transient if this request failed
					} else {
						//won't try a 4xx invalid request, since no amount of retries will fix it
						logService.log( LogService.LOG_ERROR,
								"Log ship retry batch failed - bad request received. Response code: " + status
										+ ". Will not retry." );
					}
				} else {
					requestResultHolder.update( true, status, lastRequestEntitySize );
				}

				// At this point the request either succeeded or will never succeed, so drop it
				retryQueue.poll(); // remove's head of queue

				if ( retryQueue.isEmpty() ) {
					isInRetryMode = false;

					logService.log( LogService.LOG_DEBUG, "Retry queue has been emptied." );
				}
			}
		} catch ( HttpException e ) {
			requestResultHolder.update( false, e, lastRequestEntitySize );
			// The head is still the request that failed, because it is only polled after a
			// response. The queue is therefore not empty here.
			logError( "Could not connect to host", e, "Host:", retryQueue.peek().url().toString() );

			//regardless of repeat offender backing off the same pace
			backoff = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis( 5 );
		} catch ( Exception e ) {
			logError( "Retry batch resulted in an unexpected error", e );

			//regardless of repeat offender backing off the same pace
			backoff = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis( 5 );
		}
	}

	/**
	 * Is the request a bad 4XX user request. Requests with the following statuses should get a retry 404 and 429.
	 *
	 * @param status to test
	 *
	 * @return if bad user request
	 */
	private boolean isResponseBadUserRequest(int status) {
		// 404 and 429 are treated as retryable. Every other 4xx is final and is dropped without
		// retry.
		return status > 399 && status < 500 && status != 404 && status != 429;
	}

	@Override
	public boolean isEnabled() {
		return LOG_ENABLED && !closed;
	}

	@Override
	public String getEndpoint() {
		return LOG_ENDPOINT;
	}

	@Override
	public int getRequestQueueSize() {
		return this.retryQueue.size();
	}

	@Override
	public boolean isInRetryMode() {
		return isInRetryMode;
	}

	@Override
	public long getCollectRate() {
		// No collection interval of its own. Logs are taken from the store on each ship run.
		return -1;
	}

	@Override
	public long getShipRate() {
		return LOG_SHIP_RATE;
	}

	@Override
	public String getCompression() {
		return "snappy";
	}

	@Override
	public int getStatusPagePriority() {
		return 1;
	}

	@Override
	public RequestResultHolder getRequestResultHolder() {
		return this.requestResultHolder;
	}

	@Override
	public long getEmbargo() {
		return -1;
	}

	@Override
	public EnabledState getEnabledState() {
		if ( !LOG_ENABLED ) {
			return EnabledState.DISABLED_CONFIG;
		}
		// closed is only set after a malformed endpoint
		return closed ? EnabledState.DISABLED_ERROR : EnabledState.ENABLED;
	}

	@Override
	public long getInitialBackoffMillis() {
		return TimeUnit.SECONDS.toMillis( 5 );
	}

	@Override
	public long getMaxBackoffMillis() {
		// every failure backs off the same five seconds
		return TimeUnit.SECONDS.toMillis( 5 );
	}

	@Override
	public double getBackoffMultiplier() {
		return 1;
	}

	@Override
	public long getTimeoutMillis() {
		// no timeout of its own: the HTTP fetcher's applies
		return -1;
	}

	@Override
	public String getExporterProtocol() {
		return "http/protobuf";
	}

	@Override
	public ExporterFormat getExporterFormat() {
		return ExporterFormat.LOKI;
	}

	@Override
	public DataType getDataType() {
		return DataType.LOGS;
	}

	// OSGi

	@SuppressWarnings ("unused")
	protected void bindHttpService(IHttpFetcherService httpService) {
		this.httpService = httpService;
	}

	protected void unbindHttpService(IHttpFetcherService service) {
		// Only clears the field if it still holds this instance, so a newer binding is not cleared
		// by a late unbind.
		if ( this.httpService == service ) {
			this.httpService = null;
		}
	}

	protected void bindConfiguration(IConfiguration configuration) {
		this.configuration = configuration;
	}

	protected void unbindConfiguration(IConfiguration configuration) {
		if ( this.configuration == configuration ) {
			this.configuration = null;
		}
	}

	protected void bindLoggingConfig(ILogConfig loggingConfig) {
		this.loggingConfig = loggingConfig;
	}

	protected void unbindLoggingConfig(ILogConfig config) {
		if ( this.loggingConfig == config ) {
			this.loggingConfig = null;
		}
	}

	protected void bindLogObfuscator(ILogObfuscator logObfuscator) {
		this.logObfuscator = logObfuscator;
	}

	protected void unbindLogObfuscator(ILogObfuscator obfuscator) {
		if ( this.logObfuscator == obfuscator ) {
			this.logObfuscator = null;
		}
	}

	protected void bindSessionProvider(ISessionProvider sessionProvider) {
		this.sessionProvider = sessionProvider;
	}

	protected void unbindSessionProvider(ISessionProvider provider) {
		if ( this.sessionProvider == provider ) {
			this.sessionProvider = null;
		}
	}

	protected void bindLicense(ILicense license) {
		this.license = license;
	}

	protected void unbindLicense(ILicense license) {
		if ( this.license == license ) {
			this.license = null;
		}
	}

	protected void bindLogStore(ILogStore logStore) {
		this.logStore = logStore;
	}

	protected void unbindLogStore(ILogStore store) {
		if ( this.logStore == store ) {
			this.logStore = null;
		}
	}

	protected void bindLogService(LogService logService) {
		this.logService = logService;
	}

	protected void unbindLogService(LogService service) {
		if ( this.logService == service ) {
			this.logService = null;
		}
	}

	protected void bindScheduler(IScheduler scheduler) {
		this.scheduler = scheduler;
	}

	protected void unbindScheduler(IScheduler scheduler) {
		if ( this.scheduler == scheduler ) {
			this.scheduler = null;
		}
	}

	protected void bindLogExclusionService(ILogExclusionService logExclusionService) {
		this.logExclusionService = logExclusionService;
	}

	protected void unbindLogExclusionService(ILogExclusionService service) {
		if ( this.logExclusionService == service ) {
			this.logExclusionService = null;
		}
	}

	protected void bindLogGroupConfig(ILogGroupConfig logGroupConfig) {
		this.logGroupConfig = logGroupConfig;
	}

	protected void unbindLogGroupConfig(ILogGroupConfig config) {
		if ( this.logGroupConfig == config ) {
			this.logGroupConfig = null;
		}
	}
}
