/*
 * Creates non-daemon, normal-priority threads in the shared FusionReactor thread group, resetting
 * both settings because a new Thread inherits them from its creator.
 */
package com.valbevan.fusionreactor.toolkit.thread;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class FusionReactorThreadFactory implements ThreadFactory {

	private static final AtomicInteger POOL_NUMBER = new AtomicInteger(0);
	private final ThreadGroup group;
	private final AtomicInteger threadNumber;

	FusionReactorThreadFactory() {
		this.group = FusionReactorThreadGroup.getThreadGroup();
		this.threadNumber = new AtomicInteger(1);
	}

	@Override
	public Thread newThread(Runnable r) {
		// POOL_NUMBER is static and advances on every call, as threadNumber does, so the first
		// number is shared across all factories.
		String threadName = String.format("FusionReactor - Thread %02d.%02d", POOL_NUMBER.getAndIncrement(), threadNumber.getAndIncrement());
		Thread t = new Thread(group, r, threadName, 0);
		if (t.isDaemon())
			t.setDaemon(false);
		if (t.getPriority() != Thread.NORM_PRIORITY)
			t.setPriority(Thread.NORM_PRIORITY);
		return t;
	}
}
