package com.valbevan.fusionreactor.plugin.coldfusion.lineperformance;

public interface ISourceLineMetrics {

	ILineMetric getLineMetric(int lineNumber);

	/**
	 * Returns the metric previously stored for the line, or null.
	 */
	ILineMetric putLineMetric(int lineNumber, LineMetric metric);

	ILineMetric getTotalMetric();

	/**
	 * The fraction of tracked lines with a count above zero, from 0 to 1.
	 */
	float getCodeCoverage();
	
	int getCodeCoverageLineCount();
	
	int getTotalLineCount();

	/**
	 * 
	 * @param lineNumber
	 * @param nanoTime
	 * @param count should we treat this a line execution, or just cumulative time
	 */
	void track(int lineNumber, long nanoTime, boolean count);

	Object[] getLines();

	void reset();

}
