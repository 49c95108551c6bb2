package com.valbevan.fusionreactor.toolkit.thread;

import com.valbevan.fusionreactor.toolkit.LongUtils;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;

/**
 * Extended implementation of the thread info. Expands on {@link ThreadInfo} by adding in the reference to the
 * underlying {@link Thread} and information about the priority, and if the target {@link Thread} is a
 * {@link Thread#isDaemon()}
 *
 */
public class ExtendedThreadInfo implements Comparable<ExtendedThreadInfo> {

    private final Thread thread;
    private final ThreadInfo ti;
    private final long priority;
    private final StackTraceElement[] ste;
    private final int hashCode;
    private final boolean isDaemon;
    private final long cpuTime;
    private final long userTime;

    /**
     * Create this extended threadinfo. This is a less informed instance of this class. Some methods will be not set
     * i.e. {@link ExtendedThreadInfo#isDaemon()} and {@link ExtendedThreadInfo#getPriority()}
     *
     * @param info the original thread info
     *
     */
    public ExtendedThreadInfo(ThreadInfo info) {
        // Without a thread, priority, hash code, daemon flag and CPU times all stay 0 or false.
        this(null, info);
    }

    /**
     * Create this extended thread info. This is a fully informed instance of this class.
     *
     * @param t the reference thread.
     * @param info the original thread info
     *
     */
    public ExtendedThreadInfo(Thread t, ThreadInfo info) {
        this.ti = info;
        // The stack is copied out once here, so it reflects the moment the ThreadInfo was taken.
        this.ste = ti.getStackTrace();
        this.thread = t;
        if (thread != null) {
            priority = thread.getPriority();
            hashCode = thread.hashCode();
            isDaemon = thread.isDaemon();
            // CPU times are read now, at construction, not when the getters are called.
            ThreadMXBean threadMXBean = ManagementFactory.getThreadMXBean();
            if (threadMXBean.isThreadCpuTimeSupported()) {
                // Values are in nanoseconds; the JVM returns -1 if the thread has died or timing
                // is turned off.
                cpuTime = ManagementFactory.getThreadMXBean().getThreadCpuTime(t.getId());
                userTime = ManagementFactory.getThreadMXBean().getThreadUserTime(t.getId());
            }
            else {
                // 0 also stands in for "not supported", so it cannot be told apart from a thread
                // that used no CPU.
                cpuTime = 0L;
                userTime = 0L;
            }
        }
        else {
            priority = 0;
            hashCode = 0;
            isDaemon = false;
            cpuTime = 0L;
            userTime = 0L;
        }

    }

    /**
     * Property to allow a GUI app to display the thread using a renderer. The renderer calls this method to get the
     * value to use. So to show the user/system time we call this method and the real time returns the hashCode value
     * of the thread
     *
     * @return thread's hashcode
     */
    public int threadHashCode() {
        return this.hashCode;
    }

    /**
     * Return the thread priority this thread was running at.
     *
     * @return priority
     */
    public long getPriority() {
        return priority;
    }

    /**
     * Return the current stack trace of this thread as an array.
     *
     * @return stacktrace elements
     */
    public StackTraceElement[] getStackTrace() {
        return ste;
    }

    /**
     * Get the threadInfo instance.
     *
     * @return threadInfo
     */
    public ThreadInfo threadInfo() {
        return ti;
    }

    /**
     * Gets the thread. This may be null if the old constructor is used
     *
     * @return thread instance
     */
    public Thread getThread() {
        return this.thread;
    }

    /**
     * Returns whether this object was a daemon thread.
     *
     * @return boolean isDaemon
     */
    public boolean isDaemon() {
        return isDaemon;
    }

    /**
     * Return cpu time consumed.
     *
     * @return cpuTime
     */
    public long getCpuTime() {
        return cpuTime;
    }

    /**
     * Return user time consumed.
     *
     * @return userTime
     */
    public long getUserTime() {
        return userTime;
    }

    /**
     * Compares this object with the specified object for order. Returns a negative integer, zero, or a positive
     * integer as this object is less than, equal to, or greater than the specified object.
     *
     * @param t the instance to check
     * @return int
     */
    @Override
    public int compareTo(ExtendedThreadInfo t) {
        // Ordered by thread id only, so two infos for the same thread compare as equal.
        long x = threadInfo().getThreadId();
        long y = t.threadInfo().getThreadId();
        return LongUtils.compare(x, y);
    }
}
