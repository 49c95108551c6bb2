package com.valbevan.fusionreactor.service;

import com.valbevan.fusionreactor.capi.log.FusionLoggerServiceHook;
import com.valbevan.fusionreactor.capi.log.IFusionLoggerService;
import com.valbevan.fusionreactor.config.Configuration;

import java.util.logging.Level;

/**
 * The services the core works with, held where every part of the core can reach them: the running
 * configuration and the log service. FusionReactor.init sets them when the core starts.
 */
public class FusionReactorService {

    /** The log component the core writes to. */
    private static final String REACTOR = "reactor";

    /**
     * The running configuration, once the core has read it; null before.
     */
    public static Configuration config = null;

    /**
     * The log service. Until the core finds the framework's log service, messages go to standard
     * output (warnings and errors only, unless the _FR_DEBUG system property is set).
     */
    public static IFusionLoggerService logService = FusionLoggerServiceHook.getLogger();

    /**
     * Logs an informational message of the core.
     */
    public static void log(String message) {
        IFusionLoggerService service = logService;
        if (service != null) {
            service.log(REACTOR, Level.INFO, message);
        }
    }

    /**
     * Logs a failure of the core, with its stack trace, as a warning.
     */
    public static void log(Throwable t) {
        IFusionLoggerService service = logService;
        if (service != null) {
            service.log(REACTOR, Level.WARNING, t.getMessage(), t);
        }
    }
}
