package com.valbevan.fusionreactor.plugin.jvmti.log;

/**
 * Static access to the debugger's log for code that holds no service reference (listeners, pages,
 * hooks called by the native library). Messages go to the active {@link ILog} service; while none
 * is active, errors and warnings are printed to System.err and the other levels are dropped.
 */
public final class Log {

    private static final String PREFIX = "Production Debugger: ";

    private static volatile ILog log;

    private Log() {
    }

    /**
     * Sets the log the static methods write through; null reverts to the System.err fallback.
     */
    public static void setLog(ILog newLog) {
        log = newLog;
    }

    /**
     * Clears the log only if it is still the given one, so a late deactivation cannot remove a
     * newer log.
     */
    public static void clearLog(ILog oldLog) {
        if (log == oldLog) {
            log = null;
        }
    }

    public static void logError(String message) {
        logError(message, null);
    }

    public static void logError(String message, Throwable t) {
        ILog current = log;
        if (current != null) {
            current.logError(message, t);
        } else {
            print(message, t);
        }
    }

    public static void logWarning(String message) {
        logWarning(message, null);
    }

    public static void logWarning(String message, Throwable t) {
        ILog current = log;
        if (current != null) {
            current.logWarning(message, t);
        } else {
            print(message, t);
        }
    }

    public static void logInfo(String message) {
        logInfo(message, null);
    }

    public static void logInfo(String message, Throwable t) {
        ILog current = log;
        if (current != null) {
            current.logInfo(message, t);
        }
    }

    public static void logDebug(String message) {
        logDebug(message, null);
    }

    public static void logDebug(String message, Throwable t) {
        ILog current = log;
        if (current != null) {
            current.logDebug(message, t);
        }
    }

    private static void print(String message, Throwable t) {
        System.err.println(PREFIX + message);
        if (t != null) {
            t.printStackTrace();
        }
    }
}
