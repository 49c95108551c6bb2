/*
 * Forwards reactor log calls to LogHandler under the "reactor" name at INFO, WARNING or FINEST.
 * The logSevere variants that take a message go to FusionReactorCoreFilter.log with a prefix.
 */
package com.valbevan.fusionreactor.logging;

import com.valbevan.fusionreactor.filter.FusionReactorCoreFilter;
import com.valbevan.fusionreactor.imi.ILogger;

import java.util.logging.Level;

public class FusionReactorLogger implements ILogger {

    public void log(Object message) {
        // Checking the level first avoids calling toString on discarded messages.
        if (LogHandler.isLoggable("reactor", Level.INFO))
        LogHandler.log("reactor", Level.INFO, message.toString());

    }
    
    public void log(String message, Throwable th) {
        LogHandler.log("reactor", Level.WARNING, message, th);
    }
    
    public void logDebug(Object message) {
        if (LogHandler.isLoggable("reactor", Level.FINEST))
        LogHandler.log("reactor", Level.FINEST, message.toString());

    }

    public void logSevere(String message) {
        FusionReactorCoreFilter.log("FusionReactor: " + message);
    }

    public void logSevere(Throwable th) {
        // Uses the WARNING path with the throwable's own message.
        log(th.getMessage(), th);

    }

    public void logSevere(String message, Throwable th) {
        FusionReactorCoreFilter.log("FusionReactor Exception: " + message, th);
    }
}
