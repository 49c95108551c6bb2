package com.valbevan.fusionreactor.gcs.client.impl.ir.strace;

import com.valbevan.apm.transit.api.ITransit;
import com.valbevan.fusionreactor.config.osgi.IConfiguration;
import com.valbevan.fusionreactor.gcs.client.impl.ClientComponent;
import com.valbevan.fusionreactor.gcs.signal.api.ex.ImmediateCommandExcecutionException;
import com.valbevan.fusionreactor.gcs.signal.api.messages.NakError;
import com.valbevan.fusionreactor.gcs.signal.api.responders.IImmediateCommandResponder;
import com.valbevan.fusionreactor.osgi.IProfiler;
import com.valbevan.fusionreactor.plugin.toolkit.json.serializers.AConversionTools;
import com.valbevan.fusionreactor.toolkit.JavaUtils;
import com.valbevan.fusionreactor.toolkit.thread.ExtendedThreadInfo;
import com.valbevan.fusionreactor.toolkit.thread.ThreadUtils;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.ReferencePolicy;
import org.apache.felix.scr.annotations.Service;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.log.LogService;

@Component( immediate = true, policy = ConfigurationPolicy.IGNORE )
@Service
@Property( name = "CommandProperty", value = "thread_trace" )
public class StackTraceResponder implements IImmediateCommandResponder {

   public static final String COMMAND = "thread_trace";
   private static final String DETAIL_QUERY_OPTIONS = "options";

   /**
    * Fixed once per instance; when false, no deadlock set is computed and assembleToMap is told
    * not to use extended info.
    */
   private final boolean useExtendedThreadInfo = JavaUtils.isAtLeastJava6();

   @Reference( cardinality = ReferenceCardinality.MANDATORY_UNARY )
   protected ITransit transit;

   @Reference( cardinality = ReferenceCardinality.MANDATORY_UNARY )
   protected LogService log;

   @Reference( cardinality = ReferenceCardinality.MANDATORY_UNARY )
   protected IConfiguration configuration;

   /**
    * Optional and dynamic, so it may be null or change while respond runs; volatile makes each
    * read see the latest bind.
    */
   @Reference( cardinality = ReferenceCardinality.OPTIONAL_UNARY, policy = ReferencePolicy.DYNAMIC )
   protected volatile IProfiler profiler;

   /**
    * Set in activate and handed to the serializer on every response.
    */
   private ComponentContext context;

   protected void activate( ComponentContext context ) {
      log.log( LogService.LOG_DEBUG, "Component activating" );
      this.context = context;
   }

   @Override
   public Map<String, Object> respond( String command, Map<String, Object> detail ) throws ImmediateCommandExcecutionException {
      // Counts calls per responder class before any validation, so rejected requests are counted
      // too.
      ClientComponent.metrics.counter( "IR Responder - " + this.getClass().getName() ).inc();

      EResponseType type = getResponseType( detail );
      // For ALL the option key is null, so optionKey and optionVal only matter for the three
      // selective types.
      String optionKey = type.option;
      Object optionVal = detail.get( optionKey );
      Collection<ExtendedThreadInfo> infos;
      if( type == EResponseType.THREAD_ID ){
         // Each selector lookup takes a one-element array, so exactly one id or one name is
         // queried per request.
         infos = ThreadUtils.getThreadsById( new long[]{ getThreadId( optionVal ) } );
      }else if( type == EResponseType.THREAD_NAME ){
         infos = ThreadUtils.getThreadsByName( new String[]{ String.valueOf( optionVal ) } );
      }else if( type == EResponseType.THREAD_STATE ){
         infos = ThreadUtils.getThreadsByState( getThreadState( optionVal ) );
      }else{
         infos = ThreadUtils.getAllThreads();
      }
      // An empty result, such as the id of a thread that has ended, is error 1703 rather than an
      // empty thread list.
      if( infos.isEmpty() ){
         throw newException( 1703, "Could not find any threads related to the request (" + optionKey + ": " + optionVal + ")" );
      }

      Set<Long> deadlocks;
      if ( useExtendedThreadInfo ) {
         deadlocks = ThreadUtils.getDeadlockThreadIds();
      } else {
         // null tells the serializer that deadlock information is unavailable, which differs from
         // an empty set.
         deadlocks = null;
      }

      boolean shouldObfuscate = configuration.getBooleanValue( "fr.gcs.client.obfuscate.data" );

      // Get flags.
      short flags;
      // The options value must be a String holding a decimal short, e.g. "6"; it is passed
      // unchanged as the serializer flags.
      if ( detail.containsKey( DETAIL_QUERY_OPTIONS ) ) {
         flags = Short.valueOf( ( String ) detail.get( DETAIL_QUERY_OPTIONS ) );

      } else {
         // Default flags when the request gives none; ThreadListResponder defaults to -1 instead.
         flags = 2;
      }

      // Perform the query
      Map<String, Object> response = new LinkedHashMap<String, Object>();
      response.put( "lang", "Java" );

      //assemble
      response.put( "thread", AConversionTools.assembleToMap( infos, deadlocks, useExtendedThreadInfo, transit, flags, context, profiler, shouldObfuscate ) );
      return response;
   }

   /**
    * Each present key overrides type and count catches combinations: {thread_id: 5} gives
    * THREAD_ID, {} gives ALL, and {thread_id: 5, thread_name: "main"} fails with 1702.
    */
   private EResponseType getResponseType( Map<String, Object> detail ) throws ImmediateCommandExcecutionException {
      // check what type of thread trace this will be
      EResponseType type = EResponseType.ALL;
      int count = 0;
      if( detail.containsKey( EResponseType.THREAD_ID.option ) ){
         type = EResponseType.THREAD_ID;
         count++;
      }
      if( detail.containsKey( EResponseType.THREAD_NAME.option ) ){
         type = EResponseType.THREAD_NAME;
         count++;
      }
      if( detail.containsKey( EResponseType.THREAD_STATE.option ) ){
         type = EResponseType.THREAD_STATE;
         count++;
      }
      if(count >1) {
         throw newException( 1702,
            "You have given too many arguments. This response only requires one of the following: " + EResponseType.THREAD_ID.option + ", " + EResponseType.THREAD_NAME.option + " and " + EResponseType.THREAD_STATE.option + " or nothing." );
      }
      return type;
   }

   private String getThreadState( Object passedState ) throws ImmediateCommandExcecutionException {
      try{
         // Upper-casing lets "waiting" match WAITING, and name() yields the canonical constant
         // name passed to ThreadUtils. Any failure, including a null value turned into "null",
         // maps to 1704.
         return Thread.State.valueOf( String.valueOf( passedState ).toUpperCase() ).name();
      }catch( Exception e ){
         throw newException( 1704, "The " + EResponseType.THREAD_STATE.option + ": " + passedState + " is not a valid Java thread state." );
      }
   }

   private long getThreadId( Object passedThreadId ) throws ImmediateCommandExcecutionException {
      try{
         // Going through String.valueOf accepts a numeric or a string value: 42 or "42" gives 42L,
         // while "4.2" fails with 1701.
         return Long.parseLong( String.valueOf( passedThreadId ) );
      }catch( Exception e ){
         throw newException( 1701, "The Thread ID " + passedThreadId + " is not acceptable. It should be an integer value." );
      }
   }

   private ImmediateCommandExcecutionException newException( long errorCode, String msg ){
      NakError nak = new NakError( errorCode, msg );
      return new ImmediateCommandExcecutionException( nak );
   }

   /**
    * ALL has no option key; the other constants carry the detail key that selects them.
    */
   enum EResponseType{
      ALL,
      THREAD_ID( "thread_id" ),
      THREAD_NAME( "thread_name" ),
      THREAD_STATE( "thread_state" );
      final String option;

      EResponseType( String option ){
         this.option = option;
      }

      EResponseType(){
         this( null );
      }
   }

   protected void bindTransit( ITransit transit ) {
      this.transit = transit;
   }

   /**
    * As with each unbind method here, only the currently held instance is cleared, so an
    * out-of-order unbind after a rebind leaves the new service in place.
    */
   protected void unbindTransit( ITransit transit ) {
      if ( this.transit == transit ) this.transit = null;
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

   protected void bindProfiler( IProfiler profiler ) {
      this.profiler = profiler;
   }

   protected void unbindProfiler( IProfiler profiler ) {
      if ( this.profiler == profiler ) this.profiler = null;
   }

}
