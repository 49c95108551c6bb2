/*
 * Builds a daily service-level HTML email that compares the latest unsent data point with the
 * point from the day before, and sends it on demand or through the base report's schedule. It runs
 * as an OSGi Declarative Services component. Its collaborators arrive through bind/unbind pairs
 * and reach AbstractReport through the getter overrides. buildHTMLEmail loads the previous day
 * with loadPreviousPoints, merges the maps from the process* methods in a fixed order, and renders
 * a classpath template; getEmail then adds inline images. One AttachmentFlags instance is handed
 * to the EmailHelper calls while the body is built, and getEmail only reads its up/neutral/down
 * marks, so the same instance must go through both.
 */
package com.valbevan.fusionreactor.plugin.reports.internal.reports;

import com.valbevan.fusionreactor.api.IVersion;
import com.valbevan.fusionreactor.config.osgi.IConfiguration;
import com.valbevan.fusionreactor.falsemustache.TemplateException;
import com.valbevan.fusionreactor.falsemustache.TemplateProcessor;
import com.valbevan.fusionreactor.gcs.signal.api.ISignalConnectorFactory;
import com.valbevan.fusionreactor.mailer.EmailAttachment;
import com.valbevan.fusionreactor.mailer.HTMLEMail;
import com.valbevan.fusionreactor.mailer.IEmail;
import com.valbevan.fusionreactor.osgi.IHTMLProvider;
import com.valbevan.fusionreactor.plugin.api.IODLicenseService;
import com.valbevan.fusionreactor.plugin.reports.DailyData;
import com.valbevan.fusionreactor.plugin.reports.IDataStore;
import com.valbevan.fusionreactor.plugin.reports.IReport;
import com.valbevan.fusionreactor.plugin.reports.IReportConfiguration;
import com.valbevan.fusionreactor.plugin.reports.IReportDataProvider;
import com.valbevan.fusionreactor.plugin.reports.IReportEMailSender;
import com.valbevan.fusionreactor.plugin.reports.IReportLogger;
import com.valbevan.fusionreactor.plugin.reports.ITimeProvider;
import com.valbevan.fusionreactor.plugin.reports.MathAggregate;
import com.valbevan.fusionreactor.plugin.reports.internal.EmailResourceProvider;
import com.valbevan.fusionreactor.plugin.reports.internal.IImmediateReport;
import com.valbevan.fusionreactor.plugin.reports.internal.email.EmailHelper;
import com.valbevan.fusionreactor.plugin.template.helper.Formatter;
import com.valbevan.fusionreactor.toolkit.HTTPConstants;
import com.valbevan.fusionreactor.toolkit.memory.HeapCollector;
import com.valbevan.help.linked.ILinkedHelpProvider;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.ReferencePolicy;
import org.apache.felix.scr.annotations.Service;

/**
 * immediate = true activates the component as soon as its mandatory references are satisfied, and
 * ConfigurationPolicy.IGNORE makes it activate without waiting for, or reading, Configuration
 * Admin data.
 */
@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
@Service({IReport.class, IImmediateReport.class})
@Properties(
	{
		// These service properties are published with the registration; service_name carries the
		// same value that getId returns.
		@Property(name = "license_key", value = "enterprise"), @Property(name = "service_name", value = "slareport")
	}
)
public class EnterpriseDailyReport extends AbstractReport implements IImmediateReport {

	// Each MANDATORY_UNARY reference keeps the component inactive until a matching service exists.
	// With the default static policy, losing one deactivates the component, so the getters below
	// see a bound value while it runs.
	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
	private ITimeProvider timeProvider;

	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
	private IDataStore dataStore;
	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
	private ILinkedHelpProvider help;
	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
	private IReportLogger reportLogger;
	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
	private IHTMLProvider provider;
	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
	private IReportConfiguration reportConfiguration;
	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
	private IReportEMailSender reportEMailSender;
	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
	private IConfiguration configuration;
	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
	private IODLicenseService licenseService;
	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
	private IVersion version;
	// The only optional, dynamic reference. It can be set or cleared on another thread while the
	// component is active, hence volatile, and getGCSConnector may hand AbstractReport a null.
	@Reference(cardinality = ReferenceCardinality.OPTIONAL_UNARY, policy = ReferencePolicy.DYNAMIC)
	private volatile ISignalConnectorFactory signalFactory;

	// The accessor overrides below hand the injected references to AbstractReport unchanged; none
	// of them substitutes a default when a field is null.
	@Override
	public ITimeProvider getTimeProvider() {
		return timeProvider;
	}

	@Override
	protected ILinkedHelpProvider getHelp() {
		return help;
	}

	@Override
	protected IDataStore getDataStore() {
		return dataStore;
	}

	@Override
	protected IReportLogger getLogger() {
		return reportLogger;
	}

	@Override
	protected IHTMLProvider getHTMLProvider() {
		return provider;
	}

	@Override
	protected IReportConfiguration getReportConfig() {
		return reportConfiguration;
	}

	@Override
	protected IReportEMailSender getEmailSender() {
		return reportEMailSender;
	}

	@Override
	protected IConfiguration getConfig() {
		return configuration;
	}

	@Override
	protected IODLicenseService getLicenseService() {
		return licenseService;
	}

	@Override
	protected IVersion getVersion() {
		return version;
	}

	// Yields an empty list when the store has no unsent points for this report id, otherwise a
	// one-element list. Collections.reverse works in place, so the list returned by
	// getUnsentPoints must be modifiable.
	@Override
	protected List<DailyData> loadPointsForEmail() {
		List<DailyData> dailyData = new ArrayList<>();

		List<DailyData> unsentPoints = getDataStore().getUnsentPoints(-1, getId());

		if (unsentPoints.size() == 0) return dailyData;

		// reverse the store's order and take the first point
		Collections.reverse(unsentPoints);

		// After the reversal, index 0 is the last element in the store's original order.
		final DailyData today = unsentPoints.get(0);

		dailyData.add(today);

		return dailyData;
	}

	// Requires newPoints to hold at least one element, or get(0) throws. It asks the store for
	// points in a window from one day before today's date up to today's date. If today's point
	// falls on day-of-year 100, the window runs from day 99 to day 100.
	@Override
	protected List<DailyData> loadPreviousPoints(List<DailyData> newPoints) {
		final DailyData today = newPoints.get(0);

		// Both bounds are clones because Calendar.add mutates in place; without them, today's own
		// date inside the DailyData would shift back a day.
		Calendar start = (Calendar) today.getDate().clone();
		start.add(Calendar.DAY_OF_YEAR, -1);
		Calendar end = (Calendar) today.getDate().clone();

		return getDataStore().getPoints(1, start, end);
	}

	// Returns the rendered HTML, or null when template processing fails. The putAll calls run in
	// order and later maps overwrite earlier keys; processCustomBody comes after processBody so
	// that its "#custom" value replaces the "false" that processBody sets.
	@Override
	public String buildHTMLEmail(List<DailyData> pointsForEmail, AttachmentFlags attachmentFlags) {
		final DailyData newPoint = pointsForEmail.get(0);
		final List<DailyData> dailyDatas = loadPreviousPoints(pointsForEmail);
		// A null or empty result from the store becomes a null yesterday, which every process*
		// method below treats as "no previous day".
		DailyData yesterday = (dailyDatas == null || dailyDatas.size() == 0) ? null : dailyDatas.get(0);

		final HashMap<String, Object> data = new HashMap<>();
		data.putAll(processMetaData());
		data.putAll(processHeader(newPoint));
		data.putAll(processBody(newPoint, yesterday, attachmentFlags));
		data.putAll(processCustomBody(newPoint, yesterday, attachmentFlags));
		data.putAll(processOutages(newPoint, -1));
		data.putAll(processStatusCodes(newPoint));

		try {
			// read the template
			final TemplateProcessor processor = new TemplateProcessor(this.getClass().getResourceAsStream("/reports/EnterpriseDailyReport.html"), data);
			return processor.process();
		} catch (TemplateException e) {
			// The failure is logged at FINEST, and the method falls through to return null.
			getLogger().log(Level.FINEST, "SLAReport", "Cannot send email, failed to process template.", e);
		}
		return null;
	}

	// "#statusCodes" switches the template's status table on or off. "$status" holds one row per
	// error code, with name, count, mean time and share of all web requests. A null or empty error
	// map yields only the false flag.
	protected Map<? extends String, ?> processStatusCodes(DailyData newPoint) {
		Map<String, Object> map = new HashMap<>();
		Map<String, MathAggregate> errors = newPoint.getErrors();
		if (errors == null || errors.size() == 0) {
			map.put("#statusCodes", false);
			return map;
		}

		map.put("#statusCodes", true);

		ArrayList<Map<String, String>> maps = new ArrayList<>();

		ArrayList<String> keys = new ArrayList<>(errors.keySet());
		// Keys are sorted as strings, so "404" comes before "500" and "500" before "502".
		Collections.sort(keys);

		for (String key : keys) {
			MathAggregate value = errors.get(key);
			HashMap<String, String> codes = new HashMap<>();
			// Integer.valueOf throws NumberFormatException for a key that is not numeric. When
			// HTTPConstants has no text for the code, the raw key is shown instead.
			String stringCode = HTTPConstants.getStringCode(Integer.valueOf(key));
			codes.put("name", stringCode == null ? String.valueOf(key) : stringCode);
			codes.put("count", Formatter.formatAsRoundedString(value.getCount()));
			codes.put("time", String.valueOf(Formatter.round(value.getMean())) + "ms");
			long count = newPoint.getWebMetrics().getCount();
			// Share of the day's web requests. For example, 25 errors out of 1000 requests gives
			// 25 / 1000 * 100 = 2.5. A day with zero requests reports 0 rather than dividing by
			// zero.
			double percentage = count == 0 ? 0 : ((double) value.getCount() / (double) count) * 100.0;
			codes.put("percentage", Formatter.formatAsPercentage(percentage));
			maps.add(codes);
		}

		map.put("$status", maps);
		return map;
	}

	// Assembles the HTML mail. The sender address and mail server come from configuration. The
	// logo and help icon come from the injected HTML provider; the arrow icons come from a fresh
	// EmailResourceProvider, and only those the flags mark as used are attached. The subject comes
	// from buildSubject on the same points.
	@Override
	public IEmail getEmail(String plain, String html, List<EmailAttachment> graphs, Collection<String> recipients, List<DailyData> pointsForEmail, AttachmentFlags attachmentFlags) {
		String fromAddress = getConfig().getStringValue("crashprotection.email.address.from");
		String server = getConfig().getStringValue("crashprotection.email.server");

		// This local deliberately shadows the injected provider field; the field is still reached
		// through getHTMLProvider() for the logo and help icon.
		IHTMLProvider provider = new EmailResourceProvider();

		HashMap<String, String> resources = new HashMap<>();
		if (attachmentFlags.isUpUsed()) {
			resources.put("arrow-up", "img/arrow-up_24.png");
		}
		if (attachmentFlags.isNeutralUsed()) {
			resources.put("arrow-neutral", "img/arrow-neutral_24.png");
		}
		if (attachmentFlags.isDownUsed()) {
			resources.put("arrow-down", "img/arrow-down_24.png");
		}

		List<EmailAttachment> attachments = new ArrayList<>();
		// graphs may be null, as getGraphAttachments in this class returns null.
		if (graphs != null) {
			attachments.addAll(graphs);
		}
		HashMap<String, String> htmlResources = new HashMap<>();
		htmlResources.put("logo", "img/email/frlogo.png");
		htmlResources.put("help", "img/email/question-circle_ffffff_16.png");

		// If loading the logo and help images throws, the arrow images are skipped too, and the
		// email is still built with whatever attachments were collected before the failure.
		try {
			attachments.addAll(HTMLEMail.getFilesAsEmailAttachments(getHTMLProvider(), htmlResources, HTMLEMail.getPngMime()));
			attachments.addAll(HTMLEMail.getFilesAsEmailAttachments(provider, resources, HTMLEMail.getPngMime()));
		} catch (IOException ioe) {
			getLogger().log(Level.SEVERE, getId(), "Failed to load resources", ioe);
		}

		return new HTMLEMail(buildSubject(pointsForEmail), recipients, fromAddress, server, plain, html, attachments, null);
	}

	// Adds up to three custom-metric rows to "$rowC". A slot is used only when today's id for it
	// is non-null and not "NONE". Any used slot sets "#custom" to "true", even when EmailHelper
	// returns no row for it. Each slot's configured target number must be present, because
	// doubleValue() is called on it directly.
	protected Map<? extends String, ?> processCustomBody(DailyData today, DailyData yest, AttachmentFlags attachmentFlags) {
		final HashMap<String, Object> data = new HashMap<>();

		ArrayList<Map<String, String>> rowC = new ArrayList<>();
		data.put("$rowC", rowC);

		// A FILLER point carries no real measurements, so it is treated the same as having no
		// previous day.
		DailyData yesterday = (yest == null || yest.getType() == DailyData.FILLER) ? null : yest;

		//check if first custom id is set properly
		String custom1Id = today.getCustom1Id();
		if (custom1Id != null && !"NONE".equals(custom1Id)) {
			//we have a use for this custom row, so enable the optional fields
			data.put("#custom", "true");

			Map<String, String> customChartData = EmailHelper.processCustomItem(today.getCustom1Name(), today.getCustom1Id(),
					yesterday == null ? null : yesterday.getCustom1Id(),
					today.getCustom1(),
					yesterday == null ? null : yesterday.getCustom1(),
					getReportConfig().getNumber("customonetargetvalue").doubleValue(),
					today.getCustom1Target(),
					attachmentFlags);

			if (customChartData != null) {
				rowC.add(customChartData);
			}
		}

		//check if second custom id is set properly
		String custom2Id = today.getCustom2Id();
		if (custom2Id != null && !"NONE".equals(custom2Id)) {
			//we have a use for this custom row, so enable the optional fields
			data.put("#custom", "true");

			Map<String, String> customChartData = EmailHelper.processCustomItem(today.getCustom2Name(), today.getCustom2Id(),
					yesterday == null ? null : yesterday.getCustom2Id(),
					today.getCustom2(),
					yesterday == null ? null : yesterday.getCustom2(),
					getReportConfig().getNumber("customtwotargetvalue").doubleValue(),
					today.getCustom2Target(),
					attachmentFlags);

			if (customChartData != null) {
				rowC.add(customChartData);
			}
		}

		//check if third custom id is set properly
		String custom3Id = today.getCustom3Id();
		if (custom3Id != null && !"NONE".equals(custom3Id)) {
			//we have a use for this custom row, so enable the optional fields
			data.put("#custom", "true");

			Map<String, String> customChartData = EmailHelper.processCustomItem(today.getCustom3Name(), today.getCustom3Id(),
					yesterday == null ? null : yesterday.getCustom3Id(),
					today.getCustom3(),
					yesterday == null ? null : yesterday.getCustom3(),
					getReportConfig().getNumber("customthreetargetvalue").doubleValue(),
					today.getCustom3Target(),
					attachmentFlags);

			if (customChartData != null) {
				rowC.add(customChartData);
			}
		}

		return data;
	}

	// Fills four rows of three tiles each: row1 holds uptime, downtime and outages; row2 sessions,
	// web requests and requests per session; row3 HTTP 5xx, HTTP 404 and average web time; row4
	// average JDBC, memory and CPU. A yesterday value of -1 means there is no usable previous
	// point. The target modifier is applied only to the downtime, outage, sessions, web request,
	// 5xx and 404 targets; the other six targets are used as configured.
	protected Map<? extends String, ?> processBody(DailyData today, DailyData yest, AttachmentFlags attachmentFlags) {
		final HashMap<String, Object> data = new HashMap<>();

		final EmailHelper.ITargetModifier targetModifier = getTargetModifier();


		double yUptime;
		double uptime;
		long yDowntime;
		long downtime;
		int yOutages;
		int outages;
		long ySessions;
		long sessions;
		long yWebRequests;
		long webRequests;
		double yReqPerSession;
		double reqPerSession;
		long yHTTP5xx;
		long HTTP5xx;
		long yHTTP404;
		long HTTP404;
		double yAvgWeb;
		double avgWeb;
		double yAvgJDBC;
		double avgJDBC;
		Number uptime_target;
		Number downtime_target;
		Number outage_target;
		Number sessions_target;
		Number web_requests_target;
		Number req_per_sess_target;
		Number http_5xx_target;
		Number http_404_target;
		Number avg_web_target;
		Number avg_jdbc_target;
		Number avg_mem_target;
		Number avg_cpu_target;


		//put in this one for template processing, may become true later on.
		data.put("#custom", "false");

		ArrayList<Map<String, String>> row1 = new ArrayList<>();
		data.put("$row1", row1);
		ArrayList<Map<String, String>> row2 = new ArrayList<>();
		data.put("$row2", row2);
		ArrayList<Map<String, String>> row3 = new ArrayList<>();
		data.put("$row3", row3);
		ArrayList<Map<String, String>> row4 = new ArrayList<>();
		data.put("$row4", row4);

		// From here on, yesterday is null both when no previous point was found and when that
		// point is a FILLER.
		DailyData yesterday = (yest == null || yest.getType() == DailyData.FILLER) ? null : yest;

		// calculateUptime receives yest itself rather than the filtered yesterday, together with a
		// flag telling it which day it is computing.
		yUptime = calculateUptime(yest, true);
		uptime = calculateUptime(today, false);
		uptime_target = getReportConfig().getNumber("uptime_target");
		Map<String, String> itemOne = EmailHelper.addValues(
				"Uptime",
				"",
				yUptime,
				uptime,
				uptime_target,
				true, new EmailHelper.PercentageModifier(),
				attachmentFlags
		);
		row1.add(itemOne);

		yDowntime = (yesterday == null) ? -1 : yesterday.getDowntime();
		downtime = today.getDowntime();

		downtime_target = targetModifier.modify(getReportConfig().getNumber("downtime_target"));

		Map<String, String> itemTwo = EmailHelper.addValues(
				"Downtime",
				"",
				yDowntime,
				downtime,
				downtime_target,
				false,
				new EmailHelper.DowntimeModifier(),
				attachmentFlags
		);
		row1.add(itemTwo);

		yOutages = (yesterday == null) ? -1 : countOutages(yesterday.getOutages());
		outages = countOutages(today.getOutages());

		outage_target = targetModifier.modify(getReportConfig().getNumber("outage_target"));

		Map<String, String> itemThree = EmailHelper.addValues(
				"Outages",
				"",
				yOutages,
				outages,
				outage_target,
				false,
				new EmailHelper.IntegerModifier(),
				attachmentFlags
		);
		row1.add(itemThree);

		ySessions = (yesterday == null) ? -1 : yesterday.getSessions();
		sessions = today.getSessions();

		sessions_target = targetModifier.modify(getReportConfig().getNumber("sessions_target"));

		Map<String, String> itemFour = EmailHelper.addValues(
				"Sessions",
				"",
				ySessions,
				sessions,
				sessions_target,
				true,
				new EmailHelper.IntegerModifier(),
				attachmentFlags
		);
		row2.add(itemFour);

		yWebRequests = (yesterday == null) ? -1 : yesterday.getWebMetrics().getCount();
		webRequests = today.getWebMetrics().getCount();

		web_requests_target = targetModifier.modify(getReportConfig().getNumber("web_requests_target"));

		Map<String, String> itemFive = EmailHelper.addValues(
				"Web Requests",
				"",
				yWebRequests,
				webRequests,
				web_requests_target,
				true,
				new EmailHelper.IntegerModifier(),
				attachmentFlags
		);

		row2.add(itemFive);

		// For example, 1200 web requests over 300 sessions gives 4.0. Zero sessions gives 0
		// instead of a division by zero, and a missing previous day keeps the -1 marker.
		yReqPerSession = (yesterday == null) ? -1.0 : ySessions == 0 ? 0 : ((double) yWebRequests / (double) ySessions);
		reqPerSession = sessions == 0 ? 0 : ((double) webRequests / (double) sessions);

		req_per_sess_target = getReportConfig().getNumber("req_per_sessions_target");

		Map<String, String> itemSix = EmailHelper.addValues(
				"Requests per Session",
				"",
				yReqPerSession,
				reqPerSession,
				req_per_sess_target,
				true,
				new EmailHelper.DecimalRoundingModifier(),
				attachmentFlags
		);
		row2.add(itemSix);

		// sumOfErrorsLong takes the string "5" here and "404" below as its selector into the
		// per-code error map.
		yHTTP5xx = (yesterday == null) ? -1 : sumOfErrorsLong(yesterday.getErrors(), "5");
		HTTP5xx = sumOfErrorsLong(today.getErrors(), "5");


		http_5xx_target = targetModifier.modify(getReportConfig().getNumber("http_5xx_target"));

		Map<String, String> itemSeven = EmailHelper.addValues(
				"HTTP 5xxs",
				"",
				yHTTP5xx,
				HTTP5xx,
				http_5xx_target,
				false,
				new EmailHelper.IntegerModifier(),
				attachmentFlags
		);
		row3.add(itemSeven);

		yHTTP404 = (yesterday == null) ? -1 : sumOfErrorsLong(yesterday.getErrors(), "404");
		HTTP404 = sumOfErrorsLong(today.getErrors(), "404");

		http_404_target = targetModifier.modify(getReportConfig().getNumber("http_404_target"));

		Map<String, String> itemEight = EmailHelper.addValues(
				"HTTP 404s",
				"",
				yHTTP404,
				HTTP404,
				http_404_target,
				false,
				new EmailHelper.IntegerModifier(),
				attachmentFlags
		);
		row3.add(itemEight);

		yAvgWeb = (yesterday == null) ? -1 : yesterday.getWebMetrics().getMean();
		avgWeb = today.getWebMetrics().getMean();

		avg_web_target = getReportConfig().getNumber("avg_web_time_target");

		Map<String, String> itemNine = EmailHelper.addValues(
				"Avg Web Time",
				"",
				yAvgWeb,
				avgWeb,
				avg_web_target,
				false,
				new EmailHelper.MillisecondModifier(),
				attachmentFlags
		);
		row3.add(itemNine);

		yAvgJDBC = (yesterday == null) ? -1 : yesterday.getJdbcMetrics().getMean();
		avgJDBC = today.getJdbcMetrics().getMean();

		avg_jdbc_target = getReportConfig().getNumber("avg_jdbc_time_target");

		Map<String, String> itemTen = EmailHelper.addValues(
				"Avg JDBC",
				"",
				yAvgJDBC,
				avgJDBC,
				avg_jdbc_target,
				false,
				new EmailHelper.MillisecondModifier(),
				attachmentFlags
		);
		row4.add(itemTen);

		// getYesterdayValue returns -1 for no previous day and 0 when the point lacks a "mem"
		// entry.
		double dYMemory = getYesterdayValue(yesterday, "mem");

		Map<String, MathAggregate> aggregatedData = today.getAggregatedData();
		MathAggregate memAggregate = aggregatedData.get("mem");
		double mean = memAggregate == null ? 0 : memAggregate.getMean();

		// Both days are divided by the current JVM's maximum heap in megabytes, so each mean
		// becomes a percentage. For example, a mean of 512 against a max of 2048 gives 512 / 2048
		// * 100 = 25.0.
		HeapCollector hc = new HeapCollector();

		double max = hc.getMax(HeapCollector.Unit.megaBytes);

		// The null check is repeated so that the -1 marker reaches EmailHelper unscaled instead of
		// turning into a small negative percentage.
		dYMemory = (yesterday == null) ? -1.0 : dYMemory / max * 100.0;
		mean = mean / max * 100.0;

		avg_mem_target = getReportConfig().getNumber("avg_mem_target");

		Map<String, String> itemEleven = EmailHelper.addValues(
				"Avg Mem",
				"",
				dYMemory,
				mean,
				avg_mem_target,
				false,
				new EmailHelper.PercentageModifier(),
				attachmentFlags
		);
		row4.add(itemEleven);

		avg_cpu_target = getReportConfig().getNumber("avg_cpu_target");

		double dYCPUVal = getYesterdayValue(yesterday, "cpu");

		// The variable is reused for the "cpu" aggregate. Unlike memory, the CPU mean is passed to
		// EmailHelper without any scaling.
		memAggregate = aggregatedData.get("cpu");
		mean = memAggregate == null ? 0 : memAggregate.getMean();

		Map<String, String> itemTwelve = EmailHelper.addValues(
				"Avg CPU",
				"",
				dYCPUVal,
				mean,
				avg_cpu_target,
				false,
				new EmailHelper.PercentageModifier(),
				attachmentFlags
		);
		row4.add(itemTwelve);

		return data;
	}

	// Separates "no previous day" (-1.0) from "a previous day without this sample" (0). The first
	// case comes from a null point; the second from a missing aggregate map or a missing key.
	private double getYesterdayValue(DailyData yesterday, String key) {
		if (yesterday == null) return -1.0;
		Map<String, MathAggregate> aggregatedData = yesterday.getAggregatedData();
		if (aggregatedData == null) return 0;
		MathAggregate mathAggregate = aggregatedData.get(key);
		if (mathAggregate == null) return 0;
		return mathAggregate.getMean();
	}

	/**
	 * Get the target modifier to use. This report does not modify the target; subclasses may override this.
	 *
	 * @return the modifier
	 */
	protected EmailHelper.ITargetModifier getTargetModifier() {
		return new EmailHelper.NoOpModifier();
	}

	@Override
	public String buildPlainEmail(List<DailyData> pointsForEmail) {
		return "Not yet supported!";
	}

	// The null return is accepted by getEmail, which then attaches only the icon images.
	@Override
	public List<EmailAttachment> getGraphAttachments(List<DailyData> pointsForEmail) {
		return null;
	}

	// Ignores its argument and checks the store directly. It removes FILLER entries through the
	// iterator, which avoids a ConcurrentModificationException and requires a modifiable list, and
	// reports true only when exactly one real point remains.
	@Override
	protected boolean hasEnoughDataPoints(List<DailyData> pointsForEmail) {
		List<DailyData> unsentPoints = getDataStore().getUnsentPoints(1, getId());
		Iterator<DailyData> iterator = unsentPoints.iterator();
		while (iterator.hasNext()) {
			DailyData next = iterator.next();
			if (next.getType() == DailyData.FILLER) {
				iterator.remove();
			}
		}
		return unsentPoints.size() == 1;
	}

	@Override
	protected String getPid() {
		return "com/intergral/fusionreactor/plugin/reports/internal/reports/DailyReport2";
	}

	@Override
	public String getDisplayName() {
		return "Daily Report";
	}

	// This id selects this report's unsent points in the data store, tags the resource-loading log
	// entry, and matches the service_name property.
	@Override
	public String getId() {
		return "slareport";
	}

	// Sends a report for the provider's current point instead of a stored unsent one; the previous
	// day still comes from the data store through loadPreviousPoints. Arguments are evaluated left
	// to right, so the HTML body is built, and the fresh flags consulted during it, before
	// sendMail receives them. The html argument may be null if the template fails.
	@Override
	public void sendNow(IReportDataProvider dataProvider) {
		DailyData currentPoint = dataProvider.getCurrentPoint();

		// convert to list
		ArrayList<DailyData> points = new ArrayList<>();
		points.add(currentPoint);

		AttachmentFlags attachmentFlags = new AttachmentFlags();
		sendMail(buildPlainEmail(points), buildHTMLEmail(points, attachmentFlags), getGraphAttachments(points),
				points, attachmentFlags);
	}

	@Override
	protected String getReportLicenseType() {
		return "enterprise";
	}

	// Returns null whenever no signal connector factory is currently bound.
	@Override
	protected ISignalConnectorFactory getGCSConnector() {
		return signalFactory;
	}

	@Override
	protected String getHelpID() {
		return "fr.reports.ent";
	}

	// Each bind/unbind pair follows the same rule: unbind clears the field only if it still holds
	// the outgoing service, so an unbind that arrives after a replacement has been bound keeps the
	// new reference.
	protected void bindTimeProvider(ITimeProvider timeProvider) {
		this.timeProvider = timeProvider;
	}

	protected void unbindTimeProvider(ITimeProvider provider) {
		if (this.timeProvider == provider) this.timeProvider = null;
	}

	protected void bindDataStore(IDataStore dataStore) {
		this.dataStore = dataStore;
	}

	protected void unbindDataStore(IDataStore store) {
		if (this.dataStore == store) this.dataStore = null;
	}

	protected void bindHelp(ILinkedHelpProvider help) {
		this.help = help;
	}

	protected void unbindHelp(ILinkedHelpProvider provider) {
		if (this.help == provider) this.help = null;
	}

	protected void bindReportLogger(IReportLogger reportLogger) {
		this.reportLogger = reportLogger;
	}

	protected void unbindReportLogger(IReportLogger logger) {
		if (this.reportLogger == logger) this.reportLogger = null;
	}

	protected void bindProvider(IHTMLProvider provider) {
		this.provider = provider;
	}

	protected void unbindProvider(IHTMLProvider provider) {
		if (this.provider == provider) this.provider = null;
	}

	protected void bindReportConfiguration(IReportConfiguration reportConfiguration) {
		this.reportConfiguration = reportConfiguration;
	}

	protected void unbindReportConfiguration(IReportConfiguration reportConfiguration) {
		if (this.reportConfiguration == reportConfiguration) this.reportConfiguration = null;
	}

	protected void bindReportEMailSender(IReportEMailSender reportEMailSender) {
		this.reportEMailSender = reportEMailSender;
	}

	protected void unbindReportEMailSender(IReportEMailSender reportEMailSender) {
		if (this.reportEMailSender == reportEMailSender) this.reportEMailSender = null;
	}

	protected void bindConfiguration(IConfiguration configuration) {
		this.configuration = configuration;
	}

	protected void unbindConfiguration(IConfiguration configuration) {
		if (this.configuration == configuration) this.configuration = null;
	}

	protected void bindLicenseService(IODLicenseService licenseService) {
		this.licenseService = licenseService;
	}

	protected void unbindLicenseService(IODLicenseService licenseService) {
		if (this.licenseService == licenseService) this.licenseService = null;
	}

	protected void bindVersion(IVersion version) {
		this.version = version;
	}

	protected void unbindVersion(IVersion version) {
		if (this.version == version) this.version = null;
	}

	// With the dynamic policy, a replacement factory can be bound before the old one is unbound,
	// which is exactly the case the identity check in unbindSignalFactory guards.
	protected void bindSignalFactory(ISignalConnectorFactory signalFactory) {
		this.signalFactory = signalFactory;
	}

	protected void unbindSignalFactory(ISignalConnectorFactory signalFactory) {
		if (this.signalFactory == signalFactory) this.signalFactory = null;
	}
}
