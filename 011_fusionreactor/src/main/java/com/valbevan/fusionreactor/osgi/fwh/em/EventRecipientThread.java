/*
 * Holds the state of one blocked synchronous send: the waiting thread, the reply topic it matches,
 * and the reply event handleEvent stores before notifying on this object.
 */
package com.valbevan.fusionreactor.osgi.fwh.em;

import org.osgi.service.event.Event;

/**
 * A little roundup object for the {@link EventManager}.
 */
public class EventRecipientThread {

    private final Thread thread;
    private final String topic;
    /**
     * Null until a matching reply arrives.
     */
    private Event returnEvent;

    public EventRecipientThread(Thread thread, String topic) {

        this.thread = thread;
        this.topic = topic;
    }

    public Thread getThread() {
        return this.thread;
    }

    public String getTopic() {
        return this.topic;
    }

    public void setReturnEvent(Event e) {
        this.returnEvent = e;
    }

    public Event getReturnEvent() {
        return this.returnEvent;
    }
}
