/*
 * Holds an immutable snapshot of a thread and a stack frame depth, and rejects a null thread or a
 * negative depth. The id and name are read once in the constructor, so a later rename does not
 * change getThreadName.
 */
package com.valbevan.fusionreactor.plugin.jvmti;

public final class ThreadContext {

	private final Thread thread;
	private final long threadId;
	private final int stackFrameDepth;
	private final String threadName;

	public ThreadContext(Thread t, int stackFrameDepth) {
		if (t == null)
			throw new IllegalArgumentException("t is null");
		if (stackFrameDepth < 0)
			throw new IllegalArgumentException("stackFrameDepth is negative");
		this.thread = t;
		this.threadId = t.getId();
		this.threadName = t.getName();
		this.stackFrameDepth = stackFrameDepth;
	}

	public Thread getThread() {
		return thread;
	}

	public long getThreadId() {
		return threadId;
	}

	public String getThreadName() {
		return threadName;
	}

	public int getStackFrameDepth() {
		return stackFrameDepth;
	}

	public String toString() {
		return super.toString() + ":" + this.thread + "@" + this.stackFrameDepth;
	}

}
