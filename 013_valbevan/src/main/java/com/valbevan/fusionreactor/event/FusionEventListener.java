package com.valbevan.fusionreactor.event;

/**
 * Receives the events dispatched by FusionReactor. Listeners are registered with
 * {@code FusionReactor.addEventListener} and removed with {@code FusionReactor.removeEventListener}.
 */
public interface FusionEventListener {

    /**
     * Called for every dispatched event; listeners pick the event types they care about.
     *
     * @param fe the event
     */
    public void handle(FusionEvent fe);
}
