/*
 * Declares per-line execution timing: callers record the current line, class, path and time
 * between initializeThreadTracker and finishThreadTracker, then read metrics by source file,
 * reset, clear or remove them, record class line numbers, and add or remove a transformer.
 */
package com.valbevan.fusionreactor.plugin.coldfusion.lineperformance;

import java.util.Map;

public interface ILinePerformanceInstrumentation {

	void setCurrentLineNo(Integer lineNo, String className, String path, long nanoTime);

	void initializeThreadTracker();

	void finishThreadTracker(long nanoTime);

	String dump();

	Object[] getSourceFiles();

	Map<Integer, ILineMetric> getLineMetrics(String sourceFile);

	ISourceLineMetrics getSourceLineMetrics(String sourceFile);

	void reset(Object sourceFile);

	void reset();

	void clear();

	void remove(Object sourcePath);

	void classLineNumber(int lineNumber, String className);

	boolean hasTrackedClassLineNumber(int lineNumber, String className);

	void addTransformer();

	void removeTransformer();

	void clearClassCache();

	void setActive(boolean isActive);

}
