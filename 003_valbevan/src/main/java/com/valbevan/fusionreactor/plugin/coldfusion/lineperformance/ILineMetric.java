package com.valbevan.fusionreactor.plugin.coldfusion.lineperformance;

public interface ILineMetric {

	/**
	 * Cumulative nanoseconds across every tracked execution.
	 */
	long getNanoTime();
	long getCount();
	
	/**
	 * 
	 * @param nanoTime
	 * @param countLine whether this will be used to update the line count value - normally not set for subsequent transactions within a thread
	 */
	void track(long nanoTime, boolean countLine);
	/**
	 * With countLine false, time is added to the last execution instead of replacing it.
	 */
	long getLastLineExecutionNanoTime();
	long getLineNumber();
	void reset();
}
