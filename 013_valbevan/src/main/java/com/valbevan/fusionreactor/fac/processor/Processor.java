package com.valbevan.fusionreactor.fac.processor;

import com.valbevan.fusionreactor.URLUtils;
import com.valbevan.fusionreactor.config.Configuration;
import com.valbevan.fusionreactor.config.Validation.ConfigurationInvalidException;
import com.valbevan.fusionreactor.core.BaseReactorLogger;
import com.valbevan.fusionreactor.core.FusionReactor;
import com.valbevan.fusionreactor.event.osgi.handlers.AnalyticsTargets;
import com.valbevan.fusionreactor.fac.FRAMMode;
import com.valbevan.fusionreactor.fac.Target;
import com.valbevan.fusionreactor.fac.archiver.Archive;
import com.valbevan.fusionreactor.fac.processor.framd.DescriptorLockedException;
import com.valbevan.fusionreactor.fac.processor.framd.FRAMConcurrentUpdateException;
import com.valbevan.fusionreactor.fac.processor.framd.FRAMDescriptor;
import com.valbevan.fusionreactor.fac.processor.framd.FRAMDescriptor_Old;
import com.valbevan.fusionreactor.fac.processor.framd.IFRAMDescriptor;
import com.valbevan.fusionreactor.fac.processor.pq.PersistentQueue;
import com.valbevan.fusionreactor.fac.processor.pq.PersistentQueueException;
import com.valbevan.fusionreactor.fac.rest.RestProcessor;
import com.valbevan.fusionreactor.fac.scheduler.SchedulerException;
import com.valbevan.fusionreactor.fac.scheduler.SchedulerTask;
import com.valbevan.fusionreactor.plugin.caps.ILogRotator;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The FusionAnalytics Connector processor: a persistent queue of {@link ProcessorQueueEntry}
 * worked off by {@link ProcessorWorker} threads, which send the logs and archives to the
 * FusionAnalytics DataCollector targets (or to FRAM) through the FR-REST upload command.
 * <p>
 * Settings: "fac.processor.enable", "fac.processor.workers", "fac.processor.linkmode",
 * "fram.sendmode" and the targets (see {@link AnalyticsTargets}).
 */
public class Processor extends BaseReactorLogger {

    private static final String SYSTEM_NAME = "FACProcessor";
    private static final String QUEUE_FILE = "queue.pq";
    /** Deletion markers allowed in the queue file before it is compacted. */
    private static final int CLEAN_INTERVAL = 10;
    private static final String CK_LINKMODE = "fac.processor.linkmode";
    private static final String CK_WORKERS = "fac.processor.workers";

    private static Processor instance;

    private File folder;
    private PersistentQueue queue;
    private ProcessorWorker[] workers;
    /** True between startup and shutdown; the queue stays readable after shutdown. */
    private boolean started = false;

    private Processor() {
        super(SYSTEM_NAME);
    }

    public static synchronized Processor instance() {
        if (instance == null) {
            instance = new Processor();
        }
        return instance;
    }

    /**
     * Opens the queue in the given folder and, if the connector is enabled, starts the workers.
     * Calling it again restarts the processor.
     */
    public synchronized void startup(File folder) throws PersistentQueueException {
        shutdown();
        log("Starting Up");
        this.folder = folder;
        queue = new PersistentQueue(new File(folder, QUEUE_FILE), CLEAN_INTERVAL);
        started = true;
        if (FusionReactor.configuration.getBooleanValue("fac.processor.enable", true)) {
            int n = Math.max(1, FusionReactor.configuration.getIntValue(CK_WORKERS, 4));
            workers = new ProcessorWorker[n];
            for (int i = 0; i < n; i++) {
                workers[i] = new ProcessorWorker(this, i + 1);
                workers[i].start();
            }
            log("Ready, " + n + " workers, " + queue.peekAll().length + " entries queued.");
        } else {
            workers = null;
            log("Ready; the FusionAnalytics Connector is disabled.");
        }
    }

    /**
     * Stops the workers and closes the queue.
     */
    public synchronized void shutdown() {
        started = false;
        if (workers != null) {
            for (int i = 0; i < workers.length; i++) {
                workers[i].halt();
            }
            workers = null;
        }
        if (queue != null) {
            queue.close();
        }
        notifyAll();
    }

    /**
     * Queues an entry for transfer.
     */
    public synchronized void enqueue(ProcessorQueueEntry entry) {
        if (!started) {
            log("WARNING: not started, dropping " + entry);
            return;
        }
        queue.put(entry);
        notifyAll();
    }

    /**
     * @return the queue of entries waiting for a worker
     */
    public synchronized PersistentQueue getQueue() {
        return queue;
    }

    /**
     * Drops every waiting entry.
     */
    public synchronized void clearQueue() {
        if (queue != null) {
            queue.clear();
        }
    }

    /**
     * @return the workers, or null if the connector is not running
     */
    public synchronized ProcessorWorker[] getWorkers() {
        return workers;
    }

    /**
     * Waits up to a few seconds for an entry.
     *
     * @return the next entry, or null if none came
     */
    synchronized ProcessorQueueEntry take() throws InterruptedException {
        if (started && queue.peekAll().length == 0) {
            wait(5000);
        }
        if (!started) {
            return null;
        }
        Serializable next = queue.get();
        if (next instanceof ProcessorQueueEntry) {
            return (ProcessorQueueEntry) next;
        }
        return null;
    }

    /**
     * Transfers one entry: the logs of a rotation are first sent, or archived and then sent, as the
     * entry's mode says; an archive goes to each target.
     */
    void process(ProcessorQueueEntry entry) {
        List<URL> targets = new ArrayList<URL>(entry.getTargets());
        if (targets.isEmpty()) {
            for (Target target : AnalyticsTargets.getTargets()) {
                targets.add(target.getURL());
            }
        }
        Hashtable disposals = entry.getDisposals();
        if (disposals != null && entry.getArchiveFileName().length() == 0) {
            short mode = entry.getMode();
            if (mode == FRAMMode.DISABLED) {
                signalPlugins(disposals, true);
                return;
            }
            if (mode == FRAMMode.UNCOMPRESSED) {
                signalPlugins(disposals, sendDisposals(entry, disposals, targets));
                return;
            }
            if (mode == FRAMMode.FRAM) {
                URL fram = FRAMDescriptor.instance().getFRAMTarget();
                if (fram != null) {
                    targets.clear();
                    targets.add(fram);
                }
            }
            Archive archive;
            try {
                archive = SchedulerTask.zipAllDisposals(folder, entry.getDatum(), disposals, entry.isCrashRecovery(), ILogRotator.LogDisposal.DISPOSAL_TRANSMIT);
            } catch (SchedulerException e) {
                log("WARNING: could not archive the logs of " + entry + ": " + e.getMessage());
                signalPlugins(disposals, false);
                return;
            }
            signalPlugins(disposals, true);
            if (archive == null) {
                return;
            }
            archive.setInhibitPurge(true);
            entry.setArchive(archive);
        }

        Archive archive = entry.getArchive();
        if (archive == null) {
            log("WARNING: archive '" + entry.getArchiveFileName() + "' no longer exists, not sent.");
            return;
        }
        if (targets.isEmpty()) {
            archive.addHistoryEntry(SYSTEM_NAME, "No FusionAnalytics target is configured; archive not sent.");
            archive.setTransferException(true);
            return;
        }
        boolean ok = true;
        for (URL target : targets) {
            String display = String.valueOf(URLUtils.getUrlForDisplay(target));
            try {
                RestProcessor.upload(target, entry.getInstanceName(), archive.getArchive(), archive.getCreated(), entry, target.toString());
                archive.addHistoryEntry(SYSTEM_NAME, "Sent to " + display + ".");
            } catch (IOException e) {
                ok = false;
                archive.addHistoryEntry(SYSTEM_NAME, "Transfer to " + display + " failed: " + e.getMessage());
            }
        }
        archive.setTransferException(!ok);
        if (ok) {
            String marking = FusionReactor.configuration.getStringValue("fac.archive.retention.purge.marking", "always");
            if ("ALWAYS".equalsIgnoreCase(marking) || "POSTFAC".equalsIgnoreCase(marking)) {
                archive.setInhibitPurge(false);
            }
        }
    }

    /**
     * Sends each log marked for transmission to each target, uncompressed.
     *
     * @return true if every transfer succeeded
     */
    private boolean sendDisposals(ProcessorQueueEntry entry, Hashtable disposals, List<URL> targets) {
        boolean ok = true;
        for (Iterator lists = disposals.values().iterator(); lists.hasNext();) {
            List list = (List) lists.next();
            for (Iterator i = list.iterator(); i.hasNext();) {
                ILogRotator.LogDisposal disposal = (ILogRotator.LogDisposal) i.next();
                if ((disposal.getDisposal() & ILogRotator.LogDisposal.DISPOSAL_TRANSMIT) == 0 || !disposal.getFile().exists()) {
                    continue;
                }
                for (URL target : targets) {
                    try {
                        RestProcessor.upload(target, entry.getInstanceName(), disposal.getFile(), entry.getDatum(), entry, target.toString());
                    } catch (IOException e) {
                        ok = false;
                        log("WARNING: sending " + disposal.getFile() + " to " + URLUtils.getUrlForDisplay(target) + " failed: " + e.getMessage());
                    }
                }
            }
        }
        return ok;
    }

    /**
     * Tells the plugins that made the logs that their rotation is complete.
     */
    private void signalPlugins(Hashtable disposals, boolean success) {
        for (Iterator i = disposals.entrySet().iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry) i.next();
            if (e.getKey() instanceof ILogRotator) {
                try {
                    ((ILogRotator) e.getKey()).rotationComplete((List) e.getValue(), success);
                } catch (RuntimeException ex) {
                    log("WARNING: plugin failed to complete its rotation: " + ex);
                }
            }
        }
    }

    /**
     * @return how links to archives show target URLs: "full", "partial" (no password) or "hidden"
     *         (no credentials)
     */
    public static String getEffectiveLinkmode() {
        String mode = FusionReactor.configuration == null ? null : FusionReactor.configuration.getStringValue(CK_LINKMODE);
        return mode == null ? "partial" : mode;
    }

    // ------------------------------------------------------------------------------------------
    // Incoming configuration (settings forms)
    // ------------------------------------------------------------------------------------------

    private static final String REST_PREFIX = AnalyticsTargets.CK_PREFIX;

    /**
     * Turns the target fields of the settings form ("fac.processor.rest.{n}.url", ".username",
     * ".password") and of the FRAM form ("framUrl", "framUsername", "fram.password") into stored
     * targets: each URL gets its credentials in its authority, the password encoded, and the
     * targets are numbered from 0.
     *
     * @throws ConfigurationInvalidException if a URL is malformed
     */
    public static void fixUpIncomingConfiguration_Targets(Configuration newConfig) throws ConfigurationInvalidException {
        Map<Integer, URL> targets = collectTargets(newConfig);
        int n = 0;
        for (URL url : targets.values()) {
            newConfig.setValue(REST_PREFIX + n + AnalyticsTargets.CK_URL_SUFFIX, URLUtils.getEncodedUrl(url).toString());
            n++;
        }
        newConfig.setValue(AnalyticsTargets.CK_COUNT, String.valueOf(n));

        URL fram = collectFRAMTarget(newConfig);
        if (fram != null) {
            newConfig.setValue(IFRAMDescriptor.CK_FRAM, URLUtils.getEncodedUrl(fram).toString());
        }
    }

    /**
     * As {@link #fixUpIncomingConfiguration_Targets(Configuration)}, storing the targets in another
     * instance's descriptor instead.
     */
    public static void fixUpIncomingConfiguration_Targets(Configuration newConfig, IFRAMDescriptor descriptor)
            throws ConfigurationInvalidException, DescriptorLockedException {
        Map<Integer, URL> targets = collectTargets(newConfig);
        if (descriptor instanceof FRAMDescriptor_Old) {
            for (Map.Entry<Integer, URL> target : targets.entrySet()) {
                URL url = target.getValue();
                try {
                    ((FRAMDescriptor_Old) descriptor).addTarget(URLUtils.getURLWithoutAuthority(url), URLUtils.getUsername(url),
                            password(url), target.getKey().intValue());
                } catch (RuntimeException e) {
                    throw new ConfigurationInvalidException("Could not add target " + URLUtils.getUrlForDisplay(url) + ": " + e.getMessage(), e);
                }
            }
        }
        URL fram = collectFRAMTarget(newConfig);
        if (fram != null) {
            try {
                descriptor.setFRAMTarget(fram);
            } catch (FRAMConcurrentUpdateException e) {
                throw new ConfigurationInvalidException("The FRAM target was changed by someone else.", e);
            }
        }
    }

    /**
     * Reads and removes the target fields; existing stored targets are kept unless replaced.
     *
     * @return the targets by number
     */
    private static Map<Integer, URL> collectTargets(Configuration config) throws ConfigurationInvalidException {
        TreeMap<Integer, URL> targets = new TreeMap<Integer, URL>();
        List<String> keys = new ArrayList<String>();
        for (Iterator i = config.getKeyIterator(); i.hasNext();) {
            String key = String.valueOf(i.next());
            if (key.startsWith(REST_PREFIX) && key.endsWith(AnalyticsTargets.CK_URL_SUFFIX)) {
                keys.add(key);
            }
        }
        for (String key : keys) {
            String number = key.substring(REST_PREFIX.length(), key.length() - AnalyticsTargets.CK_URL_SUFFIX.length());
            int n;
            try {
                n = Integer.parseInt(number);
            } catch (NumberFormatException e) {
                continue;
            }
            String base = REST_PREFIX + number;
            String value = config.getStringValue(key);
            String user = config.getStringValue(base + ".username");
            String password = config.getStringValue(base + ".password");
            config.removeKey(key);
            config.removeKey(base + ".username");
            config.removeKey(base + ".password");
            if (value == null || value.trim().length() == 0) {
                continue;
            }
            try {
                URL url = URLUtils.getDecodedUrl(new URL(value.trim()));
                if (user != null && user.length() > 0) {
                    url = URLUtils.createUrlWithAuthority(URLUtils.getURLWithoutAuthority(url), user, password);
                }
                targets.put(Integer.valueOf(n), url);
            } catch (MalformedURLException e) {
                throw new ConfigurationInvalidException("The FusionAnalytics target URL '" + value + "' is not valid.", e);
            }
        }
        return targets;
    }

    /**
     * Reads and removes the FRAM target fields.
     *
     * @return the FRAM target with its credentials, or null if the form had none
     */
    private static URL collectFRAMTarget(Configuration config) throws ConfigurationInvalidException {
        String url = config.getStringValue("framUrl");
        String user = config.getStringValue("framUsername");
        String password = config.getStringValue("fram.password");
        config.removeKey("framUrl");
        config.removeKey("framUsername");
        config.removeKey("fram.password");
        if (url == null || url.trim().length() == 0) {
            return null;
        }
        try {
            return URLUtils.createUrlWithAuthority(url.trim(), user == null || user.length() == 0 ? null : user, password);
        } catch (MalformedURLException e) {
            throw new ConfigurationInvalidException("The FRAM URL '" + url + "' is not valid.", e);
        }
    }

    private static String password(URL url) {
        String password = URLUtils.getPassword(url);
        return password == null || password.length() == 0 ? null : password;
    }

    /**
     * Turns the rotation fields of the log settings form ("framMode" PERIODIC or FIXED, "framPoll"
     * minutes or HH:MM) into the "poll" setting.
     *
     * @throws ConfigurationInvalidException if the value does not fit the mode
     */
    public static void fixUpIncomingConfiguration_FRAM_Poll(Configuration newConfig) throws ConfigurationInvalidException {
        String poll = collectPoll(newConfig);
        if (poll != null) {
            newConfig.setValue("poll", poll);
        }
    }

    /**
     * As {@link #fixUpIncomingConfiguration_FRAM_Poll(Configuration)}, storing the rotation in another
     * instance's descriptor instead.
     */
    public static void fixUpIncomingConfiguration_FRAM_Poll(Configuration newConfig, IFRAMDescriptor descriptor)
            throws ConfigurationInvalidException, DescriptorLockedException {
        String poll = collectPoll(newConfig);
        if (poll != null && descriptor instanceof FRAMDescriptor_Old) {
            ((FRAMDescriptor_Old) descriptor).setPoll(poll);
        } else if (poll != null) {
            newConfig.setValue("poll", poll);
        }
    }

    private static String collectPoll(Configuration config) throws ConfigurationInvalidException {
        String mode = config.getStringValue("framMode");
        String poll = config.getStringValue("framPoll");
        config.removeKey("framMode");
        config.removeKey("framPoll");
        config.removeKey("framPage");
        if (poll == null || poll.trim().length() == 0) {
            return null;
        }
        poll = poll.trim();
        if ("FIXED".equalsIgnoreCase(mode)) {
            int colon = poll.indexOf(':');
            try {
                int hours = Integer.parseInt(poll.substring(0, colon).trim());
                int minutes = Integer.parseInt(poll.substring(colon + 1).trim());
                if (colon < 0 || hours < 0 || hours > 23 || minutes < 0 || minutes > 59) {
                    throw new NumberFormatException(poll);
                }
                return hours + ":" + (minutes < 10 ? "0" + minutes : String.valueOf(minutes));
            } catch (RuntimeException e) {
                throw new ConfigurationInvalidException("The rotation time '" + poll + "' must be of the form HH:MM (24 hours).");
            }
        }
        try {
            int minutes = Integer.parseInt(poll);
            if (minutes < 1) {
                throw new NumberFormatException(poll);
            }
            return String.valueOf(minutes);
        } catch (NumberFormatException e) {
            throw new ConfigurationInvalidException("The rotation period '" + poll + "' must be a number of minutes, at least 1.");
        }
    }

    /**
     * Checks the connector mode ("fram.sendmode") is one of the FRAMMode values.
     *
     * @throws ConfigurationInvalidException if it is not
     */
    public static void fixUpIncomingConfiguration_FAC_Mode(Configuration newConfig) throws ConfigurationInvalidException {
        checkMode(newConfig.getStringValue("fram.sendmode"));
    }

    /**
     * As {@link #fixUpIncomingConfiguration_FAC_Mode(Configuration)}, storing the mode in another
     * instance's descriptor instead.
     */
    public static void fixUpIncomingConfiguration_FAC_Mode(Configuration newConfig, IFRAMDescriptor descriptor)
            throws ConfigurationInvalidException, DescriptorLockedException {
        String mode = newConfig.getStringValue("fram.sendmode");
        if (mode != null) {
            descriptor.setFACMode(checkMode(mode));
            newConfig.removeKey("fram.sendmode");
        }
    }

    private static int checkMode(String mode) throws ConfigurationInvalidException {
        if (mode == null) {
            return FRAMMode.FRAM;
        }
        try {
            int m = Integer.parseInt(mode.trim());
            if (m >= FRAMMode.STANDARD && m <= FRAMMode.DISABLED) {
                return m;
            }
        } catch (NumberFormatException e) {
            // reported below
        }
        throw new ConfigurationInvalidException("The FusionAnalytics Connector mode '" + mode + "' is not valid.");
    }

    /**
     * Stores the "fac.locked" field of the instance settings form as the lock of another instance's
     * descriptor.
     */
    public static void fixUpIncomingConfiguration_FAC_Locked(Configuration newConfig, IFRAMDescriptor descriptor)
            throws ConfigurationInvalidException, DescriptorLockedException {
        String locked = newConfig.getStringValue("fac.locked");
        newConfig.removeKey("fac.locked");
        boolean value = "true".equalsIgnoreCase(locked) || "on".equalsIgnoreCase(locked);
        if (descriptor.isLocked() != value) {
            descriptor.setLocked(value);
        }
    }
}
