package com.valbevan.fusionreactor.gcs.client.impl.transport.manager;

import com.valbevan.fusionreactor.toolkit.thread.FusionReactorThreadGroup;

import org.osgi.service.log.LogService;

/**
 * Queue Runner is responsible for running the datapack transport manager queue at regular intervals.
 */
class DTMQueueRunner extends Thread {
    /**
     * Declare the logging service
     */
    private final LogService log;

    /**
     * interval time - Running tick
     */
    private final long interval;

    /**
     * The datapack transport manager : Used to call the {@link DatapackTransportManager#runQueue()} fn
     */
    private DatapackTransportManager dtm;

    /**
     * Has the halt been requested
     */
    private volatile boolean halt;

    /**
     * Reference for worker thread
     */
    private Thread worker;

    private static final String THREAD_NAME = "FusionReactor - Cloud - Data Transfer Daemon";

    /**
     * Creates the daemon queue runner thread.
     *
     * @param log      the log service
     * @param interval The tick tock interval for which to run this thread
     * @param dtm      The DatapackTransportManager
     */
    public DTMQueueRunner(final LogService log, long interval, DatapackTransportManager dtm) {
        // Runs in the shared FusionReactor thread group under a fixed name, so the thread can be
        // identified among the other agent threads.
        super(FusionReactorThreadGroup.getThreadGroup(), THREAD_NAME);
        this.log = log;
        this.interval = interval;
        this.dtm = dtm;
        // Daemon status keeps this runner from blocking JVM shutdown if halt() is never called.
        setDaemon( true );
    }

    /**
     * Implementation of the {@link java.lang.Thread } run method on this separate thread that executes
     * {@link DatapackTransportManager#runQueue()} on every iteration or "tick tock" and sleeps for
     * the given interval
     */
    @Override
    public void run() {
        log.log( LogService.LOG_DEBUG, "Running" );
        // Recorded so halt() can interrupt this thread; until run() starts, worker is null and
        // halt() only sets the flag.
        worker = Thread.currentThread();
        try {
            while ( !halt ) {
                // Sleep comes before the first runQueue(), so nothing is sent until one full
                // interval has passed after start.
                Thread.sleep( interval );
                dtm.runQueue();
            }
        } catch ( InterruptedException ignore ) {
        }
        // Reached on a halt request or an interrupt; an exception from runQueue() ends the loop
        // without this line being logged.
        log.log( LogService.LOG_DEBUG, "Exiting" );
    }

    /**
     * Called to force flush the queue
     */
    public void flush() {
        // Runs on the caller's thread, so it can overlap with a runQueue() call already in
        // progress on the worker.
        dtm.runQueue();
    }

    /**
     * Halts execution
     */
    public void halt() {
        halt = true;
        if ( worker != null ) {
            worker.interrupt();
            try {
                // Waits at most 5000 ms for the worker to finish, so shutdown cannot hang on a
                // slow runQueue().
                worker.join( 5000 );
            } catch ( InterruptedException ignore ) {
            }
        }
    }

}
