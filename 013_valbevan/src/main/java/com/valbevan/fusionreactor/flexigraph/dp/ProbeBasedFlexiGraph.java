/*
 * Base for graphs that draw memory probe history either from a ProbeSamplerTask or from the shared
 * memoryUsageHistory queue. getDataSeries picks the source by time mode: hour mode uses the
 * sixty-minute sampler, custom mode calls doCustom, and every other mode uses the one-minute
 * sampler. Subclasses that read the queue call getQPositions to choose a start index and count.
 * The mode is fixed in the constructor and also sets the update hint.
 */
package com.valbevan.fusionreactor.flexigraph.dp;

import com.valbevan.fusionreactor.config.ConfigurationDefaults;
import com.valbevan.fusionreactor.core.FusionReactor;
import com.valbevan.fusionreactor.core.ProbeSamplerTask;
import com.valbevan.fusionreactor.core.probe.MemoryProbe;
import com.valbevan.fusionreactor.flexigraph.FlexiGraph;
import com.valbevan.fusionreactor.flexigraph.FlexiGraphDataSeries;

public abstract class ProbeBasedFlexiGraph extends FlexiGraph {

	protected int mode;

	/**
	 * Start index and entry count into memoryUsageHistory; both default to 0, which gives an empty
	 * range for modes that getQPositions does not handle.
	 */
	static class QPositions {
		int start;
		int length;
	}

	public ProbeBasedFlexiGraph(long max, long min, String axisTitle, String axisTitle2, long updateTimeHintMs,
	                            FlexiGraphDataSeries[] dataSeries, String axisUnits, String axisUnits2, int timeMode, boolean stackedGraphs, String linkUrl)
	{
		super(max, min, axisTitle, axisTitle2, updateTimeHintMs, dataSeries, axisUnits, axisUnits2, null, null, null, null, stackedGraphs, linkUrl);
		mode = timeMode;
	}

	public ProbeBasedFlexiGraph(long max, long min, String axisTitle, String axisTitle2, long updateTimeHintMs,
	                            String axisUnits, String axisUnits2, int timeMode, boolean stackedGraphs, String linkUrl)
	{
		super(max, min, axisTitle, axisTitle2, updateTimeHintMs, axisUnits, axisUnits2, null, null, null, null, stackedGraphs, linkUrl);
		mode = timeMode;
	}


	protected QPositions getQPositions()
	{
		QPositions qp = new QPositions();

		if ( mode == TimeBoundedGraphFGDP.MODE_RECENT )
		{
			// Recent mode takes the newest entries, at most 300 and at most the probe.history
			// setting; with 500 entries and a setting of 200, start is 300 and length is 200.
			int datapoints = Math.min(300, FusionReactor.memoryUsageHistory.size());
			if ( datapoints > FusionReactor.configuration.getIntValue("probe.history", ConfigurationDefaults.Q_MEMORY_USAGE_HISTORY) )
			{
				datapoints = FusionReactor.configuration.getIntValue("probe.history", ConfigurationDefaults.Q_MEMORY_USAGE_HISTORY);
			}
			qp.length = datapoints;

			qp.start = FusionReactor.memoryUsageHistory.size() - qp.length;
		} else if ( mode == TimeBoundedGraphFGDP.MODE_CUSTOM )
		{
			//0 to size-1
			qp.length = FusionReactor.memoryUsageHistory.size();
			qp.start = 0;

		} else if ( mode == TimeBoundedGraphFGDP.MODE_MINUTE )
		{
			// walk back from the newest probe to the first one captured at least a minute ago
			long startTime = System.currentTimeMillis() - (60 * 1000);
			qp.length = FusionReactor.memoryUsageHistory.size();
			qp.start = 0;
			// Scanning back from the newest entry, the first one captured a minute or more ago
			// becomes the start. With 100 entries of which 70 to 99 are newer, start is 69 and
			// length is 31. If no entry qualifies, the whole queue is used.
			for ( int i = 0; i < FusionReactor.memoryUsageHistory.size(); i++ )
			{
				int startAt = FusionReactor.memoryUsageHistory.size() - i - 1;
				MemoryProbe mp = ((MemoryProbe) FusionReactor.memoryUsageHistory.get(startAt));
				if ( mp.getCaptureTime() <= startTime )
				{
					qp.start = startAt;
					qp.length = FusionReactor.memoryUsageHistory.size() - qp.start;
					return qp;
				}
			}
		}

		return qp;
	}


	protected int mode()
	{
		return mode;
	}


	public FlexiGraphDataSeries[] getDataSeries()
	{
		if ( mode() == TimeBoundedGraphFGDP.MODE_HOUR )
		{
			return doUsingSampler(FusionReactor.sixtyMinuteProbeSampler);
		} else if ( mode() == TimeBoundedGraphFGDP.MODE_CUSTOM )
		{
			return doCustom();
		} else
		{
			return doUsingSampler(FusionReactor.oneMinuteProbeSampler);

		}
	}


	public long getUpdateTimeHintMs()
	{
		// Hour mode hints a 60-second refresh; every other mode hints one second.
		return mode() == TimeBoundedGraphFGDP.MODE_HOUR ? 60000 : 1000;
	}


	protected abstract FlexiGraphDataSeries[] doCustom();

	protected abstract FlexiGraphDataSeries[] doUsingSampler(ProbeSamplerTask pst);
}
