/*
 * A ThreadFactory that creates threads in the shared FusionReactor thread group. Each thread is
 * made non-daemon, runs at normal priority, and gets a numbered name.
 */
package com.valbevan.fusionreactor.toolkit.thread;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Thread factory (based on a factory pattern) to manage thread creation for the FusionReactor thread group
 * 
 */
public class FusionReactorThreadFactory implements ThreadFactory {

	private static final AtomicInteger poolNumber = new AtomicInteger(0);
	private final ThreadGroup group = FusionReactorThreadGroup.getThreadGroup();
	private final AtomicInteger threadNumber = new AtomicInteger(1);

	FusionReactorThreadFactory() {
	}

	@Override
	public Thread newThread(Runnable r) {
		// poolNumber is static and is increased on every call, so both numbers change each time:
		// the first thread is "Thread 00.01" and the second is "Thread 01.02".
		String threadName = String.format("FusionReactor - Thread %02d.%02d", poolNumber.getAndIncrement(), threadNumber.getAndIncrement());
		Thread t = new Thread(group, r, threadName, 0);
		// A new thread inherits daemon status and priority from the thread that creates it, so
		// both are reset here to fixed values.
		if (t.isDaemon())
			t.setDaemon(false);
		if (t.getPriority() != Thread.NORM_PRIORITY)
			t.setPriority(Thread.NORM_PRIORITY);
		return t;
	}
}
