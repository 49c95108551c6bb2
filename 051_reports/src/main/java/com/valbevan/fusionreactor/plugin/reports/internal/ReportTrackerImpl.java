package com.valbevan.fusionreactor.plugin.reports.internal;

import com.valbevan.fusionreactor.plugin.reports.IReport;
import com.valbevan.fusionreactor.plugin.reports.IReportRegistrationWatcher;
import com.valbevan.fusionreactor.plugin.reports.IReportTracker;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.ReferencePolicy;
import org.apache.felix.scr.annotations.Service;

/**
 * Keeps the {@link IReport} services by their id ("daily", "slareport", "weekly", "monthly") and
 * tells the registered {@link IReportRegistrationWatcher}s when a report comes or goes. A report
 * registered later under the same id replaces the earlier one.
 */
@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
@Service(IReportTracker.class)
@Reference(name = "report", referenceInterface = IReport.class, cardinality = ReferenceCardinality.OPTIONAL_MULTIPLE,
		policy = ReferencePolicy.DYNAMIC, bind = "bindReport", unbind = "unbindReport")
public class ReportTrackerImpl implements IReportTracker {

	private final Map<String, IReport> reports = new LinkedHashMap<String, IReport>();

	private final List<IReportRegistrationWatcher> watchers = new CopyOnWriteArrayList<IReportRegistrationWatcher>();

	@Override
	public synchronized Collection<IReport> getReports() {
		return new ArrayList<IReport>(reports.values());
	}

	@Override
	public synchronized Collection<String> getReportNames() {
		List<String> names = new ArrayList<String>();
		for (IReport report : reports.values()) {
			names.add(report.getDisplayName());
		}
		return names;
	}

	@Override
	public synchronized Collection<String> getReportIds() {
		return new ArrayList<String>(reports.keySet());
	}

	/**
	 * Watchers are told of the reports that come or go after they register.
	 */
	@Override
	public void register(IReportRegistrationWatcher service) {
		if (service != null && !watchers.contains(service)) {
			watchers.add(service);
		}
	}

	@Override
	public void unregister(IReportRegistrationWatcher service) {
		watchers.remove(service);
	}

	/**
	 * @param reportName the report's id, or else its display name
	 * @return the report, or null when there is none of that name
	 */
	@Override
	public synchronized IReport getReport(String reportName) {
		IReport report = reports.get(reportName);
		if (report != null) {
			return report;
		}
		for (IReport candidate : reports.values()) {
			if (candidate.getDisplayName().equals(reportName)) {
				return candidate;
			}
		}
		return null;
	}

	protected void bindReport(IReport report) {
		synchronized (this) {
			reports.put(report.getId(), report);
		}
		for (IReportRegistrationWatcher watcher : watchers) {
			watcher.informNewService(report);
		}
	}

	protected void unbindReport(IReport report) {
		boolean removed;
		synchronized (this) {
			removed = reports.get(report.getId()) == report;
			if (removed) {
				reports.remove(report.getId());
			}
		}
		if (removed) {
			for (IReportRegistrationWatcher watcher : watchers) {
				watcher.informRemovedService(report);
			}
		}
	}
}
