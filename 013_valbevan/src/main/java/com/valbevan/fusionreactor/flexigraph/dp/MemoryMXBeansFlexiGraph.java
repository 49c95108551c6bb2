/*
 * Draws one memory pool, picked by name, as Max, Committed and Usage series in megabytes from the
 * shared memoryUsageHistory queue. doCustom reads the range from getQPositions and looks the pool
 * up in each sample's MBean probe. It also raises the max field, which getMax uses for the axis
 * top. The sampler path returns null, so only custom mode yields data.
 */
package com.valbevan.fusionreactor.flexigraph.dp;

import com.valbevan.fusionreactor.core.FusionReactor;
import com.valbevan.fusionreactor.core.ProbeSamplerTask;
import com.valbevan.fusionreactor.core.probe.CompositeMemoryCPUProbe;
import com.valbevan.fusionreactor.core.probe.MemoryPool;
import com.valbevan.fusionreactor.flexigraph.FlexiGraphDataSeries;
import com.valbevan.fusionreactor.flexigraph.FlexiGraphIntegerDataSeries;
import com.valbevan.fusionreactor.ui.Layout;

import java.awt.Color;

public class MemoryMXBeansFlexiGraph extends ProbeBasedFlexiGraph {

	private static final int MAX = 0;
	private static final int COMMITTED = 1;
	private static final int USAGE = 2;
	/**
	 * Key into each sample's memory pool map; it also forms the second axis title.
	 */
	private String name;
	/**
	 * Largest pool maximum in bytes seen by this object's doCustom calls; it never shrinks.
	 */
	private long max;

	public MemoryMXBeansFlexiGraph(int mode, String name)
	{
		super(-1L, -1L, "Time", name + " Usage", 1000, null, "MB", mode, false, Layout.frLink("fmemorymxbeans", ""));
		this.name = name;
	}

	@Override
	protected FlexiGraphDataSeries[] doCustom()
	{
		synchronized( FusionReactor.memoryUsageHistory )
		{
			QPositions qp = getQPositions();

			int vals[][] = new int[3][qp.length];
			Long labels[] = new Long[qp.length];

			CompositeMemoryCPUProbe sample = null;
			for ( int i = 0; i < qp.length; i++ )
			{
				sample = (CompositeMemoryCPUProbe) FusionReactor.memoryUsageHistory.get(qp.start + i);

				// A sample without an MBean probe, or whose pool map lacks this name, leaves 0
				// values and a null label in its slot.
				if ( sample.getMemoryMBeanProbe() != null )
				{
					MemoryPool mp = ((MemoryPool) (sample.getMemoryMBeanProbe().getMemoryPools().get(name)));
					if ( mp == null )
					{
						continue;
					}

					// Math.round gives the nearest MB rather than truncating, so 1,572,864 bytes
					// (1.5 MB) become 2.
					vals[MAX][i] = (int) Math.round((mp.getUsage().getMax() / (double) (1024 * 1024)));
					vals[USAGE][i] = (int) Math.round((mp.getUsage().getUsed() / (double) (1024 * 1024)));
					vals[COMMITTED][i] = (int) Math.round((mp.getUsage().getCommitted() / (double) (1024 * 1024)));
					if ( max < mp.getUsage().getMax() )
					{
						max = mp.getUsage().getMax();
					}

					labels[i] = new Long(TimeBoundedGraphFGDP.getLocalTime(sample.getCaptureTime()));
				}
			}

			FlexiGraphIntegerDataSeries maxMemDs = new FlexiGraphIntegerDataSeries("Max", new Color(238, 238, 238, 128), vals[MAX], labels, null, null, null);
			FlexiGraphIntegerDataSeries usageMemDs = new FlexiGraphIntegerDataSeries("Usage", new Color(0, 162, 222, 192), vals[USAGE], labels, null, null, null);
			usageMemDs.setLineColor(new Color(0, 107, 145, 255));
			FlexiGraphIntegerDataSeries committedMemDs = new FlexiGraphIntegerDataSeries("Committed", new Color(255, 255, 255, 128), vals[COMMITTED], labels, null, null, null);
			committedMemDs.setLineColor(new Color(170, 170, 170, 255));

			maxMemDs.setMin(getMin());
			maxMemDs.setMax(getMax());
			usageMemDs.setMin(getMin());
			usageMemDs.setMax(getMax());
			committedMemDs.setMin(getMin());
			committedMemDs.setMax(getMax());

			// The series go out as Max, Committed, Usage, which differs from the row order set by
			// the index constants.
			return new FlexiGraphIntegerDataSeries[]{maxMemDs, committedMemDs, usageMemDs};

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
		return (long) Math.ceil(max / (double) (1024 * 1024));
	}

}
