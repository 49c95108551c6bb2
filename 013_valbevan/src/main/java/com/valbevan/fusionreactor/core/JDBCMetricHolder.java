/*
 * Records one JDBC statement execution: its text, start and end times, elapsed time, row high
 * watermark, flags and optional stack frames. computeTotalTimeNow derives the total time that
 * qualifiesForStore and qualifiesForLog compare with configured limits. formatStatement prepares
 * the text for display. generateStackTrace captures the current call stack, filtered by the
 * patterns in FusionReactor.jdbcPatterns when they are set.
 */
package com.valbevan.fusionreactor.core;

import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.util.Vector;

public class JDBCMetricHolder implements Serializable {

	String statement = new String();
	long startTime;
	long endTime;
	long queryExecutionElapsedTime;
	int rowHighWatermark = 0;
	boolean isPreparedStatement = false;
	boolean rowLimiterActivated = false;
	boolean okToReformat = true;
	boolean hasStackTrace = false;
	int statementCount = 0;
	/**
	 * -1 means no result set close time was recorded; computeTotalTimeNow then falls back to the
	 * query execution time.
	 */
	long rsCloseTime = -1;
	long rsTotalElapsedTime = 0;

	/**
	 * The full constructor replaces this list with its argument, so that caller's Vector is the
	 * one that generateStackTrace adds frames to.
	 */
	public Vector stackFrames = new Vector();
	String name;

	private long id;

	public JDBCMetricHolder(String statement, long startTime, long endTime,
			long queryExecutionElapsedTime, int rowHighWatermark,
			boolean isPreparedStatement, boolean rowLimiterActivated,
			boolean okToReformat,
			boolean hasStackTrace, int statementCount, long rsCloseTime,
			long rsTotalElapsedTime, Vector stackFrames, String name,
			long id) {
		this.statement = statement;
		this.startTime = startTime;
		this.endTime = endTime;
		this.queryExecutionElapsedTime = queryExecutionElapsedTime;
		this.rowHighWatermark = rowHighWatermark;
		this.isPreparedStatement = isPreparedStatement;
		this.rowLimiterActivated = rowLimiterActivated;
		this.okToReformat = okToReformat;
		this.hasStackTrace = hasStackTrace;
		this.statementCount = statementCount;
		this.rsCloseTime = rsCloseTime;
		this.rsTotalElapsedTime = rsTotalElapsedTime;
		this.stackFrames = stackFrames;
		this.name = name;
		this.id = id;
	}

	private JDBCMetricHolder() {
		// Forbid default constructor
	}

	/**
	 * Only the name is set here. The id stays 0, the statement stays empty and the close time
	 * stays -1.
	 */
	public JDBCMetricHolder(String metric) {
		this.name = metric;
	}

	public long getId() {
		return this.id;
	}

	public String getName() {
		return this.name;
	}

	public String toMetricString() {
		return (this.name + ": " + this.startTime + "," + this.endTime + ","
				+ this.queryExecutionElapsedTime + "," + this.rsCloseTime + ","
				+ rsTotalElapsedTime + "," + this.rowHighWatermark + ","
				+ this.isPreparedStatement + ","
				+ this.rowLimiterActivated + "," + this.statement);
	}

	public long getEndTime() {
		return this.endTime;
	}

	public boolean isPreparedStatement() {
		return this.isPreparedStatement;
	}

	public long getExecutionElapsedTime() {
		return this.queryExecutionElapsedTime;
	}

	public int getRowHighWatermark() {
		return this.rowHighWatermark;
	}

	public boolean isRowLimiterActivated() {
		return this.rowLimiterActivated;
	}

	public Vector getStackFrames() {
		return this.stackFrames;
	}

	public long getStartTime() {
		return this.startTime;
	}

	public String getStatement() {
		return this.statement;
	}

	public long getResultSetCloseTime() {
		return this.rsCloseTime;
	}
	
	public boolean isOkToReformat() {
		return this.okToReformat;
	}

	public long getTotalResultSetElapsedTime() {
		return this.rsTotalElapsedTime;
	}

	public static String formatStatement(String statement, boolean okToReformat) {

		String compressedStatement;

		if (okToReformat) {
			// Every run of whitespace becomes one space, so "select\n\t  a" turns into "select a".
			compressedStatement = statement.replaceAll("\\s+", " ");
		} else {
			compressedStatement = statement;
		}

		// The test is on the original text. If "]][[" appears, all bracket pairs are kept;
		// otherwise every "[[" and "]]" is removed, so "x [[y]]" becomes "x y".
		if (statement.indexOf("]][[") > -1)
			return compressedStatement;
		else
			return compressedStatement.replaceAll("\\[\\[","")
					.replaceAll("\\]\\]", "");
	}

	void computeTotalTimeNow () 
	{
		// With no close time the total equals the execution time. Otherwise it runs from start to
		// close, so start 100 and close 350 give 250.
		if (this.rsCloseTime == -1) {
			this.rsTotalElapsedTime = this.getExecutionElapsedTime();
		} else {
			this.rsTotalElapsedTime = this.rsCloseTime - this.startTime;
		}
	}
	
	public String getPrintableStatement() {
		return JDBCMetricHolder.formatStatement(this.statement,
				this.okToReformat);
	}

	public boolean qualifiesForStore() {
		int jdbcRecorderTimeBar = FusionReactor.configuration.getIntValue(
				"jdbc.runtime.limit", -1);
		// The default of -1 means no limit, so every metric qualifies. Otherwise the total must
		// reach the limit: with a limit of 500, a total of 500 qualifies.
		if (jdbcRecorderTimeBar == -1
				|| this.getTotalResultSetElapsedTime() >= jdbcRecorderTimeBar) {
			return true;
		}
		return false;
	}

	public boolean qualifiesForLog() {
		int jdbcLogTimeBar = FusionReactor.configuration.getIntValue(
				"jdbc.runtime.limit.log", -1);
		// Same rule as qualifiesForStore, but the limit comes from the log setting.
		if (jdbcLogTimeBar == -1
				|| this.getTotalResultSetElapsedTime() >= jdbcLogTimeBar) {
			return true;
		}
		return false;
	}
	
	public void generateStackTrace() {
		// With stack recording turned off nothing is captured and hasStackTrace stays false.
		if (!FusionReactor.jdbcStackRecorderActiveCachedConfig) {
			return;
		}
		
		// Frames that are already present mean a trace was captured before, so a second call adds
		// no duplicates.
		if (this.stackFrames.size() > 0) {
			return;
		}
		
		Exception exception = new Exception();
		StringWriter sw = new StringWriter(4090);
		PrintWriter pw = new PrintWriter(sw);
		exception.printStackTrace(pw);
		// The first printed line is the exception's own header, not a frame, so both loops below
		// start at index 1. trim removes the leading tab and any trailing carriage return.
		String[] lines = sw.toString().split("\n");
		// jdbcPatterns is read while holding the lock on FusionReactor.class.
		synchronized(FusionReactor.class)
		{
			if (FusionReactor.jdbcPatterns == null) {
				for (int i = 1; i < lines.length; i++) {
					this.stackFrames.add(new String(lines[i].trim()));
				}
			} else {
				for (int i = 1; i < lines.length; i++) {
					for (int j = 0; j < FusionReactor.jdbcPatterns.size(); j ++) {
						// A frame is kept when it contains any pattern as a substring. The break
						// adds a frame only once, even if several patterns match it.
						if (lines[i].indexOf(((String) FusionReactor.jdbcPatterns.elementAt(j))) > -1) {
							this.stackFrames.add(new String(lines[i].trim()));
							break;
						}
					}
				}
			}
		}
		
		
		
		// The flag is set even when filtering kept no frames, so it means a capture ran, not that
		// frames exist.
		this.hasStackTrace = true;
	}

	public boolean hasStackTrace() {
		return this.hasStackTrace;
	}
	
}
