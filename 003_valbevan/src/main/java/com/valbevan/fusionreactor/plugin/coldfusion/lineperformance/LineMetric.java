/*
 * Accumulates statistics for one source line: total nanoseconds, counted executions, every track
 * call, and the time of the latest execution.
 */
package com.valbevan.fusionreactor.plugin.coldfusion.lineperformance;

public class LineMetric implements ILineMetric {

	private long lineNumber;
	private long nanoTime;
	private long count;
	private long subcount;
	private long lastLineExecutionNanoTime;
	
	/**
	 * subcount starts equal to count, and the last execution time starts at zero.
	 */
	LineMetric(int lineNumber, long count, long nanoTime) {
		super();
		this.lineNumber = lineNumber;
		this.count = count;
		this.subcount = count;
		this.nanoTime = nanoTime;
		this.lastLineExecutionNanoTime = 0;
	}

	public synchronized long getNanoTime() {
		return nanoTime;
	}

	public long getCount() {
		return count;
	}

	/**
	 * A counted call bumps count and restarts the last time; an uncounted call adds to it.
	 * Example: track(100,true) then track(30,false) gives count 1, subcount 2, nanoTime 130, last
	 * 130.
	 */
	public synchronized void track(long lineExecutionNanoTime, boolean countLine) {
		
		if(countLine) {
			count++;
			this.lastLineExecutionNanoTime = lineExecutionNanoTime;
		} else {
			this.lastLineExecutionNanoTime += lineExecutionNanoTime;
		}
		subcount++;
		nanoTime = nanoTime + lineExecutionNanoTime;
	}
	
	public String toString() {
		// The average divides total time by count, using 1 when count is 0 so no division by zero
		// occurs.
		return "Count:" + count + " Subcount:" + subcount + " Execution Time:" + nanoTime  + " Average:" + (nanoTime/(count!=0 ? count : 1)) + " Last Execution: " + lastLineExecutionNanoTime;
	}

	public long getLastLineExecutionNanoTime() {
		return lastLineExecutionNanoTime;
	}

	public long getLineNumber() {
		return lineNumber;
	}

	public void reset() {
		count = 0;
		subcount = 0;
		nanoTime = 0; 
		lastLineExecutionNanoTime = 0;
	}
}
