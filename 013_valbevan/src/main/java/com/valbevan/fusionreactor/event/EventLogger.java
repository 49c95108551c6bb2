package com.valbevan.fusionreactor.event;

import com.valbevan.fusionreactor.core.FusionReactor;

/**
 * Listener that writes every dispatched FusionReactor event to the reactor log at debug level.
 * The single instance registers itself with FusionReactor when it is first asked for.
 */
public class EventLogger implements FusionEventListener {

    private static EventLogger instance;

    private EventLogger() {
    }

    public static synchronized EventLogger instance() {
        if (instance == null) {
            instance = new EventLogger();
            FusionReactor.addEventListener(instance);
        }
        return instance;
    }

    public void handle(FusionEvent fe) {
        FusionReactor.debug("Event " + fe.getClass().getName() + " from " + fe.getSignature() + ": " + fe);
    }

    public String toString() {
        return "EventLogger";
    }
}
