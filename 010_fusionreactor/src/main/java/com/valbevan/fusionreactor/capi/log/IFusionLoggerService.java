/*
 * Declares the logging service contract. Its string constants name the individual logs and serve
 * as the logContext argument. The log overloads range from a bare message or throwable up to a
 * context, level, message, throwable and the extra fqcn and addTenure arguments. The remaining
 * methods control each named log by name: its level, its file, tailing, truncation, deletion and
 * rotation of the log path, plus startup through initLogging and shutdown.
 */
package com.valbevan.fusionreactor.capi.log;

import java.io.File;
import java.util.logging.Level;

public interface IFusionLoggerService
{
	/**
	 * Copied into Utils.logFileVersion.
	 */
	public static final String LOG_VERSION = "4";
	public static final String LOG_REQUEST = "request";
	public static final String LOG_REACTOR = "reactor";
	public static final String LOG_JDBC = "jdbc";
	public static final String LOG_RESOURCE = "resource";
	public static final String LOG_CRASHPROTECTION = "crashprotection";
	public static final String LOG_CPUTHREAD = "cputhread";
	public static final String LOG_MEMORYSUMMARY = "memorysummary";
	/**
	 * Unlike most names here, this value and the gc- one end with a hyphen.
	 */
	public static final String LOG_MEMORY = "memory-";
	public static final String LOG_OSGI = "osgi";
	public static final String LOG_NOTIFICATION = "notification";
	public static final String LOG_STACKTRACE = "stacktrace";
	public static final String LOG_THREAD_STATE = "thread-state";
	public static final String LOG_GARBAGE_COLLECTION = "gc-";
	public static final String LOG_INSTANCE_MANAGER = "instance-manager";
	public static final String LOG_OBSERVABILITY_AGENT = "observability-agent";
	public static final String LOG_TRANSACTION = "transaction";
	public static final String LOG_CLASSES = "classes";
	public static final String LOG_POINTCUTS = "pointcuts";
	public static final String LOG_CLOUD_STATE = "cloud-state";

	public static final String LOG_OBSERVABILITY_LOG = "plugin-fr-observability-log";
	public static final String LOG_OBSERVABILITY_TRACE = "plugin-fr-observability-trace";
	public static final String LOG_OBSERVABILITY_METRIC = "plugin-fr-observability-metric";

	public static final String LOG_EXCEPTIONS = "fr-exception";

	/**
	 * When allContexts is false this overload matches the one below that takes only a context,
	 * level, message and throwable.
	 */
	public void log(String logContext, boolean allContexts, Level level, String message, Throwable e);
	public void log(String logContext, boolean allContexts, Level level, String message, Throwable e, String fqcn, Long addTenure);
	public void log(String logContext, Level level, String message, Throwable e);
	public void log(Level level, String message, Throwable e);
	public void log(String logContext, Level level, String message);
	public void log(Level level, String message);
	public void log(String logContext, String message);
	public void log(String message);
	public void log(String message, Throwable e);
	public void log(Throwable e);
	public void log(Level level, Throwable e);
	public void setLevel(String logName, Level level);
	public boolean isLoggable(String logContext, Level level);
	public void initLogging(boolean configExists);
	public boolean useNewLoggers();
	public void rotateLogPath();
	public void truncateLogFile(String log);
	public void shutdown();
	/**
	 * Returns nothing, so the tail text is delivered only by appending to the caller's
	 * StringBuffer.
	 */
	public void getLogTail(String log, StringBuffer sb, boolean includeFusionContent);
	public void logFromSource(String logContext, String context, String methodName, String message);
	public void logFromSource(String logContext, String context, String methodName, String message, String fqcn, Long addTenure);
	public File getLogfile(String log);
	public boolean deleteLog(String log);
	public boolean endsNumeric(File f);
	public Object getSystemMutex();

	/**
	 * Utils has static methods of the same names. Its toLogString replaces spaces with '+' and
	 * turns a null or empty string into two quote characters. Its toLogQuotedString wraps a string
	 * that contains quotes in quotes and doubles the inner ones.
	 */
	public String toLogQuotedString(String s);

	public String toLogString(String s);

	public String toLogString(Integer i);

	public String toLogString(Long i);
}
