package com.valbevan.fusionreactor.fac.scheduler;

import com.valbevan.fusionreactor.core.FusionReactor;
import com.valbevan.fusionreactor.core.TimeService;
import com.valbevan.fusionreactor.event.osgi.handlers.AnalyticsTargets;
import com.valbevan.fusionreactor.fac.FRAMMode;
import com.valbevan.fusionreactor.fac.Target;
import com.valbevan.fusionreactor.fac.archiver.Archive;
import com.valbevan.fusionreactor.fac.archiver.ArchiveException;
import com.valbevan.fusionreactor.fac.archiver.Archiver;
import com.valbevan.fusionreactor.fac.processor.Processor;
import com.valbevan.fusionreactor.fac.processor.ProcessorQueueEntry;
import com.valbevan.fusionreactor.fac.processor.framd.FRAMDescriptor;
import com.valbevan.fusionreactor.fac.processor.framd.IFRAMDescriptor;
import com.valbevan.fusionreactor.helpers.OsgiServiceFinder;
import com.valbevan.fusionreactor.plugin.IPlugin;
import com.valbevan.fusionreactor.plugin.caps.ILogRotator;
import com.valbevan.fusionreactor.plugin.osgi.IPluginContainer;
import com.valbevan.fusionreactor.plugin.osgi.IPluginManager;
import com.valbevan.fusionreactor.service.FusionReactorService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.logging.Level;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * This runnable is the active workforce of Scheduler.
 * <p>
 * It works by understanding the configuration and interpreting it to determine when to run the rotation.
 */
public class SchedulerTask
        extends Thread {
    private File folder;
    private final String prefix = "FACScheduler-Task";
    /**
     * Base time for rotation.
     */
    private static long baseTime = -1;
    /** The instance of thread. */
    private Thread thread;
    /**
     * Flag to indicate to continue running.
     */
    private boolean running = true;
    /**
     * The amount of time to sleep between checks for {@link #schedule()} when waiting for the next rotvation time.
     */
    private final long sleepTime = 400;
    /** The next schedule to run. */
    long nextRun = 0;
    /**
     * Flag to indicate that we are currently running rotation.
     */
    private boolean active;
    /** The configured poll type. */
    private short pollType = -1;
    /** The hours for the {@code POLL_FIXED} mode type. */
    private int pollHours;
    /** The minutes for the {@code POLL_FIXED} mode type. */
    private int pollMinutes;
    /** The minutes for the {@code POLL_INTERVAL} mode type. */
    private int pollInterval;
    /** the mode for {@code POLL_INTERVAL} type. */
    public static final short POLL_INTERVAL = 0;
    /** The mode for {@code POLL_FIXED} type. */
    public static final short POLL_FIXED = 1;

    /**
     * Construct a new instance of the scheduled task.
     *
     * @param folder
     *         the folder to rotate
     */
    SchedulerTask(File folder) {
        this.folder = folder;
        this.setName("FusionReactor Scheduler Task");
        configure();
    }

    /**
     * Get the next run date.
     *
     * @return the next run date in ms.
     */
    public long getNextRun() {
        return nextRun;
    }

    /**
     * If the poll is currently active
     *
     * @return {@code true } if the poll is active.
     */
    public boolean active() {
        return active;
    }

    /**
     * This flag is utilized to invoke an immediate run.
     */
    private boolean immediate = false;
    /**
     * Flag to indicate that we need to reconfigure the task.
     */
    private boolean reconfigure = false;
    /**
     * The mode of operation:
     * <p>
     * {@code POLL_TYPE}
     */
    private short mode;
    /**
     * The number of minutes to pause between run.
     */
    private int period;
    /** The hour of day at which to run in the {@code POLL_FIXED} mode type. */
    private int hours;
    /** The minute of the hour at which to run in the {@code POLL_FIXED} mode type. */
    private int minutes;

    /**
     * This method is executed whenever this object's start method is called. This method should generally not be called manually.
     */
    @Override
    public void run() {
        // pause for 2 seconds here in order to stop rotation kicking off as soon as fusionreactor starts.
        try {
            // The first rotation can start no sooner than 2 seconds after start(), even with an
            // immediate request pending.
            Thread.sleep(2000);
        } catch (InterruptedException e1) {
            e1.printStackTrace();
        }

        while (running) {
            try {
                active = false;

                nextRun = schedule();

                // Waits in 400 ms steps, not one long sleep, so halt(), runNow() and reconfigure()
                // are each noticed within about 400 ms. The interrupt from reconfigure() only cuts
                // the current step short and is swallowed below.
                while (System.currentTimeMillis() < nextRun && !immediate && !reconfigure) {
                    // this block of code will only be called until we have found the next currentTime that
                    // matches what we are meant to be running at.
                    try {
                        Thread.sleep(sleepTime);
                        if (!running)
                            return;
                    } catch (InterruptedException ie) {
                        // ooops
                    }
                }
                // A reconfigure wake-up skips the rotation and loops back to schedule() with the
                // new settings. Only a time-out or runNow() reaches doRotation().
                if (!reconfigure) {
                    // execute immediately now!
                    active = true;
                    try {
                        doRotation();
                    } catch (SchedulerException se) {
                        se.printStackTrace();
                        log("WARNING: SchedulerException >> See standard error log.");
                    } catch (RuntimeException re) {
                        re.printStackTrace();
                        log("WARNING: " + re + " >> See standard error log.");
                    } finally {
                        // Cleared even when the rotation throws, so one runNow() request never
                        // causes a second, back-to-back rotation.
                        immediate = false;
                    }
                } else
                    reconfigure = false;
            } catch (OutOfMemoryError oome) {
                active = false;
                // something went wrong.
                // pause to let memory recover before continuing
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException ex) {
                    // ooops
                    this.interrupt();
                }
            }
        }
        active = false;
        log("Exiting");
    }

    /**
     * This gets the poll type from the configuration.
     *
     * @return the poll type
     */
    public short getPollType() {
        String strPollTime = FusionReactor.configuration.getStringValue("poll");
        // With no "poll" setting, the default is a 60-minute interval.
        if (strPollTime == null)
            strPollTime = "60";

        // A value such as "02:30" is taken as fixed mode with hour 2 and minute 30. "60" is taken
        // as a 60-minute interval. A non-numeric part throws NumberFormatException to the caller.
        if (strPollTime.indexOf(':') > -1) {
            // if contains a : then assume POLL FIXED
            pollHours = Integer.parseInt(strPollTime.split(":")[0]);
            pollMinutes = Integer.parseInt(strPollTime.split(":")[1]);
            pollType = POLL_FIXED;
        } else {
            // if not then assume POLL INTERVAL
            pollInterval = Integer.valueOf(strPollTime);
            pollType = POLL_INTERVAL;
        }

        return pollType;
    }

    /**
     * Get the poll interval if the type is {@code POLL_INTERVAL}
     *
     * @return the poll interval
     *
     * @see #getPollType()
     */
    public synchronized int getPollInterval() {
        // Each getter re-reads the configuration, so it returns the current setting, not the value
        // that configure() last applied.
        getPollType();
        return pollInterval;
    }

    /**
     * Get the poll hour if the type is {@code POLL_FIXED}
     *
     * @return the poll hour
     *
     * @see #getPollType()
     */
    public synchronized int getPollHours() {
        getPollType();
        return pollHours;
    }

    /**
     * Get the poll minute if the type is {@code POLL_FIXED}
     *
     * @return the poll minute
     *
     * @see #getPollType()
     */
    public synchronized int getPollMinutes() {
        getPollType();
        return pollMinutes;
    }

    /**
     * This re-reads the configuration values into this object in order to determine when to automatically fire a rotation.
     */
    public void reconfigure() {
        // configure() runs on the caller's thread and overwrites mode, period, hours and minutes
        // that the worker thread reads. The worker is only woken when one of them actually
        // changed.
        boolean change = configure();
        if (change) {
            reconfigure = true;
            this.interrupt();
        }
    }

    /** the old poll type */
    private short oldMode = -1;
    /** the old interval */
    private int oldPeriod = -1;
    /** the old hour */
    private int oldHours = -1;
    /** the old minute */
    private int oldMinutes = -1;

    /**
     * Configure the rotation time, will get information from the seetings and the some times from configuration
     *
     * @return {@code true} if settings changed
     */
    private boolean configure() {
        mode = getPollType();

        switch (mode) {
            case POLL_INTERVAL:
                period = getPollInterval();
                log("Configuring: mode PERIODIC: " + period + " minutes.");
                break;
            case POLL_FIXED:
                hours = getPollHours();
                minutes = getPollMinutes();
                log("Configuring: mode FIXED at time " + hours + ":" + minutes);
                break;
            // An unknown type leaves the previous values untouched. schedule() then returns
            // Long.MAX_VALUE, which parks the loop until runNow() or reconfigure().
            default:

        }

        boolean change = false;

        // On the first call the old values are all -1, so the constructor's call always reports a
        // change.
        if (mode != oldMode || period != oldPeriod || hours != oldHours || minutes != oldMinutes)
            change = true;

        oldMode = mode;
        oldPeriod = period;
        oldHours = hours;
        oldMinutes = minutes;

        return change;
    }

    /**
     * Halt means stop rotations (won't be able to re-engage).
     */
    public void halt() {
        running = false;
    }

    /**
     * Immediate run lets us know we need to run rotations now.
     */
    public void runNow() {
        immediate = true;
    }

    /**
     * Here we determine when to execute the run based on our configuration mode.
     *
     * @return the next currentTime to execute rotations.
     */
    public long schedule() {
        switch (mode) {
            case POLL_INTERVAL:
                return schedulePeriod();
            case POLL_FIXED:
                return scheduleFixed();
            default:
                log("Warning: mode is unknown!");
                return Long.MAX_VALUE;
        }
    }


    /**
     * This method will get the next currentTime to execute based on our {@code POLL_FIXED} mode type.
     *
     * @return the next time to run
     */
    private long scheduleFixed() {
        // The time is built in the JVM's default time zone and locale.
        Calendar taskTime = Calendar.getInstance();

        taskTime.set(Calendar.HOUR_OF_DAY, hours);
        taskTime.set(Calendar.MINUTE, minutes);
        taskTime.set(Calendar.SECOND, 0);
        taskTime.set(Calendar.MILLISECOND, 0);

        // Equality is not pushed forward. For example, at 02:30:00.000 with a 02:30 setting, the
        // run is due now. Adding by DAY_OF_YEAR keeps the wall-clock time across a year end.
        if (taskTime.getTimeInMillis() < System.currentTimeMillis())
            // today's time has already passed, so push a day ahead
            taskTime.add(Calendar.DAY_OF_YEAR, 1);

        debug("Scheduling fixed for " + taskTime.toString());

        return taskTime.getTimeInMillis();
    }

    /**
     * Buffer time in milliseconds.
     */
    @SuppressWarnings("unused")
    private static long bufferTime = 5000L;

    /**
     * This method will pick the time to next execute rotation based on the {@code POLL_INTERVAL} mode type.
     *
     * @return the time to execute.
     */
    private long schedulePeriod() {
        // The period is in minutes, converted to milliseconds. For example, 15 becomes 15 * 1000 *
        // 60 = 900000. The multiply is done in long arithmetic, so large values cannot overflow
        // int.
        Date nextRun = TimeService.getTimeOfNextInvocation(period * 1000L * 60, 0);
        return nextRun.getTime();
    }

    /**
     * Here we call the plugins to rotate their logs and then we call the plugins with the results so that we may then compress and archive the results.
     *
     * @throws SchedulerException
     *             if we encounter any problems during a rotation
     */
    public void doRotation()
            throws SchedulerException {

        long startTime = System.currentTimeMillis();

        // first scan for plugin presence
        IPluginManager manager = OsgiServiceFinder.find(IPluginManager.class);
        manager.allPlugins();

        // ok, first of all the plugins are called for rotation
        Hashtable disposals = this.callPlugins();
        Date datum = new Date();

        // send all disposable logs to a single zip file.
        Archive ar = zipAllDisposals(folder, datum, disposals, false, (short) 2);

        IFRAMDescriptor fd = FRAMDescriptor.instance();

        // When the processor is enabled outside enterprise monitor mode, the disposals go to the
        // processor queue. signalPlugins is then not called here, so plugins are not told the
        // rotation is complete on this path.
        if (!FusionReactor.isEnterpriseMonitor() && FusionReactor.configuration.getBooleanValue("fac.processor.enable")) {
            ProcessorQueueEntry qe = new ProcessorQueueEntry(FusionReactor.configuration.getStringValue("name"), disposals,
                    FRAMMode.getCurrentMode(), datum);
            // check if send mode is local first
            if (FusionReactor.configuration.getIntValue("fram.sendmode") == 2) {
                addLocalTargets(qe, fd);
            }
            Processor.instance().enqueue(qe);
        }
        else {
            if (ar != null)
                ar.setInhibitPurge(false);
            // The transmission zip is archived locally as well, because there is no processor to
            // send it.
            Archive tx = zipAllDisposals(folder, datum, disposals, false, (short) 4);
            if (tx != null)
                tx.setInhibitPurge(false);
            // now we must send to the plugins to complete the disposals
            signalPlugins(disposals);
        }
    }

    /**
     * Execute the rotation for single file.
     *
     * @param fileToRotate
     *         the file to rotate
     * @param crashRecovery
     *         if this was as a result of a crash recovery operation
     *
     * @throws SchedulerException
     *         if we encounter any problems during a rotation
     */
    public void doRotation(File fileToRotate, boolean crashRecovery)
            throws SchedulerException {

        long startTime = System.currentTimeMillis();

        // first scan for plugin presence
        IPluginManager manager = OsgiServiceFinder.find(IPluginManager.class);
        manager.allPlugins();

        // ok, first of all the plugins are called for rotation
        Hashtable disposals = this.callPlugins(fileToRotate);
        Date datum = new Date();

        // send all disposable logs to a single zip file.
        Archive ar = zipAllDisposals(folder, datum, disposals, crashRecovery, (short) 2);

        IFRAMDescriptor fd = FRAMDescriptor.instance();

        if (!FusionReactor.isEnterpriseMonitor() && FusionReactor.configuration.getBooleanValue("fac.processor.enable")) {
            ProcessorQueueEntry qe = new ProcessorQueueEntry(FusionReactor.configuration.getStringValue("name"), disposals,
                    FRAMMode.getCurrentMode(), datum);
            // Unlike the scheduled path, a plugin that throws during a single-file rotate is
            // skipped rather than aborting the whole rotation.
            qe.setCrashRecovery(crashRecovery);
            // check if send mode is local first
            if (FusionReactor.configuration.getIntValue("fram.sendmode") == 2) {
                addLocalTargets(qe, fd);
            }
            Processor.instance().enqueue(qe);
        }
        else {
            if (ar != null)
                ar.setInhibitPurge(false);
            Archive tx = zipAllDisposals(folder, datum, disposals, crashRecovery, (short) 4);
            if (tx != null)
                tx.setInhibitPurge(false);
            // now we must send to the plugins to complete the disposals
            signalPlugins(disposals);
        }
    }

    /**
     * Add the targets in {@link AnalyticsTargets} to the {@link ProcessorQueueEntry}.
     *
     * @param qe
     *         the processor queue entry
     * @param descriptor
     *         the file descriptor for the current file that we are processing
     */
    private void addLocalTargets(ProcessorQueueEntry qe, IFRAMDescriptor descriptor) {
        List<Target> targets = AnalyticsTargets.getTargets();
        for (Target target : targets) {
            URL url = target.getURL();
            qe.addTarget(url);
        }
    }

    /**
     * This method takes the disposal hashtable, which is a hashtable of lists, per plugin, which contain the disposal log files..
     * <p>
     * Here we zip these all together and send them for archive. It is possible for 1 plugin to generate many log disposals.
     * <p>
     *
     * @param folder
     *         the folder into which to write the zip files.
     * @param datum
     *         this is the datum from which we will compute the filenames and archive labels/comments etc
     * @param disposals
     *         the disposal hash - telling us which plugin owns which logs
     * @param crashRecovery
     *         if this as the result of a crash recovery operation
     * @param disposal
     *         the disposal code to observe.
     *
     * @return the created archive, or {@code null} if nothing was archived
     *****************************************************************************
     */
    synchronized public static Archive zipAllDisposals(File folder, Date datum, Hashtable disposals, boolean crashRecovery, short disposal)
            throws SchedulerException {

        // this timestamps the filename according to the datum
        String fileSuffix = SchedulerTask.generateFileName(datum);

        File archiveFile = null;

        // this method zips all into one file, and returns its filename
        // returned file can be null, in which case no disposals are required
        archiveFile = SchedulerTask.zipDisposals(folder, fileSuffix, disposals, disposal);

        try {
            if (archiveFile == null)
                return null;

            // submit the zip as an archive
            Archive a = SchedulerTask.sendToArchive(archiveFile, true, datum, crashRecovery);

            stampArchive(a, disposals);
            // add source name
            a.setSource(FusionReactor.configuration.getStringValue("name"));
            a.setMode("standalone");
            // Purge marking defaults to "always". Any other setting keeps this transmission-only
            // archive from being purged.
            if (disposal == 4 && !FusionReactor.configuration.getBooleanValue("fac.processor.enable")) {
                // we have been ASKED to send to 3rd party, and processor is NOT enabled
                // So how this for a warning.
                a.addHistoryEntry("FA Log Scheduler", "WARNING: Archive is marked for transmission but the FusionAnalytics Connector is inactive.");
                // and hey, if the processor SHOULD be running but isn't, then we need to
                // mark the archive so it can be purged at some future point.
                if (FusionReactor.configuration
                        .getStringValue("fac.archive.retention.purge.marking", "always").equalsIgnoreCase("ALWAYS")) {
                    a.setInhibitPurge(false);
                }
                else {
                    a.setInhibitPurge(true);
                }
            }

            // if we were asked to archive only, then we can safely allow purge as already in list
            if (disposal == 2) {
                a.setInhibitPurge(false);
            }

            return a;
        } catch (Exception e) {
            e.printStackTrace();
            throw new SchedulerException("While attempting to archive " + archiveFile, e);
        } finally {
            // The temporary zip is always deleted, whether archiving succeeded or failed. The
            // archiver is expected to keep its own copy.
            if (archiveFile != null)
                archiveFile.delete();
        }
    }

    private static void stampArchive(Archive a, Hashtable disposals) {
        StringBuilder s = new StringBuilder("[");
        s.append(Thread.currentThread().getName()).append("] Archive created.");

        a.addHistoryEntry("FA Log Scheduler", s.toString());
    }

    /**
     * Internal date format for constructing filenames
     */
    public static final DateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssSSS");

    /**
     * Given the specified date, this will generate a filename to represent the date.
     *
     * @param date
     *         the date to generate into a file name
     *
     * @return the generated name
     */
    public static String generateFileName(Date date) {
        // SimpleDateFormat holds mutable state, so this shared static instance must only be used
        // while holding its lock.
        synchronized (sdf) {
            return sdf.format(date) + ".zip";
        }
    }

    /**
     * To invoke plugins at rotation time, we filter the plugin list to return those which implement the interface ILogRotator.
     *
     * @return a list of disposal data from the plugins.
     */
    private Hashtable callPlugins() {
        Hashtable disposalsByPlugin = new Hashtable();

        IPluginManager manager = OsgiServiceFinder.find(IPluginManager.class);
        IPluginContainer[] plugins = manager.allPlugins();

        for (int i = 0; i < plugins.length; i++) {
            // Plugins that do not implement ILogRotator are left out of the map. signalPlugins
            // relies on this when it casts every key.
            if (plugins[i].getPlugin() instanceof ILogRotator) {
                IPlugin rotator = plugins[i].getPlugin();
                // this needs to be of the log rotator type agreed
                List disposals = ((ILogRotator) rotator).rotate();
                disposalsByPlugin.put(rotator, disposals);
            }
        }
        return disposalsByPlugin;
    }

    /**
     * To invoke plugins at rotation time for a single file, we filter the plugin list to return those which implement the interface ILogRotator.
     *
     * @param fileToRotate
     *         the specific file to rotate.
     *
     * @return a list of disposal data from the plugins.
     */
    private Hashtable callPlugins(File fileToRotate) {
        Hashtable disposalsByPlugin = new Hashtable();

        IPluginManager manager = OsgiServiceFinder.find(IPluginManager.class);
        IPluginContainer[] plugins = manager.allPlugins();
        for (int i = 0; i < plugins.length; i++) {
            if (plugins[i].getPlugin() instanceof ILogRotator) {
                try {
                    IPlugin rotator = plugins[i].getPlugin();
                    // this needs to be of the log rotator type agreed
                    List disposals = ((ILogRotator) rotator).rotate(fileToRotate);
                    disposalsByPlugin.put(rotator, disposals);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return disposalsByPlugin;
    }

    /**
     * Zips all disposal log files into a single zip. The single zip is then to be either processed or archived.
     *
     * @param folder
     *         the folder to which the zip should be copied
     * @param suffix
     *         the suffix - which is simply computed on the date/time of creation.
     * @param disposals
     *         the disposal list...the mapping between plugin and disposable logs
     * @param mode
     *         the disposal mode to consider
     *
     * @return the generated zip file, or {@code null} if there were no elements to be archived
     *
     * @throws SchedulerException
     *         on IO problems or zip problems.
     */
    private static File zipDisposals(File folder, String suffix, Hashtable disposals, short mode)
            throws SchedulerException {

        // create the filename in the target folder
        String prefix = (mode & 4) == 4 ? "tx-" : "ar-";
        File dsf = new File(folder, prefix + suffix);
        ZipOutputStream out = null;
        byte[] buf = new byte[1024 * 1024]; // 1MB buffer for log file transfer

        FileInputStream in;

        int nEntries = 0;
        try {
            // by plugin...they are bundled in the folder structure.
            Enumeration plugins = disposals.keys();

            while (plugins.hasMoreElements()) {
                Object plugin = plugins.nextElement();
                List disposalList = (List) disposals.get(plugin);

                // disposal list to be zipped
                for (int i = 0; i < disposalList.size(); i++) {
                    ILogRotator.LogDisposal disp = (ILogRotator.LogDisposal) disposalList.get(i);
                    // if the mode of this disposable log disposition
                    // matches then zip.
                    if ((disp.getDisposal() & mode) == mode && disp.getFile().exists()) {
                        // if it exists then we can archive this into a large zip file.
                        in = new FileInputStream(disp.getFile());
                        // zip it into one large archive containing everything
                        // but only create the output steam on demand; if there is nothing
                        // to send, then no output stream will be created.
                        if (out == null)
                            out = new ZipOutputStream(new FileOutputStream(dsf));

                        // Entries are grouped by plugin id. Two files with the same name from one
                        // plugin would produce a duplicate-entry ZipException.
                        out.putNextEntry(new ZipEntry(disp.getPluginId() + "/" + disp.getFile().getName()));
                        // Transfer bytes from the file to the ZIP file
                        int len;
                        while ((len = in.read(buf)) > 0) {
                            out.write(buf, 0, len);
                        }
                        // finally close off. the specific bytes for this file.
                        out.closeEntry();
                        in.close();
                        nEntries++;
                    }
                }
            }
            // If nothing matched, out was never opened, so only the possibly absent file is
            // deleted.
            if (nEntries > 0) {
                out.close();
                return dsf;
            } else {
                dsf.delete();
                return null;
            }
        } catch (IOException e) {
            throw new SchedulerException("Could not process " + suffix + ", mode " + mode, e);
        }
    }

    /**
     * Stores the zip file in the archiver and returns the resulting archive.
     * <p>
     *
     * @param zip
     *         this zip file must exist
     * @param purgeInhibit
     *         allows the deflt purge property to be overridden for the particular arhive
     * @param creation
     *         the creation date of the archive
     * @param crashRecoveryMode
     *         is set of this is the result of a crash recovery operation
     *
     * @return the newly created archive
     *****************************************************************************
     */
    private static Archive sendToArchive(File zip, boolean purgeInhibit, Date creation, boolean crashRecoveryMode)
            throws SchedulerException {
        try {
            // contstruct a comment
            String comment = "Log Archive Scheduler";
            Archive a = Archiver.instance().put(zip, FusionReactor.configuration.getStringValue("name"), comment, creation, purgeInhibit);
            a.setMode("standalone");
            if (crashRecoveryMode) {
                // The "recovery" custom property marks the archive for crash recovery, and
                // updateProperties() persists it.
                a.customProperties().put("recovery", "true");
                a.updateProperties();
            }

            return a;
        } catch (ArchiveException e) {
            throw new SchedulerException("While attempting to send to archiver " + zip, e);
        }
    }

    /**
     * For each plugin, if it implements the interface ILogRotator, then this must be signaled.
     * <p>
     * This enables the plugin to adjust internals etc.
     *****************************************************************************
     */
    private void signalPlugins(Hashtable disposalHash) {
        Enumeration plugins = disposalHash.keys();
        while (plugins.hasMoreElements()) {
            IPlugin plugin = (IPlugin) plugins.nextElement();
            List disposalList = (List) disposalHash.get(plugin);

            // Every key was put by callPlugins only when it was an ILogRotator, so this cast holds
            // for maps built there.
            ILogRotator ilr = (ILogRotator) plugin;
            ilr.rotationComplete(disposalList, true);
        }
    }

    /**
     * Log message out
     *
     * @param message
     */
    private final void log(String message) {
        FusionReactorService.logService
                .log("reactor", Level.INFO, prefix + ": " + message);
    }

    /**
     * Log debug message out
     *
     * @param message
     */
    private final void debug(String message) {
        FusionReactorService.logService
                .log("reactor", Level.FINEST, prefix + ": " + message);
    }

    /**
     * Describes the current rotation mode.
     *****************************************************************************
     */
    public String getStringRotationMode() {
        String pollValue;
        switch (mode) {
            case POLL_INTERVAL:
                // Singular for exactly 1, for example "every 1 minute", otherwise "every 15
                // minutes".
                return "every " + period + (period == 1 ? " minute" : " minutes");
            case POLL_FIXED:
                // Hours and minutes are zero-padded to two digits. For example, 9 and 5 give "at
                // 09:05".
                String hourPart = hours < 10 ? "0" + hours : "" + hours;
                String minutePart = minutes < 10 ? "0" + minutes : "" + minutes;
                pollValue = hourPart + ":" + minutePart;
                return "at " + pollValue;
            default:
                return "Unknown Mode";
        }
    }
}
