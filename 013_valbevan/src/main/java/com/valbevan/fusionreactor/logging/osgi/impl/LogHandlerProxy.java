/*
 * Forwards every ILogHandler call unchanged to the static method of the same shape on LogHandler,
 * returning its result where there is one. The proxy holds no state, so all instances behave alike
 * and share LogHandler's static logging.
 */
package com.valbevan.fusionreactor.logging.osgi.impl;

import com.valbevan.fusionreactor.logging.LogHandler;
import com.valbevan.fusionreactor.logging.osgi.ILogHandler;

import java.io.File;
import java.util.logging.Level;

/**
 * Proxy that passes through all the methods of the OSGi-version of the LogHandler 
 * to the original com.valbevan.fusionreactor.logging.LogHandler methods
 */
public class LogHandlerProxy implements ILogHandler {

	/**
	 * Passes no level, so the level used is whatever LogHandler.log(file, message) chooses.
	 */
	public void log(String file, String message) { LogHandler.log(file, message); }
	/**
	 * The level arrives as a string and is handed on as is; any parsing is left to LogHandler.
	 */
	public void log(String file, String level, String message, String srcClass) { LogHandler.log(file, level, message, srcClass); }
	
	public void log(String file, Level level, String message) { LogHandler.log(file, level, message); }
	public void log(String file, Level level, String message, String srcClass) { LogHandler.log(file, level, message, srcClass);	}
	public void log(String file, Level level, String message, Throwable t) { LogHandler.log(file, level, message, t); }
	
	public boolean isLoggable(String file, java.util.logging.Level l) { return LogHandler.isLoggable(file, l);	}
	
	public File getLogfile(String filename) { return LogHandler.getLogfile(filename); }
	public boolean deleteLog(String filename) {	return LogHandler.deleteLog(filename); }
	/**
	 * The caller's StringBuffer and escapeHtml flag go straight to LogHandler.getLogtail; the
	 * result is read from that buffer.
	 */
	public void getLogtail(String filename, StringBuffer result, boolean escapeHtml) {	LogHandler.getLogtail(filename, result, escapeHtml); }
	public void truncateLogfile(String filename) { LogHandler.truncateLogfile(filename); }
	public void setLevel(String filename, java.util.logging.Level level) { LogHandler.setLevel(filename, level); }
}
