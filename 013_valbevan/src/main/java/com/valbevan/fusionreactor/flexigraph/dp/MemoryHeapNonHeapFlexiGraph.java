/*
 * Builds two megabyte series from the shared memoryUsageHistory queue: non-heap alone, and heap
 * plus non-heap. doCustom reads the range given by getQPositions and raises the max field, which
 * getMax turns into the axis top. The sampler path returns null, so data comes only in custom
 * mode.
 */
package com.valbevan.fusionreactor.flexigraph.dp;

import com.valbevan.fusionreactor.core.FusionReactor;
import com.valbevan.fusionreactor.core.ProbeSamplerTask;
import com.valbevan.fusionreactor.core.probe.CompositeMemoryCPUProbe;
import com.valbevan.fusionreactor.core.probe.MemoryMBeanProbe;
import com.valbevan.fusionreactor.flexigraph.FlexiGraphDataSeries;
import com.valbevan.fusionreactor.flexigraph.FlexiGraphIntegerDataSeries;
import com.valbevan.fusionreactor.ui.Layout;

import java.awt.Color;

public class MemoryHeapNonHeapFlexiGraph extends ProbeBasedFlexiGraph {

	private static final int NONHEAP = 0;
	private static final int HEAPANDNONHEAP = 1;
	/**
	 * Largest sum of heap and non-heap maxima, in bytes, seen by this object's doCustom calls; it
	 * never shrinks.
	 */
	private long max = 0;


	public MemoryHeapNonHeapFlexiGraph(int mode)
	{
		super(-1L, -1L, "Time", "Heap/Non Heap Usage", 1000, null, "MB", mode, false, Layout.frLink("fmemoryheapnonheap", ""));

	}


	protected FlexiGraphDataSeries[] doCustom()
	{
		// getQPositions and the indexed reads share one lock, so code synchronizing on the same
		// queue cannot resize it in between.
		synchronized( FusionReactor.memoryUsageHistory )
		{

			/* draw based on capture time, earliest in to last */

			QPositions qp = getQPositions();

			int vals[][] = new int[3][qp.length];
			Long labels[] = new Long[qp.length];

			CompositeMemoryCPUProbe sample = null;
			for ( int i = 0; i < qp.length; i++ )
			{
				sample = (CompositeMemoryCPUProbe) FusionReactor.memoryUsageHistory.get(qp.start + i);

				MemoryMBeanProbe mb = sample.getMemoryMBeanProbe();

				// Without an MBean probe the slot keeps 0 in both rows and a null label.
				if ( mb != null )
				{

					// Integer division truncates to whole MB, so 104,857,600 non-heap bytes plus
					// 209,715,200 heap bytes give 100 and 300.
					vals[NONHEAP][i] = (int) (mb.getNonHeapMemoryUsage().getUsed() / 1048576);
					vals[HEAPANDNONHEAP][i] = (int) ((mb.getNonHeapMemoryUsage().getUsed() + mb.getHeapMemoryUsage().getUsed()) / 1048576);
					labels[i] = new Long(TimeBoundedGraphFGDP.getLocalTime(sample.getCaptureTime()));
					if ( max < (mb.getNonHeapMemoryUsage().getMax() + mb.getHeapMemoryUsage().getMax()) )
					{
						max = (mb.getNonHeapMemoryUsage().getMax() + mb.getHeapMemoryUsage().getMax());
					}
				}
			}

			FlexiGraphIntegerDataSeries nonHeapMemDs = new FlexiGraphIntegerDataSeries("Non Heap", new Color(0, 162, 222, 192), vals[NONHEAP], labels, null, null, null);
			nonHeapMemDs.setLineColor(new Color(0, 107, 145));

			FlexiGraphIntegerDataSeries heapAndNonHeapMemDs = new FlexiGraphIntegerDataSeries("Heap + Non Heap", new Color(0, 192, 252, 192), vals[HEAPANDNONHEAP], labels, null, null, null);
			heapAndNonHeapMemDs.setLineColor(new Color(0, 107, 145));

			nonHeapMemDs.setMin(getMin());
			nonHeapMemDs.setMax(getMax());
			heapAndNonHeapMemDs.setMin(getMin());
			heapAndNonHeapMemDs.setMax(getMax());

			return new FlexiGraphIntegerDataSeries[]{heapAndNonHeapMemDs, nonHeapMemDs};

		}
	}


	@Override
	protected FlexiGraphDataSeries[] doUsingSampler(ProbeSamplerTask pst)
	{
		return null;
	}


	public long getMin()
	{
		return 0;
	}


	public long getMax()
	{
		// Rounds the byte maximum up to whole MB, so one byte over 1024 MB gives 1025.
		return (long) Math.ceil(max / (double) (1024 * 1024));
	}

}
