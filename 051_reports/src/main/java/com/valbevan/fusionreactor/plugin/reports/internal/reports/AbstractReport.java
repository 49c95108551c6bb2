package com.valbevan.fusionreactor.plugin.reports.internal.reports;

import com.valbevan.fusionreactor.api.FRAPI;
import com.valbevan.fusionreactor.api.IVersion;
import com.valbevan.fusionreactor.config.osgi.IConfiguration;
import com.valbevan.fusionreactor.gcs.signal.api.ISignalConnectorFactory;
import com.valbevan.fusionreactor.mailer.EmailAttachment;
import com.valbevan.fusionreactor.mailer.HTMLEMail;
import com.valbevan.fusionreactor.mailer.IEmail;
import com.valbevan.fusionreactor.osgi.IHTMLProvider;
import com.valbevan.fusionreactor.osgi.fwh.common.IBundlePlatformTypes;
import com.valbevan.fusionreactor.plugin.api.IODLicenseService;
import com.valbevan.fusionreactor.plugin.reports.DailyData;
import com.valbevan.fusionreactor.plugin.reports.IDataStore;
import com.valbevan.fusionreactor.plugin.reports.IReport;
import com.valbevan.fusionreactor.plugin.reports.IReportConfiguration;
import com.valbevan.fusionreactor.plugin.reports.IReportEMailSender;
import com.valbevan.fusionreactor.plugin.reports.IReportLogger;
import com.valbevan.fusionreactor.plugin.reports.ITimeProvider;
import com.valbevan.fusionreactor.plugin.reports.MathAggregate;
import com.valbevan.fusionreactor.plugin.reports.Outage;
import com.valbevan.fusionreactor.plugin.reports.exceptions.DataNotFoundException;
import com.valbevan.fusionreactor.plugin.reports.internal.data.DataStoreImpl;
import com.valbevan.fusionreactor.plugin.reports.internal.email.LoggingMailCallback;
import com.valbevan.fusionreactor.plugin.template.helper.Formatter;
import com.valbevan.fusionreactor.toolkit.LongUtils;
import com.valbevan.fusionreactor.toolkit.memory.HeapCollector;
import com.valbevan.help.linked.ILinkedHelpProvider;

import java.io.IOException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.logging.Level;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Modified;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

/**
 * This is the abstract implementation of the {@link IReport} interface.
 * 
 * Each concrete class is required to build/populate email data
 * 
 */
public abstract class AbstractReport implements IReport, EventHandler
{
	private MathAggregate aggregate = new MathAggregate();
	private int errorSendCount = 0;
	private int errorSendLimit = 10;
	private ComponentContext component;

	/**
	 * Lists the names of the days of the week in order, starting with the day after the given last day. <br />
	 * e.g. for thursday the result is: friday saturday sunday monday tuesday wednesday thursday
	 * 
	 * @param daySpan
	 *            The last day of the week
	 * @return The day names in order
	 */
	public static String[] daysOfWeek(String daySpan)
	{
		ArrayList<String> strings = new ArrayList();
		int indexForDay = AbstractReport.indexForDay(daySpan);
		// Starts on the day after daySpan and wraps 7 to 1. For an unknown name, indexForDay gives
		// -1, the start becomes 0, and dayForIndex(0) returns null in the first slot.
		int index = indexForDay == Calendar.SATURDAY ? Calendar.SUNDAY : indexForDay + 1;
		for (; strings.size() != 7; )
		{
			strings.add(AbstractReport.dayForIndex(index));
			index = index == Calendar.SATURDAY ? Calendar.SUNDAY : index + 1;
		}

		return strings.toArray(new String[7]);
	}

	public static String dayForIndex(final int value)
	{
		switch (value)
		{
			case Calendar.SUNDAY:
				return "sunday";
			case Calendar.MONDAY:
				return "monday";
			case Calendar.TUESDAY:
				return "tuesday";
			case Calendar.WEDNESDAY:
				return "wednesday";
			case Calendar.THURSDAY:
				return "thursday";
			case Calendar.FRIDAY:
				return "friday";
			case Calendar.SATURDAY:
				return "saturday";

		}
		return null;
	}

	/**
	 * Calculate the sum of the error counts where the error code starts with the given string.
	 * 
	 * @param errors
	 *            The map of errors
	 * @param startsWith
	 *            The value the error code must start with
	 * @return The sum of the errors
	 */
	public static long sumOfErrorsLong(Map<String, MathAggregate> errors, String startsWith)
	{
		long sum = 0;
		if (null != errors)
		{
			Set<Entry<String, MathAggregate>> set = errors.entrySet();
			for (Entry<String, MathAggregate> entry : set)
			{
				// The match is on a key prefix, so "5" counts every 5xx code. A null startsWith
				// throws.
				if (entry.getKey().startsWith(startsWith))
				{
					MathAggregate mathAggregate = entry.getValue();
					sum += mathAggregate.getCount();
				}

			}
		}
		return sum;
	}

	/**
	 * Calculate the sum of the error counts where the error code starts with the given string.
	 * 
	 * @param errors
	 *            The map of errors
	 * @param startsWith
	 *            The value the error code must start with
	 * @return The sum of the errors
	 */
	public static String sumOfErrors(Map<String, MathAggregate> errors, String startsWith)
	{
		return String.valueOf(AbstractReport.sumOfErrorsLong(errors, startsWith));
	}


	public static int indexForDay(final String value)
	{
		// Returns Calendar day constants, Sunday=1 to Saturday=7, and -1 for an unknown name. A
		// null value throws.
		if (value.equalsIgnoreCase("sunday"))
		{
			return Calendar.SUNDAY;
		}
		else if (value.equalsIgnoreCase("monday"))
		{
			return Calendar.MONDAY;
		}
		else if (value.equalsIgnoreCase("tuesday"))
		{
			return Calendar.TUESDAY;
		}
		else if (value.equalsIgnoreCase("wednesday"))
		{
			return Calendar.WEDNESDAY;
		}
		else if (value.equalsIgnoreCase("thursday"))
		{
			return Calendar.THURSDAY;
		}
		else if (value.equalsIgnoreCase("friday"))
		{
			return Calendar.FRIDAY;
		}
		else if (value.equalsIgnoreCase("saturday"))
		{
			return Calendar.SATURDAY;
		}

		return -1;
	}

	/**
	 * Use for implementing classes to specify their local logger they must return their local logger here.
	 * 
	 * @return a {@link IReportLogger} for the specific implementation
	 */
	protected abstract IReportLogger getLogger();

	/**
	 * The HTML template provider to grab the templates off disk.
	 * 
	 * @return the html provider
	 */
	protected abstract IHTMLProvider getHTMLProvider();

	/**
	 * Gets the {@link IReportConfiguration} for this report.
	 * 
	 * @return the report config
	 */
	protected abstract IReportConfiguration getReportConfig();

	/**
	 * The email sender to send the emails.
	 * 
	 * @return the email sender
	 */
	protected abstract IReportEMailSender getEmailSender();

	/**
	 * The core configuration to be used by the report.
	 * 
	 * @return The {@link IConfiguration}
	 */
	protected abstract IConfiguration getConfig();

	/**
	 * The data store with the daily data in it
	 * 
	 * @return the data store
	 */
	protected abstract IDataStore getDataStore();

	/**
	 * Provider for the FusionReactor version information
	 * 
	 * @return the version provider
	 */
	protected abstract IVersion getVersion();

	/**
	 * Provider for the FusionReactor license information
	 * 
	 * @return the license service
	 */
	protected abstract IODLicenseService getLicenseService();

	/**
	 * Provider for the FusionReactor online help
	 * 
	 * @return the help
	 */
	protected abstract ILinkedHelpProvider getHelp();

	/**
	 * Provider for the time and calendar, the time can be manipulated if we are in a capture mode
	 * 
	 * @return the time provider
	 */
	protected abstract ITimeProvider getTimeProvider();

	/**
	 * Get the ID of this plugin for the online help
	 * 
	 * @return the help id
	 */
	protected abstract String getHelpID();

	/**
	 * Get the points to be used for this email, may include days that have already been used.
	 * 
	 * @return points to be used in email
	 */
	protected abstract List<DailyData> loadPointsForEmail();

	/**
	 * Load points from the past to put the current points into context.
	 * 
	 * @param pointsForEmail
	 *            the points to be used in the email
	 * @return the preceding points, may be empty.
	 */
	protected abstract List<DailyData> loadPreviousPoints(List<DailyData> pointsForEmail);

	/**
	 * Does the requested list of points fall within the acceptable range.
	 * 
	 * @param pointsForEmail
	 *            the points to be used in the email
	 * @return <code>true</code> if there are enough points
	 */
	protected abstract boolean hasEnoughDataPoints(List<DailyData> pointsForEmail);

	/**
	 * Get the PID of this plugin
	 * 
	 * @return the PID of this plugin
	 */
	protected abstract String getPid();

	/**
	 * The license to check for to allow this email to be sent
	 * 
	 * @return the string license name
	 */
	protected abstract String getReportLicenseType();

	/**
	 * Save the aggregate of the points used in the last sent email. Does nothing by default.
	 * 
	 * @param pointsForEmail
	 *            the points used to generate the email
	 */
	protected void savePreviousEmailAggregate(List<DailyData> pointsForEmail)
	{
	}

	@Activate
	protected void activate(final ComponentContext component)
	{
		// The failure limit comes from the system property fr.reports.error.send.count and
		// defaults to 10. A non-numeric value throws NumberFormatException and stops activation.
		this.errorSendLimit = Integer.valueOf(System.getProperty("fr.reports.error.send.count", "10"));

		this.component = component;

		// register an event handler for the topic
		Dictionary<String, String> dict = new Hashtable<>();
		dict.put("event.topics", "emailpolleventtopic");

		// The handler is registered by hand for the poll topic. handleEvent compares against the
		// same literal, so the two must stay in step.
		component.getBundleContext().registerService(EventHandler.class, this, dict);
	}

	@Modified
	protected void modified(final ComponentContext component)
	{
	}

	@Deactivate
	protected void deactivate(final ComponentContext component)
	{
		this.component = null;
	}

	/**
	 * This method handles the {@code emailpolleventtopic} events. When an email poll event is received it in then passed to
	 * {@link #notifyNewDataPoint(DailyData)}. For the report it to process the incoming event and work out what it needs to do with it.
	 * 
	 * @param event
	 *            the fired event
	 */
	@Override
	public void handleEvent(Event event)
	{
		this.getLogger().log(Level.FINEST, getId(), "Handling event: " + event);

		if (event.getTopic().equals("emailpolleventtopic"))
		{
			// notify new data point null so we process
			notifyNewDataPoint(null);
		}
	}

	/**
	 * Build the email subject from the report display name, the instance name and the date of the last point.
	 * 
	 * @param pointsForEmail
	 *            the points used to generate the email
	 * @return the email subject
	 */
	protected String buildSubject(final List<DailyData> pointsForEmail)
	{
		// Sorts the caller's list in place. The subject then uses the date of the last point after
		// sorting. An empty list throws here.
		Collections.sort(pointsForEmail);

		DailyData dailyData = pointsForEmail.get(pointsForEmail.size() - 1);

		Calendar date = dailyData.getDate();
		Date time = date.getTime();

		String dateStr = Formatter.getDateFormat().format(time);

		return "FusionReactor " + getDisplayName() + ": " + this.getConfig().getStringValue("name") + ' ' + dateStr;
	}

	/**
	 * Check our current call home state.
	 * 
	 * @return {@code true} if call home is enabled but not connected
	 */
	protected boolean cloudConnection()
	{
		ISignalConnectorFactory gcsConnector = getGCSConnector();
		if (null == gcsConnector)
		{
			return false;
		}
		boolean connected = gcsConnector.isConnected();
		boolean enabled = gcsConnector.isEnabled();

		// True only when call home is enabled but not connected. With no connector it is false.
		return enabled && !connected;
	}

	/**
	 * Getter for the {@link ISignalConnectorFactory} from the report type
	 * 
	 * @return {@code ISignalConnectorFactory} the connection
	 */
	protected abstract ISignalConnectorFactory getGCSConnector();

	/**
	 * Integrate all the points into 1 single point. This is used to put all the data for all the days into 1 point for processing.
	 * 
	 * @param pointsForEmail
	 *            the daily points
	 * @return a new daily that has the integration of all the days
	 */
	protected DailyData integratePoints(final List<DailyData> pointsForEmail)
	{
		// Returns null for a null or empty list, so callers must check before use.
		if (pointsForEmail == null || pointsForEmail.size() == 0) return null;

		DailyData last = pointsForEmail.get(pointsForEmail.size() - 1);

		// The combined point takes the server start and date of the last list element, not the
		// last by sort order. Each point is then folded in with integrate.
		DailyData in = new DailyData(-1L, last.getServerStart(), this.getReportConfig(), this.getTimeProvider());
		in.getDate().setTime(last.getDate().getTime());
		for (DailyData data : pointsForEmail)
		{
			in.integrate(data);
		}

		return in;
	}

	/**
	 * Format the {@code email.instance.url} property for use.
	 * 
	 * @return the 'nicely' formatted url
	 */
	protected String buildLink()
	{
		String stringValue = getConfig().getStringValue("email.instance.url");
		if (!stringValue.endsWith("/"))
		{
			return stringValue + "/findex.html?p=login";
		}
		else
		{
			return stringValue + "findex.html?p=login";
		}
	}

	public MathAggregate getAggregate()
	{
		return this.aggregate;
	}

	/**
	 * Send the report email
	 * 
	 * @param plain
	 *            the plain text email
	 * @param html
	 *            the html text email
	 * @param attachments
	 *            the graphs to be sent as base64 to the email
	 * 
	 * @return {@code true} if the email was sent
	 */
	protected boolean sendMail(String plain,
			String html,
			final List<EmailAttachment> attachments,
			final List<DailyData> pointsForEmail,
			final AttachmentFlags attachmentFlags)
	{
		Collection<String> recipients = new ArrayList<>();
		recipients.addAll(Arrays.asList(this.getReportConfig().recipientsFor(getId())));
		if (recipients.isEmpty())
		{
			String stringValue = getConfig().getStringValue("crashprotection.email.address.to");
			if (null != stringValue && !stringValue.isEmpty())
			{
				recipients.addAll(Arrays.asList(stringValue.split(",|;")));
			}
		}

		if (!recipients.isEmpty())
		{
			try
			{
				this.getLogger().log(Level.FINEST,
						getId(),
						"Sending email: " + Arrays.toString(recipients.toArray(new String[recipients.size()])));
				this.getEmailSender().sendEmail(this.getEmail(plain,
						html,
						attachments,
						recipients,
						pointsForEmail,
						attachmentFlags));

				// Any successful send clears the consecutive failure count.
				this.errorSendCount = 0;

				return true;
			}
			catch (Exception e)
			{
				// Failures are counted, not rethrown. notifyNewDataPoint compares this count with
				// errorSendLimit to decide when to give up.
				this.errorSendCount++;
				this.getLogger().log(getId(),
						String.format("Unable to send report, attempt (%s/%s): %s",
								this.errorSendCount,
								this.errorSendLimit,
								e.getMessage()));
				this.getLogger().log(Level.FINEST, getId(), "Unable to send report: " + e.getMessage(), e);
			}
		}

		return false;
	}

	@Override
	public boolean canSendWithThisLicense()
	{

		String licenseType = this.getReportLicenseType();
		IBundlePlatformTypes.EPlatformType platformType = getLicenseService().getPlatformType();

		return this._canSendWithThisLicense(licenseType, platformType);
	}

	protected boolean _canSendWithThisLicense(final String licenseType,
			final IBundlePlatformTypes.EPlatformType platformType)
	{
		// Rules: enterprise needs an enterprise platform, standard runs on any platform, and
		// std_only runs only on a non-enterprise platform. Any other license type is refused. A
		// null licenseType throws.
		if (licenseType.equals("enterprise") && platformType.isEnterprise())
		{
			return true;
		}
		else if (licenseType.equals("std_only") && platformType.isEnterprise())
		{
			this.getLogger().log(Level.FINEST,
					getId(),
					String.format("Unable to send this report with current license; expected: %s; got: %s",
							licenseType,
							platformType.getCode()));
			return false;
		}
		else if (licenseType.equals("standard") && !platformType.isEnterprise())
		{
			return true;
		}
		else if (licenseType.equals("standard") && platformType.isEnterprise())
		{
			return true;
		}
		else if (licenseType.equals("std_only") && !platformType.isEnterprise())
		{
			return true;
		}

		this.getLogger().log(Level.FINEST,
				getId(),
				String.format("Unable to send this report with current license; expected: %s; got: %s",
						licenseType,
						platformType.getCode()));
		return false;
	}

	/**
	 * Builds the Email that is to be sent out. provides a chance for subclasses to override this to provide extra email type capabilities.
	 * 
	 * @param plain
	 *            the plain text email
	 * @param html
	 *            the html text email
	 * @param attachments
	 *            the graphs to be sent as base64 to the email
	 * @param recipients
	 * @param pointsForEmail
	 * @param attachmentFlags
	 * @return a newly configured email
	 */
	@Override
	public IEmail getEmail(String plain, String html, List<EmailAttachment> attachments, Collection<String> recipients,
			List<DailyData> pointsForEmail, AttachmentFlags attachmentFlags)
	{
		String from = this.getConfig().getStringValue("crashprotection.email.address.from");
		String server = this.getConfig().getStringValue("crashprotection.email.server");

		return new HTMLEMail(this.buildSubject(pointsForEmail),
				recipients,
				from,
				server,
				plain,
				html,
				attachments,
				new LoggingMailCallback(this.getLogger(), getDisplayName()));
	}

	/**
	 * Get the meta data for this report to be used in the email template
	 * 
	 * @return map of values for the meta title
	 */
	protected final Map<String, String> processMetaData()
	{
		Map<String, String> metaMap = new HashMap<String, String>();
		metaMap.put("version", this.getVersion().getVersion());

		metaMap.put("#license", "false");

		// And the help
		URL url = this.getHelp().getURL(getHelpID());
		metaMap.put("helpLink", url.toString());

		// and if they have call home or not
		if (getId().equals("daily"))
		{
			metaMap.put("#cloud", "false");
		}
		else
		{
			metaMap.put("#cloud", String.valueOf(cloudConnection()));
		}

		return metaMap;
	}

	/**
	 * Get the generic header data
	 * 
	 * @param in
	 *            the data point to work across
	 * 
	 * @return the map of values for the header
	 */
	protected final Map<String, String> processHeader(final DailyData in)
	{
		Map<String, String> headerMap = new HashMap<String, String>();
		String link = this.getConfig().getStringValue("email.hostname");
		String name = this.getConfig().getStringValue("name");
		headerMap.put("link", buildLink());
		headerMap.put("linktext", link + " (" + name + ")");

		Date time = in.getDate().getTime();
		SimpleDateFormat formatter = new SimpleDateFormat("EEEE, MMMM d, yyyy");
		headerMap.put("fulldate", formatter.format(time));

		Calendar timeFor = this.getTime();
		timeFor.setTime(time);

		headerMap.put("timezone", timeFor.getTimeZone().getID());
		return headerMap;
	}

	protected double calculateUptime(DailyData point, boolean weekly)
	{
		// A null point gives -1, and values are capped at 100. Example: a ratio of 1.004 becomes
		// 100.4, which is reported as 100. The weekly flag is not used here.
		double uptime = point == null ? -1 : point.getUptimePercentage() * 100;
		if (uptime > 100)
		{
			return 100;
		}

		return uptime;
	}

	/**
	 * Process the data in the data point for the templates to use in their hash map.
	 * 
	 * @param in
	 *            the data point to work across
	 * @return the map of generic values that is to be used in the template
	 */
	protected final Map<String, String> processCommonBody(final DailyData in)
	{
		Map<String, String> strings = new HashMap<String, String>();

		// uptime
		strings.put("UP", String.valueOf(Formatter.round(this.calculateUptime(in, false), 2)) + '%');

		// downtime
		String downDur = Formatter.formatLongAsUpTimeString(in.getDowntime(), "None", true, 2);
		strings.put("DOWN", downDur);

		// Calculate the count of unclean outages
		int unclean = this.countOutages(in.getOutages());
		strings.put("OUT", Formatter.addCommas(String.valueOf(unclean)));

		// RPS
		double rpsd = 0;
		// Requests per session stays 0 when there are no sessions, which avoids dividing by zero.
		if (in.getSessions() != 0)
		{
			rpsd = (double) in.getWebMetrics().getCount() / (double) in.getSessions();
		}

		strings.put("WEB", Formatter.addCommas(String.valueOf(in.getWebMetrics().getCount())));
		strings.put("SESS", Formatter.addCommas(String.valueOf(in.getSessions())));
		strings.put("RPS", Formatter.addCommas(Formatter.round(String.valueOf(rpsd))));

		// 404 + 5X
		Map<String, MathAggregate> errors = in.getErrors();
		String count404 = "0";
		String count5 = "0";
		if (errors != null)
		{
			count404 = String.valueOf(errors.get("404") == null ? "0" : errors.get("404").getCount());
			count5 = AbstractReport.sumOfErrors(errors, "5");
		}

		strings.put("404", count404);

		// JDBC + WEB
		strings.put("WEBTIME",
				Formatter.addCommas(Formatter.round(String.valueOf(in.getWebMetrics().getMean()))) + " ms");
		strings.put("JDBCTIME",
				Formatter.addCommas(Formatter.round(String.valueOf(in.getJdbcMetrics().getMean()))) + " ms");

		// Memory + CPU
		Map<String, MathAggregate> aggregatedData = in.getAggregatedData();
		MathAggregate mems = aggregatedData.get("mem");
		MathAggregate cpus = aggregatedData.get("cpu");

		HeapCollector collector = new HeapCollector();
		// With no "mem" aggregate, this uses the current heap of this JVM in place of recorded
		// data. The max always comes from the current heap, so MEM is a percentage of today's max
		// heap.
		double memoryd = mems == null ? Formatter.toMBs(collector.getUsed() * 1024L) : mems.getMean();
		double maxd = Formatter.toMBs(collector.getMax() * 1024L);

		double rmem = (memoryd / maxd) * 100;

		strings.put("5XX", count5);
		strings.put("MEM", Formatter.round(rmem, 2) + "%");
		strings.put("CPU", Formatter.round(String.valueOf(cpus == null ? 0.0d : cpus.getMean())) + " %");

		return strings;
	}

	/**
	 * Get a count of unclean outages, hibernate is ignored
	 * 
	 * @param outages
	 *            list of outages
	 * @return count of unclean outages
	 */
	protected int countOutages(List<Outage> outages)
	{
		int unclean = 0;
		for (Outage outage : outages)
		{
			// This compares against HIBERNATE.toString(), while processOutages compares against
			// getReason(). The two only agree if both give the same text.
			if (outage.getReason().equals(Outage.Reason.HIBERNATE.toString()))
			{
				continue;
			}
			unclean++;
		}
		return unclean;
	}

	/**
	 * Process the outage data in this data point
	 * 
	 * @param in
	 *            the data point to work across
	 * @param limit
	 *            the limit to apply to each data set
	 * @return a map of the outages
	 */
	protected Map<? extends String, ?> processOutages(final DailyData in, final int limit)
	{
		// Outages
		Map<String, Object> oMap = new HashMap<String, Object>();
		oMap.put("#clockDrift", false);
		oMap.put("#outages", false);
		oMap.put("#upTimeDet", true);

		oMap.put("upTimeDet_start", Formatter.formatDateForEmail(new Date(in.getServerStart())));
		oMap.put("upTimeDet_end",
				Formatter.formatLongAsUpTimeString(System.currentTimeMillis() - in.getServerStart()));
		oMap.put("upTimeDet_reason", this.getFRAPI().wasShutdownCleanly() ? "Restart" : "Crash");

		List<Outage> outages = in.getOutages();
		if (outages.size() == 0)
		{
			return oMap;
		}

		// apply some filters
		if (limit != -1 && outages.size() > limit)
		{
			for (Iterator<Outage> iterator = outages.iterator(); iterator.hasNext(); )
			{
				Outage next = iterator.next();
				if (next.getReason().equals(Outage.Reason.HIBERNATE.getReason()))
				{
					oMap.put("#clockDrift", true);
					iterator.remove();
				}
			}
		}

		// Sorts longest first, so the limit below keeps the longest outages. The sort changes the
		// point's own list.
		Collections.sort(outages, new Comparator<Outage>()
		{
			@Override
			public int compare(Outage o1, Outage o2)
			{
				long d1 = o1.getDuration();
				long d2 = o2.getDuration();

				return LongUtils.compare(d2, d1);
			}
		});
		if (limit != -1 && outages.size() > limit)
		{
			if (outages.size() > limit)
			{
				// subList is a view of the point's list, not a copy.
				outages = outages.subList(0, limit);
			}
		}

		ArrayList<Map<String, String>> outageList = new ArrayList<Map<String, String>>();

		for (Outage outage : outages)
		{
			// Downtime entries are skipped in the table. Hibernate entries only set the clock
			// drift flag. Any other outage switches the template from uptime details to the outage
			// table.
			if (outage.getReason().equals(Outage.Reason.DOWNTIME.getReason()))
			{
				continue;
			}
			else if (outage.getReason().equals(Outage.Reason.HIBERNATE.getReason()))
			{
				oMap.put("#clockDrift", true);
				continue;
			}

			oMap.put("#outages", true);
			oMap.put("#upTimeDet", false);
			long startTime = outage.getStartTime();
			long duration = outage.getDuration();
			long endTime = startTime + duration;

			Map<String, String> outageMap = new HashMap<String, String>();
			Date date = new Date(startTime);
			outageMap.put("start", Formatter.formatDateForEmail(date));
			date.setTime(endTime);
			outageMap.put("end", Formatter.formatDateForEmail(date));
			outageMap.put("duration", Formatter.formatDurationInMsEmailSafe(duration, false));
			outageMap.put("state", outage.getReason());

			outageList.add(outageMap);
		}

		oMap.put("$outage", outageList);

		return oMap;
	}

	protected FRAPI getFRAPI()
	{
		return FRAPI.getInstance();
	}

	@Override
	public void notifyNewDataPoint(final DailyData data)
	{
		long timeTaken = this.getTimeProvider().getCurrentTimeMillis();
		this.getLogger().log(Level.FINEST, getId(), "Processing data for report.");

		// A null point, as passed by the poll event, skips bookkeeping and only re-checks whether
		// stored points are due. A non-null point already processed by this report stops the whole
		// pass.
		if (data != null)
		{
			if (data.beenProcessed(getId()))
			{
				this.getLogger().log(Level.FINEST,
						getId(),
						"This point has already been processed by this report. Skipping.");
				return;
			}

			Calendar sendTime = this.calculateSendTime(data);
			try
			{
				this.getDataStore().setSendTime(data.getId(), getId(), sendTime.getTime().getTime());
			}
			catch (DataNotFoundException e)
			{
				this.getLogger().log(Level.INFO, getId(), "Unable to update state for new point: " + e.getMessage());
				this.getLogger().log(Level.FINEST,
						getId(),
						"Unable to update state for new point: " + e.getMessage(),
						e);
			}

			// A new day's point resets the failure counter, so each point set gets a fresh run of
			// send attempts.
			this.errorSendCount = 0;
		}

		// Inactive and unlicensed reports still mark their points with a state, so the same points
		// are not picked up again on every poll.
		List<DailyData> pointsForEmail = this.loadPointsForEmail();
		if (!getReportConfig().isActive(getId()))
		{
			this.emailSent(pointsForEmail, DailyData.State.INACTIVE, timeTaken);
			this.getLogger().log(Level.FINEST, getId(), "Processing complete.");
			return;
		}

		if (!this.canSendWithThisLicense())
		{
			this.emailSent(pointsForEmail, DailyData.State.LICENSE_FAILURE, timeTaken);
			this.getLogger().log(Level.FINEST, getId(), "Processing complete.");
			return;
		}

		if (this.hasEnoughDataPoints(pointsForEmail))
		{
			this.getLogger().log(Level.FINEST,
					getId(),
					"We have enough points for this report; checking if it is time to send.");
			if (this.isTimeToSend(pointsForEmail))
			{
				try
				{
					this.getLogger().log(Level.FINEST, getId(), "It is time to send; preparing report.");

					AttachmentFlags attachmentFlags = new AttachmentFlags();
					String plain = this.buildPlainEmail(pointsForEmail);
					String html = this.buildHTMLEmail(pointsForEmail, attachmentFlags);
					List<EmailAttachment> attachments = this.getGraphAttachments(pointsForEmail);

					if (this.sendMail(plain, html, attachments, pointsForEmail, attachmentFlags))
					{
						this.emailSent(pointsForEmail, timeTaken);
						this.savePreviousEmailAggregate(pointsForEmail);

						this.getLogger().log(Level.FINEST, getId(), "Updating points with sent state; email send complete.");
					}
					else
					{
						// if we get to the limit we need to label the points as bad so they do not get processed again
						if (this.errorSendCount >= this.errorSendLimit)
						{
							this.emailSent(pointsForEmail, DailyData.State.FAILURE, timeTaken);
							this.getLogger().log(Level.FINEST, getId(), "Updating points with sent state failure.");
						}
					}
				}
				catch (Throwable t)
				{
					this.getLogger().log(Level.SEVERE,
							getId(),
							"Some thing has gone wrong while sending the report: " + getDisplayName(),
							t);
				}
			}
			else
			{
				this.getLogger().log(Level.FINEST, getId(), "It is not time to send this report yet.");
			}
		}
		else
		{
			this.getLogger().log(Level.FINEST, getId(), "We do not have enough data points for this report.");
		}

		this.getLogger().log(Level.FINEST, getId(), "Processing complete.");
		// The timing is recorded only on this path. The early returns for inactive and unlicensed
		// reports are not counted in the aggregate.
		timeTaken = this.getTimeProvider().getCurrentTimeMillis() - timeTaken;
		this.aggregate.update(timeTaken);
		this.getLogger().log(Level.FINEST, getId(), "Processing took: " + timeTaken + " ms");
	}

	private void emailSent(final List<DailyData> pointsForEmail, final DailyData.State state, long now)
	{
		for (DailyData data : pointsForEmail)
		{
			try
			{
				this.getLogger().log(Level.FINEST, getId(), "Used point for email: " + data.toString());
				this.getDataStore().send(data.getId(), getId(), state, now);
			}
			catch (DataNotFoundException e)
			{
				this.getLogger().log(Level.INFO, getId(), "Unable to update state for new point: " + e.getMessage());
				this.getLogger().log(Level.FINEST,
						getId(),
						"Unable to update state for new point: " + e.getMessage(),
						e);
			}
		}
	}

	/**
	 * Record that the email has been sent.
	 * 
	 * @param pointsForEmail
	 * @param now
	 */
	protected void emailSent(final List<DailyData> pointsForEmail, long now)
	{
		emailSent(pointsForEmail, DailyData.State.SENT, now);
	}

	/**
	 * Is it time to email this report, this is based on the points and when they are in relation to the time now.
	 * 
	 * @param pointsForEmail
	 *            the data for this section of the email
	 * @return true if it is time to send.
	 */
	protected boolean isTimeToSend(final List<DailyData> pointsForEmail)
	{
		if (pointsForEmail == null || pointsForEmail.size() == 0)
		{
			return false;
		}

		Collections.sort(pointsForEmail);

		// After the ascending sort this takes the first element, so the send time comes from the
		// earliest point, whatever the trailing note says.
		DailyData dailyData = pointsForEmail.get(0); // grab the latest
		Calendar sendCalendar = dailyData.getSendTime(this.getId());
		Calendar now = this.getTime();

		boolean toSend = false;

		if (sendCalendar == null)
		{
			this.getLogger().log(Level.FINEST, getId(), "Send time is not set, calculating.");

			sendCalendar = this.calculateSendTime(dailyData);
			try
			{
				DailyData updated = getDataStore().setSendTime(dailyData.getId(),
						this.getId(),
						sendCalendar.getTimeInMillis());

				// Puts the stored copy back into the caller's list, so later steps see the point
				// with its send time set.
				pointsForEmail.set(pointsForEmail.indexOf(dailyData), updated);
				Calendar newSend = updated.getSendTime(this.getId());
				// A send time equal to now counts as due.
				toSend = !newSend.after(now);

				this.getLogger().log(Level.FINEST,
						getId(),
						"Using send time: " + newSend.getTime().toString() + "; Using now: " + now.getTime().toString()
								+ "; Is time to send: " + toSend);
			}
			catch (DataNotFoundException e)
			{
				// If the point is missing from the store, toSend stays false, so nothing is sent
				// on this pass.
				this.getLogger().log(Level.SEVERE, getId(), "Failed to update data point send time", e);
			}
		}
		else
		{
			toSend = !sendCalendar.after(now);

			this.getLogger().log(Level.FINEST,
					getId(),
					"Using send time: " + sendCalendar.getTime().toString() + "; Using now: " + now.getTime().toString()
							+ "; Is time to send: " + toSend);
		}

		return toSend;
	}

	protected Calendar getTime()
	{
		return this.getTimeProvider().getCalendar();
	}

	@Override
	public Dictionary<String, Object> configDefaults()
	{
		Dictionary<String, Object> dic = new Hashtable<>();
		dic.put(this.getId() + "_active", "true");
		return dic;
	}


	protected Calendar calculateSendTime(final DailyData dailyData)
	{
		Calendar startDate = dailyData.getDate();
		Calendar closedDate = dailyData.getClosedDate();

		this.getLogger().log(Level.FINEST, getId(), "Calculating send time for date: " + closedDate.getTime());

		int daysBetween = DataStoreImpl.daysBetween(startDate, closedDate);

		Calendar sendTime;
		// When the point spans more than one day, the send time is based on the day after the
		// start date, not on the closed date. This keeps the report tied to the day the data
		// belongs to.
		if (daysBetween > 1)
		{
			this.getLogger().log(Level.FINEST, getId(), "Time between points exceeds one day: " + daysBetween);
			sendTime = (Calendar) startDate.clone();
			sendTime.add(Calendar.DAY_OF_YEAR, 1);
			this.getLogger().log(Level.FINEST, getId(), "Changing to use start time to calculate send time.");
		}
		else
		{
			// This shares the point's own closedDate object, so every change below must be made on
			// the clone.
			sendTime = closedDate;
		}

		short sendHour = this.getReportConfig().getSendHour();
		short sendMinute = this.getReportConfig().getSendMinute();

		// Clone it so we don't change the time of the point
		Calendar newCalendar = (Calendar) sendTime.clone();
		newCalendar.set(Calendar.MINUTE, sendMinute);
		newCalendar.set(Calendar.SECOND, 0);
		newCalendar.set(Calendar.MILLISECOND, 0);

		// Walks forward one hour at a time until the hour matches, so the send time is never
		// earlier than the chosen day at the send minute. Example: closed at 22:40 with send time
		// 08:15 gives 08:15 the next day, and closed at 03:10 gives 08:15 the same day. The loop
		// ends only if sendHour is in 0..23.
		while (sendHour != newCalendar.get(Calendar.HOUR_OF_DAY))
		{
			newCalendar.add(Calendar.HOUR_OF_DAY, 1);
		}

		this.getLogger().log(Level.FINEST, getId(), "SendTime calculated as: " + newCalendar.getTime());

		return newCalendar;
	}

	@Override
	public int numberOfPoints()
	{
		return 1;
	}

	/**
	 * If we have a logger return it and log some trace
	 * 
	 * @param message
	 * @param e
	 */
	protected void debug(String message, IOException e)
	{
		IReportLogger logger = this.getLogger();
		if (logger == null)
		{
			return;
		}
		logger.log(Level.FINEST, getId(), message, e);
	}
}
