/*
 * Draws heap memory as three megabyte series, Max, Allocated and Used, from one of two sources
 * chosen by the parent's getDataSeries. doUsingSampler copies the stored MemoryProbe samples of a
 * ProbeSamplerTask, which is the one-minute or the sixty-minute sampler. doCustom reads the range
 * of the shared memoryUsageHistory queue that getQPositions picks. Both paths give each series a
 * floor of 0 and an axis top taken from the running JVM's maximum heap, and both return the series
 * in the order Max, Allocated, Used.
 */
package com.valbevan.fusionreactor.flexigraph.dp;

import com.valbevan.fusionreactor.core.FusionReactor;
import com.valbevan.fusionreactor.core.ProbeSamplerTask;
import com.valbevan.fusionreactor.core.metricsprocessor.MetricProbe;
import com.valbevan.fusionreactor.core.probe.CompositeMemoryCPUProbe;
import com.valbevan.fusionreactor.core.probe.MemoryProbe;
import com.valbevan.fusionreactor.core.probe.Probe;
import com.valbevan.fusionreactor.flexigraph.FlexiGraphDataSeries;
import com.valbevan.fusionreactor.flexigraph.FlexiGraphIntegerDataSeries;
import com.valbevan.fusionreactor.ui.Layout;

import java.awt.Color;

public final class MemoryHistoryFlexiGraph extends ProbeBasedFlexiGraph {
	/**
	 * Row indexes into the vals array; each row becomes one series.
	 */
	private static final int MAX = 0;
	private static final int ALLOC = 1;
	private static final int USED = 2;

	public MemoryHistoryFlexiGraph(int mode)
	{
		super(-1L, -1L, "Time", "Heap Memory Usage", 1000, null, "MB", mode, false, Layout.frLink("fmemory", ""));
	}

	@Override
	protected FlexiGraphDataSeries[] doUsingSampler(ProbeSamplerTask pst)
	{
		MetricProbe memoryMetrics = pst.getProbe(MemoryProbe.class);

		int vals[][] = null;
		Long labels[] = null;

		// Reading the count and the probe array under one lock on the metric keeps n matched to
		// the probes read.
		synchronized( memoryMetrics )
		{

			int n = memoryMetrics.getNumberOfStoredProbes();
			vals = new int[3][n];
			labels = new Long[n];

			Probe[] probes = memoryMetrics.getStoredProbes();

			MemoryProbe sample = null;
			for ( int i = 0; i < n; i++ )
			{
				sample = (MemoryProbe) probes[i];
				/*sep vals*/
				vals[MAX][i] = (int) (sample.getMaxMemory() / (1024 * 1024));
				vals[ALLOC][i] = (int) (sample.getTotalMemory() / (1024 * 1024));
				vals[USED][i] = (int) (sample.getUsedMemory() / (1024 * 1024));

				// Each label is the probe's capture time converted by getLocalTime, at the same
				// index as its values.
				labels[i] = new Long(TimeBoundedGraphFGDP.getLocalTime(sample.getCaptureTime()));

			}

		}

		FlexiGraphIntegerDataSeries maxMemDs = new FlexiGraphIntegerDataSeries("Max", new Color(238, 238, 238, 128), vals[MAX], labels, null, null, null);
		FlexiGraphIntegerDataSeries allocMemDs = new FlexiGraphIntegerDataSeries("Allocated", new Color(255, 255, 255, 128), vals[ALLOC], labels, null, null, null);
		allocMemDs.setLineColor(new Color(170, 170, 170, 255));
		FlexiGraphIntegerDataSeries usedMemDs = new FlexiGraphIntegerDataSeries("Used", new Color(0, 162, 222, 192), vals[USED], labels, null, null, null);
		usedMemDs.setLineColor(new Color(0, 107, 145, 255));
		maxMemDs.setMin(getMin());
		maxMemDs.setMax(getMax());
		allocMemDs.setMin(getMin());
		allocMemDs.setMax(getMax());
		usedMemDs.setMin(getMin());
		usedMemDs.setMax(getMax());

		return new FlexiGraphIntegerDataSeries[]{maxMemDs, allocMemDs, usedMemDs};
	}

	/**
	 * Synchronized on this graph as well as on the queue, so two doCustom calls on one object do
	 * not overlap.
	 */
	@Override
	protected synchronized FlexiGraphDataSeries[] doCustom()
	{
		synchronized( FusionReactor.memoryUsageHistory )
		{
			/* draw based on capture time, earliest in to last */

			QPositions qp = getQPositions();

			int vals[][] = new int[3][qp.length];
			Long labels[] = new Long[qp.length];

			for ( int i = 0; i < qp.length; i++ )
			{
				CompositeMemoryCPUProbe sample = (CompositeMemoryCPUProbe) FusionReactor.memoryUsageHistory.get(qp.start + i);

				// Each queue entry is cast to CompositeMemoryCPUProbe, and its inner MemoryProbe
				// supplies the three figures, truncated to MB as in doUsingSampler.
				vals[MAX][i] = (int) (sample.getMemoryProbe().getMaxMemory() / (1024 * 1024));
				vals[ALLOC][i] = (int) (sample.getMemoryProbe().getTotalMemory() / (1024 * 1024));
				vals[USED][i] = (int) (sample.getMemoryProbe().getUsedMemory() / (1024 * 1024));

				labels[i] = new Long(TimeBoundedGraphFGDP.getLocalTime(sample.getCaptureTime()));

			}

			FlexiGraphIntegerDataSeries maxMemDs = new FlexiGraphIntegerDataSeries("Max", new Color(238, 238, 238, 128), vals[MAX], labels, null, null, null);
			FlexiGraphIntegerDataSeries allocMemDs = new FlexiGraphIntegerDataSeries("Allocated", new Color(255, 255, 255, 128), vals[ALLOC], labels, null, null, null);
			allocMemDs.setLineColor(new Color(170, 170, 170, 255));
			FlexiGraphIntegerDataSeries usedMemDs = new FlexiGraphIntegerDataSeries("Used", new Color(0, 162, 222, 192), vals[USED], labels, null, null, null);
			usedMemDs.setLineColor(new Color(0, 107, 145, 255));

			maxMemDs.setMin(getMin());
			maxMemDs.setMax(getMax());
			allocMemDs.setMin(getMin());
			allocMemDs.setMax(getMax());
			usedMemDs.setMin(getMin());
			usedMemDs.setMax(getMax());

			return new FlexiGraphIntegerDataSeries[]{maxMemDs, allocMemDs, usedMemDs};

		}
	}


	public long getMin()
	{
		return 0;
	}


	public long getMax()
	{
		// The axis top is Runtime.maxMemory rounded up, so 1,073,741,825 bytes give 1025 MB;
		// truncated points at or below that maximum stay within it.
		return (long) Math.ceil(Runtime.getRuntime().maxMemory() / (double) (1024 * 1024));
	}

}
