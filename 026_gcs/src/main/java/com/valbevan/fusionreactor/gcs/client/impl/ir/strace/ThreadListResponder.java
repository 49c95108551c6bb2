/*
 * Answers the "thread_list" command with a compact summary of every live thread, built in this
 * class rather than by AConversionTools. respond gathers all threads and, with extended thread
 * info, the deadlocked ids, reads an options flag value, and assembleToMap turns each thread into
 * a map of short keys. With extended info and a live Thread object, the bound transit supplies the
 * thread's active master transaction, which serializeTxn expands through AConversionTools when the
 * flags allow. The optional profiler can add its profiler id for each thread.
 */
package com.valbevan.fusionreactor.gcs.client.impl.ir.strace;

import com.valbevan.apm.transit.api.Context;
import com.valbevan.apm.transit.api.ETransactionStatus;
import com.valbevan.apm.transit.api.ITransit;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.config.osgi.IConfiguration;
import com.valbevan.fusionreactor.gcs.client.impl.ClientComponent;
import com.valbevan.fusionreactor.gcs.signal.api.ex.ImmediateCommandExcecutionException;
import com.valbevan.fusionreactor.gcs.signal.api.responders.IImmediateCommandResponder;
import com.valbevan.fusionreactor.osgi.IProfiler;
import com.valbevan.fusionreactor.plugin.toolkit.json.serializers.AConversionTools;
import com.valbevan.fusionreactor.toolkit.JavaUtils;
import com.valbevan.fusionreactor.toolkit.thread.ExtendedThreadInfo;
import com.valbevan.fusionreactor.toolkit.thread.ThreadUtils;

import java.lang.management.ThreadInfo;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.ReferencePolicy;
import org.apache.felix.scr.annotations.Service;
import org.codehaus.mojo.animal_sniffer.IgnoreJRERequirement;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.log.LogService;

@Component( immediate = true, policy = ConfigurationPolicy.IGNORE )
@Service
@Property( name = "CommandProperty", value = "thread_list" )
public class ThreadListResponder implements IImmediateCommandResponder {

   public static final String COMMAND = "thread_list";
   private static final String DETAIL_QUERY_OPTIONS = "options";

   /**
    * Fixed once per instance; gates deadlock detection plus the transaction, CPU and allocation
    * fields.
    */
   private final boolean useExtendedThreadInfo = JavaUtils.isAtLeastJava6();

   @Reference( cardinality = ReferenceCardinality.MANDATORY_UNARY )
   protected ITransit transit;

   /**
    * Read once per thread into a local in assembleToMap, because a dynamic unbind can set it to
    * null at any time.
    */
   @Reference( cardinality = ReferenceCardinality.OPTIONAL_UNARY, policy = ReferencePolicy.DYNAMIC )
   protected volatile IProfiler profiler;

   @Reference( cardinality = ReferenceCardinality.MANDATORY_UNARY )
   private LogService log;

   @Reference( cardinality = ReferenceCardinality.MANDATORY_UNARY )
   protected IConfiguration configuration;

   /**
    * Saved by activate and used by serializeTxn when assembling transaction blocks.
    */
   protected ComponentContext context;

   protected void activate( ComponentContext context ) {
      this.context = context;
      log.log( LogService.LOG_DEBUG, "Component activating" );
   }

   @Override
   public Map<String, Object> respond( String command, Map<String, Object> detail ) throws ImmediateCommandExcecutionException {
      ClientComponent.metrics.counter( "IR Responder - " + this.getClass().getName() ).inc();
      Collection<ExtendedThreadInfo> allThreads = ThreadUtils.getAllThreads();

      Set<Long> deadlocks;
      if ( useExtendedThreadInfo ) {
         deadlocks = ThreadUtils.getDeadlockThreadIds();
      } else {
         deadlocks = null;
      }

      // -1 means no transaction details are serialized
      short flags;
      // options must be a String holding a decimal short; any value other than -1 makes active
      // transactions that are not NASCENT serialize in full.
      if ( detail.containsKey( DETAIL_QUERY_OPTIONS ) ) {
         flags = Short.valueOf( ( String ) detail.get( DETAIL_QUERY_OPTIONS ) );
      } else {
         flags = -1;
      }

      // Perform the query
      Map<String, Object> response = new LinkedHashMap<String, Object>();
      response.put( "lang", "Java" );

      //assemble
      response.put( "thread", assembleToMap( allThreads, deadlocks, flags ) );
      return response;
   }

   /**
    * The annotation stops the animal-sniffer build check from flagging newer JRE calls here; those
    * calls run only when useExtendedThreadInfo is true.
    */
   @IgnoreJRERequirement
   private List<Map<String, Object>> assembleToMap( Collection<ExtendedThreadInfo> infos, Set<Long> deadlocks, short flags ) {
      // One map per thread, in the iteration order of infos.
      List<Map<String, Object>> threadArray = new ArrayList<Map<String, Object>>( infos.size() );

      for ( ExtendedThreadInfo extendedThreadInfo : infos ) {
         Map<String, Object> threadMap = new LinkedHashMap<String, Object>();

         // General Info:
         ThreadInfo info = extendedThreadInfo.threadInfo();
         long tid = info.getThreadId();

         threadMap.put( "n", info.getThreadName() );
         threadMap.put( "tid", tid );
         threadMap.put( "ts", info.getThreadState().toString() );
         threadMap.put( "na", info.isInNative() );

         // dl is added only for deadlocked threads and never written as 0, so its absence means
         // not deadlocked; with deadlocks null no thread gets it.
         if ( deadlocks != null && deadlocks.contains( tid ) ) {
            threadMap.put( "dl", 1 );
         }

         // Extended Info:
         Thread thread = extendedThreadInfo.getThread();

         // getThread can be null, in which case the group, transaction, CPU and allocation entries
         // are all omitted and only ThreadInfo-based fields remain.
         if ( thread != null ) {
            // getThreadGroup returns null once a thread has terminated, so gp is skipped for
            // threads that ended between capture and serialization.
            if ( thread.getThreadGroup() != null ) {
               threadMap.put( "gp", thread.getThreadGroup().getName() );
            }

            if ( useExtendedThreadInfo ) {
               // Transaction Info:
               BaseTransaction txn = transit.getActiveMasterTransaction( thread );

               if ( txn != null ) {
                  // A NASCENT transaction, or flags of -1, yields only txns true; otherwise the
                  // full block from serializeTxn is stored.
                  if ( ( txn.getStatus() == ETransactionStatus.NASCENT ) || ( flags == -1 ) ) {
                     threadMap.put( "txns", true );
                  } else {
                     threadMap.put( "txns", serializeTxn( txn, flags ) );
                  }
                  threadMap.put( "txnid", txn.getFullTransactionId() );

                  Context profile = txn.getContext( "com.valbevan.fusionreactor.plugin.profile.sampler.ProfileSamplerContext" );
                  if ( profile != null ) {
                     // The active_pid payload value is stored as-is in pid; the profiler check
                     // below writes pid again and wins when both are present.
                     Object activeProfileId = profile.getPayload().get( "active_pid" );
                     if ( activeProfileId != null ) {
                        threadMap.put( "pid", activeProfileId );
                     }
                  }
               }

               threadMap.put( "cput", extendedThreadInfo.getCpuTime() );
               threadMap.put( "usrt", extendedThreadInfo.getUserTime() );
               // -1 is taken as no figure available, so allocb is left out rather than sent as -1.
               long allocatedBytes = ThreadUtils.getThreadAllocatedBytes( tid );
               if ( allocatedBytes != -1L ) {
                  threadMap.put( "allocb", allocatedBytes );
               }
            }
         }

         IProfiler p = this.profiler;
         if ( p != null ) {
            String fullId = p.getFullProfilerIdForThread( tid );

            if ( fullId != null ) {
               // Stored as a one-element list, so pid from the profiler is a list while pid from
               // the transaction context is the raw payload value.
               threadMap.put( "pid", Arrays.asList( fullId ) );
            }
         }

         threadMap.put( "bt", info.getBlockedTime() );
         threadMap.put( "bc", info.getBlockedCount() );
         threadMap.put( "wt", info.getWaitedTime() );
         threadMap.put( "wc", info.getWaitedCount() );

         threadArray.add( threadMap );
      }

      return threadArray;
   }

   /**
    * Serialize a Transaction to a Map / Block
    *
    * @param txn the transaction to serialize
    * @param flagOptions options controlling what is serialized
    * @return the serialized transaction block
    */
   protected Map<String, Object> serializeTxn( BaseTransaction txn, short flagOptions ) {
      // Read on each call, which means once per serialized transaction within a single response.
      boolean obfuscateData = configuration.getBooleanValue( "fr.gcs.client.obfuscate.data" );
      return AConversionTools.assembleTransactionBlock( txn, context, obfuscateData, flagOptions );
   }

   /**
    * Each bind and unbind pair follows one rule: unbind clears a field only if it still holds that
    * exact instance.
    */
   protected void bindTransit( ITransit transit ) {
      this.transit = transit;
   }

   protected void unbindTransit( ITransit transit ) {
      if ( this.transit == transit ) this.transit = null;
   }

   protected void bindProfiler( IProfiler profiler ) {
      this.profiler = profiler;
   }

   protected void unbindProfiler( IProfiler profiler ) {
      if ( this.profiler == profiler ) this.profiler = null;
   }

   protected void bindLog( LogService log ) {
      this.log = log;
   }

   protected void unbindLog( final LogService service ) {
      if ( this.log == service ) this.log = null;
   }

   protected void bindConfiguration( IConfiguration configuration ) {
      this.configuration = configuration;
   }

   protected void unbindConfiguration( IConfiguration configuration ) {
      if ( this.configuration == configuration ) this.configuration = null;
   }

}
