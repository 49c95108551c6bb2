/*
 * A single daemon thread that runs Runnables at absolute times or after delays on a pool of worker
 * threads. The scheduler thread waits on the time-ordered task set until the earliest task is due,
 * removes it and hands it to an idle worker, starting a new worker when none is idle. A worker
 * runs its task and then puts itself back on the idle queue. A fixed-delay task re-adds itself
 * after each run. About every 10 seconds the scheduler shuts down workers that have been idle
 * longer than MAX_IDLE.
 */
package com.valbevan.fusionreactor.toolkit.thread;

import com.valbevan.fusionreactor.toolkit.LongUtils;

import java.util.NoSuchElementException;
import java.util.Queue;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicLong;

/**
 *
 * Simple TimeStamp based Scheduler. The intention is to create a simple scheduling system
 * that allows multiple asynchronous tasks with absolute time stamps or simple delays.
 * 
 */
public class FusionReactorScheduler extends Thread {

	private static final Thread.UncaughtExceptionHandler uncaughtExceptionHandler = new SchedulerUncaughtExceptionHandler();
	
	private static final WorkerThreadGroup threadGroup = new WorkerThreadGroup(); 
	
	private static final AtomicLong WORKER_ID = new AtomicLong();
	
	private static final AtomicLong TASK_ID = new AtomicLong();
	
	/**
	 * If the fr.scheduler.early.wake system property is true, popTask wakes PREMATURE_OFFSET ms
	 * early (default 5) and Task.run sleeps off the rest on the worker.
	 */
	private static final boolean EARLY_WAKE = Boolean.getBoolean("fr.scheduler.early.wake");
	
	/**
	 * Workers unused for more than this many milliseconds (default 61000) are shut down by
	 * runWorkerGC.
	 */
	private static final long MAX_IDLE = Long.getLong("fr.scheduler.max.idle",61000);
	
	private static final long PREMATURE_OFFSET = Long.getLong("fr.scheduler.premature.offset",5);
	
	/**
	 * Ordered by Task.compareTo, so first() is always the earliest task; this set is also the
	 * monitor that addTask, popTask and setEnabled use to wait and notify.
	 */
	private final TreeSet<Task> tasks = new TreeSet<Task>();
	
	private final Queue<WorkerThread> idleThreads = new ConcurrentLinkedQueue<WorkerThread>();
	
	/**
	 * Declared after uncaughtExceptionHandler so that the handler is already set when this
	 * constructor runs.
	 */
	private static final FusionReactorScheduler scheduler = new FusionReactorScheduler();
	
	protected volatile boolean enabled = true;
	
	protected FusionReactorScheduler(){
		super("FusionReactor - Scheduler");
		// setDefaultUncaughtExceptionHandler is static, so this sets the handler for every thread
		// in the JVM, not just the scheduler thread.
		super.setDefaultUncaughtExceptionHandler(uncaughtExceptionHandler);
		super.setDaemon(true);
	}
	
	/**
	 * Get static instance of this scheduler
	 * @return this scheduler instance
	 */
	public static FusionReactorScheduler getScheduler(){
		return scheduler;
	}
	
	/**
	 * Schedule task with delay. 
	 * @param r task
	 * @param timeFromNow delay in milliseconds before the first run
	 * @param timeBetweenRuns time between runs
	 * @return task
	 */
	public ITask scheduleWithFixedDelay(Runnable r, long timeFromNow, long timeBetweenRuns){
		Task t = new Task(r,System.currentTimeMillis()+timeFromNow,timeBetweenRuns);
		return addTask(t);
	}
	
	
	/**
	 * Schedule task to run at a future time determined by the timeStamp property
	 * @param r task
	 * @param timeStamp absolute time stamp
	 * @return task
	 */
	public ITask scheduleAt(Runnable r, long timeStamp){
		Task t = new Task(r,timeStamp);
		return addTask(t);
	}
	
	/**
	 * Schedule task with delay. 
	 * @param r task
	 * @param timeFromNow delay in milliseconds before the run
	 * @return task
	 */
	public ITask schedule(Runnable r, long timeFromNow){
		Task t = new Task(r,System.currentTimeMillis()+timeFromNow);
		return addTask(t);
	}
	
	/*
	 * Adds task to sorted set. First task will always be the task 
	 * that is the next task to run 
	 */
	private ITask addTask(Task t){
		// notifyAll wakes popTask so it checks again in case the new task is earlier than the one
		// it is waiting for.
		synchronized (tasks) {
			tasks.add(t);
			tasks.notifyAll();
		}
		return t;
	}
	
	private Task popTask(){
		synchronized(tasks){
			while(enabled){
				try{
					Task next = tasks.first();
					// For example, with ts 100 ms ahead and early wake on, this gives 100 - 5 = 95
					// ms to wait; without early wake it gives 100.
					long timeToTask = ((next.ts-System.currentTimeMillis())-(EARLY_WAKE?PREMATURE_OFFSET:0));
					if (timeToTask > 0){
						try{
							tasks.wait(timeToTask);
						}catch(InterruptedException ie){

						}
					}else{
						tasks.remove(next);
						return next;
					}
				}catch(NoSuchElementException empty){
					try{
						tasks.wait();
					}catch(InterruptedException ie){

					}
				}
			}
		}
		// Reached only after setEnabled(false), so run gets null and its loop ends.
		return null;
	}
	
	public void run(){
		
		// cleanup idle threads
		// remove excess threads
		long nextWorkerGC = System.currentTimeMillis()+10000;
		for(;enabled;){
			
			Task t = popTask();
			if(t!=null){
				dispatch(t);
			}
			
			// The idle-worker sweep runs between tasks, so a long wait in popTask can delay it
			// past the 10 second mark.
			if (System.currentTimeMillis()>nextWorkerGC){
				runWorkerGC();
				nextWorkerGC = System.currentTimeMillis()+10000;
			}
		}
	}
	
	private void runWorkerGC(){
		// ConcurrentLinkedQueue iteration allows removal during the loop and does not throw on
		// changes made by workers.
		for(WorkerThread w : idleThreads){
			if(w.getLastRanTimeStamp()+MAX_IDLE<System.currentTimeMillis()){
				idleThreads.remove(w);
				w.shutdown();
			}	
		}	
	}
	
	private void dispatch(Task t){
		System.out.println("dispatch("+t+")"+t.ts+" "+System.currentTimeMillis());
		// A cancelled task is dropped here without being run.
		for(;t.enabled;){

			WorkerThread w = idleThreads.poll();

			if(w!=null){

				w.setTask(t);

				break;
			}else{
				// The new worker is put on the idle queue, so the next pass polls a worker (this
				// one or another idle one) and gives it the task.
				w = new WorkerThread();
				w.start();
				// the new worker is queued as idle and picked up on the next iteration
				idleThreads.offer(w);
			}
		}
	}
	
	void setEnabled(boolean b){
		// Can only disable; the notify wakes popTask so it sees enabled is false.
		if (b) throw new IllegalArgumentException("b == true");
		enabled = false;
		synchronized(tasks){
			tasks.notifyAll();
		}
	}
	
	private class WorkerThread extends Thread{
		private volatile long lastRanTs = 0;
		private volatile boolean running = true;
		private final long id = WORKER_ID.incrementAndGet();
		private Task task;
		
		public WorkerThread(){
			super(threadGroup, "FusionReactor - Worker");
			lastRanTs = System.currentTimeMillis();
			super.setName("FusionReactor - Worker-"+this.id);
			super.setDaemon(true);
		}
		
		public synchronized void setTask(Task t){
			// A worker takes one task at a time; dispatch only calls this on workers polled from
			// the idle queue.
			if(task!=null) throw new IllegalStateException("Previous task is still active");
			if(!running) throw new IllegalStateException("Worker has stopped");
			task = t;
			notifyAll();
		}
		
		public long getLastRanTimeStamp() { return lastRanTs; }
		
		public synchronized void shutdown(){
			// runWorkerGC calls this only on workers taken from the idle queue, whose task is
			// null.
			if(task!=null) throw new IllegalStateException("I have work to do");
			running = false;
			notifyAll();
		}
		
		public void run(){
			for(;running;){
				try{
					// The worker holds its own monitor while the task runs, so setTask and
					// shutdown block until the task ends.
					synchronized(this){
						if(task==null){
							wait();
						}
						if(task!=null){
							lastRanTs = System.currentTimeMillis();
							try{
								task.run();
							}catch(Throwable t){
								t.printStackTrace();
							}finally{
								// Clearing the task before rejoining the idle queue keeps setTask
								// from throwing when dispatch hands this worker its next task.
								task = null;
								idleThreads.offer(this);
							}
						}
					}
				}catch(InterruptedException ie){
					ie.printStackTrace();
				}
			}	
		}
	}
	
	private class Task implements Comparable<Task>, Runnable, ITask{
		
		private final long id;
		
		private final long rescheduleAtFixedDelay;
		
		private final Runnable r;
		
		private long ts;
		
		private volatile boolean enabled = true;
		
		public Task(Runnable r,long ts){
			this(r,ts,0);
		}
		
		public Task(Runnable r,long ts, long rescheduleAtFixedDelay){
			this.id = TASK_ID.incrementAndGet();
			this.ts = ts;
			this.r = r;
			this.rescheduleAtFixedDelay = rescheduleAtFixedDelay;
		}
		
		public void run(){
			
			if (enabled){
				if (EARLY_WAKE){
					long msEarly = this.ts-System.currentTimeMillis();
					if (msEarly>1){
						try {Thread.sleep(msEarly);}catch(InterruptedException ex){}
					}
				}
				System.out.println(this+" "+Thread.currentThread()+" "+(this.ts-System.currentTimeMillis()));
				r.run();

				if (rescheduleAtFixedDelay>0 && enabled){
					// The delay counts from the end of the run: a run ending at T with delay 1000
					// is due at T + 1000. ts may change here because popTask has already removed
					// this task from the set.
					this.ts = System.currentTimeMillis()+rescheduleAtFixedDelay;
					addTask(this);
				}
			}
		}
		
		@Override
		public int compareTo(Task rh){
			// The id tie-break lets the TreeSet keep two tasks with the same time stamp instead of
			// treating them as duplicates.
			if (ts == rh.ts) return LongUtils.compare(id, rh.id);
			return LongUtils.compare(ts, rh.ts);
		}

		public String toString(){
			return "Task-"+id;
		}

		@Override
		public boolean equals(Object obj){
			if (obj instanceof Task){
				return ts==((Task)obj).ts && id==((Task)obj).id;
			}
			return false;
		}

		@Override
		public int hashCode() {
			// Uses only ts, which matches equals because equal tasks share ts.
			return (int)(ts ^ (ts >>> 32));
		}

		@Override
		public void cancel() {
			// A queued task stays in the set until it is popped, and dispatch then skips it. A
			// running task finishes but is not scheduled again.
			enabled = false;
		}
	}
	
	private static class WorkerThreadGroup extends ThreadGroup{
		public WorkerThreadGroup(){
			super(FusionReactorThreadGroup.getThreadGroup(), "FusionReactor Scheduler Worker");
			Thread.setDefaultUncaughtExceptionHandler(uncaughtExceptionHandler);
		}
	}
	
	private static class SchedulerUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler{
		public void uncaughtException(Thread t, Throwable e){
			System.err.println(t);
			e.printStackTrace();
		}
	}
}
