package com.valbevan.fusionreactor.event;

import java.net.InetAddress;

/**
 * An event raised inside FusionReactor and handed to every registered
 * {@link FusionEventListener} by {@code FusionReactor.dispatch}.
 */
public interface FusionEvent {

    /**
     * @return the name of the component that raised this event
     */
    public String getSignature();

    /**
     * @return the address of the client whose request this event belongs to, or null if there is none
     */
    public InetAddress getClientAddress();

    /**
     * @return the time this event was raised, in milliseconds since the epoch
     */
    public long getTimestamp();

    /**
     * @return the milliseconds between the event's baseline (usually the start of its request) and the
     *         moment it was raised
     */
    public long getDelta();
}
