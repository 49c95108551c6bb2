/*
 * Holds two consecutive samples of one thread's CPU time, user time and ThreadInfo, with the
 * capture time of each, and derives the change between them. Values can be set only through the
 * constructors. Each delta and the sample period is current minus previous.
 */
package com.valbevan.fusionreactor.core.probe;

import java.lang.management.ThreadInfo;

public class ThreadCpuData {

    private long captureTime;
    private long userTime;
    private long cpuTime;
    private long previousCaptureTime;
    private long previousUserTime;
    private long previousCpuTime;
    private ThreadInfo threadInfo;
    private ThreadInfo previousThreadInfo;

    /**
     * Builds a first sample with no earlier one: every previous value equals its current value, so
     * both deltas and the sample period are 0.
     */
    public ThreadCpuData(long captureTime, long userTime, long cpuTime, ThreadInfo threadInfo) {
        this.captureTime = captureTime;
        this.previousCaptureTime = captureTime;
        this.userTime = userTime;
        this.previousUserTime = userTime;
        this.cpuTime = cpuTime;
        this.previousCpuTime = cpuTime;
        this.threadInfo = threadInfo;
        this.previousThreadInfo = threadInfo;
    }

    /**
     * Takes current and earlier values separately so the deltas span a real sampling interval.
     */
    public ThreadCpuData(long captureTime, long userTime, long cpuTime, ThreadInfo threadInfo, long previousCaptureTime, long previousUserTime, long previousCpuTime, ThreadInfo previousThreadInfo) {
        this.captureTime = captureTime;
        this.userTime = userTime;
        this.cpuTime = cpuTime;
        this.threadInfo = threadInfo;
        this.previousCaptureTime = previousCaptureTime;
        this.previousUserTime = previousUserTime;
        this.previousCpuTime = previousCpuTime;
        this.previousThreadInfo = previousThreadInfo;
    }

    public long getUserTime() {
        return userTime;
    }

    public long getCpuTime() {
        return cpuTime;
    }

    public ThreadInfo getThreadInfo() {
        return threadInfo;
    }

    public long getPreviousUserTime() {
        return previousUserTime;
    }

    public long getPreviousCpuTime() {
        return previousCpuTime;
    }

    /**
     * For example, a CPU time of 900 with a previous value of 600 gives 300, in whatever unit the
     * caller supplied.
     */
    public long getCpuTimeDelta() {
        return cpuTime - previousCpuTime;
    }

    public long getUserTimeDelta() {
        return userTime - previousUserTime;
    }

    public long getCaptureTime() {
        return captureTime;
    }

    public long getPreviousCaptureTime() {
        return previousCaptureTime;
    }

    public ThreadInfo getPreviousThreadInfo() {
        return previousThreadInfo;
    }

    /**
     * Elapsed capture time between the two samples. It is 0 for an instance built by the
     * four-argument constructor.
     */
    public long getSamplePeriod() {
        return captureTime - previousCaptureTime;
    }
}
