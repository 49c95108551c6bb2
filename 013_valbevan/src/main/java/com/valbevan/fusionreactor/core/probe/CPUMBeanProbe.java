package com.valbevan.fusionreactor.core.probe;

import com.valbevan.fusionreactor.core.FusionReactor;
import com.valbevan.fusionreactor.logging.LogHandler;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * This class is a specialized ThreadInfo Bean Probe. It samples the CPU times
 * and ThreadInfo of every thread and keeps the previous sample of each thread
 * so that deltas can be calculated.
 */
public class CPUMBeanProbe extends Probe {

    /**
     * TreeMap with Cpu data.
     */
    private SortedMap threadPreviousCpuDataMap;


    /**
     * TreeMap that contains the previous cpu data.
     */
    private SortedMap previousThreadCpuDataMap;


    /**
     * The time at which the capture method of this probe was called.
     */
    private long captureTime;


    // ****************************************************************

    /**
     * Constructor, captures the data. Basically a wrapper for the capture()
     * method.
     */
    public CPUMBeanProbe() {
        // The first sample has no previous values, so every thread's first entry has no deltas
        // until the next capture().
        capture();
    }


    // ****************************************************************

    /**
     * Copy-Constructor.
     *
     * @param probe CPUMBeanProbe to be copied
     */
    public CPUMBeanProbe(CPUMBeanProbe probe) {
        captureTime = probe.captureTime;

        threadPreviousCpuDataMap = new TreeMap();
        // capture() always puts into a newly created map and never edits the one it replaces, so
        // this copy's data stays as it was when the source captures again.
        threadPreviousCpuDataMap = probe.threadPreviousCpuDataMap;
    }


    // ****************************************************************

    /**
     * Captures the data, i.e. samples the thread data, CPU data and calculates
     * the deltas.
     *
     * @return this probe
     */
    public Probe capture() {
        // Get the ThreadMXBean
        captureTime = System.currentTimeMillis();
        ThreadMXBean threadMXBean = ManagementFactory.getThreadMXBean();

        // On the first call every thread is looked up in an empty map and gets an entry without
        // previous values; later calls turn the current map into the previous one.
        if (threadPreviousCpuDataMap == null) {
            previousThreadCpuDataMap = new TreeMap();
        } else {
            previousThreadCpuDataMap = threadPreviousCpuDataMap;
        }

        // Get all the threadIds we want to check
        long[] threadIds = threadMXBean.getAllThreadIds();
        // A new map per call means threads that ended since the last sample are dropped rather
        // than kept with stale values.
        threadPreviousCpuDataMap = new TreeMap();

        ThreadCpuData previousThreadCpuData = null;
        long userTime = -1;
        long cpuTime = -1;
        ThreadInfo threadInfo = null;

        // If our jvm supports Thread CPU Time and we are using it
        if (threadMXBean.isThreadCpuTimeSupported() && threadMXBean.isThreadCpuTimeEnabled()) {
            // Loop through each thread
            for (int i = 0; i < threadIds.length; i++) {
                // Get the previous sample for this thread
                previousThreadCpuData = (ThreadCpuData) (previousThreadCpuDataMap.get(new Long(threadIds[i])));
                // Get the Current User and CPU Time for this thread
                userTime = threadMXBean.getThreadUserTime(threadIds[i]);
                // Both times are in nanoseconds and are -1 for a thread that ended after
                // getAllThreadIds; getThreadInfo then returns null for it.
                cpuTime = threadMXBean.getThreadCpuTime(threadIds[i]);

                // Get the thread info for this sample
                threadInfo = threadMXBean.getThreadInfo(threadIds[i]);
                // Get the capture time of the sample
                captureTime = System.currentTimeMillis();

                // If we do not have a previous sample for this thread
                if (previousThreadCpuData == null) {
                    // Add the current sample to the map without previous values
                    threadPreviousCpuDataMap.put(new Long(threadIds[i]),
                            new ThreadCpuData(captureTime,
                                    userTime,
                                    cpuTime,
                                    threadInfo));
                } else {
                    // Add the current sample to the map together with the
                    // previous values
                    threadPreviousCpuDataMap.put(new Long(threadIds[i]),
                            new ThreadCpuData(captureTime,
                                    userTime,
                                    cpuTime,
                                    threadInfo,
                                    previousThreadCpuData.getCaptureTime(),
                                    previousThreadCpuData.getUserTime(),
                                    previousThreadCpuData.getCpuTime(),
                                    previousThreadCpuData.getThreadInfo()));
                }
            }
            // If the jvm doesnt support cpu usage info
        } else {
            // Loop through the threads as above but do not get any
            // cpu usage info.
            for (int i = 0; i < threadIds.length; i++) {
                previousThreadCpuData = (ThreadCpuData) (previousThreadCpuDataMap.get(new Long(threadIds[i])));
                threadInfo = threadMXBean.getThreadInfo(threadIds[i]);
                // The field is overwritten for each thread, so after the loop getCaptureTime()
                // holds the time of the last thread sampled, or the start time when there are no
                // threads.
                captureTime = System.currentTimeMillis();

                // Without CPU time support both times are stored as 0, so any logged CPU deltas
                // are 0.
                if (previousThreadCpuData == null) {
                    threadPreviousCpuDataMap.put(new Long(threadIds[i]),
                            new ThreadCpuData(captureTime,
                                    0,
                                    0,
                                    threadInfo));
                } else {
                    threadPreviousCpuDataMap.put(new Long(threadIds[i]),
                            new ThreadCpuData(captureTime,
                                    0,
                                    0,
                                    threadInfo,
                                    previousThreadCpuData.getCaptureTime(),
                                    previousThreadCpuData.getUserTime(),
                                    previousThreadCpuData.getCpuTime(),
                                    previousThreadCpuData.getThreadInfo()));
                }
            }
        }

        // The previous values live on inside each ThreadCpuData, so the old map is no longer
        // needed.
        previousThreadCpuDataMap = null;

        return this;
    }


    // ****************************************************************

    /**
     * @return a copy of the current probe.
     */
    public Probe copy() {
        return new CPUMBeanProbe(this);
    }


    // ****************************************************************

    /**
     * @return the capture time of this operation.
     */
    public long getCaptureTime() {
        return captureTime;
    }


    // ****************************************************************

    /**
     * A not implemented toString()-like method.
     *
     * @return a fixed placeholder string
     */
    public String toStringNoDateTime() {
        return "not implemented yet";
    }


    // ****************************************************************

    /**
     * Returns the Map of CPU information about each thread.
     *
     * @return Map with ThreadCpuData values, keyed on thread id
     */
    public Map getThreadCpuData() {
        // This is the probe's own map, not a copy; the next capture() replaces the field but
        // leaves an already returned map unchanged.
        return threadPreviousCpuDataMap;
    }


    // ****************************************************************

    /**
     * Write values from the gathered information to the log file.
     */
    public void log() {

        // Nothing is logged unless "mbean.cpu" is set to true; the default is false.
        if (!FusionReactor.configuration.getBooleanValue("mbean.cpu", false))
            return;

        Map threadData = null;
        Map.Entry threadDataEntry = null;
        ThreadCpuData currentThreadCpuData = null;
        Iterator iter = null;
        ThreadInfo info = null;

        // Any exception ends logging for the remaining threads of this call; it is printed and not
        // rethrown.
        try {

            // Get the collected thread information
            threadData = getThreadCpuData();

            // Iterate over all the thread data
            iter = threadData.entrySet().iterator();

            while (iter.hasNext()) {
                // Get the data for the current thread
                threadDataEntry = (Map.Entry) iter.next();

                currentThreadCpuData = (ThreadCpuData) threadDataEntry.getValue();
                // Get the ThreadInfo object for this thread, if there is one
                info = ((ThreadCpuData) threadDataEntry.getValue()).getThreadInfo();
                // If there is info
                if (info != null) {

                    /*
                     *
                     * 0 captureTime 
                     * 1 version
                     * 2 FR started
                     * 3 name
                     * 4 id
                     * 5 cpu
                     * 6 user
                     * 7 d.cpu
                     * 8 d.user
                     * 9 blockedcount
                     * 10 blockedtime
                     * 11 d.blockedcount
                     * 12 d.blockedtime
                     * 13 lockname
                     * 14 lock owner id
                     * 15 lock owner name
                     * 16 waitedcount
                     * 17 waitedtime
                     * 18 d.waitedcount
                     * 19 d.waitedtime
                     * 20 thread state
                     * 21 sample period
                     */
                    // Log the information we want to file
                    LogHandler.log("cputhread",
                            getCaptureTime() + " " + FusionReactor.logFileVersion + " " + FusionReactor.getStartedAt() + " " +

                                    FusionReactor.toLogString(currentThreadCpuData.getThreadInfo().getThreadName()) + " " +
                                    currentThreadCpuData.getThreadInfo().getThreadId() + " " +

                                    currentThreadCpuData.getCpuTime() + " " +
                                    currentThreadCpuData.getUserTime() + " " +
                                    currentThreadCpuData.getCpuTimeDelta() + " " +
                                    currentThreadCpuData.getUserTimeDelta() + " " +

                                    currentThreadCpuData.getThreadInfo().getBlockedCount() + " " +
                                    currentThreadCpuData.getThreadInfo().getBlockedTime() + " " +
                                    (currentThreadCpuData.getThreadInfo().getBlockedCount() -
                                            currentThreadCpuData.getPreviousThreadInfo().getBlockedCount()) + " " +
                                    (currentThreadCpuData.getThreadInfo().getBlockedTime() -
                                            currentThreadCpuData.getPreviousThreadInfo().getBlockedTime()) + " " +

                                    FusionReactor.toLogString(currentThreadCpuData.getThreadInfo().getLockName()) + " " +
                                    currentThreadCpuData.getThreadInfo().getLockOwnerId() + " " +
                                    FusionReactor.toLogString(currentThreadCpuData.getThreadInfo().getLockOwnerName()) + " " +

                                    currentThreadCpuData.getThreadInfo().getWaitedCount() + " " +
                                    currentThreadCpuData.getThreadInfo().getWaitedTime() + " " +
                                    (currentThreadCpuData.getThreadInfo().getWaitedCount() -
                                            currentThreadCpuData.getPreviousThreadInfo().getWaitedCount()) + " " +
                                    (currentThreadCpuData.getThreadInfo().getWaitedTime() -
                                            currentThreadCpuData.getPreviousThreadInfo().getWaitedTime()) + " " +

                                    FusionReactor.toLogString(currentThreadCpuData.getThreadInfo().getThreadState().name()) + " " +

                                    currentThreadCpuData.getSamplePeriod()
                    );
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
