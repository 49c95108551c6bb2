package com.valbevan.fusionreactor.event;

import com.valbevan.fusionreactor.capi.log.IFusionLoggerService;
import com.valbevan.fusionreactor.core.FusionReactor;
import com.valbevan.fusionreactor.service.FusionReactorService;

import java.util.logging.Level;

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
        // The text is only built when it will be written: events come with every request.
        IFusionLoggerService log = FusionReactorService.logService;
        if (log != null && log.isLoggable("reactor", Level.FINEST)) {
            log.log("reactor", Level.FINEST, "Event " + fe.getClass().getName() + " from " + fe.getSignature() + ": " + fe);
        }
    }

    public String toString() {
        return "EventLogger";
    }
}
