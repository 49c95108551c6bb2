/*
 * Declares the agent's logging contract: named log prefixes, log overloads that let parameters be
 * left out, log file housekeeping, and helpers that format values for log lines.
 * FusionLoggerServiceHook is one implementation, in which every overload ends in the five-argument
 * log.
 */
package com.valbevan.fusionreactor.capi.log;

import java.io.File;
import java.util.logging.Level;

public interface IFusionLoggerService {
    String LOG_VERSION = "4";
    String LOG_REQUEST = "request";
    String LOG_REACTOR = "reactor";
    String LOG_JDBC = "jdbc";
    String LOG_RESOURCE = "resource";
    String LOG_CRASHPROTECTION = "crashprotection";
    String LOG_CPUTHREAD = "cputhread";
    String LOG_MEMORYSUMMARY = "memorysummary";
    /**
     * Unlike the other prefixes, this one and LOG_GARBAGE_COLLECTION end with a hyphen.
     */
    String LOG_MEMORY = "memory-";
    String LOG_OSGI = "osgi";
    String LOG_NOTIFICATION = "notification";
    String LOG_STACKTRACE = "stacktrace";
    String LOG_THREAD_STATE = "thread-state";
    String LOG_GARBAGE_COLLECTION = "gc-";
    String LOG_INSTANCE_MANAGER = "instance-manager";
    String LOG_TRANSACTION = "transaction";
    String LOG_CLASSES = "classes";
    String LOG_POINTCUTS = "pointcuts";

    /**
     * The only overload that takes every argument; the others are shorter forms of it.
     */
    void log(String logPrefix, boolean logDateTime, Level level, String message, Throwable t);

    void log(String logPrefix, Level level, String message, Throwable t);

    void log(Level level, String message, Throwable t);

    void log(String logPrefix, Level level, String message);

    void log(Level level, String message);

    void log(String logPrefix, String message);

    void log(String message);

    void log(String logPrefix, Throwable t);

    void log(Throwable t);

    void log(Level level, Throwable t);

    void setLevel(String logPrefix, Level level);

    boolean isLoggable(String prefix, Level level);

    Object getSystemMutex();

    void initLogging(boolean reopen);

    boolean useNewLoggers();

    void rotateLogPath();

    void truncateLogFile(String file);

    void shutdown();

    void getLogTail(String fileKey, StringBuffer stringBuffer, boolean isHtmlDisplay);

    boolean endsNumeric(File f);

    void logFromSource(String data, String userName, String eventType, String source);

    File getLogfile(String logPrefix);

    boolean deleteLog(String logPrefix);

    /**
     * FusionLoggerServiceHook returns a pair of double quotes for null or empty input, both here
     * and in the toLogString forms.
     */
    String toLogQuotedString(String s);

    String toLogString(String val);

    String toLogString(Integer val);

    String toLogString(Long val);
}
