package com.valbevan.fusionreactor.fac.processor;

/**
 * One of the {@link Processor}'s threads: takes entries off the queue and transfers them.
 */
public class ProcessorWorker implements Runnable {

    private final Processor processor;
    private final Thread thread;
    private volatile boolean running = true;
    private volatile ProcessorQueueEntry currentWorkItem;

    ProcessorWorker(Processor processor, int number) {
        this.processor = processor;
        this.thread = new Thread(this, "FusionReactor FAC Processor Worker " + number);
        this.thread.setDaemon(true);
    }

    void start() {
        thread.start();
    }

    /**
     * Asks the worker to stop once its current entry is done.
     */
    void halt() {
        running = false;
        thread.interrupt();
    }

    public void run() {
        while (running) {
            ProcessorQueueEntry entry;
            try {
                entry = processor.take();
            } catch (InterruptedException e) {
                continue;
            }
            if (entry == null) {
                continue;
            }
            currentWorkItem = entry;
            try {
                processor.process(entry);
            } catch (Throwable t) {
                processor.log("WARNING: " + getName() + " failed on " + entry + ": " + t);
            } finally {
                currentWorkItem = null;
            }
        }
    }

    /**
     * @return the entry being transferred, or null if the worker is idle
     */
    public ProcessorQueueEntry getCurrentWorkItem() {
        return currentWorkItem;
    }

    public String getName() {
        return thread.getName();
    }

    public Thread thread() {
        return thread;
    }
}
