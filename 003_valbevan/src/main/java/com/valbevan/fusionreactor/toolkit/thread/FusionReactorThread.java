package com.valbevan.fusionreactor.toolkit.thread;

/**
 * This is a thread that must be used for all internal monitoring threads.
 * This thread starts in the pre-designated thread group.
 * 
 * This thread will also ensure that it is a daemon thread.
 * 
 * 
 */
public class FusionReactorThread extends Thread {

	public FusionReactorThread(Runnable runnable) {
		super(FusionReactorThreadGroup.getThreadGroup(), runnable);
		// A daemon thread does not keep the JVM alive when the host application exits.
		setDaemon(true);
	}
	
	public FusionReactorThread(String name) {
		super(FusionReactorThreadGroup.getThreadGroup(), name);
		setDaemon(true);
	}

	public FusionReactorThread(Runnable runnable, String name) {
		super(FusionReactorThreadGroup.getThreadGroup(), runnable, name);
		setDaemon(true);
	}

	@Override
	public synchronized void start() {
		// setDaemon can be called again before start, so this only logs a warning and does not
		// block the start.
		if (!isDaemon()) {
			System.err.println("WARN FusionReactor : Thread " + getName() + " is NOT a daemon thread." );
		}
		
		super.start();
	}
}
