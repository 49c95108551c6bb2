/*
 * Pairs a logger with the FileHandler that LogHandler attached to it. closeLogfile nulls both
 * fields, so an entry with a null handler is already closed.
 */
package com.valbevan.fusionreactor.logging;

import java.util.logging.FileHandler;
import java.util.logging.Logger;

public class LoggerEntry {
	FileHandler logFileHandler;
	Logger logger;
	/**
	 * Set from whether the creating log call passed a non-null level.
	 */
	boolean showLevel;
	
	public LoggerEntry(FileHandler logFileHandler, Logger logger,
			boolean showLevel) {
		this.logFileHandler = logFileHandler;
		this.logger = logger;
		this.showLevel = showLevel;
	}
	
	public FileHandler getLogFileHandler() {
		return logFileHandler;
	}
	
	public void setLogFileHandler(FileHandler logFileHandler) {
		this.logFileHandler = logFileHandler;
	}
	public Logger getLogger() {
		return logger;
	}
	
	public void setLogger(Logger logger) {
		this.logger = logger;
	}
	
	public boolean getShowLevel() {
		return showLevel;
	}
}
