/*
 * Prints log lines to standard output as a fallback IFusionLoggerService until a real logger is
 * installed through setLogger, after which getLogger hands back that one instead. Every log
 * overload funnels into the four-argument log, filling in "reactor" when no component is given and
 * INFO when no level is given. File, rotation, truncation and level-setting operations do nothing
 * and report null or false.
 */
package com.valbevan.fusionreactor.capi.log;

import com.valbevan.fusionreactor.toolkit.StringUtils;

import java.io.File;
import java.util.Date;
import java.util.logging.Level;

/**
 * May be used by the CF / Java adapter in AgentProxy while not initialized.
 *
 */
public class FusionLoggerServiceHook implements IFusionLoggerService {
    private static IFusionLoggerService LOGGER = null;

    public static IFusionLoggerService getLogger() {
        if (LOGGER == null) {
            // The hook is not stored, so each call builds a new one until setLogger runs; since it
            // holds no state, the copies behave the same.
            return new FusionLoggerServiceHook();
        } else {
            return LOGGER;
        }
    }

    public static void setLogger(IFusionLoggerService logger) {
        LOGGER = logger;
    }

    @Override
    public void log(String component, Level level, String message, Throwable throwable) {
        // For component "jdbc", level INFO and message "done" this prints "jdbc - " then the
        // current Date.toString() text, then " [INFO] done" and a newline.
        System.out.printf("%s - %s [%s] %s\n", component,
                new Date().toString(), level.toString(), message);
        if (throwable != null) {
            throwable.printStackTrace(System.out);
        }
    }

    @Override
    public void log(Level level, String message, Throwable throwable) {
        log("reactor", level, message, throwable);
    }

    @Override
    public void log(String component, Level level, String message) {
        log(component, level, message, null);
    }

    @Override
    public void log(Level level, String message) {
        log("reactor", level, message, null);
    }

    @Override
    public void log(String component, String message) {
        log(component, Level.INFO, message, null);
    }

    @Override
    public void log(String message) {
        log("reactor", Level.INFO, message, null);
    }

    @Override
    public void log(String component, Throwable exception) {
        // A null message from the exception prints as "null" through printf, while a null
        // exception argument throws NullPointerException here before anything is printed.
        log(component, Level.INFO, exception.getMessage(), exception);
    }

    @Override
    public void log(Throwable exception) {
        log("reactor", Level.INFO, exception.getMessage(), exception);
    }

    @Override
    public void log(Level level, Throwable exception) {
        log("reactor", level, exception.getMessage(), exception);
    }

    @Override
    public String toLogQuotedString(String string) {
        // Null and empty input both give a pair of double quotes, so the log field is never blank.
        if ((string == null) || (string.length() <= 0)) {
            return "\"\"";
        } else {
            return "\"" + StringUtils.escapeQuotes(string) + "\"";
        }
    }

    @Override
    public String toLogString(String string) {
        if ((string == null) || (string.length() <= 0)) {
            return "\"\"";
        } else {
            // Log format requires " " to be translated into the "+"
            if (string.indexOf(" ") >= 0) {
                // Spaces become plus signs so a value stays one token in the space-separated log
                // line, for example "slow query" becomes "slow+query".
                return string.replace(' ', '+');
            } else {
                return string;
            }
        }
    }

    @Override
    public String toLogString(Integer val) {
        // The cast picks the String overload, since a bare null would be ambiguous among the
        // String, Integer and Long versions; null gives a pair of quotes, and 42 gives "42".
        return (val == null) ? toLogString((String) null) : toLogString(String.valueOf(val));
    }

    @Override
    public String toLogString(Long val) {
        return (val == null) ? toLogString((String) null) : toLogString(String.valueOf(val));
    }

    @Override
    public void setLevel(String component, Level level) {
        // no-op
    }

    @Override
    public boolean isLoggable(String component, Level level) {
        // Always true, so callers that check before logging print every level through this hook.
        return true;
    }

    @Override
    public Object getSystemMutex() {
        // Callers get no shared lock object from this hook.
        return null;
    }

    @Override
    public void initLogging(boolean writeHeader) {
        // no-op
    }

    @Override
    public boolean useNewLoggers() {
        return false;
    }

    @Override
    public void rotateLogPath() {
        // no-op
    }

    @Override
    public void truncateLogFile(String key) {
        // no-op
    }

    @Override
    public void shutdown() {
        // no-op
    }

    @Override
    public void getLogTail(String key, StringBuffer headerNames, boolean holdIfNotEnoughLines) {
        // no-op
    }

    @Override
    public boolean endsNumeric(File f) {
        return false;
    }

    @Override
    public void logFromSource(String level, String timeStamp, String message, String name) {
        // no-op
    }

    @Override
    public File getLogfile(String type) {
        return null;
    }

    @Override
    public boolean deleteLog(String type) {
        return false;
    }

}
