package com.valbevan.fusionreactor.capi.log;

import java.io.File;
import java.util.logging.Level;

/**
 * Logging service contract; the LOG_* constants are the type keys accepted by getLogfile and
 * deleteLog.
 */
public interface IFusionLoggerService {

    /**
     * Log format version, held as a string.
     */
    String LOG_VERSION = "4";
    String LOG_REQUEST = "request";
    String LOG_REACTOR = "reactor";
    String LOG_JDBC = "jdbc";
    String LOG_RESOURCE = "resource";
    String LOG_CRASHPROTECTION = "crashprotection";
    String LOG_CPUTHREAD = "cputhread";
    String LOG_MEMORYSUMMARY = "memorysummary";
    /**
     * Prefix only; a suffix is appended to form the full key, for example "memory-live".
     */
    String LOG_MEMORY = "memory-"; // additional parts are appended such as "live"
    String LOG_OSGI = "osgi";
    String LOG_NOTIFICATION = "notification";
    String LOG_STACKTRACE = "stacktrace";
    String LOG_THREAD_STATE = "thread-state";
    /**
     * Prefix only; the caller appends the remaining part of the key.
     */
    String LOG_GARBAGE_COLLECTION = "gc-"; // additional parts are appended
    String LOG_INSTANCE_MANAGER = "instance-manager";
    String LOG_TRANSACTION = "transaction";
    String LOG_CLASSES = "classes";
    String LOG_POINTCUTS = "pointcuts";

    /**
     * The overloads that omit component or level fall back to an implementation default; the hook
     * uses "reactor" and INFO.
     */
    void log(String component, Level level, String message, Throwable throwable);

    void log(Level level, String message, Throwable throwable);

    void log(String component, Level level, String message);

    void log(Level level, String message);

    void log(String component, String message);

    void log(String message);

    void log(String component, Throwable exception);

    void log(Throwable exception);

    void log(Level level, Throwable exception);

    /**
     * Overrides the default mechanism for setLevel. Has no effect when using new Loggers.
     */
    void setLevel(String component, Level level);

    /**
     * The log level is set, if the toLevel is greater than the level param, true is returned.
     */
    boolean isLoggable(String component, Level level);

    /**
     * May be null, as the hook shows; check before synchronizing on it.
     */
    Object getSystemMutex();

    void initLogging(boolean writeHeader);

    boolean useNewLoggers();

    void rotateLogPath();

    void truncateLogFile(String key);

    void shutdown();

    void getLogTail(String key, StringBuffer headerNames, boolean holdIfNotEnoughLines);

    /**
     * Whether the file name ends in digits, a test related to rotation; the hook always answers
     * false.
     */
    boolean endsNumeric(File f);

    /**
     * Writes an entry whose level and timestamp come pre-formatted from another source, as
     * strings.
     */
    void logFromSource(String level, String timeStamp, String message, String name);

    /**
     * Retrieve the latest log file access object for the given log. Returns null in the event of failure.
     *
     * @param type the log type constant to retrieve
     * @return the logfile
     */
    File getLogfile(String type);

    /**
     * Allows a log to be deleted. This method is only successful when passed a valid log constant matching: LOG_REQUEST, LOG_REACTOR,
     * LOG_JDBC, jdbc-render or LOG_CRASHPROTECTION. See the IFusionLoggerService constants for details.
     *
     * @param type the log type constant to delete
     * @return true if the log file is deleted. False if the operation fails, or the log is not in the list.
     */
    boolean deleteLog(String type);

    /**
     * Escapes special characters into quoted String without modifying the original. Useful for flagging values to third party components.
     *
     * @param string the String to be quoted.
     * @return a quoted String without modifying the original.
     */
    String toLogQuotedString(String string);

    /**
     * Escapes special characters into String without modifying the original. Useful for flagging values to third party components.
     *
     * @param string the String to be translated.
     * @return a translated String without modifying the original.
     */
    String toLogString(String string);

    /**
     * Escapes special characters into String without modifying the original. Useful for flagging values to third party components.
     *
     * @param value the Integer to be translated.
     * @return a translated String without modifying the original, or an empty quoted String if Integer is null.
     */
    String toLogString(Integer value);

    /**
     * Escapes special characters into String without modifying the original. Useful for flagging values to third party components.
     *
     * @param value the Long to be translated.
     * @return a translated String without modifying the original, or an empty quoted String if Long is null.
     */
    String toLogString(Long value);
}
