package com.valbevan.fusionreactor.event;

import java.net.InetAddress;

/**
 * Common base of the FusionReactor events: it records who raised the event, for which client, the
 * object it is about (the payload) and when, relative to a baseline time.
 */
public abstract class BaseFusionEvent implements FusionEvent {

    private final String signature;
    private final InetAddress clientAddress;
    private final Object payload;
    private final long timestamp;
    private final long deltaBaseline;

    /**
     * @param signature the name of the component raising the event
     * @param clientAddress the client the event belongs to, may be null
     * @param payload the object the event is about
     * @param deltaBaseline the time (ms since the epoch) from which {@link #getDelta()} is measured
     */
    protected BaseFusionEvent(String signature, InetAddress clientAddress, Object payload, long deltaBaseline) {
        this.signature = signature;
        this.clientAddress = clientAddress;
        this.payload = payload;
        this.deltaBaseline = deltaBaseline;
        this.timestamp = System.currentTimeMillis();
    }

    public String getSignature() {
        return signature;
    }

    public InetAddress getClientAddress() {
        return clientAddress;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public long getDelta() {
        return timestamp - deltaBaseline;
    }

    /**
     * @return the object this event is about, as given to the constructor
     */
    protected Object getRawPayload() {
        return payload;
    }
}
