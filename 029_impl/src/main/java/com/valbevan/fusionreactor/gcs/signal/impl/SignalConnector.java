package com.valbevan.fusionreactor.gcs.signal.impl;

import com.valbevan.fusionreactor.gcs.signal.api.ISignalConnector;
import com.valbevan.fusionreactor.gcs.signal.api.ISignalConnectorFactory;
import com.valbevan.fusionreactor.gcs.signal.api.messages.AckMessage;
import com.valbevan.fusionreactor.gcs.signal.api.messages.BaseMessage;
import com.valbevan.fusionreactor.gcs.signal.api.messages.INakErrorConstants;
import com.valbevan.fusionreactor.gcs.signal.api.messages.NakError;
import com.valbevan.fusionreactor.gcs.signal.api.messages.NakMessage;
import com.valbevan.fusionreactor.gcs.signal.impl.mp.MessagePipeline;

import java.util.Collections;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;
import org.osgi.service.log.LogService;

/**
 * Signal connector - Asynchronous response handling.<br/>
 * <br>
 * The system registers an EventHandler that is informed when the portal receives messages from the backend.<br/>
 * User code wishing to correlate messages to responses can use a callback that is informed of Ack/Nak responses.
 */
public class SignalConnector implements ISignalConnector {

    private final BundleContext context;
    private final MessagePipeline pipeline;
    private final ISignalConnectorFactory signalComponent;
    private final LogService log;

    private final long replyTimeout;

    private static long irmid = 1;

    private SignalResponseEventHandler responseHandler;


    private static final class MessageHolder {
        public BaseMessage message;
        public CountDownLatch latch;
    }

    private ServiceRegistration sr;

    public SignalConnector(final BundleContext context, final MessagePipeline pipeline, final ISignalConnectorFactory signalComponent, final LogService log) {
        this.context = context;
        this.pipeline = pipeline;
        this.signalComponent = signalComponent;
        this.log = log;
        // Integer.getInteger falls back to 20000 (20 s) when the property is absent or not a valid
        // int; the value is read once per connector.
        this.replyTimeout = Integer.getInteger("fr.gcs.signal.syncreply.timeout", 20000);
        registerResponseHandlerService();
    }

    public void shutdown() {
        deregisterResponseHandler();
    }

    @Override
    public String getNextIrmid() {
        String s;
        // Locks on the class because irmid is static and shared by every connector instance and
        // the static variant.
        synchronized (SignalConnector.class) {
            // Unlike _getNextIrmid, this increments without a wrap check, so after Long.MAX_VALUE
            // the next id is negative.
            s = String.valueOf(irmid++);
        }
        return s;
    }

    public static String _getNextIrmid() {
        String val;
        synchronized (SignalConnector.class) {
            val = String.valueOf(irmid);
            // Wraps from Long.MAX_VALUE to 0 instead of overflowing to a negative value, so the
            // ids stay non-negative.
            irmid = irmid == Long.MAX_VALUE ? 0 : irmid + 1;
        }
        return val;
    }

    /**
     * Sends the message to the Signal back end via the pipeline and waits for the response.<br/>
     * Will block until either an ACK or NAK is received, or the wait times out.<br/>
     * Time out values can be passed to the framework via an -D option on the jvm.<br/>
     * -Dfr.gcs.signal.syncreply.timeout=10000<br/>
     * will set a time out of 10 secs.
     */
    @Override
    public BaseMessage send(final BaseMessage message) {
        if(!signalComponent.isEnabled()) {
            log.log(LogService.LOG_WARNING, "[SignalConnector] Warning: client attempted to send data when the connector is disabled.  The message has been deleted.");
            return null;
        }
        // Each call uses its own holder, so concurrent send() calls and late replies cannot
        // overwrite another call's latch and reply.
        final MessageHolder messageHolder = new MessageHolder();
        messageHolder.message = null;
        messageHolder.latch = new CountDownLatch(1);
        // The callback is registered before the message is queued, so a fast reply cannot arrive
        // with no handler to receive it.
        responseHandler.addCallback(message.getIrmid(), new CallbackHandler(new ICompletionCallback() {

            @Override
            public void ack(AckMessage message) {
                // This runs on the event delivery thread; the latch countDown publishes the reply
                // to the waiting sender.
                messageHolder.message = message;
                messageHolder.latch.countDown();
            }

            @Override
            public void nak(NakMessage message) {
                messageHolder.message = message;
                messageHolder.latch.countDown();
            }
        }));
        pipeline.sendQueueAdd(message);
        try {
            // The await result is ignored, so a timeout returns whatever the holder holds,
            // normally null; the callback stays registered because only a reply removes it.
            messageHolder.latch.await(replyTimeout, TimeUnit.MILLISECONDS);
        } catch(InterruptedException e) {
            // interrupted while waiting; return whatever reply has arrived
        }
        return messageHolder.message;
    }

    /**
     * Asynchronous call to send. The message is send to the back end system.
     * Clients are responsible for attaching a @ICompletionCallback type to the backend<br/>
     * service using the irmid of the message. 
     */
    @Override
    public void sendAsync(BaseMessage message) {
        if(!signalComponent.isEnabled()) {
            log.log(LogService.LOG_WARNING, "[SignalConnector] Warning: client attempted to send data when the connector is disabled.  The message has been deleted.");
            return;
        }
        pipeline.sendQueueAdd(message);
        log.log(LogService.LOG_DEBUG, "Message was added to the pipeline queue");
    }

    /**
     * Asynchronous version of @send(BaseMessage)
     *
     * @param callback will handle Ack and Nak messages received for the message sent.
     */
    @Override
    public void sendAsync(BaseMessage message, ICompletionCallback callback) {
    	if(!signalComponent.isEnabled()) {
            log.log(LogService.LOG_WARNING, "[SignalConnector] Warning: client attempted to send data when the connector is disabled.  The message has been deleted.");
            // The caller still gets exactly one nak, so callback-driven code completes even though
            // nothing was queued or registered.
            callback.nak(new NakMessage(message.getIrmid(), new NakError(INakErrorConstants.NAK_CONNECTOR_DISABLED,
							                                             "DISABLED",
                                                                         "The Signal system is disabled.",
                                                                   "Warning: client attempted to send data when the connector is disabled.  The message has been deleted.")));
            return;
        }
    	// Registration precedes queuing for the same reason as in send(); no reply can beat the
    	// handler.
    	responseHandler.addCallback(message.getIrmid(), new CallbackHandler(callback));
        pipeline.sendQueueAdd(message);
        log.log(LogService.LOG_DEBUG, "Message was added to the pipeline queue");
    }

    /**
     * Handles events posted to the Event Admin service and passes the message to a client callback.
     *
     */
    static final class CallbackHandler implements org.osgi.service.event.EventHandler {
        private ICompletionCallback callback;
        CallbackHandler(ICompletionCallback callback) {
            this.callback = callback;
        }

        @Override
        public void handleEvent(Event event) {
            // Events carrying anything other than an AckMessage or NakMessage are ignored, and the
            // callback is not invoked.
            BaseMessage message = (BaseMessage)event.getProperty("message");
            if(message instanceof AckMessage) {
                this.callback.ack((AckMessage)message);
            } else if(message instanceof NakMessage) {
                callback.nak((NakMessage)message);
            }
        }
    }

    /**
     * Registers an Event Handler service that will be responsible for dispatching events
     * to call client callbacks.
     */
    private final void registerResponseHandlerService() {
        this.responseHandler = new SignalResponseEventHandler(context);
        Dictionary<String, Object> eventListenerProperties = new Hashtable<String, Object>();
        // Only events on this topic reach the handler, and each must carry String "irmid" and
        // BaseMessage "message" properties.
        eventListenerProperties.put(EventConstants.EVENT_TOPIC, "fusionreactor/gcs/signal/message/received");
        sr = context.registerService(EventHandler.class.getName(), responseHandler, eventListenerProperties);
    }

    private final void deregisterResponseHandler() {
        // Safe to call more than once; later calls see null and do nothing. Pending callbacks are
        // not cleared.
        if(sr!=null) sr.unregister();
        sr = null;
    }

    /**
     * A Service and Event Handler<br/>
     * Listens to events on the event admin service for the topic "fusionreactor/gcs/signal/message/received".<br/>
     * Post a callback to this handler using the addCallback() method.  It will call your ICompletionCallback <br/>
     * once, when a message with matching IRMID is posted as a response to a message posted on the backend.<br/>
     * If no such response arrives, the callback is not removed from the list of handlers.
     */
    private static class SignalResponseEventHandler implements EventHandler {

        @SuppressWarnings("unused")
        private BundleContext context;
        /**
         * Writes in addCallback lock this map explicitly so the containsKey check and the put
         * happen as one step.
         */
        private final Map<String, CallbackHandler> callbacks = Collections.synchronizedMap(new HashMap<String, CallbackHandler>());

        public SignalResponseEventHandler(BundleContext context) {
            this.context = context;
        }
        /**
         * Adds a CallbackHandler to the handler map, unless one is already registered for the irmid.
         * @param callback handler to be called for a response to the message
         * with this irmid.
         */
        public void addCallback(String irmid, CallbackHandler callback) {
            synchronized(callbacks) {
                // Keeps the first handler for an irmid, so reusing an irmid while a reply is
                // pending leaves the new callback unregistered and it is never called.
                if( ! callbacks.containsKey(irmid) ) {
                    callbacks.put(irmid, callback);
                }
            }
        }
        /**
         * Removes the callback from the handler list.
         */
        void removeCallback(String irmid) {
            callbacks.remove(irmid);
        }

        @Override
        public void handleEvent(Event event) {
            String irmid = (String)event.getProperty("irmid");
            // Removing rather than getting means a callback fires at most once per irmid; a second
            // reply with the same irmid finds nothing and is dropped.
            CallbackHandler handler = callbacks.remove(irmid);
            if(handler!=null) {
                handler.handleEvent(event);
            }
        }
    }
}
