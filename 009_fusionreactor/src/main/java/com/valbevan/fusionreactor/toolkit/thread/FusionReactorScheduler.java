/*
 * Runs Runnables at given times on reusable daemon worker threads, driven by one daemon dispatcher
 * thread. Callers schedule through the shared instance; tasks go into a time-ordered set guarded
 * by its own monitor. The dispatcher's popTask waits on that monitor until the earliest task is
 * due, and dispatch hands it to an idle Worker or starts a new one. A worker returns itself to the
 * idle queue after each run, and repeating tasks put themselves back into the set after a
 * successful run.
 */
package com.valbevan.fusionreactor.toolkit.thread;

import com.valbevan.fusionreactor.toolkit.LongUtils;

import java.util.NoSuchElementException;
import java.util.Queue;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicLong;

/****************************************************************************
 * A scheduler thread that will spin up worker threads as needed
 ******************************************************************************/
public class FusionReactorScheduler extends Thread {

	/**
	 * The constructor does not start the thread; the dispatch loop runs only once start() is
	 * called.
	 */
	private static final FusionReactorScheduler INSTANCE = new FusionReactorScheduler();

	private static final UncaughtExceptionHandler UNCAUGHT_EXCEPTION_HANDLER = new SchedulerUncaughtExceptionHandler();
	private static final WorkerThreadGroup THREAD_GROUP = new WorkerThreadGroup();
	private static final AtomicLong WORKER_ID = new AtomicLong();
	private static final AtomicLong TASK_ID = new AtomicLong();

	private static final boolean EARLY_WAKE;
	private static final long MAX_IDLE;
	private static final long PREMATURE_OFFSET;
	private static boolean VERBOSE_LOG;

	static {
		// Read once at class load: early wake lets popTask release a task PREMATURE_OFFSET ms
		// (default 5) before it is due, and Task.run sleeps off the difference.
		EARLY_WAKE = Boolean.getBoolean("fr.scheduler.early.wake");
		MAX_IDLE = Long.getLong("fr.scheduler.max.idle", 61000);
		PREMATURE_OFFSET = Long.getLong("fr.scheduler.premature.offset", 5);

		VERBOSE_LOG = Boolean.parseBoolean(System.getProperty("fr.scheduler.verbose", "false"));
	}

	/**
	 * Ordered by Task.compareTo, so first() is the next due task; every access holds this set's
	 * monitor, which also carries the wakeup signal.
	 */
	protected final TreeSet<Task> tasks = new TreeSet<>();
	/**
	 * A concurrent queue, because workers offer themselves from their own threads while the
	 * dispatcher polls it.
	 */
	private final Queue<Worker> idleThreads = new ConcurrentLinkedQueue<>();
	protected volatile boolean enabled = true;

	protected FusionReactorScheduler() {
		super("FusionReactor - Scheduler");
		this.setDefaultUncaughtExceptionHandler(UNCAUGHT_EXCEPTION_HANDLER);
		this.setDaemon(true);
	}

	public static FusionReactorScheduler getScheduler() {
		return INSTANCE;
	}

	/**
	 * Fixed delay: the next run is due delay ms after the previous run ends, so run time adds to
	 * the spacing.
	 */
	public ITask scheduleWithFixedDelay(Runnable command, long initialDelay, long delay) {
		Task newTask = new Task(command,
				System.currentTimeMillis() + initialDelay,
				delay,
				0);
		log("scheduleWithFixedDelay(" + newTask + ")");
		return scheduleTask(newTask);
	}

	/**
	 * Fixed period: the next run is due period ms after the previous run starts; period 1000 and a
	 * 300 ms run leave 700 ms idle.
	 */
	public ITask scheduleAtFixedPeriod(Runnable command, long initialDelay, long period) {
		Task newTask = new Task(command,
				System.currentTimeMillis() + initialDelay,
				0,
				period);
		log("scheduleAtFixedPeriod(" + newTask + ")");
		return scheduleTask(newTask);
	}

	/**
	 * timeStamp is absolute, in the same epoch milliseconds as System.currentTimeMillis.
	 */
	public ITask scheduleAt(Runnable command, long timeStamp) {
		Task newTask = new Task(
				command,
				timeStamp
		);
		log("scheduleAt(" + newTask + ")");
		return scheduleTask(newTask);
	}

	public ITask schedule(Runnable command, long initialDelay) {
		Task newTask = new Task(
				command,
				System.currentTimeMillis() + initialDelay
		);
		log("schedule(" + newTask + ")");
		return scheduleTask(newTask);
	}

	private ITask scheduleTask(Task t) {
		log("scheduleTask(" + t + ")");
		synchronized (tasks) {
			tasks.add(t);
			// Wakes popTask so it recomputes its wait when the new task is due earlier than the
			// one it was waiting for.
			tasks.notifyAll();
		}
		return t;
	}

	private boolean removeTask(Task t) {
		log("removeTask(" + t + ")");
		boolean removed;
		synchronized (tasks) {
			removed = tasks.remove(t);
			// Wakes the dispatcher so a wait computed for a removed task is re-evaluated.
			tasks.notifyAll();
		}
		return removed;
	}

	/**
	 * Blocks until the earliest task is due and removes it, returning null only once enabled is
	 * false. With early wake and offset 5, a task due at 1000 seen at 990 gives timeToTask 5, so
	 * the dispatcher waits 5 ms and pops it at 995.
	 */
	private Task popTask() {
		synchronized (tasks) {
			while (enabled) {
				try {
					Task next = tasks.first();
					long timeToTask = next.nextTime - System.currentTimeMillis() - (EARLY_WAKE ? PREMATURE_OFFSET : 0);
					if (timeToTask > 0) {
						try {
							tasks.wait(timeToTask);
						} catch (InterruptedException ie) {
						}

						// Loop again, since the wake may come from a timeout, a newly added
						// earlier task or a removal.
						continue;
					}

					tasks.remove(next);
					return next;
				} catch (NoSuchElementException empty) {
					try {
						tasks.wait();
					} catch (InterruptedException ie) {
					}
				}
			}
		}
		return null;
	}

	@Override
	public void run() {
		long nextWorkerGC = System.currentTimeMillis() + 10000;
		while (enabled) {
			Task t = popTask();
			if (t != null) {
				dispatch(t);
			}
			// Worker cleanup runs only after popTask returns, so idle workers are reaped only
			// between dispatches.
			if (System.currentTimeMillis() > nextWorkerGC) {
				runWorkerGC();
				nextWorkerGC = System.currentTimeMillis() + 10000;
			}
		}
	}

	private void runWorkerGC() {
		for (Worker w : idleThreads) {
			// lastRanTs is set when a task starts; with the default 61000 ms, a worker whose last
			// task started over 61 s ago is reaped. Taking it out of the queue first means no
			// later poll can return a stopped worker.
			if (w.getLastRanTimeStamp() + MAX_IDLE < System.currentTimeMillis()) {
				idleThreads.remove(w);
				w.shutdown();
			}
		}
	}

	private void dispatch(Task t) {
		// Tasks cancelled after being popped are dropped here.
		if (t.enabled) {
			Worker w = idleThreads.poll();
			// A new worker receives its task through the constructor, so it never goes through
			// setTask.
			if (w == null) {
				w = new Worker(t);
				log("dispatch(" + t + ")" + t.nextTime + " " + System.currentTimeMillis() + " thread=" + w.getId());
				w.start();
			} else {
				log("dispatch(" + t + ")" + t.nextTime + " " + System.currentTimeMillis() + " thread=" + w.getId());
				w.setTask(t);
			}
		} else {
			log("dispatch(" + t + ")" + t.nextTime + " " + System.currentTimeMillis() + " ignoring disabled task");
		}
	}

	private static class WorkerThreadGroup extends ThreadGroup {
		public WorkerThreadGroup() {
			super(FusionReactorThreadGroup.getThreadGroup(), "FusionReactor Scheduler");
			Thread.setDefaultUncaughtExceptionHandler(UNCAUGHT_EXCEPTION_HANDLER);
		}
	}

	/**
	 * Runs one task at a time and holds its own monitor for its whole life, releasing it only
	 * inside wait(). setTask and shutdown from the dispatcher therefore block until the worker is
	 * idle and waiting.
	 */
	private class Worker extends Thread {
		private volatile long lastRanTs = 0;
		private volatile boolean running = true;
		private final long id = WORKER_ID.incrementAndGet();
		private Task task;

		public Worker(Task firstTask) {
			super(THREAD_GROUP, "FusionReactor - Worker");
			if (firstTask == null) {
				throw new NullPointerException("firstTask is null");
			}
			lastRanTs = System.currentTimeMillis();
			this.setName("FusionReactor - Worker-" + id);
			this.setDaemon(true);
			this.task = firstTask;
		}

		/**
		 * Rejects new work while a task is still set or after shutdown; notifyAll wakes the
		 * waiting run loop.
		 */
		public synchronized void setTask(Task newTask) {
			if (task != null) {
				throw new IllegalStateException("Previous task is still active");
			} else if (newTask == null) {
				throw new IllegalStateException("New task is null");
			} else if (!running) {
				throw new IllegalStateException("Worker has stopped");
			}
			task = newTask;
			notifyAll();
		}

		public long getLastRanTimeStamp() {
			return lastRanTs;
		}

		/**
		 * Refuses to stop a worker that still has a task; once running is false, the run loop
		 * exits on its next check.
		 */
		public synchronized void shutdown() {
			if (task != null) {
				throw new IllegalStateException("I have work to do");
			}
			running = false;
			notifyAll();
		}

		@Override
		public void run() {
			synchronized (this) {
				while (running) {
					try {
						if (task == null) {
							wait();
						} else {
							lastRanTs = System.currentTimeMillis();
							try {
								task.run();
							} catch (Throwable t) {
								System.err.println("Scheduler failed for '" + task + "' = " + t.getMessage());
								t.printStackTrace();
							} finally {
								// Clearing the task and re-queuing in finally keeps the worker
								// reusable even when a task throws.
								task = null;
								idleThreads.offer(this);
							}
						}
					} catch (InterruptedException ie) {
						// An interrupt is printed and the loop continues, so only shutdown() ends
						// the worker.
						ie.printStackTrace();
					}
				}
			}
		}

	}

	/**
	 * Serves both as the queued entry and as the Runnable a Worker executes. nextTime, in epoch
	 * ms, is changed in run() after popTask has removed the task from the set and before
	 * scheduleTask re-adds it.
	 */
	private class Task implements Comparable<Task>, Runnable, ITask {
		private final Object cancelLock = new Object();
		private final long id;
		private final long rescheduleAtFixedDelay;
		private final long rescheduleAtPeriod;
		private final Runnable runnable;
		private long nextTime;
		private volatile boolean enabled = true;

		public Task(Runnable runnable, long timeToRun) {
			this(runnable, timeToRun, 0, 0);
		}

		/**
		 *
		 * @param runnable               the runnable to run
		 * @param timeToRun              the time to run at
		 * @param rescheduleAtFixedDelay if greater than 0, run again this many ms after a run has finished
		 * @param rescheduleAtPeriod     if greater than 0, run again this many ms after a run has started; only one
		 *                               of the two may be set
		 */
		public Task(Runnable runnable, long timeToRun, long rescheduleAtFixedDelay, long rescheduleAtPeriod) {
			this.id = TASK_ID.incrementAndGet();
			// A timeToRun of 0 leaves nextTime at 0, already in the past, so the task runs on the
			// next dispatch.
			if (timeToRun != 0) {
				this.nextTime = timeToRun;
			}
			this.runnable = runnable;
			if (rescheduleAtFixedDelay > 0 && rescheduleAtPeriod > 0)
				throw new IllegalArgumentException("rescheduleAtFixedDelay and rescheduleAtPeriod cannot both be set");
			this.rescheduleAtFixedDelay = rescheduleAtFixedDelay;
			this.rescheduleAtPeriod = rescheduleAtPeriod;
		}

		@Override
		public void run() {
			if (!enabled) {
				return;
			}
			// Makes up for the early wake: a task due at 1000 popped at 995 gives msEarly 5, so
			// the worker sleeps 5 ms; a gap of 1 ms or less is not slept.
			if (EARLY_WAKE) {
				long msEarly = nextTime - System.currentTimeMillis();
				if (msEarly > 1) {
					try {
						Thread.sleep(msEarly);
					} catch (InterruptedException ex) {
					}
				}
			}

			long nextFixedPeriod = 0;
			// Measured from just before the runnable starts, so its duration does not shift the
			// schedule.
			if (rescheduleAtPeriod > 0) {
				nextFixedPeriod = System.currentTimeMillis() + rescheduleAtPeriod;
			}
			boolean failed = false;
			long start = System.nanoTime();
			try {
				runnable.run();
			} catch (Throwable t) {
				log("run() " + runnable.getClass().getName() + " failed: " + t.getMessage());
				failed = true;
				t.printStackTrace();
			} finally {
				log("run() " + runnable.getClass().getName() + " = " + (((float) (System.nanoTime() - start)) / 1000000000f));
			}
			long nextSchedule = 0;
			// Measured from when the runnable finishes.
			if (rescheduleAtFixedDelay > 0) {
				nextSchedule = System.currentTimeMillis() + rescheduleAtFixedDelay;
			}
			log("Worker.run() " + this + " thread=" + Thread.currentThread().getId()
					+ (nextSchedule > 0 ? " nextSchedule=" + nextSchedule : "")
					+ (nextFixedPeriod > 0 ? " nextFixedPeriod=" + nextFixedPeriod : "")
					+ " failed=" + failed
			);
			// A run that throws is not rescheduled. cancelLock pairs with cancel(): either cancel
			// goes first and enabled is false here, or the re-add happens first and cancel then
			// removes it.
			if (!failed) {
				synchronized (cancelLock) {
					if (rescheduleAtFixedDelay > 0 && enabled) {
						nextTime = nextSchedule;
						scheduleTask(this);
					} else if (rescheduleAtPeriod > 0 && enabled) {
						nextTime = nextFixedPeriod;
						scheduleTask(this);
					}
				}
			}
		}

		@Override
		public int compareTo(Task other) {
			// Ties on nextTime fall back to the unique id, so two tasks due in the same
			// millisecond both stay in the TreeSet rather than being treated as one.
			if (this.nextTime == other.nextTime) {
				return LongUtils.compare(this.id, other.id);
			} else {
				return LongUtils.compare(this.nextTime, other.nextTime);
			}
		}

		@Override
		public String toString() {
			return "Task-" + id
					+ " @" + nextTime
					+ " runnable=" + runnable.getClass().getName()
					+ (rescheduleAtFixedDelay > 0 ? " rescheduleAtFixedDelay=" + rescheduleAtFixedDelay : "")
					+ (rescheduleAtPeriod > 0 ? " rescheduleAtPeriod=" + rescheduleAtPeriod : "");
		}

		@Override
		public boolean equals(Object obj) {
			if (obj instanceof Task) {
				return this.nextTime == ((Task) obj).nextTime && this.id == ((Task) obj).id;
			}
			return false;
		}

		@Override
		public int hashCode() {
			return (int) (nextTime ^ (nextTime >>> 32));
		}

		@Override
		public void cancel() {
			synchronized (cancelLock) {
				this.enabled = false;
				removeTask(this);
			}
		}

	}

	private static class SchedulerUncaughtExceptionHandler implements UncaughtExceptionHandler {
		@Override
		public void uncaughtException(Thread t, Throwable e) {
			System.err.println(t);
			e.printStackTrace();
		}
	}

	protected void log(String message) {
		// Prints only when the fr.scheduler.verbose property is true.
		if (VERBOSE_LOG) {
			System.out.println(message);
		}
	}
}
