/*
 * Builds the JDBC request activity graph: a float series of completed JDBC requests per second and
 * an integer series of running JDBC requests. doCustom walks a getQPositions window of
 * FusionReactor.memoryUsageHistory and divides each completed count by the seconds since the
 * previous sample. doUsingSampler reads a sampler's stored JDBCProbe entries and divides only when
 * the sampler is FusionReactor.sixtyMinuteProbeSampler. Both paths take their counts from getN of
 * the probes' mean statistics rather than from getMean, and they return the completed series
 * first.
 */
package com.valbevan.fusionreactor.flexigraph.dp;

import com.valbevan.fusionreactor.core.FusionReactor;
import com.valbevan.fusionreactor.core.ProbeSamplerTask;
import com.valbevan.fusionreactor.core.metricsprocessor.MetricProbe;
import com.valbevan.fusionreactor.core.probe.CompositeMemoryCPUProbe;
import com.valbevan.fusionreactor.core.probe.JDBCProbe;
import com.valbevan.fusionreactor.core.probe.Probe;
import com.valbevan.fusionreactor.flexigraph.FlexiGraphDataSeries;
import com.valbevan.fusionreactor.flexigraph.FlexiGraphFloatDataSeries;
import com.valbevan.fusionreactor.flexigraph.FlexiGraphIntegerDataSeries;
import com.valbevan.fusionreactor.ui.Layout;

import java.awt.Color;

public class JDBCRequestLoadFlexiGraph extends ProbeBasedFlexiGraph {

    private static final String GRAPH_KEY = "DB_COMPLETED";

    public JDBCRequestLoadFlexiGraph(int mode) {

        super(-1, -1, "Time", "JDBC Req Activity", 1000, null, "reqs/sec",
                mode, false, Layout.frLink("fjdbcload", ""));
    }

    protected FlexiGraphDataSeries[] doCustom() {
        // getQPositions and all indexed gets run under the history list's monitor, so the window
        // and the reads are taken under one lock.
        synchronized (FusionReactor.memoryUsageHistory) {
            QPositions qp = getQPositions();

            float[] finished = new float[qp.length];
            int[] running = new int[qp.length];
            Long[] labels = new Long[qp.length];

            // An empty history leaves qp.length zeros in both arrays and null labels.
            if (FusionReactor.memoryUsageHistory.size() > 0) {
                CompositeMemoryCPUProbe sample = null;
                CompositeMemoryCPUProbe previousSample = null;
                int i;

                float timeDiff;

                for (i = 0; i < qp.length; i++) {
                    // previousSample is null on the first pass, which makes the time difference 1
                    // for the first point of the window.
                    previousSample = sample;
                    sample = (CompositeMemoryCPUProbe) FusionReactor.memoryUsageHistory
                            .get(qp.start + i);

                    // seconds since the previous sample, used to turn counts into a per-second rate
                    timeDiff = (previousSample != null) ? (sample
                            .getCaptureTime() - previousSample.getCaptureTime()) / 1000f
                            : 1;

                    // Division happens only when more than one second has passed. For samples 5000
                    // ms apart, timeDiff is 5.0 and N = 40 plots 8.0. The first point, and samples
                    // 0.5 s apart with N = 3, plot the raw count (3, not 6).
                    finished[i] = (timeDiff > 1) ? (float) sample
                            .getJDBCProbe().getFinishedRequestsMean().getN()
                            / timeDiff : (float) sample.getJDBCProbe()
                            .getFinishedRequestsMean().getN();
                    // The running series plots the count N of the running-requests statistic,
                    // truncated to int, and is not divided by time.
                    running[i] = (int) sample.getJDBCProbe()
                            .getRunningRequestsMean().getN();
                    labels[i] = new Long(TimeBoundedGraphFGDP
                            .getLocalTime(sample.getCaptureTime()));
                }
            }

            FlexiGraphFloatDataSeries ds = new FlexiGraphFloatDataSeries(
                    "#JDBC Requests per second (Completed)", new Color(0, 162,
                    222, 192), finished, labels, null, null, null);
            ds.setLineColor(new Color(0, 107, 145));

            FlexiGraphIntegerDataSeries runningds = new FlexiGraphIntegerDataSeries(
                    "#JDBC Active Requests (Load)", new Color(238, 238, 238,
                    128), running, labels, null, null,
                    "requests running at");
            runningds.setLineColor(new Color(170, 170, 170));
            return new FlexiGraphDataSeries[]{ds, runningds};
        }
    }

    /**
     * Caches the JDBCProbe Class after the first doUsingSampler call.
     */
    static Class jdbcProbeClass;

    protected FlexiGraphDataSeries[] doUsingSampler(ProbeSamplerTask pst) {
        // Resolves the JDBCProbe class only when the cache is null, then asks the sampler for its
        // metrics of that class.
        MetricProbe probe = pst
                .getProbe((jdbcProbeClass == null) ? (jdbcProbeClass = classForName("com.valbevan.fusionreactor.core.probe.JDBCProbe"))
                        : jdbcProbeClass);
        float[] finished;
        int[] running;
        Long[] labels;

        // n and the stored array are read together under the probe's monitor, and the series are
        // built from the copies after the block ends.
        synchronized (probe) {

            int n = probe.getNumberOfStoredProbes();
            finished = new float[n];
            running = new int[n];
            labels = new Long[n];

            JDBCProbe jdbcProbe;
            Probe[] storedProbes = probe.getStoredProbes();

            for (int i = 0; i < n; i++) {
                jdbcProbe = (JDBCProbe) storedProbes[i];
                // the sixty-minute sampler's counts are scaled down by 60 to give a per-second rate
                if (pst == FusionReactor.sixtyMinuteProbeSampler) {
                    // A count of 120 for this sampler plots 2.0 requests per second; any other
                    // sampler plots the raw count.
                    finished[i] = jdbcProbe.getFinishedRequestsMean().getN() / 60f;
                } else {
                    finished[i] = jdbcProbe.getFinishedRequestsMean().getN();
                }
                // Running requests are plotted as a count, not a rate, for every sampler.
                running[i] = (int) jdbcProbe.getRunningRequestsMean().getN();

                labels[i] = new Long(TimeBoundedGraphFGDP
                        .getLocalTime(jdbcProbe.getCaptureTime()));
            }
        }

        FlexiGraphFloatDataSeries ds = new FlexiGraphFloatDataSeries(
                "JDBC Reqs/sec", new Color(0, 162, 222, 192), finished,
                labels, null, null, "JDBC reqs/sec completed");
        ds.setLineColor(new Color(0, 107, 145));

        FlexiGraphIntegerDataSeries runningds = new FlexiGraphIntegerDataSeries(
                "#JDBC Active", new Color(238, 238, 238, 128), running, labels,
                null, null, "JDBC requests running at ");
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
            // A missing class becomes an unchecked NoClassDefFoundError with the
            // ClassNotFoundException as its cause.
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
        }
    }

}
