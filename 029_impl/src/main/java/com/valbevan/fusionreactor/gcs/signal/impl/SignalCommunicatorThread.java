/*
 * A daemon thread that drives one Signal websocket connection in a loop: it queues a ping when one
 * is due, waits up to a second when the pipeline has no data, sends one queued message plus all
 * ready stream messages, then takes one incoming message, converts it and dispatches it. Immediate
 * requests are looked up in the responder tracker, checked against a block list read from a system
 * property, answered by queuing an Ack or Nak on the pipeline and audited. Incoming Ack, Nak and
 * Disconnect messages are reposted as EventAdmin events. Stopping goes through a volatile halt
 * flag guarded by a lock so interrupt and join run one caller at a time, and per-thread Codahale
 * metrics are exposed as a map of strings.
 */
package com.valbevan.fusionreactor.gcs.signal.impl;

import com.codahale.metrics.Counter;
import com.codahale.metrics.Gauge;
import com.codahale.metrics.Meter;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Timer;
import com.valbevan.fusionreactor.capi.log.IFusionLoggerService;
import com.valbevan.fusionreactor.config.osgi.IConfiguration;
import com.valbevan.fusionreactor.gcs.signal.api.ex.ImmediateCommandExcecutionException;
import com.valbevan.fusionreactor.gcs.signal.api.messages.AckMessage;
import com.valbevan.fusionreactor.gcs.signal.api.messages.BaseMessage;
import com.valbevan.fusionreactor.gcs.signal.api.messages.DisconnectMessage;
import com.valbevan.fusionreactor.gcs.signal.api.messages.INakErrorConstants;
import com.valbevan.fusionreactor.gcs.signal.api.messages.ImmediateRequestMessage;
import com.valbevan.fusionreactor.gcs.signal.api.messages.NakError;
import com.valbevan.fusionreactor.gcs.signal.api.messages.NakMessage;
import com.valbevan.fusionreactor.gcs.signal.api.messages.PingMessage;
import com.valbevan.fusionreactor.gcs.signal.api.responders.EMessageTransportOption;
import com.valbevan.fusionreactor.gcs.signal.api.responders.IImmediateCommandResponder;
import com.valbevan.fusionreactor.gcs.signal.api.responders.IImmediateCommandResponderCommon;
import com.valbevan.fusionreactor.gcs.signal.api.responders.IImmediateCommandResponseStream;
import com.valbevan.fusionreactor.gcs.signal.api.responders.IImmediateCommandStreamResponder;
import com.valbevan.fusionreactor.gcs.signal.api.responders.IMessageTransportOptionsSupplier;
import com.valbevan.fusionreactor.gcs.signal.api.utils.ApiUtils;
import com.valbevan.fusionreactor.gcs.signal.impl.mp.MessagePipeline;
import com.valbevan.fusionreactor.plugin.toolkit.osgi.log.LogTools;
import com.valbevan.fusionreactor.toolkit.thread.FusionReactorThreadGroup;

import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;

import org.json.simple.JSONObject;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.osgi.service.log.LogService;

/**
 * All message handling, including calls into immediate responders, runs on this one thread, so a
 * slow responder delays sending and receiving.
 */
public class SignalCommunicatorThread extends Thread {

   /**
    * The constructor appends the thread number, giving e.g. "FusionReactor - Signal - Cloud
    * Messenger Thread 3".
    */
   private static final String THREAD_NAME = "FusionReactor - Signal - Cloud Messenger Thread";

   private static final String LOG_PREFIX = "SignalCommunicatorThread";

   /**
    * Topic used for incoming Ack and Nak events, whose properties are EVENT_PROPERTY_MESSAGE and,
    * when present, EVENT_PROPERTY_IRMID.
    */
   public static final String EVENT_TOPIC = "fusionreactor/gcs/signal/message/received";

   public static final String EVENT_PROPERTY_IRMID = "irmid";

   public static final String EVENT_PROPERTY_MESSAGE = "message";

   private final LogService log;

   private final IFusionLoggerService fusionLoggerService;

   /**
    * Written by halt methods on other threads and read on each loop pass in run, hence volatile.
    */
   private volatile boolean                     halt = false;
   /**
    * Set when run starts and cleared in its finally block; the halt methods only interrupt, join
    * or close while it is non-null.
    */
   private Thread                               runningThread;
   private final BundleContext                  context;
   private SignalWebSocketClient                client;
   private final ImmediateResponderTracker      immediateTracker;
   private IConfiguration                       config;
   private EventAdmin                           bus;

   // Blocking IR stuff
   private boolean irIgnoreAll = false;
   /**
    * Filled once by buildBlockList in the constructor and only read afterwards by irBlocked.
    */
   private String[] irIgnoreList = new String[]{};

   // Pings
   private int PING_INTERVAL;
   /**
    * Value is milliseconds, parsed by getPingInterval.
    */
   private static final String PING_PROPRTY = "fr.gcs.ping.interval";
   /**
    * 60000 ms.
    */
   private static final int DEFAULT_PING_INTERVAL = 1 * 1000 * 60;  // one minute
   /**
    * 10000 ms; any smaller configured value is raised to this.
    */
   private static final int PING_MIN_INTERVAL = 1 * 1000 * 10; // 10 seconds
   /**
    * Read with Boolean.getBoolean, so only the system property value "true" (any case) turns on
    * INFO logging of each ping.
    */
   public static final String PING_CONFIG = "fr.gcs.ping.debug";

   private ApiUtils utils;
   
   private MessagePipeline pipeline;

   // Metrics
   final MetricRegistry metrics = new MetricRegistry();

   /**
    * Counters are per thread instance because each instance builds its own registry.
    */
   final Counter mtrMsgInBad = metrics.counter("Messages in - Bad");
   final Counter mtrMsgInAck = metrics.counter("Messages in - Ack");
   final Counter mtrMsgInNak = metrics.counter("Messages in - Nak");
   final Counter mtrMsgInIR = metrics.counter("Messages in - IR");
   final Counter mtrMsgInUnk = metrics.counter("Messages in - Unknown");
   final Counter mtrMsgInDisconnect = metrics.counter("Messages in - Disconnect");

   /**
    * Marked once per message taken from the receive queue or handed to the client, including
    * stream messages.
    */
   final Meter mtrMsgInMeter = metrics.meter("Messages in - Rate");
   final Meter mtrMsgOutMeter = metrics.meter("Messages out - Rate");
   
   /**
    * Times only simple responder calls in respondSimple; stream responders are not timed.
    */
   final Timer mtrIrResponseTimer = metrics.timer("Immediate - Response Timer");
   
   /**
    * Prefix for counters created on demand per responder class, e.g. "Messages out - Nak -
    * Immediate Response - " plus the class name.
    */
   public static final String mtrMsgOutPrefix = "Messages out - ";
   
   /**
    * Holds the most recent non-null NakError seen; read by the gauge registered in the
    * constructor.
    */
   private NakError lastNakError = null;
   
   // IR Auditing
   private IRAuditWriter auditor;

   /**
    * Runs after field initializers, so nextPingTime is already fixed before PING_INTERVAL is
    * assigned here.
    */
   public SignalCommunicatorThread(final BundleContext context, final SignalWebSocketClient client, MessagePipeline pipeline, final int threadNumber, final EventAdmin bus, final ImmediateResponderTracker immediateTracker, final IConfiguration config) {

      super(FusionReactorThreadGroup.getThreadGroup(), THREAD_NAME + " " + threadNumber);
      // Registers this thread with the pipeline before this.pipeline is assigned below.
      pipeline.setObserver(this);

      this.context = context;
      this.client = client;
      this.immediateTracker = immediateTracker;
      this.config = config;
      utils = new ApiUtils();

      // Logger name is e.g. "SignalCommunicatorThread-3" for thread number 3.
      this.log = LogTools.getLog(context, SignalCommunicatorThread.LOG_PREFIX + "-" + threadNumber);

      // The fusion logger is optional; when no service is registered the auditor receives null.
      final ServiceReference<IFusionLoggerService> serviceReference = this.context
              .getServiceReference(IFusionLoggerService.class);
      if (serviceReference != null) {
         fusionLoggerService = this.context.getService(serviceReference);
      } else {
         fusionLoggerService = null;
      }
      // Resolved once per instance from system properties; later property changes are not picked
      // up.
      PING_INTERVAL = getPingInterval();
      this.log.log(LogService.LOG_DEBUG, "GCS Ping interval: " + PING_INTERVAL);

      // As a daemon the thread does not keep the JVM alive on shutdown.
      this.setDaemon(true);
      
      this.pipeline = pipeline;
      this.bus = bus;
      
      // last nak message gauge
      metrics.register("Messages in - Nak - Last Nak Message", new Gauge<String>() {
         @Override
         public String getValue() {
            // The gauge is evaluated on each read, returning "(none)" until a Nak with an error
            // arrives, then that error as a JSON string.
            if (lastNakError == null) {
               return "(none)";
            }
            JSONObject obj = new JSONObject();
            lastNakError.toJson(obj);
            return obj.toJSONString();
         }
      });
      
      // Auditor for immediate requests, writing through the fusion logger service
      auditor = new IRAuditWriter(Long.valueOf(config.getStringValue("server.start.time")), fusionLoggerService);
      
      // Build the block list for IR
      buildBlockList();
   }

   /**
    * Examples: property unset gives 60000; "5000" gives 10000 (raised to the minimum); "-1" gives
    * 10000; "abc" throws NumberFormatException and gives 60000.
    */
   public static final int getPingInterval() {

      int pingInterval;
      try {
         if (System.getProperty(PING_PROPRTY) != null) {
            pingInterval = Integer.parseInt(System.getProperty(PING_PROPRTY));

            if (pingInterval < PING_MIN_INTERVAL) {
               // Too low!
               pingInterval = PING_MIN_INTERVAL;
            }
         } else {
            pingInterval = DEFAULT_PING_INTERVAL;
         }
      } catch (NumberFormatException nfe) {
         nfe.printStackTrace();
         pingInterval = DEFAULT_PING_INTERVAL;
      }

      return pingInterval;

   }
   
   /**
    * Shared lock for halt and haltQuietly so only one caller at a time changes halt state, joins
    * or closes the client.
    */
   private Object haltSemaphore = new Object(); 

   /**
    * Stops the loop and closes the socket, waiting for the close, without interrupting, joining or
    * sending a DisconnectMessage; does nothing if run is not active.
    */
   public void haltQuietly() {
      synchronized (haltSemaphore) {
         if (this.runningThread != null) {
            halt = true;
            // Suppresses the client's disconnect event before closing, as halt does.
            client.setInhibitDisconnectEvent(true);
            try {
               client.closeBlocking();
            } catch (InterruptedException e) {
               e.printStackTrace();
            }
         }
      }
   }

   /**
    * Sets halt even if run has not started, so a later run exits its loop at once; selfOriginated
    * controls whether the server is told first.
    */
   public void halt(boolean selfOriginated) {
      synchronized (haltSemaphore) {
         halt = true;
         log.log(LogService.LOG_DEBUG, "Setting halt on SCT " + hashCode());
         if (this.runningThread != null) {
            try {
               /**
                * NOTE! We'll put the thread join in here because of the synch point.
                * Otherwise, we'll have multiple threads calling join at the same time.
                */
               this.runningThread.interrupt();
               // Interrupting wakes the one-second wait in run, whose InterruptedException handler
               // lets the loop recheck halt; join then waits at most five seconds.
               try {
                  this.runningThread.join(5000);
               } catch (final InterruptedException e) {
                  e.printStackTrace();
               }
            } catch (final NullPointerException npe) {
               // The thread may have cleared its reference before it was used
            }
         }
         // Inhibited before close so closing here does not raise the client's disconnect event.
         client.setInhibitDisconnectEvent(true);
         if (client.connected()) {
            if (selfOriginated) {
               // Generate and send a disconnect message to the server.
               JSONObject disco = new JSONObject();
               (new DisconnectMessage("Client is disconnecting.")).toJson(disco);

               // Sent only while still connected and only when this side started the disconnect.
               client.send(disco.toJSONString());
            }
            client.close();
         }
      }
   }

   @Override
   public void run() {
      this.log.log(LogService.LOG_DEBUG, "Starting Signal Communicator thread. " + hashCode());
      // Recorded so halt can interrupt and join this thread.
      this.runningThread = Thread.currentThread();

      /*
       * This can be thrown when the bundle's context is bad and shouldn't be
       * used, eg: Bundle.start() not implemented or Bundle shutdown
       */
      try {

         // Built once per run and reused for every incoming message.
         MessageFactory messageFactory = new MessageFactory(context);

         // Each pass does at most one ping, one queued send and one receive, plus every ready
         // stream message.
         while (!halt) {
         // Continuous operation
         
            pingServer();
         
            try {
               // The wait is bounded to one second, so with an empty pipeline pings and the halt
               // flag are still checked about once a second.
               if (!pipeline.hasData()) {
               
                  synchronized (this) {
                     this.wait(1000);
                  }
               
               }
               // Only one queued message is sent per pass; the registry is handed to the pipeline
               // along with the poll.
               String outgoing = pipeline.sendQueuePoll(metrics);
               if (outgoing != null) {
                  client.send(outgoing);
                  mtrMsgOutMeter.mark();
               }
               
               // Unlike the single poll above, all stream messages returned are sent in this pass.
               List<String> outgoingStreamMessages = pipeline.sendStreamQueuePollFast();
               for (String message : outgoingStreamMessages) {
                  client.send(message);
                  mtrMsgOutMeter.mark();
               }
               
               String incoming = pipeline.receiveQueuePoll();
               // Nothing received: go straight back to the halt check and ping.
               if (incoming == null) {
                  continue;
               }                  
               
               mtrMsgInMeter.mark();
               
               BaseMessage message = messageFactory.convert(incoming);
               
               // A null result is not skipped: every instanceof test below is false for null, so
               // it also increments the unknown counter and logs a second warning.
               if (message == null) {
                  log.log(LogService.LOG_WARNING, "Incoming Signal message could not be deserialized and is being dropped: " + incoming);
                  mtrMsgInBad.inc();
               }
               // The responder runs synchronously here; its reply is only queued and goes out on a
               // later pass.
               if (message instanceof ImmediateRequestMessage) {
                  mtrMsgInIR.inc();
                  processImmediate((ImmediateRequestMessage) message); 
                  continue;
               }
               
               if (message instanceof AckMessage || message instanceof NakMessage) {
                  
                  // Ack/Nak are posted as events for listeners
                  Dictionary<String, Object> properties = new Hashtable<String, Object>();

                  if (message instanceof AckMessage) {
                     mtrMsgInAck.inc();
               } else {
                     mtrMsgInNak.inc();
                     // A Nak without an error leaves the previous lastNakError in place.
                     if (((NakMessage)message).getNakError() != null) {
                        lastNakError = ((NakMessage)message).getNakError();
                     }
                  }
                  
                  // Hashtable rejects null values, so the irmid is only added when present.
                  if (message.getIrmid() != null) {
                     properties.put(EVENT_PROPERTY_IRMID, message.getIrmid());
                  }
                  properties.put(EVENT_PROPERTY_MESSAGE, message);
                  
                  // EventAdmin.postEvent delivers asynchronously, so listeners run off this
                  // thread.
                  this.bus.postEvent(new Event(EVENT_TOPIC, properties));

                  continue;
               }          
               if (message instanceof DisconnectMessage) {
                  
                  mtrMsgInDisconnect.inc();
                  
                  DisconnectMessage disco = (DisconnectMessage) message; 
                  
                  Dictionary<String, Object> properties = new Hashtable<String, Object>();
                  properties.put(EVENT_PROPERTY_MESSAGE, disco);
                  // Disconnects use their own topic, and only the message property is set.
                  this.bus.postEvent(new Event("com/valbevan/fusionreactor/gcs/sisgnal/impl/message_disconnect", properties));
                  continue;
               } 
               
               // unknown message type?
               mtrMsgInUnk.inc();
               // Reached for any other BaseMessage subclass, or for null from the converter.
               if (message != null) {
                  log.log(LogService.LOG_WARNING, "Message type unknown: " + message.getClass().getName());
               } else {
                  log.log(LogService.LOG_WARNING, "Message could not be parsed: " + incoming);
               }
               
            } catch (final InterruptedException ie) {
               // interrupted while waiting; loop checks the halt flag
            } catch (final Exception e) {
               // Any other failure is printed and the loop continues, so one bad message does not
               // end the thread.
               e.printStackTrace();
            }
         }
      } catch (IllegalStateException ise) {
         // Raised when the bundle context cannot be used, e.g. while the bundle shuts down; the
         // thread then exits.
         System.err.println("FusionReactor Cloud - GCS Signal Communicator can't start because its bundle is shutting down, or context is invalid.");
      } finally {
         // Cleared so halt and haltQuietly skip interrupt, join and close once the loop has ended.
         this.runningThread = null;
         log.log(LogService.LOG_DEBUG, "Exiting Signal Communicator thread. " + hashCode());
      }
   }

   /**
    * Checks run in order: missing responder gives an ICU Nak, a blocked command gives an ICB Nak,
    * otherwise the responder type picks simple or stream handling. Because lookup comes first, an
    * unknown command gets ICU even when "*" blocks everything; a responder of neither type gets
    * only the start audit and no reply.
    */
   private void processImmediate(ImmediateRequestMessage message) {
      
      IImmediateCommandResponderCommon responderCommon = immediateTracker.getResponder(message.getCommand());
      
      // The start is audited before the outcome is known, so every request gets a start record and
      // at most one outcome record.
      auditor.auditStart(message);
      
      if (responderCommon == null) {
         ///////////// COULD NOT FIND IRICR /////////////  
         log.log(LogService.LOG_DEBUG, "Could not find an IImmediateCommandResponder for command " + message.getCommand());
         NakMessage nak = new NakMessage(message.getIrmid(), new NakError(INakErrorConstants.NAK_CLIENT_HAS_NO_RESPONDER, "ICU", "Immediate Command Unsupported", "This Signal client has no registered responder for " + message.getCommand()));
         pipeline.sendQueueAdd(nak);
         
         auditor.auditError(message, nak);
         
      } else {
         // Blocking is checked only for commands that have a responder.
         if (irBlocked(message.getCommand())) {
            ///////////// IR BLOCKED WITH PROPERTY /////////////      
            NakError nakError = new NakError(INakErrorConstants.NAK_BLOCKED_BY_SYSTEM_PROP,
                    "ICB", "Immediate Command Blocked", "\"" + message.getCommand() + "\" has been blocked by a System Property");
            NakMessage nak = new NakMessage(message.getIrmid(), nakError);
            pipeline.sendQueueAdd(nak);
         
            auditor.auditError(message, nak);
         
         } else if (responderCommon instanceof IImmediateCommandResponder) {
            ///////////// GOT IRICR, issuing respond /////////////
            
            BaseMessage response = respondSimple(message, (IImmediateCommandResponder) responderCommon);
            
            // AUDIT IT
            if (response instanceof AckMessage) {
               auditor.auditSimpleResponse(message, (AckMessage) response, (IImmediateCommandResponder) responderCommon);

            } else
            
            if (response instanceof NakMessage) {
               auditor.auditError(message, (NakMessage) response);
            }
         } else if (responderCommon instanceof IImmediateCommandStreamResponder) {
            ///////////// GOT IRICSR, issuing respond /////////////        
            
            BaseMessage response = respondStream(message, (IImmediateCommandStreamResponder) responderCommon);
            
            // AUDIT IT
            if (response instanceof AckMessage) {
               auditor.auditStreamResponse(message, (AckMessage) response, (IImmediateCommandStreamResponder) responderCommon);
            } else if (response instanceof NakMessage) {
               auditor.auditError(message, (NakMessage) response);
            }
         }
      }
   }

   
   /**
    * Only ImmediateCommandExcecutionException becomes a Nak here; other exceptions from the
    * responder reach run's catch-all and no reply is queued.
    */
   private BaseMessage respondStream(ImmediateRequestMessage message, IImmediateCommandStreamResponder responder) {
      @SuppressWarnings("unchecked")
      Map<String, Object> detail = (Map<String, Object>) message.getPayload("detail");

      try {

         IImmediateCommandResponseStream stream = responder.respond(message.getCommand(), detail);

         AckMessage ack = new AckMessage(message.getIrmid());

         // Supplier options replace the Ack's options; DG_STREAM_HEAD is added after, so it is
         // present either way.
         if (responder instanceof IMessageTransportOptionsSupplier) {
            List<EMessageTransportOption> opts = ((IMessageTransportOptionsSupplier) responder).getMessageTransportOptions();
            if (opts != null && opts.size() > 0) {
               ack.setTransportOptions(opts);
            }
         }
         ack.addTransportOptions(EMessageTransportOption.DG_STREAM_HEAD);

         // The stream id lets the receiver match later stream messages to this Ack.
         ack.addHeader("dg_stream_id", stream.getId().toString());

         if (stream.isBounded()) {
            // Sent only for bounded streams, e.g. bounds 50 gives header value "50".
            ack.addHeader("dg_seq_count", String.valueOf(stream.getBounds()));
         }

         // queue the Ack first
         pipeline.sendQueueAdd(ack);

         // add the stream to the queue
         pipeline.sendQueueAdd(stream);

         // The Ack is queued before the stream object so the head goes to the pipeline first.
         return ack;
      } catch (ImmediateCommandExcecutionException e) {
         return handleImmediateResponderException(message, responder, e);
      }
   }

   /**
    * Unlike respondStream, any Throwable is turned into a Nak, so a failing simple responder
    * always gets a reply.
    */
   private BaseMessage respondSimple(ImmediateRequestMessage message, IImmediateCommandResponder responder) {
      @SuppressWarnings("unchecked")
      Map<String, Object> detail = (Map<String, Object>) message.getPayload("detail");

      try {
         
         // Stopped in the inner finally, so failed calls are timed too.
         Timer.Context timer = mtrIrResponseTimer.time();
         
         try {
         
            Map<String, Object> response = responder.respond(message.getCommand(), detail);
         
            AckMessage ack = new AckMessage(message.getIrmid());
            ack.setPayload("response", response);
         
            if (responder instanceof IMessageTransportOptionsSupplier) {
               List<EMessageTransportOption> opts = ((IMessageTransportOptionsSupplier) responder).getMessageTransportOptions();
               if (opts != null && opts.size() > 0) {
                  ack.setTransportOptions(opts);
               }
            }
         
            // put ack on the queue
            metrics.counter(mtrMsgOutPrefix + "Ack - Immediate Response - " + responder.getClass().getName()).inc();
            // The per-class counter is incremented before queuing the Ack.
            pipeline.sendQueueAdd(ack);
         
            return ack;
         } finally {
            timer.stop();
         }
      } catch (ImmediateCommandExcecutionException e) {
         return handleImmediateResponderException(message, responder, e);
      } catch (Throwable t) {
         t.printStackTrace();
         // E.g. a NullPointerException with no message becomes "java.lang.NullPointerException:
         // null" as the wrapped exception's message.
         return handleImmediateResponderException(message, responder,
                 new ImmediateCommandExcecutionException(t.getClass().getName() + ": " + t.getMessage()));
      }
   }

   /**
    * Uses the NakError carried by the exception when set; otherwise builds an ICE error from the
    * exception's class, message and the command, then queues and returns the Nak.
    */
   private NakMessage handleImmediateResponderException(ImmediateRequestMessage message, IImmediateCommandResponderCommon responder, ImmediateCommandExcecutionException e) {
      log.log(LogService.LOG_WARNING, "Exception calling " + responder.getClass().getName() + " to handle " + message.getCommand(), e);
      NakError nakError = e.getError();
      if (nakError == null) {
         nakError = new NakError(INakErrorConstants.NAK_ERROR_UNIMPLEMENTED, "ICE", "Immediate Command Execution Error",
                 "Exception " + e.getClass().getName() + "(message: '" + e.getMessage() + "') raised during processing " + message.getCommand());
      }
      NakMessage nak = new NakMessage(message.getIrmid(), nakError);

      // Counted per responder class, matching the Ack counters in respondSimple.
      metrics.counter(mtrMsgOutPrefix + "Nak - Immediate Response - " + responder.getClass().getName()).inc();
      pipeline.sendQueueAdd(nak);
      return nak;
   }

   /**
    * Groups come out counters, meters, timers, gauges; within each group names are sorted because
    * the registry returns sorted maps and LinkedHashMap keeps insertion order.
    */
   public Map<String, String> getMetrics() {
      LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();

      SortedMap<String, Counter> counters = metrics.getCounters();
      for (Map.Entry<String, Counter> entry : counters.entrySet()) {
         map.put(entry.getKey(), String.valueOf(entry.getValue().getCount()));
      }

      SortedMap<String, Meter> meters = metrics.getMeters();
      for (Map.Entry<String, Meter> entry : meters.entrySet()) {
         meterToMap(entry, map);
      }

      SortedMap<String, Timer> timers = metrics.getTimers();
      for (Map.Entry<String, Timer> entry : timers.entrySet()) {
         timerToMap(entry, map);
      }

      SortedMap<String, com.codahale.metrics.Gauge> gauges = metrics.getGauges();
      for (Map.Entry<String, com.codahale.metrics.Gauge> entry : gauges.entrySet()) {
         // Gauge values are rendered with toString, e.g. "(none)" for the last-Nak gauge.
         map.put(entry.getKey(), entry.getValue().getValue().toString());
      }

      return map;
   }

   /**
    * Same layout as meters, mean then 1, 5 and 15 minute rates, e.g. "0.50 (0.20 0.10 0.03)"; for
    * a timer the rates count timed calls.
    */
   private void timerToMap(Map.Entry<String, Timer> entry, LinkedHashMap<String,String> map) {
      Timer m = entry.getValue();
      map.put(entry.getKey(), String.format("%.2f (%.2f %.2f %.2f)", m.getMeanRate(), m.getOneMinuteRate(), m.getFiveMinuteRate(), m.getFifteenMinuteRate()));
   }

   private void meterToMap(Map.Entry<String, Meter> entry, LinkedHashMap<String,String> map) {
      Meter m = entry.getValue();
      map.put(entry.getKey(), String.format("%.2f (%.2f %.2f %.2f)", m.getMeanRate(), m.getOneMinuteRate(), m.getFiveMinuteRate(), m.getFifteenMinuteRate()));
   }

   /**
    * Field initializers run before the constructor body sets PING_INTERVAL, so this adds 0 and the
    * first loop pass pings at once.
    */
   private long nextPingTime = System.currentTimeMillis() + PING_INTERVAL; 

      /**
       * Called every loop pass; the next ping is scheduled from when this one was queued, so with
       * one-second waits pings can trail the interval by up to about a second.
       */
      private final void pingServer() {

         if (System.currentTimeMillis() >= nextPingTime) {
            // Each ping takes a fresh irmid and carries the configured server start time.
            PingMessage ping = new PingMessage(SignalConnector._getNextIrmid(), config.getLongValue("server.start.time"));

            if (Boolean.getBoolean(PING_CONFIG)) {
               this.log.log(LogService.LOG_INFO, "[SCT] Ping");
            }

            nextPingTime = System.currentTimeMillis() + PING_INTERVAL;

            // The ping is only queued; it goes out on a later send poll.
            pipeline.sendQueueAdd(ping);
         }

      }   
      
      /**
       * Match is exact and case-sensitive: list entries are not trimmed, so "ping, status" blocks
       * "ping" and " status" but not "status".
       */
      private boolean irBlocked(String messageCommand) {
         
         if (irIgnoreAll) {
            return true;
         }
         
         // Shortcut for the common case of no block list.
         if (irIgnoreList.length == 0) {
            return false;
         }
         
         for (String ignore : irIgnoreList) {
            if (messageCommand.equals(ignore)) {
               return true;
            }
         }
         
         return false;
         
      }
      
      /**
       * Empty or missing property leaves nothing blocked; "*" blocks all; otherwise entries are
       * split on commas, empty ones dropped, and any "*" entry blocks all, e.g. "a,,*,b" sets
       * irIgnoreAll.
       */
      private void buildBlockList() {
         
         String ignoreList = System.getProperty("fr.gcs.ir.ignore");
         
         if (ignoreList == null || ignoreList.isEmpty()) {
            return;
         }
         
         if (!ignoreList.equals("*")) {
            
            String[] parseList = ignoreList.split(",");
            List<String> tempCollection = new ArrayList<String>();
            
            for (String check : parseList) {
               if (!check.isEmpty()) {
            
                  if (check.equals("*")) {
                     irIgnoreAll = true;
                     break;
                  }
            
                  tempCollection.add(check);
               }
            }
            
            // The empty initial array is too small, so toArray allocates a new array of exactly
            // the collected size.
            irIgnoreList = tempCollection.toArray(irIgnoreList);
            
         } else {
            irIgnoreAll = true;
         }
      }

}
