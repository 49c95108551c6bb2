/*
 * Bridges the IEvent API onto the OSGi EventAdmin service. Outgoing events are posted through a
 * tracked EventAdmin. A synchronous send registers a waiter for a reply topic, adds that topic to
 * this object's own EventHandler registration, then blocks until handleEvent delivers a matching
 * event or the timeout ends. Separate registrations forward topic events to IEventHandler
 * callbacks, keyed by handler. The constructor opens the tracker and registers this handler, and
 * stop closes and unregisters them, so stop belongs after construction and only once.
 */
package com.valbevan.fusionreactor.osgi.fwh.em;

import com.valbevan.fusionreactor.capi.event.IEvent;
import com.valbevan.fusionreactor.capi.event.IEventHandler;
import com.valbevan.fusionreactor.osgi.fwh.common.ILog;

import java.util.ArrayList;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;
import org.osgi.util.tracker.ServiceTracker;

public class EventManager implements EventHandler {
    private final BundleContext framework;
    private final ILog log;
    private ServiceTracker eventAdminTracker;
    /**
     * Pending synchronous senders, guarded by synchronizing on the list itself, because senders
     * add and remove entries while handleEvent copies it on another thread.
     */
    private List waiters = new ArrayList();
    private ServiceRegistration eventHandlerRegistration;
    /**
     * Service properties of the constructor's registration; its topic array grows and shrinks as
     * synchronous sends subscribe and unsubscribe reply topics, and each change is pushed back
     * with setProperties.
     */
    private Dictionary eventHandlerProperties = new Hashtable();
    /**
     * Maps each IEventHandler to the ServiceRegistration made for it by subscribeOsgiEvent, so
     * unsubscribe can find and unregister it.
     */
    private Map frapiEventHandlers = new HashMap();

    public EventManager(BundleContext framework, ILog log) {
        this.framework = framework;
        this.log = log;

        eventAdminTracker = new ServiceTracker(framework, EventAdmin.class.getName(), null);
        eventAdminTracker.open();

        // Registered with an empty property table, so it carries no topic until subscribe adds
        // one.
        eventHandlerRegistration = framework.registerService(EventHandler.class.getName(), this, eventHandlerProperties);
    }

    /**
     * Stops the EventManager
     */
    public void stop() {
        eventAdminTracker.close();
        eventHandlerRegistration.unregister();
    }

    /**
     * Send an OSGi event async
     *
     * @param event event
     *
     * @return whether the event was posted; false if no EventAdmin service is available
     */
    public boolean sendOsgiEventAsync(IEvent event) {
        EventAdmin ea = (EventAdmin) eventAdminTracker.getService();

        // Returns false instead of throwing when the tracker holds no EventAdmin at this moment.
        if (ea == null) return false;

        ea.postEvent(new Event(event.getTopic(), event.getPayload()));
        return true;
    }

    /**
     * WARNING: Don't call with a timeout value of 0! This HAS to be non-zero
     *
     * @param event event
     * @param replyTopic replyTopic
     * @param timeout timeout
     *
     * @return IEvent return event
     */
    public IEvent sendOsgiEventSync(IEvent event, String replyTopic, long timeout) {

        // Captures the calling thread and reply topic; this object is also the monitor this thread
        // waits on and handleEvent notifies.
        EventRecipientThread ert = new EventRecipientThread(Thread.currentThread(), replyTopic);

        synchronized (waiters) {
            waiters.add(ert);
        }

        boolean subscribed = false;
        try {
            // Subscribing, sending and waiting all happen while holding ert's lock, and
            // handleEvent must take the same lock to notify, so a reply arriving before wait
            // starts is not lost: its notify blocks until wait releases the lock.
            synchronized (ert) {
                subscribe(replyTopic);
                // Set only after subscribe succeeds, so the finally block removes a topic only
                // when this call added it; subscribe throws for a topic already in use.
                subscribed = true;
                if (sendMessage(event.getTopic(), event.getPayload())) {
                    // A timeout of -1 becomes 0, which Object.wait treats as no limit; a passed 0
                    // likewise waits with no limit.
                    ert.wait(timeout == -1L ? 0 : timeout);

                } else {
                    log.log(Level.WARNING, "Message dropped - no EventAdmin service available. " + event.getTopic(), null);
                }
            }
        } catch (InterruptedException e) { // maybe we got a response, we need to check
        } finally {
            // The topic is removed only if subscribe added it, so a topic held by another waiter
            // is left in place.
            if (subscribed) unsubscribe(replyTopic);

            synchronized (waiters) {
                waiters.remove(ert);
            }
        }

        // Null covers a timeout, an interrupt or wake with no reply, and a send that found no
        // EventAdmin.
        if (ert.getReturnEvent() == null) return null;

        return new WrappedOsgiEvent(ert.getReturnEvent());
    }

    private boolean sendMessage(String topic, Map payload) {
        EventAdmin ea = (EventAdmin) eventAdminTracker.getService();

        if (ea == null) return false;

        ea.postEvent(new Event(topic, payload));
        return true;
    }

    /**
     * Wakes every thread waiting for a reply on this event's topic.
     *
     * @param event event
     */
    public void handleEvent(Event event) {

        EventRecipientThread[] waitlist;

        synchronized (waiters) {
            // Copies under the lock so the notifies below run without holding waiters, letting
            // senders add or remove themselves meanwhile.
            waitlist = (EventRecipientThread[]) waiters.toArray(new EventRecipientThread[waiters.size()]);
        }

        for (int i = 0; i < waitlist.length; i++) {
            // Exact string match on the topic; every waiter with that topic gets the same event.
            if (waitlist[i].getTopic().equals(event.getTopic())) {
                // Stored before taking the waiter's lock, so the waiter sees it once wait returns
                // and it reacquires that lock.
                waitlist[i].setReturnEvent(event);

                synchronized (waitlist[i]) {
                    waitlist[i].notify();
                }
            }
        }

    }

    /**
     * Adds the reply topic to the topics of this handler's registration.
     *
     * @param replyTopic replyTopic
     */
    private synchronized void subscribe(String replyTopic) {
        // Synchronized with unsubscribe so concurrent senders don't lose each other's topic edits;
        // wildcards are refused because handleEvent matches reply topics by exact equality.
        if (replyTopic.indexOf('*') > -1) {
            throw new IllegalArgumentException("You may not use the wildcard '*' in the topic name.");
        }

        String[] topicArray = (String[]) eventHandlerProperties.get(EventConstants.EVENT_TOPIC);
        // One reply topic can have only one outstanding synchronous send.
        if (topicArray != null && this.contains(topicArray, replyTopic)) {
            throw new IllegalArgumentException("Topic " + replyTopic
                + " is already subscribed. Can't use this topic again "
                + "until its return event is generated, or the recipient times out.");
        }

        String[] newArray = null;

        if (topicArray == null) {
            newArray = new String[] {replyTopic};
        } else {
            // Copies and appends, e.g. ["a"] plus "b" becomes ["a","b"].
            newArray = new String[topicArray.length + 1];
            for (int i = 0; i < topicArray.length; i++) {
                newArray[i] = topicArray[i];
            }
            newArray[newArray.length - 1] = replyTopic;
        }

        eventHandlerProperties.put(EventConstants.EVENT_TOPIC, newArray);

        // Republishing the properties changes which topics EventAdmin delivers to handleEvent.
        eventHandlerRegistration.setProperties(eventHandlerProperties);
    }

    private boolean contains(String[] topicArray, String replyTopic) {
        for (int i = 0; i < topicArray.length; i++) {
            if (topicArray[i].equals(replyTopic)) return true;
        }

        return false;
    }

    /**
     * Removes the reply topic from the topics of this handler's registration.
     *
     * @param replyTopic replyTopic
     */
    private synchronized void unsubscribe(String replyTopic) {
        String[] topics = (String[]) eventHandlerProperties.get(EventConstants.EVENT_TOPIC);

        if (topics == null || topics.length == 0) throw new IllegalArgumentException("Can't unsubscribe "
            + replyTopic + " - there are no subscribed topics.");

        // Expects the topic exactly once, as subscribe ensures; e.g. ["a","b","c"] without "b"
        // gives ["a","c"].
        String[] newArray = new String[topics.length - 1];

        int ptr = 0;
        for (int i = 0; i < topics.length; i++) {
            if (!topics[i].equals(replyTopic)) {
                newArray[ptr++] = topics[i];
            }
        }

        eventHandlerProperties.put(EventConstants.EVENT_TOPIC, newArray);
        eventHandlerRegistration.setProperties(eventHandlerProperties);
    }

    /**
     * Registers a separate OSGi event handler that forwards events on the topic to the given handler.
     *
     * @param topic topic
     * @param handler handler
     */
    public synchronized void subscribeOsgiEvent(final String topic, final IEventHandler handler) {
        // Each handler may hold one subscription at a time, since the map is keyed by handler.
        if (frapiEventHandlers.containsKey(handler)) throw new IllegalArgumentException("IEventHandler " + handler
            + " is already subscribed.");

        Dictionary subscriptionDictionary = new Hashtable();
        subscriptionDictionary.put(EventConstants.EVENT_TOPIC, topic);

        // Each subscription gets its own registration with a single-topic property, separate from
        // the reply-topic registration.
        ServiceRegistration sr = framework.registerService(EventHandler.class.getName(), new EventHandler() {
            public void handleEvent(Event event) {
                handler.handleEvent(new WrappedOsgiEvent(event));
            }
        }, subscriptionDictionary);

        frapiEventHandlers.put(handler, sr);
    }

    public synchronized void unsubscribe(IEventHandler handler) {
        ServiceRegistration sr = (ServiceRegistration) frapiEventHandlers.get(handler);

        // An unknown handler is ignored.
        if (sr == null) return;

        sr.unregister();
        frapiEventHandlers.remove(handler);
    }
}
