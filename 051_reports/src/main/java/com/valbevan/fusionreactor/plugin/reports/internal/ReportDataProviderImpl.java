package com.valbevan.fusionreactor.plugin.reports.internal;

import com.valbevan.apm.metro.api.AggregatePackage;
import com.valbevan.apm.metro.api.IMetro;
import com.valbevan.apm.metro.api.Series;
import com.valbevan.apm.metro.api.metrics.Metric;
import com.valbevan.apm.metro.api.osgi.IMetroService;
import com.valbevan.fusionreactor.plugin.reports.DailyData;
import com.valbevan.fusionreactor.plugin.reports.IDataStore;
import com.valbevan.fusionreactor.plugin.reports.IReport;
import com.valbevan.fusionreactor.plugin.reports.IReportConfiguration;
import com.valbevan.fusionreactor.plugin.reports.IReportConstants;
import com.valbevan.fusionreactor.plugin.reports.IReportDataProvider;
import com.valbevan.fusionreactor.plugin.reports.IReportLogger;
import com.valbevan.fusionreactor.plugin.reports.IReportTracker;
import com.valbevan.fusionreactor.plugin.reports.ITimeProvider;
import com.valbevan.fusionreactor.plugin.toolkit.thread.IScheduledTask;
import com.valbevan.fusionreactor.plugin.toolkit.thread.IScheduler;
import com.valbevan.fusionreactor.toolkit.memory.HeapCollector;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.Service;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;

/**
 * Gathers the day's data for the reports. Once a minute (the heartbeat the current point page
 * counts on) it:
 * <ol>
 * <li>closes the current day when the configured end of day ("endhour":"endmin") has passed since
 * it began: the point is stored and every report is told of it ({@link #saveDataAndInformReports}),
 * and the next day starts from it;</li>
 * <li>adds the latest figures to the current day: the web and JDBC request totals (the running
 * aggregates of the "/transit/txntracker/WebRequest/history" and ".../JDBCRequest/history"
 * series), the sessions started (".../Session/history"), the instance CPU ("cpu", from
 * "/com/valbevan/fusionreactor/apm/cpu/all/instance") and the heap used in MB ("mem"), and the
 * running aggregates of the configured custom metric series;</li>
 * <li>posts the "emailpolleventtopic" event, on which each report checks whether a stored point is
 * due to be sent.</li>
 * </ol>
 * Nothing is gathered while the reports are turned off ("masteractive"). No series gives the
 * requests by HTTP status code, so the error figures stay empty.
 */
@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
@Service(IReportDataProvider.class)
public class ReportDataProviderImpl implements IReportDataProvider {

	private static final String SOURCE = "ReportData";

	/**
	 * One minute, below the two minute gap that DailyData takes as the host sleeping.
	 */
	private static final long PERIOD = 60000L;

	private static final String WEB_SERIES = "/transit/txntracker/WebRequest/history";
	private static final String JDBC_SERIES = "/transit/txntracker/JDBCRequest/history";
	private static final String SESSION_SERIES = "/transit/txntracker/Session/history";
	private static final String CPU_SERIES = "/com/valbevan/fusionreactor/apm/cpu/all/instance";

	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
	private IDataStore dataStore;

	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
	private IReportConfiguration reportConfiguration;

	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
	private IReportTracker reportTracker;

	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
	private IMetroService metroService;

	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
	private ITimeProvider timeProvider;

	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
	private IReportLogger logger;

	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
	private IScheduler scheduler;

	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
	private EventAdmin eventAdmin;

	private volatile DailyData currentPoint;
	private volatile boolean running = false;
	private IScheduledTask task;

	@Activate
	protected void activate(ComponentContext context) {
		currentPoint = dataStore.getDataFactory().getNewPoint();
		task = scheduler.scheduleAtFixedPeriod(new Runnable() {
			@Override
			public void run() {
				tick();
			}
		}, PERIOD, PERIOD);
		logger.log(SOURCE, "Report data gathering started.");
	}

	@Deactivate
	protected void deactivate(ComponentContext context) {
		running = false;
		if (task != null) {
			task.cancel();
			task = null;
		}
	}

	/**
	 * @return true while the reports are on and data is gathered
	 */
	@Override
	public boolean isRunning() {
		return running;
	}

	/**
	 * Stores the point and tells every report of the stored point.
	 *
	 * @return the point as stored (closed, with the id the store gave it)
	 */
	@Override
	public DailyData saveDataAndInformReports(DailyData data) {
		long id = dataStore.addPoint(data);
		DailyData stored = dataStore.findPoint(id);
		if (stored == null) {
			stored = data;
		}
		for (IReport report : reportTracker.getReports()) {
			try {
				report.notifyNewDataPoint(stored);
			} catch (Throwable t) {
				logger.log(Level.SEVERE, SOURCE, "Report " + report.getId() + " failed to take the new point.", t);
			}
		}
		Map<String, Object> properties = new HashMap<String, Object>();
		properties.put(IReportConstants.EVENT_DATA_ID, id);
		eventAdmin.postEvent(new Event(IReportConstants.DATA_POINT_ROTATION_COMPLETE_EVENT_TOPIC, properties));
		return stored;
	}

	/**
	 * @return the point of the day being gathered
	 */
	@Override
	public DailyData getCurrentPoint() {
		return currentPoint;
	}

	/**
	 * One heartbeat: rotates the day when it has ended, adds the latest figures and asks the
	 * reports to check for points due to be sent.
	 */
	protected void tick() {
		try {
			running = reportConfiguration.isActive();
			if (!running) {
				return;
			}
			DailyData point = currentPoint;
			if (!timeProvider.getCalendar().before(endOfDay(point.getDate()))) {
				logger.log(Level.FINEST, SOURCE, "End of day reached, storing point: " + point);
				saveDataAndInformReports(point);
				point = dataStore.getDataFactory().rotatePoint(point);
				currentPoint = point;
			}
			update(point);
			eventAdmin.postEvent(new Event(IReportConstants.EMAIL_POLL_EVENT_TOPIC, new HashMap<String, Object>()));
		} catch (Throwable t) {
			logger.log(Level.SEVERE, SOURCE, "Unable to gather the report data: " + t.getMessage(), t);
		}
	}

	/**
	 * The first end of day ("endhour":"endmin") after the given time.
	 */
	private Calendar endOfDay(Calendar start) {
		Calendar end = (Calendar) start.clone();
		end.set(Calendar.HOUR_OF_DAY, reportConfiguration.getEndHour());
		end.set(Calendar.MINUTE, reportConfiguration.getEndMinute());
		end.set(Calendar.SECOND, 0);
		end.set(Calendar.MILLISECOND, 0);
		if (!end.after(start)) {
			end.add(Calendar.DAY_OF_YEAR, 1);
		}
		return end;
	}

	private void update(DailyData point) {
		IMetro metro = metroService.service();

		Map<String, AggregatePackage> aggregates = new HashMap<String, AggregatePackage>();
		Double cpu = latestValue(metro.getSeries(CPU_SERIES));
		if (cpu != null) {
			aggregates.put(IReportConstants.CPU, sample(cpu));
		}
		aggregates.put(IReportConstants.MEM, sample(new HeapCollector().getUsed(HeapCollector.Unit.megaBytes)));

		AggregatePackage sessions = totals(metro.getSeries(SESSION_SERIES));

		point.update(aggregates, new HashMap<String, AggregatePackage>(), totals(metro.getSeries(WEB_SERIES)),
				totals(metro.getSeries(JDBC_SERIES)), sessions == null ? 0 : sessions.getCount(),
				custom(metro, point.getCustom1Id()), custom(metro, point.getCustom2Id()), custom(metro, point.getCustom3Id()));
	}

	private static AggregatePackage custom(IMetro metro, String seriesId) {
		if (seriesId == null || IReportConstants.DEFAULT_CUSTOM.equals(seriesId)) {
			return null;
		}
		return totals(metro.getSeries(seriesId));
	}

	/**
	 * A copy of the series' running aggregate; null when there is no such series.
	 */
	private static AggregatePackage totals(Series<?> series) {
		if (series == null) {
			return null;
		}
		AggregatePackage metrics = series.getMetrics();
		synchronized (metrics) {
			return new AggregatePackage(metrics);
		}
	}

	private static Double latestValue(Series<?> series) {
		if (series == null) {
			return null;
		}
		Metric<?> latest = series.getLatestDiscreteValue();
		if (latest == null || !(latest.getValue() instanceof Number)) {
			return null;
		}
		return ((Number) latest.getValue()).doubleValue();
	}

	private static AggregatePackage sample(double value) {
		AggregatePackage aggregatePackage = new AggregatePackage();
		aggregatePackage.update(value);
		return aggregatePackage;
	}

	protected void bindDataStore(IDataStore dataStore) {
		this.dataStore = dataStore;
	}

	protected void unbindDataStore(IDataStore dataStore) {
		if (this.dataStore == dataStore) {
			this.dataStore = null;
		}
	}

	protected void bindReportConfiguration(IReportConfiguration reportConfiguration) {
		this.reportConfiguration = reportConfiguration;
	}

	protected void unbindReportConfiguration(IReportConfiguration reportConfiguration) {
		if (this.reportConfiguration == reportConfiguration) {
			this.reportConfiguration = null;
		}
	}

	protected void bindReportTracker(IReportTracker reportTracker) {
		this.reportTracker = reportTracker;
	}

	protected void unbindReportTracker(IReportTracker reportTracker) {
		if (this.reportTracker == reportTracker) {
			this.reportTracker = null;
		}
	}

	protected void bindMetroService(IMetroService metroService) {
		this.metroService = metroService;
	}

	protected void unbindMetroService(IMetroService metroService) {
		if (this.metroService == metroService) {
			this.metroService = null;
		}
	}

	protected void bindTimeProvider(ITimeProvider timeProvider) {
		this.timeProvider = timeProvider;
	}

	protected void unbindTimeProvider(ITimeProvider timeProvider) {
		if (this.timeProvider == timeProvider) {
			this.timeProvider = null;
		}
	}

	protected void bindLogger(IReportLogger logger) {
		this.logger = logger;
	}

	protected void unbindLogger(IReportLogger logger) {
		if (this.logger == logger) {
			this.logger = null;
		}
	}

	protected void bindScheduler(IScheduler scheduler) {
		this.scheduler = scheduler;
	}

	protected void unbindScheduler(IScheduler scheduler) {
		if (this.scheduler == scheduler) {
			this.scheduler = null;
		}
	}

	protected void bindEventAdmin(EventAdmin eventAdmin) {
		this.eventAdmin = eventAdmin;
	}

	protected void unbindEventAdmin(EventAdmin eventAdmin) {
		if (this.eventAdmin == eventAdmin) {
			this.eventAdmin = null;
		}
	}
}
