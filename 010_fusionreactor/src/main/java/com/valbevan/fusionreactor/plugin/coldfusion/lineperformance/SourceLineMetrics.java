/*
 * Keeps per-line execution counts and times for one source file in a concurrent map keyed by line
 * number, and derives totals and coverage from it. The track method creates an entry the first
 * time a line is seen and then updates it, while the other methods compute their results by
 * iterating the current map values.
 */
package com.valbevan.fusionreactor.plugin.coldfusion.lineperformance;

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

	public ILineMetric getTotalMetric() {
		long count = 0;
		long nanoTime = 0;
		for (ILineMetric lineMetric : sourceLineMap.values()) {
			count += lineMetric.getCount();
			nanoTime += lineMetric.getNanoTime();
		}
		// Line number 0 marks the aggregate entry, whose count and nanoTime are sums over every
		// tracked line.
		return new LineMetric(0, count, nanoTime);
	}

	@Override
	public float getCodeCoverage() {
		float covered = 0.0f;
		for (ILineMetric lineMetric : sourceLineMap.values()) {
			if (lineMetric.getCount() > 0)
				covered++;
		}
		// Coverage is the share of tracked lines with a count above zero, so 3 of 4 lines gives
		// 0.75; an empty map returns 0 instead of dividing 0 by 0.
		return (float)(sourceLineMap.size() == 0 ? 0.0f : covered/(float)sourceLineMap.size());
	}

	@Override
	public int getCodeCoverageLineCount() {
		int covered = 0;
		for (ILineMetric lineMetric : sourceLineMap.values()) {
			if (lineMetric.getCount() > 0)
				covered++;
		}
		return covered;
	}

	@Override
	public int getTotalLineCount() {
		return sourceLineMap.size();
	}

	public void track(int lineNumber, long nanoTime, boolean count) {
		ILineMetric lm = sourceLineMap.get(lineNumber);
		if (lm == null) {
			lm = new LineMetric(lineNumber,0,0);
			// If another thread inserted first, its entry is used so no update is split across two
			// objects.
			ILineMetric lmCurrent = sourceLineMap.putIfAbsent(lineNumber, lm);
			if ( lmCurrent != null )
				lm = lmCurrent;
		}
		lm.track(nanoTime, count);
	}

	public Object[] getLines() {
		Object[] result = sourceLineMap.keySet().toArray();
		// Keys are Integers, so sorting yields ascending line numbers.
		Arrays.sort(result);
		return result;
	}

	/**
	 * Resets each metric in place but keeps the entries, so getTotalLineCount and getLines are
	 * unchanged.
	 */
	public void reset() {
		float covered = 0;
		for (ILineMetric lineMetric : sourceLineMap.values()) {
			lineMetric.reset();
		}
	}
}
