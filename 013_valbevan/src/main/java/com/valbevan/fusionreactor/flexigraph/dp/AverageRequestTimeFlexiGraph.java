/*
 * Builds the average request time graph from two integer series in milliseconds: the mean
 * execution time of completed requests and the mean for requests active at each sample. doCustom
 * takes RequestProbe data from a getQPositions window of FusionReactor.memoryUsageHistory, and
 * doUsingSampler takes it from the stored RequestProbe entries of a ProbeSamplerTask. Each path
 * copies values and local-time labels while holding a lock, then returns the completed series
 * followed by the active series.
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
import com.valbevan.fusionreactor.flexigraph.FlexiGraphIntegerDataSeries;
import com.valbevan.fusionreactor.ui.Layout;

import java.awt.Color;

public class AverageRequestTimeFlexiGraph extends ProbeBasedFlexiGraph {

    private FlexiGraph fg;
    private static final String GRAPH_KEY = "RQ_AVERAGE";

    public AverageRequestTimeFlexiGraph(int mode) {

        super(-1, -1, "Time", "Average Request Time", 1000, null, "ms", mode,
                false, Layout.frLink("frequesttime", ""));
    }

    public FlexiGraph getFlexiGraph() {
        return fg;
    }

    protected FlexiGraphDataSeries[] doCustom() {
        // Holding the history list's monitor from getQPositions through the last get keeps the
        // computed window and the indexed reads under one lock.
        synchronized (FusionReactor.memoryUsageHistory) {
            QPositions qp = getQPositions();

            int[] finished = new int[qp.length];
            int[] running = new int[qp.length];
            Long[] labels = new Long[qp.length];

            // An empty history skips the loop and leaves qp.length zeros and null labels in the
            // arrays.
            if (FusionReactor.memoryUsageHistory.size() > 0) {
                CompositeMemoryCPUProbe sample = null;
                int i;

                for (i = 0; i < qp.length; i++) {
                    // The window qp.start to qp.start + qp.length - 1 must be within the list, and
                    // each entry must cast to CompositeMemoryCPUProbe.
                    sample = (CompositeMemoryCPUProbe) FusionReactor.memoryUsageHistory
                            .get(qp.start + i);
                    // The double mean is truncated by the int cast, for example 250.7 ms becomes
                    // 250.
                    finished[i] = (int) sample.getRequestProbe()
                            .getFinishedRequestsMean().getMean();
                    running[i] = (int) sample.getRequestProbe()
                            .getRunningRequestsMean().getMean();
                    labels[i] = new Long(TimeBoundedGraphFGDP
                            .getLocalTime(sample.getCaptureTime()));
                }
            }

            FlexiGraphIntegerDataSeries ds = new FlexiGraphIntegerDataSeries(
                    "Average Execution Time of Completed Requests",
                    new Color(0, 162, 222, 192), finished, labels, null, null,
                    "ms");
            ds.setLineColor(new Color(0, 107, 145));

            FlexiGraphIntegerDataSeries runningds = new FlexiGraphIntegerDataSeries(
                    "Average Execution Time of Active Requests (at sample)",
                    new Color(238, 238, 238, 128), running, labels, null, null,
                    "ms");
            runningds.setLineColor(new Color(170, 170, 170));
            return new FlexiGraphDataSeries[]{ds, runningds};
        }
    }

    /**
     * Holds the RequestProbe Class after the first lookup, so later calls skip classForName.
     */
    static Class requestProbeClass;

    protected FlexiGraphDataSeries[] doUsingSampler(ProbeSamplerTask pst) {
        // Fetches the sampler's metrics for RequestProbe, resolving and caching the class on the
        // first call only.
        MetricProbe probe = pst
                .getProbe((requestProbeClass == null) ? (requestProbeClass = classForName("com.valbevan.fusionreactor.core.probe.RequestProbe"))
                        : requestProbeClass);
        int[] finished;
        int[] running;
        Long[] labels;

        // n and the stored array are read under the metrics object's monitor so they agree, and
        // only the plain copies are used once the block ends.
        synchronized (probe) {

            int n = probe.getNumberOfStoredProbes();

            finished = new int[n];
            running = new int[n];
            labels = new Long[n];

            RequestProbe requestProbe;
            Probe[] storedProbes = probe.getStoredProbes();

            for (int i = 0; i < n; i++) {
                // The first n stored entries must be RequestProbe instances, or a
                // ClassCastException is thrown.
                requestProbe = (RequestProbe) storedProbes[i];
                finished[i] = (int) requestProbe.getFinishedRequestsMean()
                        .getMean();
                running[i] = (int) requestProbe.getRunningRequestsMean()
                        .getMean();

                labels[i] = new Long(TimeBoundedGraphFGDP
                        .getLocalTime(requestProbe.getCaptureTime()));
            }
        }

        FlexiGraphIntegerDataSeries ds = new FlexiGraphIntegerDataSeries(
                "Avg Req Time", new Color(0, 162, 222, 192), finished, labels,
                null, null, "ms to complete");
        ds.setLineColor(new Color(0, 107, 145));

        FlexiGraphIntegerDataSeries runningds = new FlexiGraphIntegerDataSeries(
                "Active Req Avg", new Color(238, 238, 238, 128), running,
                labels, null, null, "ms exec time at ");
        runningds.setLineColor(new Color(170, 170, 170));
        return new FlexiGraphDataSeries[]{ds, runningds};
    }

    /**
     * Loads the named class, turning a missing class into a NoClassDefFoundError
     */
    static Class classForName(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            // Converts the checked ClassNotFoundException into an unchecked NoClassDefFoundError
            // and keeps the original as its cause.
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
        }
    }

}
