/*
 * Contract for reading startup profiling data: a flat list of timed stack samples, per-bundle
 * traces that each have start and end marks and their own samples, and the thread being sampled.
 */
package com.valbevan.fusionreactor.osgi;

import java.lang.management.LockInfo;
import java.util.List;

public interface IFRStartupProfier {
    public List<IProfilerNode> getProfile();

    public List<IBundleProfile> getBundleTraces();

    public Thread getThread();

    interface IBundleProfile {
        public String getBundleName();

        public long startTime();

        public long endTime();

        public String startName();

        public String endName();

        public List<IProfilerNode> getProfilerNodes();

    }

    interface IProfilerNode {
        public long getNanoTime();

        public StackTraceElement[] getStackTrace();

        public LockInfo getLockInfo();

    }
}
