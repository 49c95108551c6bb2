package com.valbevan.fusionreactor.fac.processor;

import com.valbevan.fusionreactor.fac.archiver.Archive;
import com.valbevan.fusionreactor.fac.archiver.ArchiveException;
import com.valbevan.fusionreactor.fac.archiver.Archiver;
import com.valbevan.fusionreactor.plugin.caps.ILogRotator;

import java.io.File;
import java.io.Serializable;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A unit of work for the FusionAnalytics Connector {@link Processor}, kept in its persistent queue:
 * either an archive to transfer, or the logs a rotation disposed of (by plugin), to be sent in the
 * given connector mode.
 * <p>
 * The disposals are keyed by the plugins that made them, which cannot be serialized; before the
 * entry is written they are copied under the plugins' ids ({@link #willSerialize()}), and an entry
 * read back holds them under those ids ({@link #hasDeserialized()}).
 */
public class ProcessorQueueEntry implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String instanceName;
    private String archiveFileName;
    private final short mode;
    private final Date datum;
    private boolean crashRecovery = false;
    private final ArrayList<URL> targets = new ArrayList<URL>();

    private transient Hashtable disposals;
    private Hashtable<String, List> storedDisposals;

    private transient Map<String, Integer> progress = new HashMap<String, Integer>();

    /**
     * An entry for the logs of a rotation.
     *
     * @param instanceName the name of the instance the logs come from
     * @param disposals the logs, as lists of {@link ILogRotator.LogDisposal} keyed by plugin
     * @param mode the connector mode (see FRAMMode)
     * @param datum the time of the rotation
     */
    public ProcessorQueueEntry(String instanceName, Hashtable disposals, short mode, Date datum) {
        this.instanceName = instanceName;
        this.disposals = disposals;
        this.mode = mode;
        this.datum = datum;
    }

    /**
     * An entry for an archive.
     *
     * @param instanceName the name of the instance the archive comes from
     * @param archiveFileName the archive, relative to the archive folder
     * @param mode the connector mode (see FRAMMode)
     */
    public ProcessorQueueEntry(String instanceName, String archiveFileName, short mode) {
        this.instanceName = instanceName;
        this.archiveFileName = archiveFileName;
        this.mode = mode;
        this.datum = new Date();
    }

    public String getInstanceName() {
        return instanceName;
    }

    public short getMode() {
        return mode;
    }

    public Date getDatum() {
        return datum;
    }

    public boolean isCrashRecovery() {
        return crashRecovery;
    }

    public void setCrashRecovery(boolean crashRecovery) {
        this.crashRecovery = crashRecovery;
    }

    /**
     * Names a target this entry is to be sent to. Without targets, the configured ones are used.
     */
    public synchronized void addTarget(URL url) {
        if (!targets.contains(url)) {
            targets.add(url);
        }
    }

    /**
     * @return the URLs this entry is sent to
     */
    public synchronized List getTargets() {
        return new ArrayList<URL>(targets);
    }

    /**
     * @return the archive's name relative to the archive folder, or "" if the entry has no archive
     */
    public String getArchiveFileName() {
        return archiveFileName == null ? "" : archiveFileName;
    }

    /**
     * Makes this entry refer to an archive, e.g. the one made from its disposals.
     */
    public void setArchive(Archive archive) {
        this.archiveFileName = relativeName(archive.getArchive());
    }

    /**
     * @return the archive, or null if the entry has none or it no longer exists
     */
    public Archive getArchive() {
        if (archiveFileName == null) {
            return null;
        }
        try {
            return Archiver.instance().getArchive(archiveFileName);
        } catch (ArchiveException e) {
            return null;
        }
    }

    /**
     * @return the logs of the rotation, keyed by plugin (by plugin id once read back from the
     *         queue), or null for an archive entry
     */
    public Hashtable getDisposals() {
        return disposals;
    }

    /**
     * @return the percentage of the transfer to the given target done so far
     */
    public synchronized int getProgress(String url) {
        Integer p = progress.get(url);
        return p == null ? 0 : p.intValue();
    }

    /**
     * Records the percentage of the transfer to the given target done so far.
     */
    public synchronized void setProgress(String url, int percent) {
        progress.put(url, Integer.valueOf(percent));
    }

    /**
     * @return the mean percentage of the transfers done so far
     */
    public synchronized int getTotalProgress() {
        if (targets.isEmpty()) {
            return progress.isEmpty() ? 0 : mean(progress.values());
        }
        int sum = 0;
        for (URL url : targets) {
            sum += getProgress(url.toString());
        }
        return sum / targets.size();
    }

    private static int mean(Iterable<Integer> values) {
        int sum = 0;
        int n = 0;
        for (Integer v : values) {
            sum += v.intValue();
            n++;
        }
        return n == 0 ? 0 : sum / n;
    }

    /**
     * Called before the entry is written: copies the disposals under their plugins' ids.
     */
    public void willSerialize() {
        if (disposals == null) {
            return;
        }
        Hashtable<String, List> byId = new Hashtable<String, List>();
        for (Iterator i = disposals.entrySet().iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry) i.next();
            List list = (List) e.getValue();
            String id = String.valueOf(e.getKey());
            if (list != null && !list.isEmpty() && list.get(0) instanceof ILogRotator.LogDisposal) {
                id = ((ILogRotator.LogDisposal) list.get(0)).getPluginId();
            }
            byId.put(id, list == null ? Collections.EMPTY_LIST : list);
        }
        storedDisposals = byId;
    }

    /**
     * Called after the entry was read back: restores the transient state.
     */
    public void hasDeserialized() {
        progress = new HashMap<String, Integer>();
        if (disposals == null && storedDisposals != null) {
            disposals = new Hashtable(storedDisposals);
        }
    }

    /**
     * @return the path of the file relative to the archive folder, or the full path if it lies
     *         elsewhere
     */
    static String relativeName(File file) {
        File root = Archiver.instance().getArchiveSystemFolder();
        String path = file.getAbsolutePath();
        if (root != null) {
            String rootPath = root.getAbsolutePath() + File.separator;
            if (path.startsWith(rootPath)) {
                return path.substring(rootPath.length());
            }
        }
        return path;
    }

    public String toString() {
        return "[" + instanceName + "] " + (archiveFileName != null ? "archive " + archiveFileName : "rotation of " + datum) + " mode " + mode
                + " targets " + targets;
    }
}
