/*
 * Captures a snapshot of a thread from a Thread, a ThreadInfo or both: id, stack, priority, daemon
 * flag, the thread's hash code and, when enabled, CPU and user time from the platform
 * ThreadMXBean. Every value is read once in the constructor, so the getters return what held at
 * that moment. Snapshots sort by thread id.
 */
package com.valbevan.fusionreactor.toolkit.thread;

import com.valbevan.fusionreactor.toolkit.LongUtils;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;

/****************************************************************************
 * Hold information of a thread
 ******************************************************************************/
public class ExtendedThreadInfo implements Comparable<ExtendedThreadInfo> {
	private static final ThreadMXBean threadMxBean = ManagementFactory.getThreadMXBean();
	/**
	 * CPU timing needs JVM support and the fr.thread.cpu.enabled property, which defaults to true;
	 * otherwise both times are 0.
	 */
	private static final boolean threadCPUEnabled = threadMxBean.isThreadCpuTimeSupported()
			&& Boolean.parseBoolean(System.getProperty("fr.thread.cpu.enabled", "true"));
	private final Thread thread;
	private final ThreadInfo ti;
	private final long priority;
	private final StackTraceElement[] ste;
	private final int hashCode;
	private final boolean isDaemon;
	private final long cpuTime;
	private final long userTime;
	private final long id;

	public ExtendedThreadInfo(final ThreadInfo threadInfo) {
		this(null, threadInfo);
	}

	public ExtendedThreadInfo(final Thread thread, final ThreadInfo threadInfo) {
		this.ti = threadInfo;
		// The id comes from the ThreadInfo when present, else from the Thread, else -1, which also
		// skips the CPU time lookup.
		if (threadInfo != null) {
			this.id = threadInfo.getThreadId();
		} else if (thread != null) {
			this.id = thread.getId();
		} else {
			this.id = -1;
		}
		// A missing ThreadInfo yields an empty stack rather than null.
		this.ste = this.ti != null ? this.ti.getStackTrace() : new StackTraceElement[0];
		this.thread = thread;
		if (thread != null) {
			this.priority = thread.getPriority();
			this.hashCode = thread.hashCode();
			this.isDaemon = thread.isDaemon();
		} else {
			this.priority = 0;
			this.hashCode = 0;
			this.isDaemon = false;
		}
		if (threadCPUEnabled && id != -1) {
			// ThreadMXBean reports these in nanoseconds and returns -1 for a thread that is no
			// longer alive.
			this.cpuTime = threadMxBean.getThreadCpuTime(this.id);
			this.userTime = threadMxBean.getThreadUserTime(this.id);
		} else {
			this.cpuTime = 0L;
			this.userTime = 0L;
		}
	}

	public int threadHashCode() {
		return hashCode;
	}

	public long getPriority() {
		return priority;
	}

	public StackTraceElement[] getStackTrace() {
		return ste;
	}

	public ThreadInfo threadInfo() {
		return ti;
	}

	public Thread getThread() {
		return thread;
	}

	public boolean isDaemon() {
		return this.isDaemon;
	}

	public long getCpuTime() {
		return this.cpuTime;
	}

	public long getUserTime() {
		return this.userTime;
	}

	public long getThreadId() {
		return id;
	}

	@Override
	public int compareTo(final ExtendedThreadInfo o) {
		return LongUtils.compare(id, o.id);
	}

	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder();
		builder.append(this.getClass().getName());
		builder.append(" ");
		if (thread != null) {
			builder.append(thread.toString());
			builder.append(" ");
		}
		if (ti != null) {
			builder.append(ti.toString());
			builder.append(" ");
		}
		builder.append("#").append(hashCode());
		return builder.toString();
	}
}
