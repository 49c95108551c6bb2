package com.valbevan.fusionreactor.fac.scheduler;

import com.valbevan.fusionreactor.core.BaseReactorLogger;
import com.valbevan.fusionreactor.core.FusionReactor;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;

import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;

/**
 * Runs the log rotations of the centralized log engine ("loggers.new"): a {@link SchedulerTask}
 * rotates the plugins' logs as "poll" says, and the {@link DiskSizerMailoutJob} mails its daily
 * report. The scheduler also tells whether the previous run of the instance ended cleanly, from a
 * marker file it keeps in its folder while running.
 */
public class Scheduler extends BaseReactorLogger implements EventHandler {

    private static final String RUNNING_MARKER = "scheduler.running";

    private static Scheduler instance;

    private File folder;
    private SchedulerTask task;
    private boolean cleanShutdown = true;
    private ServiceRegistration registration;

    private Scheduler() {
        super("FACScheduler");
    }

    public static synchronized Scheduler instance() {
        if (instance == null) {
            instance = new Scheduler();
        }
        return instance;
    }

    /**
     * Starts the rotation task (if the centralized log engine is on) and the mail job. If the
     * previous run did not end cleanly and "fac.scheduler.crashrotate" is set, a rotation runs at
     * once.
     *
     * @param folder the scheduler's working folder
     */
    public synchronized void startup(File folder) {
        log("Starting Up");
        this.folder = folder;
        File marker = new File(folder, RUNNING_MARKER);
        cleanShutdown = !marker.exists();
        try {
            marker.createNewFile();
        } catch (IOException e) {
            log("WARNING: could not create " + marker + ": " + e.getMessage());
        }
        if (!cleanShutdown) {
            log("The previous run did not shut down cleanly.");
        }

        startTask();
        if (task != null && !cleanShutdown && FusionReactor.configuration.getBooleanValue("fac.scheduler.crashrotate", false)) {
            task.runNow();
        }
        DiskSizerMailoutJob.instance().start();

        if (registration == null && FusionReactor.bundleContext != null) {
            Dictionary<String, Object> props = new Hashtable<String, Object>();
            props.put(EventConstants.EVENT_TOPIC, "anyConfigurationChangeEvent");
            props.put("Service Name", Scheduler.class.getName());
            registration = FusionReactor.bundleContext.registerService(EventHandler.class.getName(), this, props);
        }
        log("Ready.");
    }

    private void startTask() {
        if (FusionReactor.configuration.getBooleanValue("loggers.new", false)) {
            task = new SchedulerTask(folder);
            task.setDaemon(true);
            task.start();
        } else {
            task = null;
            log("Centralized rotation is off; logs rotate by themselves.");
        }
    }

    private void stopTask() {
        if (task != null) {
            task.halt();
            task = null;
        }
    }

    /**
     * Stops the task and the mail job, and marks the run as ended cleanly.
     */
    public synchronized void shutdown() {
        stopTask();
        DiskSizerMailoutJob.instance().stop();
        if (registration != null) {
            try {
                registration.unregister();
            } catch (IllegalStateException e) {
                // already gone with the bundle
            }
            registration = null;
        }
        if (folder != null) {
            new File(folder, RUNNING_MARKER).delete();
        }
    }

    /**
     * Asks the task to rotate now.
     */
    public synchronized void rotateNow() {
        if (task == null) {
            log("No rotation task is running; rotate request ignored.");
            return;
        }
        task.runNow();
    }

    /**
     * Rotates log folders left over from earlier runs, one after another.
     */
    public void rotateOldFolders(List<File> folders) {
        SchedulerTask t;
        synchronized (this) {
            t = task;
        }
        if (t == null) {
            return;
        }
        for (File old : folders) {
            try {
                log("Rotating old log folder " + old);
                t.doRotation(old, true);
            } catch (SchedulerException e) {
                log("WARNING: could not rotate old log folder " + old + ": " + e.getMessage());
            }
        }
    }

    /**
     * Replaces the task with a new one, e.g. when it has hung.
     */
    public synchronized void restartTask() {
        stopTask();
        startTask();
    }

    /**
     * @return the time of the next scheduled rotation, or null if no task is running
     */
    public synchronized Date getNextRotationDate() {
        if (task == null || task.getNextRun() <= 0 || task.getNextRun() == Long.MAX_VALUE) {
            return null;
        }
        return new Date(task.getNextRun());
    }

    /**
     * @return the rotation schedule in words, e.g. "every 60 minutes"
     */
    public synchronized String getRotationMode() {
        return task == null ? "Not running" : task.getStringRotationMode();
    }

    /**
     * @return true while a rotation is running
     */
    public synchronized boolean taskActive() {
        return task != null && task.active();
    }

    /**
     * @return true if the rotation task is running
     */
    public synchronized boolean isTaskOk() {
        return task != null && task.isAlive();
    }

    /**
     * @return false if the previous run of this instance ended without shutting the scheduler down
     */
    public synchronized boolean wasCleanShutdown() {
        return cleanShutdown;
    }

    /**
     * Applies configuration changes: the task follows "loggers.new" and "poll".
     */
    public synchronized void handleEvent(Event event) {
        boolean wanted = FusionReactor.configuration.getBooleanValue("loggers.new", false);
        if (wanted && task == null) {
            startTask();
        } else if (!wanted && task != null) {
            stopTask();
        } else if (task != null) {
            task.reconfigure();
        }
    }
}
