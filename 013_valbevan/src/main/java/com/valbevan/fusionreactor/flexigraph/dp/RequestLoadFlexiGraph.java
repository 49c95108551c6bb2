/*
 * Builds the two data series of the request activity graph: completed requests per second and
 * active requests, each point labelled with its capture time shifted to local time. doCustom reads
 * them from the shared memory usage history over the window given by getQPositions, while
 * doUsingSampler reads them from the request probes stored by a sampler task.
 */
package com.valbevan.fusionreactor.flexigraph.dp;

import com.valbevan.fusionreactor.core.FusionReactor;
import com.valbevan.fusionreactor.core.ProbeSamplerTask;
import com.valbevan.fusionreactor.core.metricsprocessor.MetricProbe;
import com.valbevan.fusionreactor.core.probe.CompositeMemoryCPUProbe;
import com.valbevan.fusionreactor.core.probe.Probe;
import com.valbevan.fusionreactor.core.probe.RequestProbe;
import com.valbevan.fusionreactor.flexigraph.FlexiGraph;
import com.valbevan.fusionreactor.flexigraph.FlexiGraphDataSeries;
import com.valbevan.fusionreactor.flexigraph.FlexiGraphFloatDataSeries;
import com.valbevan.fusionreactor.flexigraph.FlexiGraphIntegerDataSeries;
import com.valbevan.fusionreactor.ui.Layout;

import java.awt.Color;

public class RequestLoadFlexiGraph extends ProbeBasedFlexiGraph {
    private FlexiGraph fg;
    
    private static final String GRAPH_KEY = "RQ_COMPLETED";

    /**
     * Passes the parent the axis titles, the reqs/sec unit, the given mode and a link to the
     * request load page.
     */
    public RequestLoadFlexiGraph(int mode) {
        super(
                -1, 
                -1,
                "Time",
                "Request Activity",
                1000,
                null,
                "reqs/sec",
                mode,
                false,
                Layout.frLink("frequestload", "")
            );
    }

    public FlexiGraph getFlexiGraph() {
        return this.fg;
    }
    
    
    /* (non-Javadoc)
     * @see com.valbevan.fusionreactor.flexigraph.dp.ProbeBasedFlexiGraph#doCustom()
     */
    protected FlexiGraphDataSeries[] doCustom() {
        // Locks the shared history so that no other thread changes it while the window is read by
        // index.
        synchronized(FusionReactor.memoryUsageHistory) {
            QPositions qp = getQPositions();
            
            // The arrays are sized to the window even when the history is empty; in that case they
            // stay zero-filled and the labels stay null.
            float[] finished = new float[qp.length];
            int[] running = new int[qp.length];
            Long[] labels = new Long[qp.length];
           
            if (FusionReactor.memoryUsageHistory.size() > 0) {
                CompositeMemoryCPUProbe sample = null, pre = null;
                for (int i=0; i < qp.length; i++) {
                                        
                    pre = sample;
                    // Samples are read from qp.start onward, so the window must lie inside the
                    // history.
                    sample = (CompositeMemoryCPUProbe)FusionReactor.memoryUsageHistory.get(qp.start+i);
                    // The first sample has no predecessor, so it is taken to cover one second.
                    float timeDiff = 1;
                    if (pre != null) {
                        timeDiff = ((float)(sample.getCaptureTime()-pre.getCaptureTime())) / 1000F;
                    }
                    // Counts spanning more than a second become a rate: 20 requests over samples
                    // 5000 ms apart gives 20 / 5.0 = 4 reqs/sec. Gaps of one second or less use
                    // the count unchanged.
                    finished[i] = timeDiff > 1 ?
                            sample.getRequestProbe().getFinishedRequestsMean().getN() / timeDiff :
                            sample.getRequestProbe().getFinishedRequestsMean().getN();
                    // The running mean's N is truncated to a whole number of requests.
                    running[i] = (int)sample.getRequestProbe().getRunningRequestsMean().getN();
                    labels[i] = new Long(TimeBoundedGraphFGDP.
                            getLocalTime(sample.getCaptureTime()));
                }
            }
            
            
            FlexiGraphFloatDataSeries ds = new FlexiGraphFloatDataSeries("#Requests per second (Completed)", 
                    new Color(0,162,222,192),
                    finished, 
                    labels, 
                    null, 
                    null, 
                    null);

            ds.setLineColor(new Color(0,107,128));
            
            FlexiGraphIntegerDataSeries runningds = new FlexiGraphIntegerDataSeries(
                    "#Active Requests (Load)", 
                    new Color(238,238,238,128),
                    running, 
                    labels, 
                    null, 
                    null, 
                    "requests running at");
            runningds.setLineColor(new Color(170,170,170));
            
            return new FlexiGraphDataSeries[] {
                     ds,
                     runningds 
                    };
        }    
    }

    protected FlexiGraphDataSeries[] doUsingSampler(ProbeSamplerTask pst) {
        MetricProbe probe = pst.getProbe(RequestProbe.class);
        
        float[] finished;
        int[] running;
        Long[] labels;
        
        // Holding the probe lock keeps the stored-probe count and the stored array consistent with
        // each other while they are copied.
        synchronized(probe) {
            int n = probe.getNumberOfStoredProbes();
            
            finished = new float[n];
            running = new int[n];
            labels = new Long[n];
            
            Probe[] storedProbes = probe.getStoredProbes();
            for (int i = 0; i < n; i++) {
                RequestProbe requestProbe = (RequestProbe) storedProbes[i];
                // Counts from the sixty-minute sampler are divided by 60, so 120 becomes 2.0.
                // Counts from other samplers are used as they are.
                if (pst == FusionReactor.sixtyMinuteProbeSampler) {
                    finished[i] = requestProbe.getFinishedRequestsMean().getN() / 60F;
                } else {
                    finished[i] = requestProbe.getFinishedRequestsMean().getN();
                }
                running[i] = (int) requestProbe.getRunningRequestsMean().getN();
                // Labels use the same local-time shift as doCustom.
                labels[i] = new Long(TimeBoundedGraphFGDP.getLocalTime(requestProbe.getCaptureTime()));
            }
        }
        
        FlexiGraphFloatDataSeries ds = new FlexiGraphFloatDataSeries("Reqs/Sec", new Color(0, 162, 222, 192), finished, labels, null, null, "reqs/sec completed");
        ds.setLineColor(new Color(0, 107, 145));
        
        FlexiGraphIntegerDataSeries runningds = new FlexiGraphIntegerDataSeries("#Active Reqs", new Color(238, 238, 238, 128), running, labels, null, null, "requests running at");
        runningds.setLineColor(new Color(170, 170, 170));
        
        return new FlexiGraphDataSeries[] { ds, runningds };
    }

}
