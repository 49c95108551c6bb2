/*
 * Publishes per-drive and overall disk usage and I/O figures from Sigar and feeds each drive's
 * usage percentage to a DiskUsageNotification. The mandatory references are injected through the
 * bind methods before activate builds the Sigar handle and notification, defines series for
 * present drives plus a "total" group, and registers the component as both an ISampler and a
 * settings-change EventHandler. isTime stores the timestamp that sample passes to the
 * notification, so it is expected to run first. Each sample keeps the last cumulative read and
 * write counts per drive to post per-interval deltas.
 */
package com.valbevan.fusionreactor.system.monitor.osgi.internal.samplers;

import com.valbevan.apm.metro.api.NumericSeries;
import com.valbevan.apm.metro.api.Series;
import com.valbevan.apm.metro.api.osgi.IMetroService;
import com.valbevan.fusionreactor.notifications.INotificationService;
import com.valbevan.fusionreactor.plugin.probi.ISampler;
import com.valbevan.fusionreactor.system.monitor.osgi.internal.ISMConfig;
import com.valbevan.fusionreactor.system.monitor.osgi.internal.helpers.DiskFetcher;
import com.valbevan.fusionreactor.system.monitor.osgi.internal.helpers.DiskFetcher.Disk;
import com.valbevan.fusionreactor.system.monitor.osgi.internal.notifications.DiskUsageNotification;

import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.hyperic.sigar.FileSystemUsage;
import org.hyperic.sigar.Sigar;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;

/**
 * Disk sampler. Samples information from sigar and hands it over to the agents.
 */
@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
public class DiskSampler implements ISampler, EventHandler {

    // Notification Service. This should always be available.
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private INotificationService notificationService;

    // System Monitor Config. This should always be available.
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private ISMConfig config;

    // Metric Service -
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private IMetroService service;

    /**
     * Sigar instance to talk to the OS.
     */
    private Sigar sigar;

    /**
     * Disk notification class, this will check for a notification to fire.
     */
    private DiskUsageNotification diskUsageNotification;

    /**
     * Reference to the iSampler service registration.
     */
    private ServiceRegistration<ISampler> serviceRegistry;

    /**
     * Reference to the event service registration.
     */
    private ServiceRegistration<EventHandler> eventRegistraction;

    /**
     * Timetamp that this sampler was invoked.
     */
    private long now;

    /**
     * The notification is built here rather than at construction because it needs config and
     * notificationService, which are bound only once the mandatory references are satisfied.
     */
    protected void activate(ComponentContext context) {
        // Initialize Sigar
        sigar = new Sigar();
        diskUsageNotification = new DiskUsageNotification(config, notificationService);

        // Start all series for our disk
        startSeries();
        // Make sure that the "total" disk usage is always added.
        ensureSeries("total", "Total");
        // Register our component to iSampler
        serviceRegistry = context.getBundleContext().registerService(ISampler.class, this, null);

        // Event Admin delivers events whose topic matches EVENT_TOPIC to handleEvent, so this
        // handler only sees "sysmon-settingschangeevent"; the extra property carries the class
        // name.
        Dictionary<String, Object> dictionary = new Hashtable<>();
        dictionary.put(EventConstants.EVENT_TOPIC, "sysmon-settingschangeevent");
        dictionary.put("Service Name", this.getClass().getName());
        eventRegistraction = context.getBundleContext()
                                   .registerService(EventHandler.class, this, dictionary);
    }

    /**
     * Deactivation only withdraws the two registrations.
     */
    protected void deactivate(ComponentContext context) {
        unregisterService();
    }

    /**
     * Unregister this sampler from the iSampler
     */
    public void unregisterService() {
        // Each registration is withdrawn in its own try block, so an IllegalStateException from
        // one already-unregistered registration does not stop the other from being removed.
        try {
            if (serviceRegistry != null) {
                serviceRegistry.unregister();
            }
        } catch (IllegalStateException e) {
            // Meh... just swallow
        }
        try {
            if (eventRegistraction != null) {
                eventRegistraction.unregister();
            }
        } catch (IllegalStateException e) {
            // Meh... just swallow
        }
    }

    private void startSeries() {
        // Names are escaped exactly as in sample so the series defined here carry the IDs that
        // sample posts to; only name-keyed series are made here, while device series are created
        // during sampling.
        DiskFetcher fetcher = new DiskFetcher(sigar);
        List<Disk> driveList = fetcher.getDriveList(true);
        for (Disk drive : driveList) {
            // The first replacement puts a backslash before every colon and the second turns every
            // backslash into a slash, so "C:\" becomes "C/:/" while "/home" is unchanged.
            String value = drive.getName()
                                .replaceAll(":", "\\\\:")
                                .replaceAll("\\\\", "/");
            ensureSeries(value);
        }
    }

    // Map to store per source the last bytes read and written
    private Map<String, Long> lastRead = new HashMap<>();
    /**
     * Both maps are keyed by the raw drive name, not the escaped one, and hold the previous
     * cumulative byte counts; entries are never removed.
     */
    private Map<String, Long> lastWrite = new HashMap<>();

    @Override
    public void sample(IMetricStore store, ILogger logger) throws Throwable {
        // New helper class to fetch disk.
        DiskFetcher fetcher = new DiskFetcher(sigar);
        // Running totals for this sample across all drives; the read and write totals sum
        // per-drive deltas, not cumulative counts.
        long totalRead = 0, totalWrite = 0;
        double totalUsage = 0;

        // List of valid writeactive drives.
        List<Disk> driveList = fetcher.getDriveList(true);
        // The drive list is fetched again on every sample, so a drive that appears after
        // activation gets its series from ensureSeries inside the loop.
        for (Disk drive : driveList) {
            // Any exception for one drive skips the rest of that drive's posts and leaves its
            // stored counts untouched, but the loop continues and the drive still counts toward
            // the average below.
            try {
                String name = drive.getName();
                String value = name.replaceAll(":", "\\\\:").replaceAll("\\\\", "/");
                String devName = drive.getDevName()
                                      .replaceAll(":", "\\\\:")
                                      .replaceAll("\\\\", "/");
                // Start series for disk if need be
                ensureSeries(value);
                ensureDeviceSeries(devName);

                long currentRead, currentWrite;
                double currentUsage;
                // Get current usage information for our disk.
                FileSystemUsage usage = sigar.getFileSystemUsage(drive.getName());

                // Null means this drive has no earlier reading.
                Long oldRead = getNullSafeFromMap(lastRead, drive.getName()),
                    oldWrite = getNullSafeFromMap(lastWrite, drive.getName());

                currentRead = usage.getDiskReadBytes();
                currentWrite = usage.getDiskWriteBytes();

                // The use percentage is scaled by 100, so 0.42 becomes 42.0, matching the 0–100
                // scale of the usage series.
                currentUsage = usage.getUsePercent() * 100;

                // Sum %age usage
                totalUsage += currentUsage;

                store.post("/com/valbevan/fusionreactor/disk/io/usage/" + value, currentUsage);

                // Cumulative counts go to device-keyed series while the deltas go to name-keyed
                // ones; drives sharing a device name post to the same device series.
                store.post("/com/valbevan/fusionreactor/disk/io/read/" + devName + "/total", currentRead);
                store.post("/com/valbevan/fusionreactor/disk/io/write/" + devName + "/total", currentWrite);

                // Bytes for avail, used and total
                store.post("/com/valbevan/fusionreactor/disk/io/avail/" + devName, usage.getAvail() * 1024);
                // Like avail above, used and size come from Sigar in kilobytes, and multiplying by
                // 1024 gives the bytes the series units state.
                store.post("/com/valbevan/fusionreactor/disk/io/used/" + devName, usage.getUsed() * 1024);
                store.post("/com/valbevan/fusionreactor/disk/io/size/" + devName, usage.getTotal() * 1024);

                // Work out delta's.
                long readDelta = currentRead - (oldRead == null ? currentRead : oldRead);
                // On a drive's first sample the old value is null and the current value stands in,
                // so the delta is 0; later, an old 1,000,000 and current 1,500,000 give 500,000.
                long writeDelta = currentWrite - (oldWrite == null ? currentWrite : oldWrite);

                // Add to total counters
                totalRead += readDelta;
                totalWrite += writeDelta;

                // And post the deltas
                store.post("/com/valbevan/fusionreactor/disk/io/read/" + value, readDelta);
                store.post("/com/valbevan/fusionreactor/disk/io/write/" + value, writeDelta);

                // Save current value to look back at for caluclations.
                lastRead.put(drive.getName(), currentRead);
                // Stored only after posting, so the next sample measures from this reading.
                lastWrite.put(drive.getName(), currentWrite);

                // Check for any notifications to fire.
                diskUsageNotification.informNewValue(now, value, currentUsage);
            } catch (Exception e) {
                // Swalloware
            }
        }
        // Get %age based on number of drives.
        int denominator = driveList.size() * 100;

        // Set total for all drives.
        store.post("/com/valbevan/fusionreactor/disk/io/usage/total", totalUsage / denominator * 100);
        // The usage total posted above is the plain mean of per-drive percentages: 40 and 60 over
        // two drives give 100 / 200 * 100 = 50; with no drives the denominator is 0 and the double
        // division yields NaN. The total series were created by ensureSeries("total", "Total") in
        // activate.
        store.post("/com/valbevan/fusionreactor/disk/io/read/total", totalRead);
        store.post("/com/valbevan/fusionreactor/disk/io/write/total", totalWrite);
    }

    /**
     * The escaped name doubles as the label.
     */
    private void ensureSeries(String value) {
        ensureSeries(value, value);
    }

    /**
     * The read series acts as the marker for the group: if it exists, the write and usage series
     * are taken to exist too and nothing is created.
     */
    private void ensureSeries(String value, String label) {
        Series<?> series = service.service()
                                  .getSeries("/com/valbevan/fusionreactor/disk/io/read/" + value);
        if (series != null) {
            return;
        }

        // Read and write series have a floor of 0 with fixed scaling; usage is fixed to 0–100
        // below.
        NumericSeries readseries = new NumericSeries("/com/valbevan/fusionreactor/disk/io/read/" + value,
                "Disk - IO - Read - " + label, label + " - Read", "The number of bytes read from disk.", "Bytes/Sec");
        readseries.enableNumericAggregators();
        readseries.setScaleMinimum(0);
        readseries.setScaleDynamic(false);
        NumericSeries writeseries = new NumericSeries("/com/valbevan/fusionreactor/disk/io/write/" + value,
                "Disk - IO - Write - " + label, label + " - Write", "The number of bytes written to disk.", "Bytes/Sec");
        writeseries.enableNumericAggregators();
        writeseries.setScaleMinimum(0);
        writeseries.setScaleDynamic(false);
        NumericSeries usageSeries = new NumericSeries("/com/valbevan/fusionreactor/disk/io/usage/" + value,
                "Disk - IO - Usage - " + label, label + " - Usage", "Disk IO usage", "%");
        usageSeries.enableNumericAggregators();
        usageSeries.setScaleDynamic(false);
        usageSeries.setScaleMinimum(0);
        usageSeries.setScaleMaximum(100);
    }

    /**
     * Uses the same marker approach keyed by the device's read total; these five series hold
     * cumulative counts and sizes, so only aggregators are enabled.
     */
    private void ensureDeviceSeries(String devName) {
        Series<?> series = service.service()
                                  .getSeries("/com/valbevan/fusionreactor/disk/io/read/" + devName + "/total");
        if (series != null) {
            return;
        }
        NumericSeries totalReadSeries = new NumericSeries("/com/valbevan/fusionreactor/disk/io/read/" + devName + "/total",
                "Disk - IO - Read Total - " + devName, devName + " - Read Total",
                "The total number of bytes read from disk.", "bytes");
        totalReadSeries.enableNumericAggregators();
        NumericSeries totalWriteSeries = new NumericSeries("/com/valbevan/fusionreactor/disk/io/write/" + devName + "/total",
                "Disk - IO - Write Total - " + devName, devName + " - Write Total",
                "The total number of bytes written to disk.", "bytes");
        totalWriteSeries.enableNumericAggregators();
        NumericSeries availSeries = new NumericSeries("/com/valbevan/fusionreactor/disk/io/avail/" + devName,
                "Disk - IO - Avail - " + devName, devName + " - Avail",
                "Disk IO available to non-root users in bytes.", "bytes");
        availSeries.enableNumericAggregators();
        NumericSeries usedSeries = new NumericSeries("/com/valbevan/fusionreactor/disk/io/used/" + devName,
                "Disk - IO - Used - " + devName, devName + " - Used",
                "Disk IO used in bytes.", "bytes");
        usedSeries.enableNumericAggregators();
        NumericSeries sizeSeries = new NumericSeries("/com/valbevan/fusionreactor/disk/io/size/" + devName,
                "Disk - IO - Size - " + devName, devName + " - Size",
                "Disk IO total size in bytes.", "bytes");
        sizeSeries.enableNumericAggregators();
    }

    /**
     * Lookup the value in the last value map and return it null safe.
     *
     * @param map   to look up the value in.
     * @param drive the drive name to fetch the value for.
     * @return the actual long value, no primitive casting required.
     */
    private Long getNullSafeFromMap(Map<String, Long> map, String drive) {
        // map.get already returns null for an unseen drive, so both branches give the same result.
        Long fromMap = map.get(drive);
        if (fromMap == null) {
            return null;
        }
        return fromMap;
    }

    /**
     * Stores the timestamp used by the notification check in sample, then agrees to sample every
     * time.
     */
    @Override
    public boolean isTime(long now) {
        this.now = now;
        return true;
    }

    /**
     * Called only for the settings-change topic registered in activate, and passes the change on
     * to the notification through reconfigure.
     */
    @Override
    public void handleEvent(Event event) {
        // We have received new settings, re are the disk values still valid?
        diskUsageNotification.reconfigure();
    }

    protected void bindNotificationService(INotificationService notificationService) {
        this.notificationService = notificationService;
    }

    /**
     * The unbind methods clear a field only if it still holds the instance being unbound, so a
     * late unbind of a replaced reference does not wipe the newer one.
     */
    protected void unbindNotificationService(INotificationService notificationService) {
        if (this.notificationService == notificationService) {
            this.notificationService = null;
        }
    }

    protected void bindConfig(ISMConfig config) {
        this.config = config;
    }

    protected void unbindConfig(ISMConfig config) {
        if (this.config == config) {
            this.config = null;
        }
    }

    protected void bindService(IMetroService service) {
        this.service = service;
    }

    protected void unbindService(IMetroService service) {
        if (this.service == service) {
            this.service = null;
        }
    }
}
