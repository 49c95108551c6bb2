/*
 * Declares a logging service addressed by log name. Callers choose one of the name constants and a
 * java.util.logging Level. They use it to write an entry with an optional Throwable, set that
 * log's level, or ask isLoggable first. The remaining methods expose a shared mutex object, set up
 * logging with the option to keep old logs, and report whether new loggers are used.
 */
package com.valbevan.fusionreactor.capi.log;

import java.util.logging.Level;

public  interface IFusionLoggerService {

	public static final String LOG_REQUEST = "request";
	public static final String LOG_REACTOR = "reactor";
	public static final String LOG_JDBC = "jdbc";
	public static final String LOG_RESOURCE = "resource";
	public static final String LOG_CRASHPROTECTION = "crashprotection";
	public static final String LOG_CPUTHREAD = "cputhread";
	public static final String LOG_MEMORYSUMMARY = "memorysummary";
	public static final String LOG_MEMORY = "memory-";
	public static final String LOG_OSGI = "osgi";

	public static final String LOG_NOTIFICATION = "notification";
	public static final String LOG_STACKTRACE = "stacktrace";

	public abstract void log(String pLogName, Level logLevel, String message, Throwable t);

	public abstract void setLevel( String pLogName, Level logLevel );

	public abstract boolean isLoggable(String pLogName, Level logLevel);

	public abstract Object getSystemMutex();

	public abstract void initLogging(boolean preserveOldLogs);
	
	public abstract boolean useNewLoggers();

}
