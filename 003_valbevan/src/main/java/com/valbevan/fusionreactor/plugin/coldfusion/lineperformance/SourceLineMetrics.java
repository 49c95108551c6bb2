package com.valbevan.fusionreactor.plugin.coldfusion.lineperformance;

import java.util.AbstractMap;
import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;

public class SourceLineMetrics implements ISourceLineMetrics {

	ConcurrentHashMap<Integer, ILineMetric> sourceLineMap = new ConcurrentHashMap<Integer, ILineMetric>();

	public ILineMetric getLineMetric(int lineNumber) {
		return sourceLineMap.get(lineNumber);
	}

	public ILineMetric putLineMetric(int lineNumber, LineMetric metric) {
		return sourceLineMap.put(lineNumber, metric);
	}

	/**
	 * Builds a fresh snapshot under line 0. For example, counts of 2 and 3 with times of 10 and 20
	 * give a count of 5 and a time of 30.
	 */
	public ILineMetric getTotalMetric() {
		long count = 0;
		long nanoTime = 0;

		for (ILineMetric lineMetric : sourceLineMap.values()) {
			count += lineMetric.getCount();
			nanoTime += lineMetric.getNanoTime();
		}
		return new LineMetric(0, count, nanoTime);
	}

	/* (non-Javadoc)
	 * @see com.valbevan.fusionreactor.plugin.coldfusion.lineperformance.ISourceLineMetrics#getCodeCoverage()
	 */
	public float getCodeCoverage() {
		float covered = 0f;
		for (ILineMetric lineMetric : sourceLineMap.values()) {
			if(lineMetric.getCount() > 0) {
				covered++;
			}
		}
		// An empty map gives 0 instead of NaN. For example, 3 counted lines out of 4 gives 0.75.
		return (sourceLineMap.size() == 0 ? 0 : (covered / (float) sourceLineMap.size()));
	}

	/* (non-Javadoc)
	 * @see com.valbevan.fusionreactor.plugin.coldfusion.lineperformance.ISourceLineMetrics#getCodeCoverageLineCount()
	 */
	public int getCodeCoverageLineCount() {
		int covered = 0;
		for (ILineMetric lineMetric : sourceLineMap.values()) {
			if(lineMetric.getCount() > 0) {
				covered++;
			}
		}
		return covered;
	}
	
	/* (non-Javadoc)
	 * @see com.valbevan.fusionreactor.plugin.coldfusion.lineperformance.ISourceLineMetrics#getTotalLineCount()
	 */
	public int getTotalLineCount() {
		return sourceLineMap.size();
	}

	/**
	 * Lines registered through classLineNumber exist with a count of 0, so they lower coverage
	 * until they run.
	 */
	public void track(int lineNumber, long nanoTime, boolean count) {
		ILineMetric lm = sourceLineMap.get(lineNumber);
		if(lm == null) {
			lm = new LineMetric(lineNumber, 0, 0);
			/**
			 * Handle cases where the cfm line is pre-populated with a class-line map eg. instrumented up to target line
			 * but another thread beats us to add the actual line metric.
			 * Since the pre-population has no actual metric data, we can throw away the class-line-specific data
			 * and replace it with the real value.
			 */
			ILineMetric lmCurrent = sourceLineMap.putIfAbsent(lineNumber, lm);
			if(lmCurrent != null) {
				lm = lmCurrent;
			}
		}
		lm.track(nanoTime, count);
	}

	/* (non-Javadoc)
	 * @see com.valbevan.fusionreactor.plugin.coldfusion.lineperformance.ISourceLineMetrics#getLines()
	 */
	public Object[] getLines() {
		// keySet() is called through AbstractMap so the plain Set signature is used
		Object [] result = ((AbstractMap) sourceLineMap).keySet().toArray();
		// The keys are all Integers, so they sort into line order.
		Arrays.sort(result);
		return result;
	}

	/* (non-Javadoc)
	 * @see com.valbevan.fusionreactor.plugin.coldfusion.lineperformance.ISourceLineMetrics#reset()
	 */
	public void reset() {

		for (ILineMetric lineMetric : sourceLineMap.values()) {
			lineMetric.reset();
		}
	}
}
