package com.valbevan.fusionreactor.plugin.coldfusion.lineperformance;

public interface ISourceManager {

	Object[] getSourceFiles();

	/**
	 * A linear scan over the keys, which matches a direct containsKey on sourceMap.
	 */
	boolean hasFileBeenProfiled(String sourceFile);

	ISourceLineMetrics getSourceLineMetrics(String sourceFile);

	/**
	 * Returns 0 for a file that has not been tracked.
	 */
	float getCodeCoverage(String sourceFile);

	/**
	 * 
	 * @param className
	 * @param sourceFile
	 * @param lineNumber
	 * @param nanoTime
	 * @param count should we treat this a line execution, or just cumulative time
	 */
	void track(String className, String sourceFile, int lineNumber, long nanoTime, boolean count);

	void clear();

	void reset(Object sourcePath);

	/**
	 * Zeroes the metrics but keeps the files and lines registered.
	 */
	void reset();

	void remove(Object sourcePath);

	void classLineNumber(int lineNumber, String className);

	boolean hasTrackedClassLineNumber(int lineNumber, String className);

}
