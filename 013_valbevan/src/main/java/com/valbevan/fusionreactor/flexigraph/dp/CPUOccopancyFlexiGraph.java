/*
 * Builds the CPU usage graph as two integer percentage series, system-wide CPU and this process's
 * CPU, each with its bounds set to 0 and 100. doUsingSampler reads the stored CPUProbe samples of
 * a ProbeSamplerTask, while doCustom reads a window of FusionReactor.memoryUsageHistory chosen by
 * getQPositions. Both copy values and local-time labels under a lock and return the system series
 * first and the instance series second. getMin and getMax return the fixed bounds 0 and 100 no
 * matter what data is read.
 */
package com.valbevan.fusionreactor.flexigraph.dp;

import com.valbevan.fusionreactor.core.FusionReactor;
import com.valbevan.fusionreactor.core.ProbeSamplerTask;
import com.valbevan.fusionreactor.core.metricsprocessor.MetricProbe;
import com.valbevan.fusionreactor.core.probe.CPUProbe;
import com.valbevan.fusionreactor.core.probe.CompositeMemoryCPUProbe;
import com.valbevan.fusionreactor.core.probe.Probe;
import com.valbevan.fusionreactor.flexigraph.FlexiGraphDataSeries;
import com.valbevan.fusionreactor.flexigraph.FlexiGraphIntegerDataSeries;
import com.valbevan.fusionreactor.ui.Layout;

import java.awt.Color;

public class CPUOccopancyFlexiGraph extends ProbeBasedFlexiGraph {

    public CPUOccopancyFlexiGraph(int mode) {
        super(-1, -1, "Time", "CPU Usage", 1000, null, "%", mode, false, Layout
                .frLink("fcpu", ""));
    }

    /**
     * Caches the CPUProbe Class after the first doUsingSampler call.
     */
    static Class cpuProbeClass;

    protected FlexiGraphDataSeries[] doUsingSampler(ProbeSamplerTask pst) {
        // Gets the sampler's CPUProbe metrics, loading the class through classForName only while
        // the cache is null.
        MetricProbe cpuProbeMetrics = pst
                .getProbe((cpuProbeClass == null) ? (cpuProbeClass = classForName("com.valbevan.fusionreactor.core.probe.CPUProbe"))
                        : cpuProbeClass);
        int[] vals;
        int[] system;
        Long[] labels;

        // The count and the stored array are read under the metrics object's monitor so the loop
        // sees a consistent set; the series are built after the lock is released.
        synchronized (cpuProbeMetrics) {

            int n = cpuProbeMetrics.getNumberOfStoredProbes();

            vals = new int[n];
            system = new int[n];
            labels = new Long[n];

            CPUProbe sample;
            Probe[] probes = cpuProbeMetrics.getStoredProbes();

            for (int i = 0; i < n; i++) {
                // Each of the first n stored probes must be a CPUProbe, otherwise the cast throws.
                sample = (CPUProbe) probes[i];
                // The usage getters already return ints, so no truncation happens here, unlike the
                // mean-based graphs.
                vals[i] = sample.getProcessCPUUsage();
                system[i] = sample.getSystemCPUUsage();
                labels[i] = new Long(TimeBoundedGraphFGDP.getLocalTime(sample
                        .getCaptureTime()));
            }
        }

        FlexiGraphIntegerDataSeries cpu = new FlexiGraphIntegerDataSeries(
                "Instance CPU", new Color(0, 162, 222, 192), vals, labels,
                null, null, null);
        cpu.setLineColor(new Color(0, 107, 145));
        // Bounds of 0 and 100 match the percentage unit given to the constructor.
        cpu.setMin(0);
        cpu.setMax(100);

        FlexiGraphIntegerDataSeries cpusystem = new FlexiGraphIntegerDataSeries(
                "System CPU", new Color(238, 238, 238, 128), system, labels,
                null, null, null);
        cpusystem.setLineColor(new Color(170, 170, 170));
        cpusystem.setMin(0);
        cpusystem.setMax(100);
        // The system series comes before the instance series in the returned array.
        return new FlexiGraphIntegerDataSeries[]{cpusystem, cpu};
    }

    protected FlexiGraphDataSeries[] doCustom() {
        // getQPositions and every get run under the history list's monitor, so the window and the
        // reads share one lock.
        synchronized (FusionReactor.memoryUsageHistory) {
            QPositions qp = getQPositions();
            int i;
            CompositeMemoryCPUProbe sample = null;
            int[] vals = new int[qp.length];
            int[] system = new int[qp.length];
            Long[] lables = new Long[qp.length];

            int previous = ((qp.start == 0) ? 0 : qp.start - 1);

            // With no history the arrays stay at qp.length, filled with zeros and null labels.
            if (FusionReactor.memoryUsageHistory.size() > 0) {
                for (i = 0; i < qp.length; i++) {
                    // The window from qp.start of length qp.length must fit the list, and each
                    // entry must be a CompositeMemoryCPUProbe.
                    sample = (CompositeMemoryCPUProbe) FusionReactor.memoryUsageHistory
                            .get(qp.start + i);
                    vals[i] = sample.getCPUProbe().getProcessCPUUsage();
                    system[i] = sample.getCPUProbe().getSystemCPUUsage();
                    lables[i] = new Long(TimeBoundedGraphFGDP
                            .getLocalTime(sample.getCaptureTime()));
                }
            }

            FlexiGraphIntegerDataSeries cpu = new FlexiGraphIntegerDataSeries(
                    "Instance CPU", new Color(0, 162, 222, 192), vals, lables,
                    null, null, null);
            FlexiGraphIntegerDataSeries cpusystem = new FlexiGraphIntegerDataSeries(
                    "System CPU", new Color(238, 238, 238, 128), system,
                    lables, null, null, null);
            cpu.setLineColor(new Color(0, 107, 145));
            cpu.setMin(0);
            cpu.setMax(100);
            cpusystem.setMin(0);
            cpusystem.setMax(100);

            cpusystem.setLineColor(new Color(170, 170, 170));

            return new FlexiGraphIntegerDataSeries[]{cpusystem, cpu};
        }
    }

    /**
     * Fixed lower bound, matching the setMin(0) applied to both series.
     */
    public long getMin() {
        return 0;
    }

    public long getMax() {
        return 100;
    }

    /**
     * Loads the named class, turning a missing class into a NoClassDefFoundError
     */
    static Class classForName(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
        }
    }
}
