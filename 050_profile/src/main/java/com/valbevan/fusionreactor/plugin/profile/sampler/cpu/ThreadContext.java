package com.valbevan.fusionreactor.plugin.profile.sampler.cpu;

import com.valbevan.fusionreactor.plugin.profile.sampler.cpu.filter.IFilterableContext;

/**
 * CPU time of a single thread.
 *
 */
public class ThreadContext implements IFilterableContext {
	private final long threadId;
	private final String threadName;
	private final String threadGroup;
	private final Thread.State threadState;
	private final long cpuTime;

	public ThreadContext(long threadId, String threadName, String threadGroup, Thread.State threadState, long cpuTime) {
		this.threadId = threadId;
		this.threadName = threadName;
		this.threadGroup = threadGroup;
		this.threadState = threadState;
		this.cpuTime = cpuTime;
	}

	/**
	 * Constructor which takes in the required fields from the old context and a new cpu time.
	 *
	 * @param copy the copy
	 * @param cpuTime the cpu time
	 */
	public ThreadContext(ThreadContext copy, long cpuTime) {
		// Keeps the thread's identity, name, group and state and replaces only the CPU time. This
		// is how delta contexts are built.
		this.threadId = copy.threadId;
		this.threadName = copy.threadName;
		this.threadGroup = copy.threadGroup;
		this.threadState = copy.threadState;
		this.cpuTime = cpuTime;
	}

	public long getCpuTime() {
		return cpuTime;
	}

	public java.lang.Thread.State getThreadState() {
		return threadState;
	}

	public String getThreadGroup() {
		return threadGroup;
	}

	public String getThreadName() {
		return threadName;
	}

	public long getThreadId() {
		return threadId;
	}

	/**
	 * Filters match against the thread name.
	 */
	@Override
	public String getCriteria() {
		return threadName;
	}

	@Override
	public String getDescription() {
		return "Thread name";
	}
}
