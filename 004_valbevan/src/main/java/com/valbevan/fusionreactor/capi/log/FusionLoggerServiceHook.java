/*
 * Provides a fallback logger that prints to standard output. getLogger hands back the logger
 * installed by setLogger, or a fresh hook when none is set. Every log overload funnels into the
 * five-argument log, filling in the reactor prefix, a timestamp, INFO level or a null throwable as
 * needed. That method alone filters and prints. The file, rotation and lifecycle methods do
 * nothing or return fixed values.
 */
package com.valbevan.fusionreactor.capi.log;

import com.valbevan.fusionreactor.toolkit.StringUtils;

import java.io.File;
import java.util.Date;
import java.util.logging.Level;

/**
 * A hook class that logs to std out. Only messages above INFO are written, unless the _FR_DEBUG system property is set.
 */
public class FusionLoggerServiceHook implements IFusionLoggerService {

    private static IFusionLoggerService LOGGER;

    /**
     * Boolean.getBoolean makes this true only when _FR_DEBUG is "true". It is public and not
     * final, so it can be changed at run time.
     */
    public static boolean FR_DEBUG = Boolean.getBoolean("_FR_DEBUG");

    public static IFusionLoggerService getLogger() {
        // The new hook is not stored, so each call made while no logger is set builds another
        // instance.
        if (LOGGER == null) {
            return new FusionLoggerServiceHook();
        }
        return LOGGER;
    }

    public static void setLogger(IFusionLoggerService logger) {
        LOGGER = logger;
    }

    @Override
    public void log(String logPrefix, boolean logDateTime, Level level, String message, Throwable t) {
        boolean canLog = false;
        if (FR_DEBUG) {
            canLog = true;
        } else {
            // Without debug, only levels above INFO print: WARNING (900) and SEVERE (1000) pass,
            // while INFO (800) and below do not. OFF, whose value is Integer.MAX_VALUE, is
            // dropped.
            if (level.intValue() > Level.INFO.intValue() && level.intValue() != Integer.MAX_VALUE) {
                canLog = true;
            }
        }
        if (canLog) {
            // With logDateTime false the date slot stays empty, giving for example "reactor -
            // [SEVERE] disk full".
            System.out.printf("%s - %s [%s] %s\n", logPrefix, logDateTime ? new Date().toString() : "", level.toString(), message);
            if (t != null) {
                t.printStackTrace(System.out);
            }
        }
    }

    @Override
    public void log(String logPrefix, Level level, String message, Throwable t) {
        this.log(logPrefix, true, level, message, t);
    }

    @Override
    public void log(Level level, String message, Throwable t) {
        this.log(FusionLoggerServiceHook.LOG_REACTOR, level, message, t);
    }

    @Override
    public void log(String logPrefix, Level level, String message) {
        this.log(logPrefix, level, message, null);
    }

    @Override
    public void log(Level level, String message) {
        this.log(FusionLoggerServiceHook.LOG_REACTOR, level, message, null);
    }

    @Override
    public void log(String logPrefix, String message) {
        this.log(logPrefix, Level.INFO, message, null);
    }

    @Override
    public void log(String message) {
        this.log(FusionLoggerServiceHook.LOG_REACTOR, Level.INFO, message, null);
    }

    @Override
    public void log(String logPrefix, Throwable t) {
        // Logged at INFO, so outside debug mode neither the message nor the stack trace is
        // printed.
        this.log(logPrefix, Level.INFO, t.getMessage(), t);
    }

    @Override
    public void log(Throwable t) {
        this.log(FusionLoggerServiceHook.LOG_REACTOR, Level.INFO, t.getMessage(), t);
    }

    @Override
    public void log(Level level, Throwable t) {
        this.log(FusionLoggerServiceHook.LOG_REACTOR, level, t.getMessage(), t);
    }

    @Override
    public void setLevel(String logPrefix, Level level) {

    }

    @Override
    public boolean isLoggable(String prefix, Level level) {
        // Returns true for every prefix and level; filtering happens only inside log.
        return true;
    }

    @Override
    public Object getSystemMutex() {
        return null;
    }

    @Override
    public void initLogging(boolean reopen) {

    }

    @Override
    public boolean useNewLoggers() {
        return false;
    }

    @Override
    public void rotateLogPath() {

    }

    @Override
    public void truncateLogFile(String file) {

    }

    @Override
    public void shutdown() {

    }

    @Override
    public void getLogTail(String fileKey, StringBuffer stringBuffer, boolean isHtmlDisplay) {

    }

    @Override
    public boolean endsNumeric(File f) {
        return false;
    }

    @Override
    public String toLogQuotedString(String s) {
        // Null and empty input both become a pair of double quotes.
        if (s != null && s.length() > 0) {
            return "\"" + StringUtils.escapeQuotes(s) + "\"";
        }
        return "\"\"";
    }

    @Override
    public String toLogString(String val) {

        if (val != null && val.length() > 0) {
            // Spaces become plus signs only when the first space is past index 0: "a b" gives
            // "a+b", while " a b" comes back unchanged.
            if (val.indexOf(" ") > 0) {
                return val.replace(' ', '+');
            }
            return val;
        }
        return "\"\"";
    }

    @Override
    public String toLogString(Integer val) {
        // Null maps to the empty-quotes form; 42 becomes "42".
        if (val == null) {
            return toLogString((String) null);
        }
        return toLogString(String.valueOf(val));
    }

    @Override
    public String toLogString(Long val) {
        if (val == null) {
            return toLogString((String) null);
        }
        return toLogString(String.valueOf(val));
    }

    @Override
    public void logFromSource(String data, String userName, String eventType, String source) {

    }

    @Override
    public File getLogfile(String logPrefix) {
        return null;
    }

    @Override
    public boolean deleteLog(String logPrefix) {
        return false;
    }
}
