/*
 * Builds the two series of the average JDBC time graph. One is the mean execution time of
 * completed JDBC requests and the other is the mean for requests still running at each sample,
 * both in milliseconds and truncated to int. doCustom reads a window of the shared
 * FusionReactor.memoryUsageHistory chosen by getQPositions, while doUsingSampler copies the stored
 * probes of a ProbeSamplerTask. Both paths copy the values while holding a lock, label each point
 * with TimeBoundedGraphFGDP.getLocalTime of its capture time, and return the completed series
 * first and the running series second.
 */
package com.valbevan.fusionreactor.flexigraph.dp;

import com.valbevan.fusionreactor.core.FusionReactor;
import com.valbevan.fusionreactor.core.ProbeSamplerTask;
import com.valbevan.fusionreactor.core.metricsprocessor.MetricProbe;
import com.valbevan.fusionreactor.core.probe.CompositeMemoryCPUProbe;
import com.valbevan.fusionreactor.core.probe.JDBCProbe;
import com.valbevan.fusionreactor.core.probe.Probe;
import com.valbevan.fusionreactor.flexigraph.FlexiGraphDataSeries;
import com.valbevan.fusionreactor.flexigraph.FlexiGraphIntegerDataSeries;
import com.valbevan.fusionreactor.ui.Layout;

import java.awt.Color;

public class AverageJDBCTimeFleixGraph extends ProbeBasedFlexiGraph {

    private static final String GRAPH_KEY = "DB_AVERAGE";

    /**
     * Create an instance of AverageJDBCTimeFleixGraph
     *
     * @param mode the mode for this graph
     */
    public AverageJDBCTimeFleixGraph(int mode) {

        super(-1, -1, "Time", "Average JDBC Time", 1000, null, "ms",
                mode, false, Layout.frLink("fjdbctime", ""));
    }

    /*
     * (non-Javadoc)
     *
     * @see com.valbevan.fusionreactor.flexigraph.dp.ProbeBasedFlexiGraph#
     * doCustom()
     */
    protected FlexiGraphDataSeries[] doCustom() {
        // The list's monitor is held across getQPositions and every indexed get, so the window and
        // the reads stay under one lock against any code that synchronizes on the same list.
        synchronized (FusionReactor.memoryUsageHistory) {
            QPositions qp = getQPositions();

            int[] finished = new int[qp.length];
            int[] running = new int[qp.length];
            Long[] labels = new Long[qp.length];

            // With an empty history no gets are made, and the arrays keep length qp.length with
            // zero values and null labels.
            if (FusionReactor.memoryUsageHistory.size() > 0) {
                CompositeMemoryCPUProbe sample = null;
                int i;

                for (i = 0; i < qp.length; i++) {
                    // Reads entries qp.start up to qp.start + qp.length - 1, so the window must
                    // lie inside the list or get throws; each entry must be a
                    // CompositeMemoryCPUProbe.
                    sample = (CompositeMemoryCPUProbe) FusionReactor.memoryUsageHistory
                            .get(qp.start + i);
                    // The cast to int drops the fraction, so a mean of 12.9 ms is plotted as 12.
                    finished[i] = (int) sample.getJDBCProbe()
                            .getFinishedRequestsMean().getMean();
                    running[i] = (int) sample.getJDBCProbe()
                            .getRunningRequestsMean().getMean();
                    labels[i] = new Long(TimeBoundedGraphFGDP
                            .getLocalTime(sample.getCaptureTime()));
                }
            }

            FlexiGraphIntegerDataSeries ds = new FlexiGraphIntegerDataSeries(
                    "Average Execution Time of Completed JDBC Requests",
                    new Color(0, 162, 222, 192), finished, labels, null, null,
                    "ms");
            ds.setLineColor(new Color(0, 107, 145));

            FlexiGraphIntegerDataSeries runningds = new FlexiGraphIntegerDataSeries(
                    "Average Execution Time of Active JDBC Requests (at sample)",
                    new Color(238, 238, 238, 128), running, labels, null, null,
                    "ms");
            runningds.setLineColor(new Color(170, 170, 170));
            return new FlexiGraphDataSeries[]{ds, runningds};
        }
    }

    /**
     * Cached Class for JDBCProbe, filled on the first doUsingSampler call and reused after that.
     */
    static Class jdbcProbeClass;

    protected FlexiGraphDataSeries[] doUsingSampler(ProbeSamplerTask pst) {
        // Asks the sampler for its JDBCProbe metrics, loading the class through classForName only
        // while the cache is still null.
        MetricProbe probe = pst
                .getProbe((jdbcProbeClass == null) ? (jdbcProbeClass = classForName("com.valbevan.fusionreactor.core.probe.JDBCProbe"))
                        : jdbcProbeClass);
        int[] finished;
        int[] running;
        Long[] labels;

        // Reading the count and the stored array under the probe's monitor keeps n and the array
        // contents consistent; the series objects are built after the lock is released.
        synchronized (probe) {

            int n = probe.getNumberOfStoredProbes();

            finished = new int[n];
            running = new int[n];
            labels = new Long[n];

            JDBCProbe jdbcProbe;
            Probe[] storedProbes = probe.getStoredProbes();

            for (int i = 0; i < n; i++) {
                // Each of the first n stored probes must be a JDBCProbe, otherwise the cast throws
                // ClassCastException.
                jdbcProbe = (JDBCProbe) storedProbes[i];
                finished[i] = (int) jdbcProbe.getFinishedRequestsMean()
                        .getMean();
                running[i] = (int) jdbcProbe.getRunningRequestsMean().getMean();

                labels[i] = new Long(TimeBoundedGraphFGDP
                        .getLocalTime(jdbcProbe.getCaptureTime()));
            }
        }

        FlexiGraphIntegerDataSeries ds = new FlexiGraphIntegerDataSeries(
                "Avg JDBC Time", new Color(0, 162, 222, 192), finished, labels,
                null, null, "ms to complete");
        ds.setLineColor(new Color(0, 107, 145));

        FlexiGraphIntegerDataSeries runningds = new FlexiGraphIntegerDataSeries(
                "Active JDBC", new Color(238, 238, 238, 128), running, labels,
                null, null, "ms exec time at ");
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
            // A missing class therefore surfaces as an unchecked NoClassDefFoundError carrying the
            // ClassNotFoundException as its cause, so callers need no checked handling.
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
        }
    }

}
