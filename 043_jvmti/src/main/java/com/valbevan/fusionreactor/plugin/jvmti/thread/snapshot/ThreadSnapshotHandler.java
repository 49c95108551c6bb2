/*
 * Captures event snapshots (thread snapshots written as JSON files named by a stack hash) for
 * exceptions and trapped throwables inside monitored transactions. A transaction that closes with
 * a trapped throwable either reuses an existing snapshot file or records its stack hash in
 * stackCache. A later exception, on a thread in an active master transaction, whose stack hashes
 * to a cached entry then triggers createThreadSnapshot. Each write passes a per-minute rate
 * limiter and a per-master-transaction cap, and the snapshot is then attached to the transaction
 * as a ThreadSnapshotContext. Settings come from IThreadSnapshotConfig at activation and are later
 * replaced by configuration events delivered to handleEvent.
 */
package com.valbevan.fusionreactor.plugin.jvmti.thread.snapshot;

import com.valbevan.apm.metro.api.IMetro;
import com.valbevan.apm.metro.api.Series;
import com.valbevan.apm.metro.api.osgi.IMetroService;
import com.valbevan.apm.transit.api.ITransactionClosedListener;
import com.valbevan.apm.transit.api.ITransactionErrorListener;
import com.valbevan.apm.transit.api.ITransit;
import com.valbevan.apm.transit.api.IVisitorCustomizer;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.config.osgi.IConfiguration;
import com.valbevan.fusionreactor.plugin.jvmti.BreakpointLocation;
import com.valbevan.fusionreactor.plugin.jvmti.ThreadContext;
import com.valbevan.fusionreactor.plugin.jvmti.api.JvmtiApi;
import com.valbevan.fusionreactor.plugin.jvmti.log.ILog;
import com.valbevan.fusionreactor.plugin.jvmti.log.Log;
import com.valbevan.fusionreactor.plugin.jvmti.thread.snapshot.config.EnabledConfigEvent;
import com.valbevan.fusionreactor.plugin.jvmti.thread.snapshot.config.IThreadSnapshotConfig;
import com.valbevan.fusionreactor.plugin.jvmti.thread.snapshot.config.MaxPerMinuteConfigEvent;
import com.valbevan.fusionreactor.plugin.jvmti.thread.snapshot.config.MaxPerTransactionConfigEvent;
import com.valbevan.fusionreactor.plugin.toolkit.decompiler.IDecompiler;
import com.valbevan.fusionreactor.plugins.jvmti.api.threadsnapshot.IJvmtiThreadSnapshot;
import com.valbevan.fusionreactor.toolkit.ExceptionUtils;

import java.io.File;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import net.jodah.expiringmap.ExpirationPolicy;
import net.jodah.expiringmap.ExpiringMap;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.Service;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;
import org.osgi.service.log.LogService;

@Component(immediate = true, policy = ConfigurationPolicy.IGNORE )
@Service({ IThreadSnapshotGenerator.class, ITransactionClosedListener.class, IJvmtiThreadSnapshot.class, ITransactionErrorListener.class })
public class ThreadSnapshotHandler implements IThreadSnapshotGenerator, ITransactionClosedListener, EventHandler, IJvmtiThreadSnapshot, ITransactionErrorListener {

  // When true, hitting either limit logs a debug line, and in the per-transaction case
  // limiter.reject() is also called.
  private static final boolean LOG_RATE_LIMITS = Boolean.parseBoolean( System.getProperty( "fr.jvmti.es.log.rate.limit", "false" ) );

  // Upper bound on stackCache entries, default 500.
  private static final int STACK_CACHE_SIZE = Integer.parseInt( System.getProperty( "fr.jvmti.es.stackhash.cache.size", "500" ) );

  // When true, filterNoneCF trims stack frames; when false it returns stacks unchanged.
  private static final boolean FILTER_CF = Boolean.parseBoolean( System.getProperty( "fr.jvmti.es.filter.cf", "true" ) );

  @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
  protected ITransit transit;

  @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
  protected IDecompiler decompiler;

  @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
  protected IThreadSnapshotConfig tsConfig;

  @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
  private ILog log;

  @Reference( cardinality = ReferenceCardinality.MANDATORY_UNARY )
  private LogService logService;

  @Reference( cardinality = ReferenceCardinality.MANDATORY_UNARY )
  private IMetroService metroService;

  @Reference( cardinality = ReferenceCardinality.MANDATORY_UNARY )
  private IConfiguration config;

  // Fetched lazily from metroService the first time clearHistory runs.
  private IMetro metro;

  // Passed to every snapshot write as the frame filter.
  protected final DefaultThreadSnapshotFilter filter = new DefaultThreadSnapshotFilter();

  // The default of 10 snapshots per 60000 ms applies only until activate replaces it with the
  // configured value; volatile because handleEvent swaps in new instances.
  protected volatile ThreadSnapshotRateLimiter limiter = new ThreadSnapshotRateLimiter( 10, (long) ( 60 * 1000 ) );

  // Off until activate reads the configuration; each public entry point checks it first.
  protected volatile boolean enabled = false;

  // Cap on snapshots per master transaction, enforced by allowedOnTransaction.
  protected volatile int maxPerTxn = 2;

  private ComponentContext context;

  private ServiceRegistration<?> eventServiceRegistration;

  // Comma-split values of "transaction.unwrap.exceptions", or null when that key is unset, in
  // which case unwrap returns its argument as is.
  protected List<String> unwrapFilters;

  // Per-thread set of hashCode values of exceptions seen while stackCache was empty, cleared when
  // a master transaction closes on that thread; generateExceptionThreadDump skips exceptions found
  // in it.
  protected final ThreadLocal<HashSet<Integer>> seenExceptions = new ThreadLocal<HashSet<Integer>>() {
    @Override
    protected HashSet<Integer> initialValue() {
      return new HashSet<Integer>();
    }
  };
  // Selects the metric series that clearHistory empties on deactivate.
  private static final Pattern EVENTSNAPSHOT_PATTERN = Pattern.compile( "/transit/txntracker/.*/eventSnapshot" );

  // Stack hashes of trapped throwables that have no snapshot file yet, mapped to the intended
  // file; entries expire by access time and the map holds at most STACK_CACHE_SIZE of them.
  protected final ExpiringMap<Object, Object> stackCache =
      ExpiringMap.builder().maxSize( STACK_CACHE_SIZE ).expirationPolicy( ExpirationPolicy.ACCESSED ).build();

  // Reads the current settings, registers this object as an EventHandler for the three snapshot
  // config topics plus general configuration changes, then loads the unwrap filters.
  @Activate
  protected void activate( ComponentContext componentContext ) throws IOException {
    context = componentContext;

    enabled = tsConfig.isEnabled();
    maxPerTxn = tsConfig.getMaxPerTxn();
    limiter = new ThreadSnapshotRateLimiter( tsConfig.getMaxPerMinute(), (long) ( 60 * 1000 ) );

    Dictionary<String, Object> dictionary = new Hashtable<>();
    dictionary.put( "event.topics", new String[] { EnabledConfigEvent.TOPIC, MaxPerMinuteConfigEvent.TOPIC, MaxPerTransactionConfigEvent.TOPIC, "anyConfigurationChangeEvent" } );
    dictionary.put( "Service Name", this.getClass().getName() );

    // Registered by hand through the bundle context, so deactivate has to unregister it.
    eventServiceRegistration = context.getBundleContext().registerService( EventHandler.class.getName(), this, dictionary );

    updateWrappedFilters();
  }

  // Unregisters the event handler, then drops cached hashes, clears stored snapshot metric series
  // and strips snapshot contexts from transactions.
  @Deactivate
  public void deactivate( ComponentContext context ) {
    if ( eventServiceRegistration != null ) {
      eventServiceRegistration.unregister();
      eventServiceRegistration = null;
    }

    stackCache.clear();
    clearHistory();
    removeThreadSnapshotContextFromTransaction();

    this.context = null;
  }

  // Clears every metro series whose name matches EVENTSNAPSHOT_PATTERN; does nothing while
  // metroService is unbound.
  protected void clearHistory() {
    if (metroService != null) {
      if (metro == null) {
        metro = metroService.service();
      }
      final List<Series<?>> seriesList = metro.getSeries( EVENTSNAPSHOT_PATTERN );
      for (Series<?> series : seriesList) {
        series.clear();
      }
    }
  }

  // Runs a transit query whose visitor removes the snapshot context from each transaction it is
  // given and returns false for each one.
  protected void removeThreadSnapshotContextFromTransaction() {
    transit.query( null, (short) 7, null, new IVisitorCustomizer() {

      public boolean allow( BaseTransaction txn ) {
        txn.removeContext( ThreadSnapshotContext.THREAD_SNAPSHOT_CONTEXT );
        return false;
      }

    } );
  }

  // Counts snapshots on the master transaction when there is one, so subtransactions share their
  // master's budget. The count lives in internal property "__eventSnapshot" and grows only when
  // allowed: with max 2, successive calls go null to 1 (true), 1 to 2 (true), then stay at 2 and
  // return false. A max of 0 or less always refuses.
  public static boolean allowedOnTransaction( BaseTransaction txn, int max ) {
    BaseTransaction top = txn;
    final BaseTransaction master = txn.getMasterTransaction();
    if (master != null) {
      top = master;
    }

    Integer i = (Integer) top.getInternalProperty( "__eventSnapshot" );
    if ( i == null ) {
      i = 0;
    }

    if ( i < max ) {
      i++;
      top.setInternalProperty( "__eventSnapshot", i );
      return true;
    }

    return false;
  }

  // Called with exceptions from instrumented code. While stackCache is empty it only remembers the
  // exception's hashCode for this thread, and only when a master transaction is active. Once the
  // cache has entries it snapshots an exception whose stack hash matches a trapped throwable
  // recorded by hasClosed. Returns the snapshot file or null; any failure is logged and yields
  // null.
  public File generateExceptionThreadDump( BreakpointLocation location, ThreadContext context, Throwable t, BreakpointLocation catchLocation ) {
    if ( enabled && t != null ) {
      try {
        if ( transit == null ) {
          return null;
        }

        // A non-empty cache means some closed transaction had a trapped throwable without a
        // snapshot file.
        if ( !stackCache.isEmpty() ) {
          // bail out early on the known ones..
          if ( t instanceof ClassNotFoundException ) {
            return null;
          }

          // Exceptions already recorded on this thread during the current master transaction are
          // not hashed again.
          final HashSet<Integer> hs = seenExceptions.get();
          if ( hs.contains( t.hashCode() ) ) {
            return null;
          }

          BaseTransaction txn = transit.getActiveMasterTransaction();
          if ( txn == null ) {
            return null;
          }

          final StackTraceElement[] stack = t.getStackTrace();
          String stackHash = StackHash.hashAsHex( stack );

          // Only a stack previously recorded by hasClosed leads to a snapshot; props carry the
          // exception's class and message.
          if ( stackHash != null && stackCache.containsKey( stackHash ) ) {
            Map<String, Object> map = new HashMap<>();
            map.put( "class", t.getClass().getName() );
            map.put( "message", t.getMessage() );
            return createThreadSnapshot( IJvmtiThreadSnapshot.ThreadSnapshotSource.EXCEPTION, map, stack, txn, null, null );
          }
          return null;
        }

        // Recording needs an active master transaction, because the set is only cleared when a
        // master transaction closes.
        BaseTransaction txn = transit.getActiveMasterTransaction();
        if ( txn != null ) {
          final HashSet<Integer> hs = seenExceptions.get();
          hs.add( t.hashCode() );
        }
        return null;
      } catch ( Throwable e ) {
        Log.logError( "Failed to generate event snapshot", e );
        return null;
      }
    }

    return null;
  }

  // Writes a snapshot to dir/stackHash.json, attaches it to the transaction and returns the file.
  // It returns null when disabled, when JVMTI is not both installed and active, when the
  // transaction is not a BaseTransaction, when the hash is null or when a limit refuses. A
  // non-null realHash replaces the hash of stack, so the file name can come from a different stack
  // than the frames written.
  public File createThreadSnapshot( final IJvmtiThreadSnapshot.ThreadSnapshotSource source, final Map<String, Object> props, final StackTraceElement[] stack, Object baseTransaction, Object context,
                                    String realHash ) {
    if ( enabled && JvmtiApi.isInstalled() && JvmtiApi.isActive() ) {
      if ( baseTransaction instanceof BaseTransaction ) {
        BaseTransaction txn = (BaseTransaction) baseTransaction;

        try {
          String stackHash = realHash != null ? realHash : StackHash.hashAsHex( stack );
          if ( stackHash == null ) {
            return null;
          }

          File dir = tsConfig.getDir();
          File json = new File( dir, stackHash + ".json" );
          // One file per stack hash: an existing file is touched and returned with no new write,
          // no rate check and no context added.
          if ( json.exists() ) {
            json.setLastModified( System.currentTimeMillis() );
            return json;
          }

          // The per-minute limit is consumed before the per-transaction check, so a call refused
          // by the transaction cap still uses a minute slot unless reject() runs.
          if ( limiter.allows() ) {
            if ( allowedOnTransaction( txn, maxPerTxn ) ) {
              // The hash now has a file, so it no longer triggers snapshots from
              // generateExceptionThreadDump.
              stackCache.remove( stackHash );

              Log.logDebug( "Generating Event Snapshot for " + stackHash );
              ThreadSnapshot ts = new ThreadSnapshot( logService, tsConfig );
              // A context (supplied by setTrappedThrowable) selects logSingleFrame, which receives
              // it under "__cfFusionContext"; without one, ts.log writes the snapshot.
              if ( context != null ) {
                Map<String, Object> map = new HashMap<String, Object>();
                map.put( "__cfFusionContext", context );

                ts.logSingleFrame( txn.getFullTransactionId(), new ISource() {

                  public String getType() {
                    if ( source == IJvmtiThreadSnapshot.ThreadSnapshotSource.EXCEPTION ) {
                      return "exception";
                    } else if ( source == IJvmtiThreadSnapshot.ThreadSnapshotSource.LOG ) {
                      return "log";
                    } else if ( source == IJvmtiThreadSnapshot.ThreadSnapshotSource.TRAPPED_THROWABLE ) {
                      return "error";
                    }
                    return String.valueOf( source );
                  }

                  public Map<String, Object> getProperties() {
                    return props;
                  }
                }, filter, json, stack, map );
              } else {
                ts.log( txn.getFullTransactionId(), new ISource() {

                  // Unlike the context variant, TRAPPED_THROWABLE has no mapping here and becomes
                  // String.valueOf(source).
                  public String getType() {
                    if ( source == IJvmtiThreadSnapshot.ThreadSnapshotSource.EXCEPTION ) {
                      return "exception";
                    } else if ( source == IJvmtiThreadSnapshot.ThreadSnapshotSource.LOG ) {
                      return "log";
                    }
                    return String.valueOf( source );
                  }

                  public Map<String, Object> getProperties() {
                    return props;
                  }
                }, filter, json );
              }
              // The context stores the hash and file on the transaction;
              // removeThreadSnapshotContextFromTransaction strips it on deactivate.
              ThreadSnapshotContext tsc = new ThreadSnapshotContext( stackHash );
              tsc.setFile( json );

              txn.addContext( tsc );
              return json;
            } else {
              if ( LOG_RATE_LIMITS ) {
                Log.logDebug( "Rate limiter, max per txn, hit txn=" + txn.getTransactionId() );
                limiter.reject();
              }
            }
          } else {
            if ( LOG_RATE_LIMITS ) {
              Log.logDebug( "Rate limiter, max per min, hit txn=" + txn.getTransactionId() );
            }
          }
        } catch ( NoSuchAlgorithmException nse ) {
          Log.logError( "Cannot generate stack trace hash", nse );
        }
      }
    }
    return null;
  }

  // Applies the configured unwrap filters through ExceptionUtils.unwrap; returns t itself when
  // none are configured.
  protected Throwable unwrap( Throwable t ) {
    if ( unwrapFilters != null ) {
      return ExceptionUtils.unwrap( t, unwrapFilters );
    }
    return t;
  }

  // Transaction-close callback. Closing a master transaction resets this thread's seen-exception
  // set. For a trapped throwable, the stack of its unwrapped form is hashed: an existing snapshot
  // file is touched and attached as context; otherwise the hash is cached so the next matching
  // exception in generateExceptionThreadDump produces a snapshot.
  public void hasClosed( BaseTransaction transaction ) {
    if ( enabled && JvmtiApi.isInstalled() && JvmtiApi.isActive() ) {
      if ( transaction.isMasterTransaction() ) {
        HashSet<Integer> hs = seenExceptions.get();
        hs.clear();
      }

      Throwable trapped = transaction.getTrappedThrowable();
      if ( trapped != null ) {
        try {
          String stackHash = StackHash.hashAsHex( unwrap( trapped ).getStackTrace() );
          if ( stackHash == null ) {
            return;
          }

          File dir = tsConfig.getDir();
          File json = new File( dir, stackHash + ".json" );
          if ( json.exists() ) {
            json.setLastModified( System.currentTimeMillis() );
            // A file already exists, so the hash need not stay pending.
            stackCache.remove( stackHash );
            ThreadSnapshotContext tsc = new ThreadSnapshotContext( stackHash );
            tsc.setFile( json );

            transaction.addContext( tsc );
          } else {
            Log.logDebug( "TrappedThrowable discovered " + stackHash );
            stackCache.put( stackHash, json );
          }
        } catch ( Throwable t ) {
          Log.logError( "Failed to process txn.close()", t );
        }
      }
    }
  }

  // A new MaxPerMinute limiter starts a fresh window with a zero count. Unwrap filters are
  // reloaded only when a general change event carries "transaction.unwrap.exceptions".
  public void handleEvent( Event event ) {
    if ( event instanceof EnabledConfigEvent ) {
      EnabledConfigEvent efEvent = (EnabledConfigEvent) event;
      enabled = efEvent.isEnabled();
    } else if ( event instanceof MaxPerMinuteConfigEvent ) {
      MaxPerMinuteConfigEvent maxPerMinuteEvent = (MaxPerMinuteConfigEvent) event;
      limiter = new ThreadSnapshotRateLimiter( maxPerMinuteEvent.getMaxPerMinute(), (long) ( 60 * 1000 ) );
    } else if ( event instanceof MaxPerTransactionConfigEvent ) {
      MaxPerTransactionConfigEvent tce = (MaxPerTransactionConfigEvent) event;
      maxPerTxn = tce.getMaxPerTransaction();
    } else if ( event.getTopic().equals( "anyConfigurationChangeEvent" ) && event.containsProperty( "transaction.unwrap.exceptions" ) ) {
      updateWrappedFilters();
    }
  }

  // Splits on commas without trimming, so "a, b" yields "a" and " b"; an unset value turns
  // unwrapping off.
  private void updateWrappedFilters() {
    String unwrap = config.getStringValue( "transaction.unwrap.exceptions" );
    if ( unwrap != null ) {
      unwrapFilters = Arrays.asList( unwrap.split( "," ) );
    } else {
      unwrapFilters = null;
    }
  }

  // Snapshots a trapped throwable only when a context object is supplied. It walks to the root
  // cause, hashes the root's unwrapped stack for the file name, and passes the root's own stack,
  // trimmed by filterNoneCF, as the frames to write.
  public void setTrappedThrowable( BaseTransaction txn, Throwable t, Object context ) {
    if ( enabled ) {
      if ( context != null ) {
        try {
          while ( t.getCause() != null ) {
            t = t.getCause();
          }

          StackTraceElement[] stack = t.getStackTrace();
          String stackHash = StackHash.hashAsHex( unwrap( t ).getStackTrace() );
          Log.logDebug( "setTrappedThrowable hit " + stackHash + " " + context );
          if ( stackHash != null ) {
            Map<String, Object> map = new HashMap<>();
            map.put( "class", t.getClass().getName() );
            map.put( "message", t.getMessage() );
            createThreadSnapshot( IJvmtiThreadSnapshot.ThreadSnapshotSource.TRAPPED_THROWABLE, map, filterNoneCF( stack ), txn, context, stackHash );
          }
        } catch ( NoSuchAlgorithmException nsae ) {
          log.logError( "Cannot generate event snapshot from setTrappedThrowable", nsae );
        }
      }
    }
  }

  // Drops leading frames up to the first one whose file ends in .cfm or .cfc. For frames [A.java,
  // B.java, page.cfm, C.java] it returns a copy starting at page.cfm; when no frame matches, or
  // FILTER_CF is false, the original array is returned.
  public static StackTraceElement[] filterNoneCF( StackTraceElement[] real ) {
    if ( FILTER_CF ) {
      for ( int i = 0; i < real.length; i++ ) {
        StackTraceElement ele = real[i];
        String filename = ele.getFileName();
        if ( filename != null && ( filename.endsWith( ".cfm" ) || filename.endsWith( ".cfc" ) ) ) {

          return Arrays.copyOfRange( real, i, real.length );
        }
      }
    }
    return real;
  }

  // Each unbind below clears its field only when the departing service is the one bound, so a
  // replacement bound first is kept.
  protected void bindTransit( ITransit transit ) {
    this.transit = transit;
  }

  protected void unbindTransit( ITransit transit ) {
    if ( this.transit == transit ) {
      this.transit = null;
    }
  }

  protected void bindDecompiler( IDecompiler decompiler ) {
    this.decompiler = decompiler;
  }

  protected void unbindDecompiler( IDecompiler decompiler ) {
    if ( this.decompiler == decompiler ) {
      this.decompiler = null;
    }
  }

  protected void bindTsConfig( IThreadSnapshotConfig tsConfig ) {
    this.tsConfig = tsConfig;
  }

  protected void unbindTsConfig( IThreadSnapshotConfig config ) {
    if ( this.tsConfig == config ) {
      this.tsConfig = null;
    }
  }

  protected void bindLog( ILog log ) {
    this.log = log;
  }

  protected void unbindLog( ILog log ) {
    if ( this.log == log ) {
      this.log = null;
    }
  }

  protected void bindLogService( LogService logService ) {
    this.logService = logService;
  }

  protected void unbindLogService( LogService service ) {
    if (this.logService == service) {
      this.logService = null;
    }
  }

  protected void bindMetroService( final IMetroService metroService ) {
    this.metroService = metroService;
  }

  protected void unbindMetroService( final IMetroService service ) {
    if (this.metroService == service) {
      this.metroService = null;
    }
  }

  protected void bindConfig( final IConfiguration config ) {
    this.config = config;
  }

  protected void unbindConfig( final IConfiguration configuration ) {
    if (config == configuration) {
      config = null;
    }
  }

}
