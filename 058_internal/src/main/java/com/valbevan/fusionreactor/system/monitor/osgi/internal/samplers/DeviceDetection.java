/*
 * Detects disks being added or removed between successive sample calls and reports them as
 * notifications, a log entry, or both, as two config flags allow. activate must run before sample:
 * it creates the Sigar instance that each sample wraps in a DiskFetcher, registers this object as
 * a sampler and as a handler for settings-change events, and reads both flags. Each sample
 * compares the current drive list with the one kept in oldList from the previous call, and
 * handleEvent re-reads the flags when settings change.
 */
package com.valbevan.fusionreactor.system.monitor.osgi.internal.samplers;

import com.valbevan.fusionreactor.notifications.DefaultNotification;
import com.valbevan.fusionreactor.notifications.INotificationService;
import com.valbevan.fusionreactor.plugin.probi.ISampler;
import com.valbevan.fusionreactor.system.monitor.osgi.internal.ISMConfig;
import com.valbevan.fusionreactor.system.monitor.osgi.internal.SystemMonitorPlugin;
import com.valbevan.fusionreactor.system.monitor.osgi.internal.helpers.DiskFetcher;
import com.valbevan.fusionreactor.system.monitor.osgi.internal.helpers.DiskFetcher.Disk;

import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.hyperic.sigar.Sigar;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;

@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
public class DeviceDetection implements ISampler, EventHandler {
	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
	private INotificationService notificationService;
	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
	private ISMConfig ismConfig;
	private Sigar sigar;
	private ServiceRegistration serviceRegistry;
	private List<Disk> oldList;
	private ServiceRegistration serviceRegistration;
	private boolean notification = false;
	private boolean logging = false;
	private String logString;

	protected void activate(ComponentContext context) {
		sigar = new Sigar();
		serviceRegistry = context.getBundleContext().registerService(ISampler.class.getName(), this, null);
		// watch for config changed events
		final Dictionary<String, Object> dictionary = new Hashtable<>();
		// Only events on this topic are delivered to handleEvent, which checks the topic again
		// before reloading the flags.
		dictionary.put(EventConstants.EVENT_TOPIC, "sysmon-settingschangeevent");
		dictionary.put("Service Name", getClass().getName());
		serviceRegistration = context.getBundleContext().registerService(EventHandler.class.getName(), this, dictionary);

		// The flags are read once here and are refreshed only by a settings-change event, not on
		// each sample.
		logging = ismConfig.getBoolean("log_devices");
		notification = ismConfig.getBoolean("noti_devices");
	}

	protected void deactivate(ComponentContext context) {
		unregisterService();
	}

	/**
	 * Each registration is unregistered in its own try block, so an IllegalStateException from an
	 * already-unregistered first registration does not skip the second.
	 */
	public void unregisterService() {
		try {
			if (serviceRegistry != null) {
				serviceRegistry.unregister();
			}
		} catch (IllegalStateException e) {

		}

		try {
			if (serviceRegistration != null) {
				serviceRegistration.unregister();
			}
		} catch (IllegalStateException e) {

		}
	}

	@Override
	public void sample(final IMetricStore store, final ISampler.ILogger logger) throws Throwable {

		DiskFetcher fetcher = new DiskFetcher(sigar);
		List<Disk> disks = fetcher.getDriveList(false);

		// The first call only records a baseline, so disks present at startup are never reported
		// as added.
		if (oldList == null) {
			// this is the first run so store and wait for the next change
			oldList = new ArrayList<>();
			oldList.addAll(disks);
			return;
		}

		// List equality depends on order, so a reordered list of the same disks fails this test
		// and falls through to the difference check below.
		if (oldList.equals(disks)) {
			// nothing changed do nothing
			oldList = new ArrayList<>();
			oldList.addAll(disks);
			return;
		}

		// difference is the one on the left, thats not also in the right.
		// get the list of what was removed
		List<Disk> removed = getListDifferences(oldList, disks);
		// get the list of the what was added
		List<Disk> added = getListDifferences(disks, oldList);

		// The baseline is replaced before the early returns below, so the next call compares
		// against the current list even when nothing is reported.
		oldList = new ArrayList<>();
		oldList.addAll(disks);

		// For example, old [A, B] and new [B, A] give empty removed and added lists, so nothing is
		// reported.
		if (removed.size() == 0 && added.size() == 0) {
			// the lists only differ in order or duplicates, so no device
			// was actually added or removed; ignore
			return;
		}

		if (!logging() && !notification()) {
			// no point building strings
			return;
		}

		// build the messages
		StringBuilder removedString = new StringBuilder("disks_removed=" + removed.size() + ' ');
		// Each list is rendered as a count and then each disk's toString, with a trailing space:
		// one removed disk D gives "disks_removed=1 D ".
		for (final Disk disk : removed) {
			removedString.append(disk.toString()).append(' ');
		}

		StringBuilder addedString = new StringBuilder("disks_added=" + added.size() + ' ');
		for (final Disk disk : added) {
			addedString.append(disk.toString()).append(' ');
		}

		// send notifications
		if (notification()) {
			// Additions and removals become separate notifications, each sent only when its list
			// is non-empty.
			if (added.size() != 0) {
				notificationService.registerNotification(
						new DefaultNotification("Devices Detected", addedString.toString(), (short) 0,
								true, SystemMonitorPlugin.NOTIFICATION_SOURCE));
			}
			if (removed.size() != 0) {
				notificationService.registerNotification(
						new DefaultNotification("Devices Removed", removedString.toString(), (short) 0,
								true, SystemMonitorPlugin.NOTIFICATION_SOURCE));
			}
		}

		// logging actions
		if (logging()) {
			// Both halves are trimmed and joined with one space, e.g. "disks_removed=0
			// disks_added=1 D", so the log line always carries both counts.
			logger.log("device-log", removedString.toString().trim() + ' ' + addedString.toString().trim());
		}
	}

	@Override
	public boolean isTime(final long now) {
		return true;
	}

	private boolean notification() {
		return notification;
	}

	private boolean logging() {
		return logging;
	}

	/**
	 * Returns, in order, the entries of the first list that the second does not contain, keeping
	 * duplicates; it uses contains, so it costs one scan of the second list per entry.
	 */
	private List<Disk> getListDifferences(final List<Disk> oldList, final List<Disk> disks) {
		List<Disk> diskList = new ArrayList<>();
		for (Disk disk : oldList) {
			if (!disks.contains(disk)) {
				diskList.add(disk);
			}
		}
		return diskList;
	}

	@Override
	public void handleEvent(Event event) {
		if (event.getTopic().equals("sysmon-settingschangeevent")) {
			logging = ismConfig.getBoolean("log_devices");
			notification = ismConfig.getBoolean("noti_devices");
		}
	}

	protected void bindNotificationService(final INotificationService notificationService) {
		this.notificationService = notificationService;
	}

	protected void unbindNotificationService(final INotificationService service) {
		// The field is cleared only when the unbound service is the one held, so unbinding an old
		// service after a new one is bound keeps the new one.
		if (notificationService == service) {
			this.notificationService = null;
		}
	}

	protected void bindIsmConfig(final ISMConfig ismConfig) {
		this.ismConfig = ismConfig;
	}

	protected void unbindIsmConfig(final ISMConfig config) {
		if (this.ismConfig == config) {
			this.ismConfig = null;
		}
	}

}
