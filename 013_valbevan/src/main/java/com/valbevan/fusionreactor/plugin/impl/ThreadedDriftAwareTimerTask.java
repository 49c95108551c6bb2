package com.valbevan.fusionreactor.plugin.impl;

import java.util.HashMap;
import java.util.Map;
import java.util.TimerTask;

/**
 * Skips a run that starts maxDrift or more milliseconds after its scheduled time. In threaded mode
 * it only wakes one shared runner thread per key, so the wrapped task runs off the Timer thread.
 */
public class ThreadedDriftAwareTimerTask extends TimerTask {
	public static final String CK_TIMERS_MAX_DRIFT = "timers.maxdrift";
	public static final long DEF_TIMERS_MAX_DRIFT = 1000;

	final CheckableTimerTask task;
	final long maxDrift;
	final Object key;

	/**
	 * Holds one runner thread per key. This map is unsynchronized and shared across all instances.
	 */
	private static final Map runnerThreads = new HashMap();

	private boolean useThread;

	public ThreadedDriftAwareTimerTask( CheckableTimerTask task, Object key, boolean runInThread ) {
		this.task = task;
		this.key = key;
		useThread = runInThread;
		this.maxDrift = getMaxDrift();
		// Later tasks with the same key reuse the existing runner, which keeps running the task it
		// was first given.
		if( useThread && runnerThreads.get( key ) == null ) {
			RunnerThread rt = new RunnerThread( task, key );
			runnerThreads.put( key, rt );
			rt.start();
		}

	}

	public void run() {

		// With the default 1000 ms, a run 1000 ms or more late is skipped and waits for the next
		// period.
		if( System.currentTimeMillis() - scheduledExecutionTime() >= maxDrift ) {
			return; // Too late, don't run at all
		}

		if( useThread ) {
			RunnerThread thread = (RunnerThread) runnerThreads.get( key );
			if( thread != null ) {
				synchronized( thread ) {
					// If the runner is still busy with a previous run, this notify is lost and
					// that tick does not run.
					thread.notify();
				}
			}
		}
		else {
			task.run();
		}

	}

	public boolean cancel() {
		// The wrapped task is cancelled first so the runner thread sees isCancelled after the
		// interrupt and exits, letting join return.
		boolean can = task.cancel();
		super.cancel();

		if( useThread ) {
			RunnerThread t = (RunnerThread) runnerThreads.get( key );
			if( t != null && t.taskToRun == task ) {
				t.interrupt();
				runnerThreads.remove( key );
				try {
					t.join();
				}
				catch( InterruptedException e ) {
					// don't care
				}
			}
		}
		return can;
	}

	public String toString() {
		return "DriftCorrectingTimerTask [task=" + task + ", maxDrift=" + maxDrift + "]";
	}

	/**
	 * 
	 * Returns the maximum number of milliseconds allowed before a
	 * {@link CheckableTimerTask} is considered too late to run.
	 * 
	 * @return the maximum number of milliseconds allowed from scheduled to real
	 *         execution.
	 */
	public static long getMaxDrift() {
		return DEF_TIMERS_MAX_DRIFT;
	}

	/**
	 * 
	 * A wrapper of a {@link CheckableTimerTask} that runs the original task in
	 * a separate thread.
	 *
	 */
	static class RunnerThread extends Thread {
		CheckableTimerTask taskToRun;
		Object key;

		RunnerThread( CheckableTimerTask task, Object key ) {
			this.taskToRun = task;
			this.key = key;
			setDaemon( true );
			setName( "FusionReactor Asynchronous Task Runner for " + task.toString() );
		}

		public void run() {

			// The wait is inside the loop, and cancellation is checked again after every
			// wakeup, including interrupts.
			while( !taskToRun.isCancelled() ) {
				if( taskToRun.isCancelled() ) {
					return;
				}
				synchronized( this ) {
					try {
						wait();
					}
					catch( InterruptedException e ) { /* Don't Care */ }
				}
				if( taskToRun.isCancelled() ) {
					return;
				}
				taskToRun.run();
			}
		}
	}

}
