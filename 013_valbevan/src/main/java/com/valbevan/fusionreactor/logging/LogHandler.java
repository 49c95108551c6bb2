/*
 * Writes named application logs through java.util.logging, with one Logger and FileHandler per
 * name kept in a static map guarded by a shared mutex. The log methods create an entry on first
 * use through configureOneLogger. Its file path and rotation depend on the engine flag read from
 * the FRAM descriptor: the new engine appends to name.log, and the traditional one rotates
 * name-%g.log by size and count. initLogging closes every entry and prepares the log folder.
 * getLogtail, truncateLogfile and deleteLog work on the current file of a name, while
 * fixUpIncomingConfiguration and framDescriptorChanged move logs and reinitialize logging when the
 * engine or log path changes.
 */
package com.valbevan.fusionreactor.logging;

import com.valbevan.fusionreactor.commands.FConfigure;
import com.valbevan.fusionreactor.config.Configuration;
import com.valbevan.fusionreactor.config.ConfigurationHandler;
import com.valbevan.fusionreactor.config.upgrader.ConfigurationVersionConverter__3_4;
import com.valbevan.fusionreactor.core.FusionReactor;
import com.valbevan.fusionreactor.fac.processor.framd.DescriptorLockedException;
import com.valbevan.fusionreactor.fac.processor.framd.FRAMDescriptor;
import com.valbevan.fusionreactor.fac.processor.framd.IFRAMDescriptor;
import com.valbevan.fusionreactor.fac.scheduler.SchedulerTask;
import com.valbevan.fusionreactor.filter.FusionReactorCoreFilter;
import com.valbevan.fusionreactor.ui.Layout;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

public class LogHandler {

	/**
	 * Maps a log name (the prefix) to its LoggerEntry; most methods read and replace entries under
	 * logHandlerMutex.
	 */
	private static Map loggers = new HashMap();
	/**
	 * Lock shared by every method that touches the logger map; getMutex hands it out so a caller
	 * can hold it across several calls.
	 */
	private static Object logHandlerMutex = new Object();

	/** Configuration key denoting whether or not to use the new logging engine. */
	public static final String CK_USE_NEW_LOGGERS = "loggers.new";
	
	/**
	 * Returns an HTML string for the UI specifying whether the current
	 * per-log configuration settings actually apply.
	 */
	public final static String getValueWarningString() {

		// Only the closing mode phrase varies, and useNewLoggers chooses it at call time, so the
		// text follows the current descriptor setting.
		return new StringBuffer().append("The following log settings are only active when using the <b>")
		 .append("Traditional Per-Log Rotation</b>").append(" engine.</b> <a href='")
		 .append(Layout.frHtml("logSettings")).append("'>Click here</a> to change this setting. The mode is currently: ")
		 .append(useNewLoggers() ? "<b>Centralized Log Rotation and Archive" 
		  + "</b> - these settings are ignored."
		  : "<b>Traditional Per-Log Rotation</b> - these settings are active.")
		  .toString();
	}

	/**
	 * Returns whether the system is configured to use the new logging engine (as
	 * opposed to the "Traditional Per-Log Rotation" engine).
	 * 
	 * @return <code>true</code> if the new engine is in effect, <code>false</code>
	 *          if not.
	 */
	public final static boolean useNewLoggers() {

		return FRAMDescriptor.instance().useNewLoggers();

	}
		

	private static LoggerEntry configureOneLogger(Logger logger,
			FileHandler loggerHandler, String prefix, String logLevel,
			boolean showLevel, boolean showDateTime) {
		// Passes a null logSource, so the size and count settings are read under the prefix
		// itself.
		return configureOneLogger(logger, loggerHandler, prefix, logLevel,
				showLevel, showDateTime, null);
	}

	private static LoggerEntry configureOneLogger(Logger logger,
			FileHandler loggerHandler, String prefix, String logLevel,
			boolean showLevel, boolean showDateTime, String logSource) {

		// A non-null logSource only changes which configuration keys supply size and count; the
		// file name and the map key stay the prefix.
		String keyString = (logSource == null) ? prefix : logSource;

		// The per-key size falls back to the global logfile.size, whose default is 10240. The
		// value is in kilobytes, so the default gives 10240 * 1024 = 10485760 bytes per file
		// before rotation; only the traditional engine uses it.
		int size = FusionReactor.configuration.getIntValue(keyString
				+ ".logfile.size", FusionReactor.configuration.getIntValue(
				"logfile.size", 10240)) * 1024;

		// Number of rotated files to keep: the per-key value, then the global value, then 5. Only
		// the traditional engine uses it.
		int count = FusionReactor.configuration.getIntValue(keyString
				+ ".logfile.count", FusionReactor.configuration.getIntValue(
				"logfile.count", 5));

		if (logger == null) {
			// Loggers are named com.valbevan.fusionreactor.logging.<prefix>, which is the same
			// name that log() later looks up in LogManager.
			logger = Logger
					.getLogger("com.valbevan.fusionreactor.logging." + prefix);
		}

		String logfile;
		
		// The new engine appends to a single file, name.log. The traditional engine gives
		// FileHandler the %g generation pattern, so name-0.log is the file being written and older
		// files carry higher numbers.
		if (useNewLoggers()) {
			
			logfile = getLogfile(prefix, ".log");

		} else {
			
			logfile = getLogfile(prefix, "-%g.log");
			
		}


		// A null logLevel reads the active flag (per prefix, then global, default true) to pick
		// INFO or OFF. DEBUG gives FINEST and INFO gives INFO, case-insensitive. Any other string
		// leaves OFF, so nothing is logged.
		Level level = Level.OFF;

		if (logLevel == null) {
			boolean activeFlag = FusionReactor.configuration.getBooleanValue(
					prefix + ".logfile.active", FusionReactor.configuration
							.getBooleanValue("logfile.active", true));
			level = (activeFlag) ? Level.INFO : Level.OFF;
		} else if (logLevel.compareToIgnoreCase("DEBUG") == 0) {
			level = Level.FINEST;
		} else if (logLevel.compareToIgnoreCase("INFO") == 0) {
			level = Level.INFO;
		}

		synchronized (logHandlerMutex) {
			try {

				// A new handler is built only when the caller passes none; every caller in this
				// class passes null.
				if (loggerHandler == null) {

					if (useNewLoggers()) {

						loggerHandler = new FileHandler(logfile, true);
						
					} else {

						// Rotates once the current file exceeds size bytes and keeps count
						// generations; the true flag appends to any existing file.
						loggerHandler = new FileHandler(logfile, size, count, true);
						
					}
					
					loggerHandler.setFormatter(new LogFormatter(showDateTime,
							showLevel));
					logger.addHandler(loggerHandler);
					// Turning off parent handlers sends records only to this file and keeps them
					// out of the root logger's handlers.
					logger.setUseParentHandlers(false);
				} else {
					System.err.println("LogHandler is null?");
				}

				logger.setLevel(level);
				LoggerEntry loggerEntry = new LoggerEntry(loggerHandler, logger,
						showLevel);
				// Replaces any earlier entry for the prefix without closing that entry's handler;
				// log() closes the old handler itself before it calls here.
				loggers.put(prefix, loggerEntry);
				return loggerEntry;
			} catch (SecurityException sEx) {
				com.valbevan.fusionreactor.filter.FusionReactorCoreFilter.log(
						"Could not configure FusionReactor logger: ", sEx);
			} catch (java.io.IOException ioEx) {
				com.valbevan.fusionreactor.filter.FusionReactorCoreFilter.log(
						"Could not configure FusionReactor logger: ", ioEx);
			}

			// Reached only after a SecurityException or IOException; every caller treats null as a
			// reason to drop the record.
			return null;
		}
	}

	public static void log(String filename, String text) {

		log(filename, (Level) null, text);
	}

	public static void log(String filename, String type, String text,
			String logSource) {
		// A null type logs at INFO. INFO and INFORMATION map to INFO, WARN and WARNING to WARNING,
		// and ERROR and SEVERE to SEVERE, all case-insensitive. Any other type, such as DEBUG,
		// writes nothing.
		if ((type == null)) {
			log(filename, (Level) null, text, logSource);
		} else if (type != null
				&& (!type.equalsIgnoreCase("INFORMATION") && !type
						.equalsIgnoreCase("INFO"))) {
			if ((type.equalsIgnoreCase("WARNING") || type
					.equalsIgnoreCase("WARN"))) {
				log(filename, Level.WARNING, text, logSource);
			} else if ((type.equalsIgnoreCase("ERROR") || type
					.equalsIgnoreCase("SEVERE"))) {
				log(filename, Level.SEVERE, text, logSource);
			}
		} else {
			log(filename, Level.INFO, text, logSource);
		}
	}

	public static void closeLogfile(LoggerEntry logEntry) {
		// Detaches and closes the handler and then nulls both fields, so a second call on the same
		// entry does nothing. The entry itself stays in whatever map holds it.
		if (logEntry == null)
			return;

		if (logEntry.getLogFileHandler() != null) {
			logEntry.getLogger().removeHandler(logEntry.getLogFileHandler());
			logEntry.getLogFileHandler().close();
			logEntry.setLogFileHandler(null);
			logEntry.setLogger(null);
		}
	}

	public static void initLogging(boolean reopenLogfiles) {
		synchronized (logHandlerMutex) {
			
			// When no logpath is set, builds install_location/instance/<name>/log/<timestamp from
			// SchedulerTask.sdf>, stores it and saves the configuration. A failed save is only
			// printed.
			if(FusionReactor.configuration.getStringValue("logpath") == null) {
				System.err.println("Setting up new log folder.");
			    String logpath = FusionReactor.configuration.getStringValue("install_location") + "/instance/" + FusionReactor.configuration.getStringValue("name") + "/log/" + SchedulerTask.sdf.format(new Date());
			    // mkdir creates only the last folder; the mkdirs call below creates any missing
			    // parents.
			    new File(logpath).mkdir();
			    FusionReactor.configuration.setValue("logpath", logpath);
			    try {
					ConfigurationHandler.save(FusionReactor.configuration, FusionReactor.configuration.getFile());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			File logarea = new File(FusionReactor.configuration.getStringValue("logpath"));

			if (!logarea.exists()) {
				logarea.mkdirs();
			}

			// Swaps in an empty map and then closes every old entry, so later log calls rebuild
			// their loggers with the current path and engine.
			Map oldLoggers = loggers;
			loggers = new HashMap();
			Iterator iter = oldLoggers.entrySet().iterator();
			LoggerEntry logEntry;

			while (iter.hasNext()) {
				Map.Entry entry = (Map.Entry) iter.next();

				logEntry = (LoggerEntry) entry.getValue();
				closeLogfile(logEntry);
			}

			oldLoggers.clear();

			// Uses FINEST when the DEBUGLOG system property is true or logging.level is exactly
			// DEBUG (case-sensitive), and INFO otherwise. setLevel affects the reactor entry only
			// if it is in the map at that point.
			if (!Boolean.getBoolean("DEBUGLOG")
					&& !FusionReactor.configuration.getStringValue(
							"logging.level", "INFO").equals("DEBUG")) {
				FusionReactor.log("Setting log level INFO");
				setLevel("reactor", Level.INFO);
			} else {
				FusionReactor.log("Setting log level FINEST");
				setLevel("reactor", Level.FINEST);
			}
		}
	}

	private static String getLogfile(String name, String sfx) {
		// A configuration value stored under the name itself overrides the file name, and then no
		// suffix is added. For example, with logpath /var/fr and no override, ("reactor",
		// "-%g.log") gives /var/fr/reactor-%g.log.
		String logfile = FusionReactor.configuration.getStringValue(name);
		if (logfile == null) {
			return FusionReactor.configuration.getStringValue("logpath") + "/"
					+ name + sfx;
		}
		return FusionReactor.configuration.getStringValue("logpath") + "/"
				+ logfile;
	}

	@SuppressWarnings("resource")
	public static void getLogtail(String key, StringBuffer response,
			boolean escapeHtml) {
		
		String logfile = (useNewLoggers()) ? getLogfile(key, ".log") : getLogfile(key, "-0.log");
		
		String bofMarker = "--- Beginning Of File ---";

		int dumpsize;
		// Keys starting with reactor use the global logfile.dumpsize; other keys use
		// key.logfile.dumpsize. Both default to 128 KB, which is 131072 bytes.
		if (key.startsWith("reactor")) {

			dumpsize = FusionReactor.configuration.getIntValue(
					"logfile.dumpsize", 128) * 1024;
		} else {
			
			dumpsize = FusionReactor.configuration.getIntValue(
					key + ".logfile.dumpsize", 128) * 1024;
		}

		try {
			byte[] buffer = new byte[4096];
			RandomAccessFile raFile = new RandomAccessFile(logfile, "r");
			// Reading starts dumpsize bytes before the end: a 300 KB file with the default 128 KB
			// starts at byte 172 * 1024. A file shorter than dumpsize is read whole and prefixed
			// with the beginning-of-file marker.
			long seekPos = raFile.length() - dumpsize;
			if (seekPos < 0) {
				seekPos = 0;
				response.append(bofMarker);
				response.append(System.getProperty("line.separator"));
			}
			raFile.seek(seekPos);
			int c;
			while ((c = raFile.read(buffer)) > 0) {
				// Each chunk of up to 4096 bytes is decoded with the platform default charset and,
				// when requested, HTML-escaped on its own.
				String content = new String(buffer, 0, c);
				response.append((escapeHtml ? Layout.htmlEscape(content)
						: content));
			}
			raFile.close();

			// After a mid-file seek the first line read is partial. If the caller's buffer already
			// holds the <pre><span class='trace'> marker, the text from just after the marker up
			// to and including the first newline is deleted from that same buffer.
			if (seekPos != 0) {

				String markerString = "<pre><span class='trace'>";
				int searchFrom = response.indexOf(markerString);

				if (searchFrom != -1) {

					searchFrom += markerString.length();
					if (searchFrom <= response.length()) {
						int firstNL = response.substring(searchFrom)
								.indexOf('\n');
						if (firstNL != -1) {

							response = response.delete(searchFrom, searchFrom
									+ firstNL + 1);
						}
					}
				}
			}
		} catch (java.io.FileNotFoundException fnfEx) {

			// A missing file is reported as an empty log rather than as an error.
			response.append(System.getProperty("line.separator"));
			response
					.append("<i><font color='#888888'>Logfile is empty.</font></i>");
		} catch (java.io.IOException ioEx) {

			response.append(System.getProperty("line.separator"));
			response
					.append("IOException occurred while trying to dump the log: ");
			response.append(ioEx.getMessage());
		} catch (Exception ex) {
			response.append(System.getProperty("line.separator"));
			response.append(ex.getMessage());
			response.append(System.getProperty("line.separator"));
			StringWriter sw = new StringWriter();
			ex.printStackTrace(new PrintWriter(sw));
			response.append(sw.getBuffer());
		}
	}

	/**
	 * Truncates the specified logfile.
	 * 
	 * @param key Logfile key.
	 */
	@SuppressWarnings("unchecked")
	public static void truncateLogfile(String key) {
		
		if (key == null) return;

		synchronized (logHandlerMutex) {

			// Close the file handler and drop the logger entry.
			LoggerEntry loggerEntry = (LoggerEntry) loggers.get(key);
			if (loggerEntry != null) {
				// The handler is closed here. closeLogfile then detaches it from the logger and
				// nulls the entry's fields before the entry is removed from the map.
				FileHandler logFileHandler = loggerEntry.getLogFileHandler();

				if (logFileHandler != null) {
					logFileHandler.close();
					logFileHandler = null;
				}
				closeLogfile((LoggerEntry) loggers.get(key));
				loggers.remove(key);
			}

			// Delete the log file.
			File logFile = (useNewLoggers()) ? new File(getLogfile(key, ".log")) : new File(getLogfile(key, "-0.log"));
			// Only the current file (.log or -0.log) is deleted, and older generations stay. The
			// next log call for the key creates a new entry and file.
			logFile.delete();
		}
	}

	public static void setLevel(String key, Level level) {
		synchronized (logHandlerMutex) {
			LoggerEntry loggerEntry = (LoggerEntry) loggers.get(key);
			// Does nothing for a name that has no entry yet; the level is not remembered for a
			// later entry.
			if (loggerEntry != null) {
				loggerEntry.logger.setLevel(level);
			}
		}
	}

	public static void log(String filename, Level level, String text) {
		log(filename, level, text, (String) null);
	}

	@SuppressWarnings("restriction")
	public static void log(String filename, Level level, String text,
			String logSource) {

		try {
			LoggerEntry loggerEntry;

			// A null name or null text is dropped silently.
			if (filename == null || text == null) {
				return;
			}

			synchronized (logHandlerMutex) {
				loggerEntry = (LoggerEntry) loggers.get(filename);
				// If the entry exists but LogManager no longer knows the logger name, the entry's
				// logger is registered with LogManager again.
				if (loggerEntry != null	&& LogManager.getLogManager().getLogger(
						"com.valbevan.fusionreactor.logging." + filename) == null) {
					LogManager.getLogManager().addLogger(loggerEntry.getLogger());
				}

                // The entry is rebuilt when it is missing, still unknown to LogManager, or has no
                // handlers, and the old handler is closed first. The rebuilt logger always gets
                // level INFO, and showLevel is true only when a level was passed.
                if (loggerEntry == null ||
                    LogManager.getLogManager().getLogger(
                        "com.valbevan.fusionreactor.logging." + filename) == null ||
                    (LogManager.getLogManager().getLogger("com.valbevan.fusionreactor.logging." +
                        filename).getHandlers() == null) ||
                    (LogManager.getLogManager().getLogger("com.valbevan.fusionreactor.logging." +
                        filename).getHandlers().length == 0)) {
					if (loggerEntry != null && loggerEntry.getLogFileHandler() != null)
						loggerEntry.getLogFileHandler().close();
					
					loggerEntry = configureOneLogger(null, null, filename, "INFO", (level != null), true, logSource);
					
					if (loggerEntry == null)
						return;
				}
			}

			// The record is written outside the lock; a null level is written as INFO.
			if (level == null) {
				loggerEntry.getLogger().log(Level.INFO, text);
			} else {
				loggerEntry.getLogger().log(level, text);
			}
		} catch (Exception e) {
			System.err.println(e.toString());
		}
	}

	public static void log(String filename, Level level, String text,
			Throwable throwable) {

		try {
			LoggerEntry loggerEntry;

			if (filename == null || text == null) {
				return;
			}

			synchronized (logHandlerMutex) {
				loggerEntry = (LoggerEntry) loggers.get(filename);
				// Unlike the four-argument variant, this one only creates a missing entry and does
				// not check LogManager registration or handlers.
				if (loggerEntry == null) {
					loggerEntry = configureOneLogger(null, null, filename,
							"INFO", (level != null), true);
					if (loggerEntry == null)
						return;
				}
			}

			if (level == null) {
				loggerEntry.getLogger().log(Level.INFO, text, throwable);
			} else {
				loggerEntry.getLogger().log(level, text, throwable);
			}

			// A non-null throwable produces a second record whose message is the printed stack
			// trace, so each such call writes two records.
			if (throwable != null) {
				StringWriter sw = new StringWriter();
				throwable.printStackTrace(new PrintWriter(sw));
				loggerEntry.getLogger().log((level == null ? Level.INFO : level),
						sw.toString(), throwable);
			}
		} catch (Exception e) {
			System.err.println(e.toString());
		}
	}

	public static Object getMutex() {
		return logHandlerMutex;
	}

	public static boolean isLoggable(String filename, Level level) {
		if (filename == null || level == null) {
			return false;
		}

		synchronized (logHandlerMutex) {
			LoggerEntry loggerEntry = (LoggerEntry) loggers.get(filename);
			// Side effect: a name without an entry gets one, which opens its log file, before the
			// level is checked.
			if (loggerEntry == null) {
				loggerEntry = configureOneLogger(null, null, filename, "INFO",
						(level != null), true);
				if (loggerEntry == null)
					return false;
			}

			return loggerEntry.getLogger().isLoggable(level);
		}
	}

    /**
	 * Returns whether the specified log folder meets the following criteria:
	 * <ul>
	 * <li>Name consists only of digits (e.g. "1011", "01", "124250")</li>
	 * <li>Is located in the following path: 
	 * "/&lt;installation-root&gt;/instance/&lt;instance-name&gt;/log/&lt;generic-name&gt;".</li>
	 * </ul>
	 * 
	 * @param logFolder Log folder to check.
	 * @return <code>true</code> if it meets the above criteria, <code>false</code> if not.
	 */
	public static boolean logIsInNormalPosition(File logFolder) {
		
		// Requires both conditions: the folder name is digits only (an empty name also matches the
		// * pattern), and the parent path passes checkPathEndsWith with log, the instance name and
		// instance.
		return (logFolder.getName().matches("[0-9]*") 
		 && ConfigurationVersionConverter__3_4.checkPathEndsWith(logFolder.getParentFile(), 
			new String[ ] { "log", FusionReactor.configuration.getStringValue("name"), "instance" } ));		
	}

	private static DateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
	
	/**
	 * Returns whether the name of the specified file consists only of digits.
	 * 
	 * @param file File to check.
	 * @return <code>true</code> if the name is numeric, <code>false</code> if not.
	 */
	private static boolean endsNumeric(File file) {
		
		String endStr = "[0-9]*";
		
		// The pattern must match the whole name; because of *, an empty name also counts as
		// numeric.
		return file.getName().matches(endStr);
	}
	
	/**
	 * Checks and applies the log path and log engine settings from the incoming configuration.
	 * 
	 * If the log path or the log engine changes, the logs are moved and the log paths in the
	 * incoming configuration are fixed up accordingly.
	 * 
	 * @param current The current configuration.
	 * @param newConfig The incoming (i.e. new) configuration.
	 */
	public static void fixUpIncomingConfiguration(Configuration current, Configuration newConfig) {

		boolean logpathChange = false;
		boolean useNewLoggers;

		if (current.getStringValue("logpath") != null) {

			File oldp = new File(current.getStringValue("logpath"));
			File newp = new File(newConfig.getStringValue("logpath"));

			// A relative new path is resolved under install_location/instance/<name>/ and written
			// back, so log becomes <install>/instance/<name>/log.
			if (!newp.isAbsolute())	{

				newp = new File(FusionReactor.configuration.getStringValue("install_location") 
				  + "/instance/" + newConfig.getStringValue("name") + "/", newp.getPath());
				
				newConfig.setValue("logpath", newp.toString());
			}
			
			// Trailing numeric folders are stripped before comparing, so /fr/log/1011 and
			// /fr/log/1200 count as the same path. Only a change of the parent folder counts as a
			// move.
			oldp = (endsNumeric(oldp)) ? oldp.getParentFile() : oldp;
			newp = (endsNumeric(newp)) ? newp.getParentFile() : newp;

			logpathChange = (!oldp.equals(newp));

		} else {

			// If the current configuration has no logpath, the path always counts as changed.
			logpathChange = true;

		}

		IFRAMDescriptor fram = FRAMDescriptor.instance();
		
		// Uses the engine flag from the incoming configuration when present, and otherwise the
		// cached value.
		if (newConfig.getStringValue(CK_USE_NEW_LOGGERS) != null) {
			
			useNewLoggers = newConfig.getBooleanValue(CK_USE_NEW_LOGGERS, false);
			
		} else {
			
			useNewLoggers = currentUseNewLoggers;
		}

		// The cache is updated before the descriptor, so framDescriptorChanged, which compares the
		// cache with the descriptor, finds no difference. A locked descriptor is only printed, and
		// the logs are still upgraded.
		if (fram.useNewLoggers() != useNewLoggers || logpathChange) {
			
			try {
				currentUseNewLoggers = useNewLoggers;
				fram.setUseNewLoggers(useNewLoggers);
			} catch (DescriptorLockedException e) {
				e.printStackTrace();
			}

		    ConfigurationVersionConverter__3_4.upgradeLogs(current, newConfig, false, useNewLoggers);
			
		} else {
			
			// Without a change the incoming configuration keeps the current logpath, which
			// replaces any rewrite made above.
			newConfig.setValue("logpath", current.getStringValue("logpath"));
			
		}

		// The engine flag is removed, so it is never kept in the stored configuration.
		newConfig.removeKey(CK_USE_NEW_LOGGERS);
	}
	
	/**
	 * Engine flag as last applied here; it is read from the descriptor when the class loads.
	 */
	static boolean currentUseNewLoggers = FRAMDescriptor.instance().useNewLoggers();
	
	/**
	 * Reacts to a change of the log engine setting in the FRAM descriptor by
	 * upgrading the logs, saving the configuration and reinitializing logging.
	 */
	public static void framDescriptorChanged() {
		
		IFRAMDescriptor descriptor = FRAMDescriptor.instance();
		
		// Acts only when the descriptor differs from the cached flag.
		if (currentUseNewLoggers != descriptor.useNewLoggers()) {
			
			// The flag is in the configuration only while upgradeLogs runs, and it is removed
			// before saving.
			FusionReactor.configuration.setValue(CK_USE_NEW_LOGGERS, 
					String.valueOf(descriptor.useNewLoggers()));
			
			ConfigurationVersionConverter__3_4.upgradeLogs(FusionReactor.configuration, FusionReactor.configuration, false, descriptor.useNewLoggers());
			
			FusionReactor.configuration.removeKey(CK_USE_NEW_LOGGERS);
						
			try {
				
				FConfigure.saveNewConfiguration(FusionReactor.configuration, FusionReactor.configuration, 
						"LogHandler FRAM Change Watcher (log engine)");
				
			} catch (Exception e) {

				e.printStackTrace();
				
			}

			// Closes all entries so the next log calls reopen files in the new engine's layout.
			initLogging(true);
			
		}
		
		// Updated on every call, including when nothing changed.
		currentUseNewLoggers = descriptor.useNewLoggers();
	
	}

	public static File getLogfile(String key) {
		synchronized (logHandlerMutex) {
			// Path of the file currently written for the key: .log for the new engine and -0.log
			// for the traditional one.
			String logfile = LogHandler.useNewLoggers() ? LogHandler
					.getLogfile(key, ".log") : LogHandler.getLogfile(key,
					"-0.log");
			return new File(logfile);
		}
	}

	public static boolean deleteLog(String key) {
		truncateLogfile(key);
		// Returns true once truncation has left no current file, and false if the delete did not
		// take effect.
		if(LogHandler.getLogfile(key).exists()) {
			return false;
		}
		return true;
		
	}

	public static void shutdown() {
		// Closes each entry's handler, then flushes and closes every handler on its logger, and
		// clears the map. It finally does the same for every logger LogManager knows, including
		// loggers not created here.
		Iterator i = loggers.values().iterator();
		while (i.hasNext()) {
			LoggerEntry le = (LoggerEntry) i.next();
			le.getLogFileHandler().close();
			if(le.getLogger().getHandlers() != null) {
				for (int j = 0; j < le.getLogger().getHandlers().length; j++) {
					le.getLogger().getHandlers()[j].flush();
					le.getLogger().getHandlers()[j].close();
				}
			}
		}
		loggers.clear();
		
		Enumeration e = LogManager.getLogManager().getLoggerNames();
	    while(e.hasMoreElements()) {
	      String name = (String)e.nextElement();
	      Logger l = LogManager.getLogManager().getLogger(name);
	      if(l == null) continue;
	      if(l.getHandlers() == null) continue;
	      for (int j = 0; j < l.getHandlers().length; j++) {
				l.getHandlers()[j].flush();
				l.getHandlers()[j].close();
			}
	    }
	}
}
