package com.valbevan.fusionreactor.plugin.profile.sampler;

import com.valbevan.apm.transit.api.ITransit;
import com.valbevan.apm.transit.api.IVisitorCustomizer;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.config.osgi.IConfiguration;
import com.valbevan.fusionreactor.osgi.IProfiler;
import com.valbevan.fusionreactor.plugin.profile.sampler.config.IProfileSamplerConfig;
import com.valbevan.fusionreactor.plugin.profile.sampler.event.MaxDurationForThreadConfigEvent;
import com.valbevan.fusionreactor.plugin.profile.sampler.event.MaxDurationForTxnConfigEvent;
import com.valbevan.fusionreactor.plugin.profile.sampler.event.MinSamplesEvent;
import com.valbevan.fusionreactor.plugin.profile.sampler.event.MinTxnDurationConfigEvent;
import com.valbevan.fusionreactor.plugin.profile.sampler.event.SampleRateConfigEvent;
import com.valbevan.fusionreactor.plugin.profile.sampler.event.SlowTransactionActivationEvent;
import com.valbevan.fusionreactor.plugin.profile.sampler.ui.ProfileTreeTable;
import com.valbevan.fusionreactor.plugins.jvmti.api.IJvmtiFeatures;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.ReferencePolicy;
import org.apache.felix.scr.annotations.Service;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;
import org.osgi.service.log.LogService;

@SuppressWarnings("deprecation")
@Component (immediate = true, policy = ConfigurationPolicy.IGNORE)
@Service ({ IProfiler.class, IProfileActive.class, IProfileEngine.class })
public class ProfileEngine implements EventHandler, IProfiler, IProfileActive, IProfileEngine {
	@Reference (cardinality = ReferenceCardinality.MANDATORY_UNARY)
	protected IProfileHistory transactionHistory;
	@Reference (cardinality = ReferenceCardinality.MANDATORY_UNARY)
	protected ITransit transit;
	@Reference (cardinality = ReferenceCardinality.MANDATORY_UNARY)
	protected IProfileSamplerConfig configFile;
	@Reference (cardinality = ReferenceCardinality.OPTIONAL_UNARY, policy = ReferencePolicy.DYNAMIC)
	private volatile IJvmtiFeatures jvmtiStatus;
	@Reference (cardinality = ReferenceCardinality.MANDATORY_UNARY)
	protected LogService log;
	@Reference (cardinality = ReferenceCardinality.MANDATORY_UNARY)
	protected IConfiguration config;
	protected ComponentContext context;
	private ServiceRegistration eventServiceRegistration;
	private volatile ProfileSamplerThread engineThread = null;
	private volatile boolean running = false;
	private final Object lock = new Object();
	private volatile long delay = 200;
	private volatile long minTxnDuration = 3000;
	private volatile boolean checkSlowTransactions = true;
	private volatile long minSamples = -1;
	// 60 * 1000 * 1000 * 1000 = 60,000,000,000, the same scale a configured 60000 reaches after
	// the * 1000 * 1000 below. The long casts keep the product from overflowing int, whose range
	// ends near 2.1e9.
	private volatile long maxDurationForThread = (long) 60 * (long) 1000 * (long) 1000 * (long) 1000;
	private volatile long maxDurationForTxn = (long) 60 * (long) 1000 * (long) 1000 * (long) 1000;

	protected final Set<Thread> threadsToProfile = new CopyOnWriteArraySet<>();
	private final Set<BaseTransaction> transactionsToProfile = new CopyOnWriteArraySet<>();
	// Initial capacity 0 and concurrency level 1 keep the map small, since few threads are
	// profiled at once.
	private final ConcurrentHashMap<Long, ProfileSamplerContext> threadIdToProfiling = new ConcurrentHashMap<>( 0, 0.75f, 1 );

	@Activate
	protected void activate(ComponentContext _context) throws IOException {
		// Without a component context, no event handler is registered, and config events will
		// never arrive.
		if ( _context != null ) {
			// register for the configuration event:
			Dictionary<String, Object> dictionary = new Hashtable<>();
			dictionary.put( EventConstants.EVENT_TOPIC, new String[] { SampleRateConfigEvent.TOPIC//
					, MinTxnDurationConfigEvent.TOPIC//
					, SlowTransactionActivationEvent.TOPIC//
					, MaxDurationForThreadConfigEvent.TOPIC//
					, MaxDurationForTxnConfigEvent.TOPIC//
					, MinSamplesEvent.TOPIC//
			} );
			dictionary.put( "Service Name", getClass().getName() );
			// Registers this object as the EventHandler for the listed topics. The registration is
			// kept so deactivate can unregister it.
			eventServiceRegistration = _context.getBundleContext().registerService( EventHandler.class.getName(), this, dictionary );

			context = _context;
		}

		// Config-file values override the field defaults before the engine thread starts, so the
		// first cycle already uses them.
		if ( configFile != null ) {
			//get config file settings.
			minTxnDuration = configFile.getProfileMinTxnDuration();
			delay = configFile.getProfileSampleRate();
			checkSlowTransactions = configFile.isProfileSlowTransactions();

			maxDurationForThread = configFile.getProfileMaxDurationForThread();
			// -1 means no limit and is kept as -1, so isOverMaxDuration ignores it. Any other
			// value is scaled by 1000 * 1000 to match context durations, so 60000 becomes
			// 60,000,000,000.
			if ( maxDurationForThread != -1 )
				maxDurationForThread = maxDurationForThread * (long) 1000 * (long) 1000;

			maxDurationForTxn = configFile.getProfileMaxDurationForTxn();
			if ( maxDurationForTxn != -1 )
				maxDurationForTxn = maxDurationForTxn * (long) 1000 * (long) 1000;

			minSamples = configFile.getProfileMinSamples();
		}

		start();
	}

	@Deactivate
	protected void deactivate(ComponentContext _context) {
		// Unregistering first stops config events before the engine thread is stopped.
		if ( eventServiceRegistration != null )
			eventServiceRegistration.unregister();

		stop();
	}

	/**
	 * Stop the engine
	 */
	public synchronized void stop() {

		//NOTE: only ever invoked by the activate()/deactivate() thread.
		//this is NOT coded to handle multiple threads calling start()/stop() !!
		synchronized ( lock ) {
			if ( !running )
				return;
			log( LogService.LOG_INFO, "Stopping Profile Engine", null );
			// running is cleared before the notify, so a woken engine thread sees false.
			running = false;
			// Wakes the engine thread out of lock.wait so it re-reads running and leaves its loop.
			lock.notifyAll();//signal the engineThread to stop
		}

		try {
			if ( engineThread != null && engineThread.isAlive() ) {
				// The engine thread is joined outside stop's own lock block, so it can still
				// acquire the lock to finish its current wait.
				engineThread.join();//wait for the engineThread to stop!
			}
			log( LogService.LOG_INFO, "Stopped Profile Engine", null );
		} catch (InterruptedException iex) {
			// Restores the interrupt flag for the caller. engineThread is still cleared in
			// finally.
			Thread.currentThread().interrupt();
		} finally {
			engineThread = null;
		}
	}

	/**
	 * Start the engine.
	 */
	private synchronized void start() {
		//NOTE: only ever invoked by the activate() thread.
		//this is NOT coded to handle multiple threads calling start()/stop() !!
		synchronized ( lock ) {
			// Ensures at most one engine thread exists before a new one is created. The lock is
			// reentrant, so stop() can take it again here.
			stop();//stop any existing thread
			log( LogService.LOG_INFO, "Starting Profile Engine", null );
			engineThread = new ProfileSamplerThread();
			// running must be true before start(), or run() would see false and exit at once.
			running = true;
			engineThread.start();
		}
		// This reads the field after leaving the lock. That relies on start/stop being called only
		// from the activation thread, as noted above.
		log( LogService.LOG_INFO, "Started Profile Engine.  Thread Id = " + engineThread.getId(), null );
	}

	//Helper for logging
	private void log(int level, String message) {
		log( level, message, null );
	}

	//Helper for logging
	private void log(int level, String message, Throwable t) {
		// A local copy is taken because unbindLog can null the field at any time.
		LogService l = log;
		if ( l != null ) {
			l.log( level, message, t );
		}
	}

	/**
	 * Starts profile this thread
	 *
	 * @param thread
	 *            - mandatory
	 */
	public void startProfileThread(Thread thread) {
		if ( thread == null )
			throw new IllegalArgumentException( "thread is null" );
		log( LogService.LOG_INFO, "startProfileThread(" + thread + ")" );

		//Create it and have the sampler record it's start time.
		ProfileSamplerContext profileCtx = new ProfileSamplerContext( thread, transit.getDomainId(), transit.getSessionId() );
		//We now need to put it in the map first, and then add it to threadsToProfile.
		//If we did it other-way-around, then there would be a small window in time when
		//the map does NOT contain the info, but the engineThread would be processing it,
		//resulting in getProfileIdForThread() temporarily returning -1.
		threadIdToProfiling.put( thread.getId(), profileCtx );
		// This is added only after the map entry exists; see the comment above.
		threadsToProfile.add( thread );

		synchronized ( lock ) {
			// Wakes the engine thread if it is waiting, so the new thread is picked up without
			// waiting out the idle sleep.
			lock.notifyAll();//signal the engineThread
		}
	}

	/**
	 * Stops profiling this thread. The finished profile is posted to the profile sample history object if it took enough samples.
	 */
	public void stopProfileThread(Thread thread) {
		if ( thread == null )
			throw new IllegalArgumentException( "thread is null" );
		log( LogService.LOG_INFO, "stopProfileThread(" + thread + ")" );

		threadsToProfile.remove( thread );

		//Get the context out of our map that we had used for this thread.
		ProfileSamplerContext context = threadIdToProfiling.remove( thread.getId() );
		if ( context != null ) {
			context.finish();
			// With the default minSamples of -1, every finished context is posted, because sample
			// counts cannot be negative.
			if ( context.getSamples() >= minSamples )//only post if we got enough samples
				transactionHistory.post( context );
		}

		synchronized ( lock ) {
			lock.notifyAll();//signal the engineThread
		}
	}

	public boolean isProfilingThread(Thread thread) {
		if ( thread == null )
			throw new IllegalArgumentException( "thread is null" );
		// This checks the thread set, while the id overload checks the map. Between the two adds
		// in startProfileThread they can briefly disagree.
		return threadsToProfile.contains( thread );
	}

	/** Determines if a thread is being profiled by its thread ID. */
	public boolean isProfilingThread(long threadId) {
		return threadIdToProfiling.containsKey( threadId );
	}

	/** Returns the profile ID that is currently profiling the thread or -1 if not sampling that thread. */
	public long getProfileIdForThread(long threadId) {
		ProfileSamplerContext found = threadIdToProfiling.get( threadId );
		if ( found == null )
			return -1;
		return found.getProfileId();
	}

	@Override
	public String getFullProfilerIdForThread(long threadId) {
		ProfileSamplerContext found = threadIdToProfiling.get( threadId );
		if ( found == null )
			return null;
		return found.getFullProfileId();
	}

	/** Returns the details (start time, duration, sample count, EOL) of the profile for a currently profiled thread, or null */
	public Map<String, String> getProfileDetails(long threadId) {
		ProfileSamplerContext found = threadIdToProfiling.get( threadId );
		if ( found == null )
			return null;

		Map<String, String> map = new HashMap<>();
		map.put( "start", String.valueOf( found.getStartTime() ) );
		map.put( "duration", String.valueOf( found.getDuration() ) );
		map.put( "samples", String.valueOf( found.getSamples() ) );
		// The raw configured value is added to the start time here, not the scaled
		// maxDurationForThread field. A value of -1 therefore yields startTime - 1.
		map.put( "end", String.valueOf( configFile.getProfileMaxDurationForThread() + found.getStartTime() ) );
		return map;
	}

	/** Returns a ProfileTreeTable of activity for a thread that is currently sampled */
	public Object getTreeTable(long threadId, boolean userLevel) {
		ProfileSamplerContext found = threadIdToProfiling.get( threadId );

		return ProfileTreeTable.generate( found, userLevel, jvmtiStatus != null, configFile.getFilters() );
	}

	/**
	 * Starts profiling the specified transaction.
	 *
	 * @param txn
	 *            - mandatory
	 */
	public void startProfileTransaction(BaseTransaction txn) {
		if ( txn == null )
			throw new IllegalArgumentException( "txn is null" );
		log( LogService.LOG_INFO, "startProfileTransaction(" + txn.getTransactionId() + ")" );

		Thread txnThread = txn._getThread();
		// A transaction with no thread cannot be sampled, so it is neither attached nor added to
		// the profile set.
		if ( txnThread == null ) {
			log( LogService.LOG_DEBUG, "_getThread() returned null" );
			return;
		}

		ProfileSamplerContext newProfileContext = new ProfileSamplerContext( txnThread, transit.getDomainId(), transit.getSessionId(), txn.getTransactionId() );

		IProfileSampleContext profileCtx = (IProfileSampleContext) txn.getContext( "com.valbevan.fusionreactor.plugin.profile.sampler.ProfileSamplerContext" );
		// The marker is set before the context is attached. A transaction whose context is later
		// removed for too few samples is still skipped by findSlowTransactions and is never
		// profiled twice.
		txn.setInternalProperty( "__profiled_already_found", true );
		// If we already have a profile context
		if ( profileCtx == null ) {
			txn.addContext( newProfileContext );
		} else if ( profileCtx instanceof MultiProfileSamplerContext ) {
			MultiProfileSamplerContext multiProfileSamplerContext = (MultiProfileSamplerContext) profileCtx;
			multiProfileSamplerContext.add( newProfileContext );
			txn.addContext( multiProfileSamplerContext );
		} else {
			ProfileSamplerContext existingContext = (ProfileSamplerContext) profileCtx;
			MultiProfileSamplerContext multiProfileSamplerContext = new MultiProfileSamplerContext( txnThread );
			multiProfileSamplerContext.add( existingContext );
			multiProfileSamplerContext.add( newProfileContext );
			txn.addContext( multiProfileSamplerContext );
		}

		// This is added only after the context is attached, so the engine thread finds a context
		// for it.
		transactionsToProfile.add( txn );

		synchronized ( lock ) {
			lock.notifyAll();//signal the engineThread
		}
	}

	/** Stops profiling the specified transaction. */
	public void stopProfileTransaction(BaseTransaction txn) {
		if ( txn == null )
			throw new IllegalArgumentException( "txn is null" );
		log( LogService.LOG_INFO, "stopProfileTransaction(" + txn.getTransactionId() + ")" );

		// Only a transaction still in the set is finished, so repeated calls do nothing after the
		// first.
		if ( transactionsToProfile.remove( txn ) ) {
			//get the context our engineThread was working on.
			IProfileSampleContext ctx = (IProfileSampleContext) txn.getContext( "com.valbevan.fusionreactor.plugin.profile.sampler.ProfileSamplerContext" );
			if ( ctx == null )
				throw new IllegalArgumentException( "txn is null" );
			ctx.finish();

			long samples = ctx.getActive().getSamples();
			// Contexts under minSamples are discarded rather than posted, so history only holds
			// profiles with enough samples.
			if ( samples < minSamples ) {
				if ( ctx instanceof MultiProfileSamplerContext ) {
					MultiProfileSamplerContext multiProfileSamplerContext = (MultiProfileSamplerContext) ctx;
					multiProfileSamplerContext.remove( multiProfileSamplerContext.getActive() );
					// The wrapper context is detached only when its last profile has been removed.
					// Other profiles of the transaction stay attached.
					if ( multiProfileSamplerContext.list().isEmpty() ) {
						txn.removeContext( ctx.getActive().getId() );
					}
				} else {
					txn.removeContext( ctx.getActive().getId() );
				}
			} else { // only post if we got enough samples
				transactionHistory.post( ctx.getActive() );
			}

			synchronized ( lock ) {
				lock.notifyAll();//signal the engineThread
			}
		}
	}

	/**
	 * Determine if this transaction is being profiled
	 */
	public boolean isProfilingTransaction(BaseTransaction txn) {
		if ( txn == null )
			throw new IllegalArgumentException( "txn is null" );
		return transactionsToProfile.contains( txn );
	}

	/** Returns all the thread profiles currently in progress. */
	public Collection<ProfileSamplerContext> getProfiledThreadsActive() {
		return threadIdToProfiling.values();
	}

	/**
	 * Determine if the duration of this context is greater than the supplied max. A max of -1 is ignored, and a context duration of -1 is never
	 * over the max.
	 */
	private boolean isOverMaxDuration(IProfileSampleContext context, long max) {
		// -1 as max means no limit, and a context duration of -1 never counts as over.
		if ( max == -1 )
			return false;
		long duration = context.getDuration();
		if ( duration != -1 )
			return duration > max;
		return false;
	}

	/**
	 * Determine if a context has reached a limit (samples or nodes)
	 */
	private boolean hitLimit(IProfileSampleContext context) {
		// A context with no active profile never counts as at its limit.
		ProfileSamplerContext active = context.getActive();
		if ( active != null )
			return active.maxNodesHit() || active.maxSamplesHit();
		return false;
	}

	/**
	 * Handles updates to configuration properties
	 */
	public void handleEvent(Event event) {
		if ( event instanceof MinTxnDurationConfigEvent ) {
			MinTxnDurationConfigEvent configEvent = (MinTxnDurationConfigEvent) event;
			minTxnDuration = configEvent.getMinTxnDuration();
			synchronized ( lock ) {
				lock.notifyAll();
			}
		} else if ( event instanceof SampleRateConfigEvent ) {
			SampleRateConfigEvent configEvent = (SampleRateConfigEvent) event;
			delay = configEvent.getSampleRateDelay();
			synchronized ( lock ) {
				lock.notifyAll();
			}
		} else if ( event instanceof SlowTransactionActivationEvent ) {
			SlowTransactionActivationEvent configEvent = (SlowTransactionActivationEvent) event;
			// Written under the lock so the engine thread's wait decision sees the new value once
			// it is notified.
			synchronized ( lock ) {
				checkSlowTransactions = configEvent.isActive();
				lock.notifyAll();
			}
		} else if ( event instanceof MinSamplesEvent ) {
			MinSamplesEvent configEvent = (MinSamplesEvent) event;
			minSamples = configEvent.getMinSamples();
			synchronized ( lock ) {
				lock.notifyAll();
			}
		} else if ( event instanceof MaxDurationForThreadConfigEvent ) {
			MaxDurationForThreadConfigEvent configEvent = (MaxDurationForThreadConfigEvent) event;
			long _maxDurationForThread = configEvent.getMaxDuration();
			// -1 disables the limit and is not scaled. This branch and the next do not notify the
			// lock, so a new limit takes effect on the engine thread's next cycle.
			if ( _maxDurationForThread == -1 )
				maxDurationForThread = -1;
			else
				maxDurationForThread = _maxDurationForThread * (long) 1000 * (long) 1000;
		} else if ( event instanceof MaxDurationForTxnConfigEvent ) {
			MaxDurationForTxnConfigEvent configEvent = (MaxDurationForTxnConfigEvent) event;
			long _maxDurationForTxn = configEvent.getMaxDuration();
			if ( _maxDurationForTxn == -1 )
				maxDurationForTxn = -1;
			else
				maxDurationForTxn = _maxDurationForTxn * (long) 1000 * (long) 1000;
		}
	}

	/** Returns all the transactions currently in progress. */
	public Collection<ProfileSamplerContext> getProfiledTransactionActive() {
		// Returns an empty list while transaction history is unbound.
		if ( transactionHistory == null )
			return Collections.EMPTY_LIST;

		List<ProfileSamplerContext> profileList = new ArrayList<>();
		// Finished transactions still in the set are skipped here but still count in
		// getNumberOfActiveProfileContexts.
		for ( BaseTransaction txn : transactionsToProfile ) {
			if ( !txn.isFinished() ) {
				IProfileSampleContext profileCtx = (IProfileSampleContext) txn.getContext( "com.valbevan.fusionreactor.plugin.profile.sampler.ProfileSamplerContext" );
				if ( profileCtx != null )
					profileList.add( profileCtx.getActive() );
			}
		}
		return profileList;
	}

	@Override
	public int getNumberOfActiveProfileContexts() {
		// Counts both thread and transaction profiles, including finished transactions not yet
		// removed.
		return threadIdToProfiling.size() + transactionsToProfile.size();
	}

	@Override
	public ProfileSamplerContext getById(long id) {
		// Transaction profiles are searched before thread profiles, so the first profile with a
		// matching id is returned.
		for ( ProfileSamplerContext active : getProfiledTransactionActive() ) {
			if ( active.getProfileId() == id ) {
				return active;
			}
		}
		for ( ProfileSamplerContext active : getProfiledThreadsActive() ) {
			if ( active.getProfileId() == id ) {
				return active;
			}
		}
		return null;
	}

	@Override
	public Collection<ProfileSamplerContext> list() {
		// The result lists thread profiles first, then transaction profiles.
		List<ProfileSamplerContext> all = new ArrayList<>( getProfiledThreadsActive() );
		all.addAll( getProfiledTransactionActive() );
		return all;
	}

	//------dependency injection------
	protected void bindTransactionHistory(IProfileHistory transactionHistory) {
		this.transactionHistory = transactionHistory;
	}

	protected void unbindTransactionHistory(IProfileHistory transactionHistory) {
		// Clears the field only if the service being unbound is the one currently held. This
		// pattern is the same for every unbind below.
		if ( this.transactionHistory == transactionHistory )
			this.transactionHistory = null;
	}

	protected void bindTransit(ITransit transit) {
		this.transit = transit;
	}

	protected void unbindTransit(ITransit transit) {
		if ( this.transit == transit )
			this.transit = null;
	}

	protected void bindConfigFile(IProfileSamplerConfig configFile) {
		this.configFile = configFile;
	}

	protected void unbindConfigFile(IProfileSamplerConfig configFile) {
		if ( this.configFile == configFile )
			this.configFile = null;
	}

	protected void bindJvmtiStatus(IJvmtiFeatures jvmtiFeatures) {
		this.jvmtiStatus = jvmtiFeatures;
	}

	protected void unbindJvmtiStatus(IJvmtiFeatures jvmtiStatus) {
		if ( this.jvmtiStatus == jvmtiStatus )
			this.jvmtiStatus = null;
	}

	protected void bindLog(LogService log) {
		this.log = log;
	}

	protected void unbindLog(LogService log) {
		if ( this.log == log )
			this.log = null;
	}

	protected void bindConfig(IConfiguration config) {
		this.config = config;
	}

	protected void unbindConfig(IConfiguration config) {
		if ( this.config == config )
			this.config = null;
	}

	//------the engine------

	public class ProfileSamplerThread extends Thread {
		private static final String THREADNAME = "FusionReactor Profiler";
		private static final String IDLE_NAME = THREADNAME + " - Idle";
		private static final String SAMPLING_NAME = THREADNAME + " - Sampling";

		public ProfileSamplerThread() {
			super( IDLE_NAME );
		}

		/**
		 * Sample all currently profiled threads
		 *
		 * @return false if no samples were taken.
		 */
		public boolean sampleThreads() {
			boolean ranASampleCycle = false;
			//If a thread wasn't sampled very recently
			long approxLastSample = System.currentTimeMillis() - delay;
			Iterator<Thread> threadsToProfileIter = threadsToProfile.iterator();//safe for ConcurrentSet
			while ( threadsToProfileIter.hasNext() ) {
				Thread thread = threadsToProfileIter.next();
				//If the thread has died, stop profiling it.
				if ( !thread.isAlive() ) {
					// Removing from threadsToProfile while iterating is allowed because the
					// CopyOnWriteArraySet iterator walks a snapshot. This also drops the context
					// from the map and may post it to history.
					stopProfileThread( thread );
					continue;
				}
				//get the context sampler is tracking for this thread.
				IProfileSampleContext context = threadIdToProfiling.get( thread.getId() );
				//for some reason there wasn't a context being tracked.
				if ( context == null ) {
					log( LogService.LOG_WARNING, "ProfileSamplerContext is null" );
					continue;
				}
				// A thread over its duration or node/sample limit is stopped and its profile
				// posted here, not sampled.
				if ( isOverMaxDuration( context, maxDurationForThread ) || hitLimit( context ) ) {//If the thread has had profiling running for longer than the max supported duration
					stopProfileThread( thread );
				} else if ( approxLastSample >= context.getStartTime() ) {//if the thread hasn't been sampled very recently
					//do a sample cycle for the thread
					context.sample();
					ranASampleCycle = true;
				}
				if ( !running )//in case the engine was stopped while looping
					break;
			}
			return ranASampleCycle;
		}

		/***
		 * Sample the profiled transaction
		 *
		 * @param txn
		 * @return boolean if a sample was taken
		 */
		protected boolean sampleTransaction(BaseTransaction txn) {
			// if the transaction is not finished
			if ( !txn.isFinished() ) {
				//get the context sampler is tracking for this transaction
				IProfileSampleContext context = (IProfileSampleContext) txn.getContext( "com.valbevan.fusionreactor.plugin.profile.sampler.ProfileSamplerContext" );
				//for some reason there wasn't a context being tracked.
				if ( context == null ) {
					log( LogService.LOG_WARNING, "ProfileSamplerContext is null" );
				} else if ( isOverMaxDuration( context, maxDurationForTxn ) || hitLimit( context ) ) {// if the profile is over our limits
					return false;
				} else { // do a sample cycle for the transaction
					context.sample();
					return true;
				}
			}
			return false;
		}

		/**
		 * Sample all the currently profiled transactions.
		 *
		 * @return boolean if samples were taken
		 */
		public boolean sampleTransactions() {
			boolean ranASampleCycle = false;

			//If a transaction wasn't sampled very recently
			long approxLastSampleTxn = System.currentTimeMillis() - delay;
			Iterator<BaseTransaction> transactionsToProfileIter = transactionsToProfile.iterator();//safe for ConcurrentSet

			while ( transactionsToProfileIter.hasNext() ) {
				BaseTransaction txn = transactionsToProfileIter.next();
				IProfileSampleContext context = (IProfileSampleContext) txn.getContext( "com.valbevan.fusionreactor.plugin.profile.sampler.ProfileSamplerContext" );
				if ( context == null ) {
					log( LogService.LOG_WARNING, "ProfileSamplerContext is null" );
					transactionsToProfile.remove( txn );
					continue;
				}
				if ( approxLastSampleTxn >= context.getActive().getStartTime() ) {
					if ( sampleTransaction( txn ) ) {
						ranASampleCycle = true;
					} else {
						// This stops the transaction when sampleTransaction returns false: the
						// transaction has finished, is over its limits, or has no context. Removal
						// during iteration is fine for the same snapshot reason.
						stopProfileTransaction( txn );
					}
				}
				if ( !running )//in case the engine was stopped while looping
					break;
			}
			return ranASampleCycle;
		}

		/**
		 * Find slow running transactions and start profiling them.
		 *
		 * @return boolean if slow transactions were found
		 */
		public boolean findSlowTransactions() {
			if ( transit == null )
				return false;

			//get the snapshot of slow running transactions (note: we pass null for Context on matcher so we don't query using the
			// ProfileSampleContext.)
			List<BaseTransaction> slowRunningRequests = transit.query( null, (short) 5, null, new IVisitorCustomizer() {
				public boolean allow(BaseTransaction transaction) {
					//Filter out requests already being profiled.
					if ( transaction.getContext( "com.valbevan.fusionreactor.plugin.profile.sampler.ProfileSamplerContext" ) != null )
						return false;

					//Filter out requests which were already previously found to have a profile.
					Boolean alreadyFound = (Boolean) transaction.getInternalProperty( "__profiled_already_found" );
					// Skips transactions already marked by startProfileTransaction, even after
					// their context was removed.
					if ( alreadyFound != null && alreadyFound )
						return false;

					//include slow running queries (based on our min time duration for that criteria)
					return transaction.getDuration() >= minTxnDuration;
				}
			} );

			//start profiling each slow transaction found
			for ( BaseTransaction txn : slowRunningRequests ) {
				startProfileTransaction( txn );
			}

			return !slowRunningRequests.isEmpty();
		}

		@Override
		public void run() {
			try {
				// running is volatile, so a stop() from another thread is seen on the next check.
				while ( running ) {
					setName( SAMPLING_NAME );
					boolean needMoreTimeToProcess = false;
					try {
						// findSlowTransactions runs first so that transactions found this cycle
						// are sampled in the same cycle by sampleTransactions.
						if ( checkSlowTransactions ) {
							findSlowTransactions();        //that fills our transactionsToProfile
							if ( !running ) {
								break;
							}
						}

						//This could take some time if many big threads are being profiled.
						needMoreTimeToProcess = sampleTransactions();
						if ( !running ) {
							break;
						}

						//This could take some time if many big threads are being profiled.
						needMoreTimeToProcess |= sampleThreads();
						if ( !running ) {
							break;
						}
					} catch (Throwable t) {
						//don't want the thread to ever die unless it's told to stop.
						log( LogService.LOG_ERROR, "Unexpected exception", t );
					}

					// The name shows Idle while waiting and Sampling while working.
					setName( IDLE_NAME );
					synchronized ( lock ) {
						try {
							// stop() may have cleared running and notified before this block was
							// entered; waiting now would never end.
							if ( !running ) {
								break;
							}
							//If this last cycle took no time to do any work, then don't run too fast.
							if ( !needMoreTimeToProcess && transactionsToProfile.isEmpty() && threadsToProfile.isEmpty() ) {//no tasks to run
								if ( checkSlowTransactions ) {//since we have no threads to sample, sleep for a while (at most a second), or until notified about a config change.
									// With the default minTxnDuration of 3000 the wait is 750 ms,
									// capped at 1000. Below 4 ms the value is 0, no wait happens,
									// and the loop runs again at once.
									long timeToSleep = Math.min( 1000, minTxnDuration / 4 );
									if ( timeToSleep > 0 )
										lock.wait( timeToSleep );//sleep for some time, or until notified)
								} else {
									// No profiling work and no slow-transaction search exist, so
									// the thread blocks until some start/stop call or config event
									// calls notifyAll.
									lock.wait();//wait until signaled by our config change update
								}
							}
							//need a delay between sampling cycles?
							else if ( delay > 0 ) {//If a sampling interval is specified, then sleep for that long unless we get notified (e.g. a config update).
								// This wait is cut short by any notifyAll, so new work or config
								// changes take effect before the full delay passes.
								lock.wait( delay );
							}
						} catch (InterruptedException e) {
							//we will pop out of lock, and loop.
						}
					}
				}
			} finally {
				log( LogService.LOG_INFO, "Profile Engine Thread terminating" );
			}
		}
	}
}
