/*
 * Declares the logging calls offered to OSGi consumers, each keyed by a log file name: writing
 * messages with a Level, a level string or no level, checking loggability, setting the level, and
 * reading, truncating or deleting the file.
 */
package com.valbevan.fusionreactor.logging.osgi;

import java.io.File;
import java.util.logging.Level;

/**
 * OSGi version of the LogHandler
 */
public interface ILogHandler {
		
	public void setLevel(String filename, java.util.logging.Level level);
	public void truncateLogfile(String filename);
	/**
	 * Returns nothing; the tail comes back through the caller-supplied result buffer.
	 */
	public void getLogtail(String filename, StringBuffer result, boolean escapeHtml);
	public boolean deleteLog(String filename);
	public File getLogfile(String filename);
	public boolean isLoggable(String filename, java.util.logging.Level l);
	public void log(String file, Level level, String message, Throwable t);
	public void log(String file, Level level, String message, String srcClass);
	public void log(String file, Level level, String message);
	public void log(String file, String level, String message, String srcClass);
	public void log(String file, String message);	
	
}
