/*
 * Builds and sends the daily report email from one unsent data point. It is an OSGi component
 * whose injected services are exposed through the protected getters that override the
 * AbstractReport hooks. The scheduled path loads one unsent point for the id "daily". sendNow
 * skips that lookup and wraps the provider's current point in a one-element list. The HTML body is
 * a template filled with header, common body, metadata and a clock-drift flag, and getEmail wraps
 * it with two image resources into an HTMLEMail.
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
import com.valbevan.fusionreactor.plugin.reports.Outage;
import com.valbevan.fusionreactor.plugin.reports.internal.IImmediateReport;
import com.valbevan.help.linked.ILinkedHelpProvider;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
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
 * Registered under both IReport and IImmediateReport with component configuration ignored; the two
 * service properties carry the same values that getReportLicenseType and getId return, so a change
 * to one must be matched in the other.
 */
@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
@Service({IReport.class, IImmediateReport.class})
@Properties({ @Property(name = "license_key", value = "std_only"), @Property(name = "service_name", value = "daily") })
@SuppressWarnings("FieldCanBeLocal")
public class StandardDailyReport extends AbstractReport implements IImmediateReport {

	// Mandatory unary references: the component is only activated while each of these is bound,
	// and each has a bind/unbind pair below that writes this field.
	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY) private ILinkedHelpProvider help;
	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY) private IDataStore dataStore;
	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY) private IReportLogger reportLogger;
	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY) private IHTMLProvider provider;
	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY) private IReportConfiguration reportConfiguration;
	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY) private IReportEMailSender reportEMailSender;
	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY) private IConfiguration configuration;
	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY) private IODLicenseService licenseService;
	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY) private IVersion version;
	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY) private ITimeProvider timeProvider;
	// Optional and dynamic, so it can be bound or unbound while the component is active; volatile
	// makes a rebind visible to other threads, and getGCSConnector returns null while nothing is
	// bound.
	@Reference(cardinality = ReferenceCardinality.OPTIONAL_UNARY, policy = ReferencePolicy.DYNAMIC) private volatile ISignalConnectorFactory signalFactory;

	@Override protected String getPid() {
		return "com/valbevan/fusionreactor/plugin/reports/internal/reports/DailyReport";
	}

	@Override protected ILinkedHelpProvider getHelp() {
		return help;
	}

	@Override protected IDataStore getDataStore() {
		return dataStore;
	}

	@Override protected IReportLogger getLogger() {
		return reportLogger;
	}

	@Override protected IHTMLProvider getHTMLProvider() {
		return provider;
	}

	@Override protected IReportConfiguration getReportConfig() {
		return reportConfiguration;
	}

	@Override protected IReportEMailSender getEmailSender() {
		return reportEMailSender;
	}

	@Override protected IConfiguration getConfig() {
		return configuration;
	}

	@Override protected IODLicenseService getLicenseService() {
		return licenseService;
	}

	@Override protected IVersion getVersion() {
		return version;
	}

	// Ignores the argument and queries the data store again: the check passes only when the
	// request for one unsent "daily" point returns a list of exactly size 1, so an empty store
	// means no email.
	@Override protected boolean hasEnoughDataPoints(List<DailyData> pointForEmail) {
		// we only care if we have the one
		return getDataStore().getUnsentPoints(1, getId()).size() == 1;
	}

	@Override
	public ITimeProvider getTimeProvider()
	{
		return timeProvider;
	}

	@Override public String getDisplayName() {
		return "Daily Report";
	}

	@Override public String getId() {
		return "daily";
	}

	/**
	 * Build and send this report based on the current info - we do not care if we have enough points.
	 *
	 * @param dataProvider the report data info
	 */
	@Override public void sendNow(IReportDataProvider dataProvider) {
		// A missing provider or a null current point ends the call silently, with nothing sent and
		// nothing logged.
		if (dataProvider == null) return;

		DailyData currentPoint = dataProvider.getCurrentPoint();
		if (currentPoint == null) return;

		ArrayList<DailyData> dailyDatas = new ArrayList<>();

		dailyDatas.add(currentPoint);
		AttachmentFlags attachmentFlags = new AttachmentFlags();

		// Arguments are evaluated left to right, so the plain body is built before the HTML body;
		// the same AttachmentFlags instance reaches buildHTMLEmail and then sendMail, so flags set
		// while building are seen when sending.
		sendMail(buildPlainEmail(dailyDatas), buildHTMLEmail(dailyDatas, attachmentFlags), null, dailyDatas,
				attachmentFlags);
	}

	// Same query as hasEnoughDataPoints, so the point checked and the point emailed come from
	// identical lookups.
	@Override protected List<DailyData> loadPointsForEmail() {
		// we only care for a single unsent point
		return getDataStore().getUnsentPoints(1, getId());
	}

	// No earlier points are loaded for comparison; callers get null rather than an empty list.
	@Override protected List<DailyData> loadPreviousPoints(List<DailyData> newPoints) {
		return null;
	}

	@Override public IEmail getEmail(String plain, String html, List<EmailAttachment> graphs,
			Collection<String> recipients, List<DailyData> pointsForEmail, AttachmentFlags attachmentFlags) {
		// Sender and mail server are read from configuration on each call, so changed settings
		// apply to the next email.
		String fromAddress = getConfig().getStringValue("crashprotection.email.address.from");
		String server = getConfig().getStringValue("crashprotection.email.server");
		// use the default resources
		HashMap<String, String> resources = new HashMap<>();
		// Keys are resource names and values are paths handed to the HTML provider, which loads
		// them as PNG attachments.
		resources.put("logo", "img/email/frlogo.png");
		resources.put("help", "img/email/question-circle_ffffff_16.png");

		List<EmailAttachment> attachments = new ArrayList<>();
		// Graphs may be null (getGraphAttachments here always returns null), so they are copied
		// only when present.
		if (graphs != null) {
			attachments.addAll(graphs);
		}

		// A failure to load the images is logged as SEVERE and the email is still built without
		// them.
		try {
			attachments.addAll(HTMLEMail.getFilesAsEmailAttachments(getHTMLProvider(), resources, HTMLEMail.getPngMime()));
		} catch (IOException ioe) {
			getLogger().log(Level.SEVERE, getId(), "Failed to load resources", ioe);
		}

		return new HTMLEMail(buildSubject(pointsForEmail), recipients, fromAddress, server, plain, html, attachments, null);
	}

	@Override public String buildHTMLEmail(List<DailyData> pointsForEmail, AttachmentFlags attachmentFlags) {
		// Only the first point is used; an empty list throws IndexOutOfBoundsException here.
		DailyData dailyData = pointsForEmail.get(0);
		Map<String, Object> data = new HashMap<>();
		// putAll order matters: if two sections share a key, the later map overwrites the earlier
		// value.
		data.putAll(processHeader(dailyData));
		data.putAll(processCommonBody(dailyData));
		data.putAll(processMetaData());

		// The limit of -1 has no effect, because the override below does not read it.
		data.putAll(processOutages(dailyData, -1));

		try {
			// Template is read from the classpath and filled from the map; a TemplateException is
			// logged at FINEST and null is returned in place of a body.
			TemplateProcessor processor = new TemplateProcessor(getClass().getResourceAsStream("/reports/StandardDailyReport.html"), data);
			return processor.process();
		} catch (TemplateException e) {
			getLogger().log(Level.FINEST, "DailyReport", "Cannot send email, failed to process template.", e);
		}
		return null;
	}

	// Produces only the #clockDrift flag, stored as the string "true" or "false"; an empty outage
	// list yields "false".
	@Override protected Map<? extends String, ?> processOutages(DailyData newPoint, int limit) {
		HashMap<String, Object> map = new HashMap<>();

		List<Outage> outages = newPoint.getOutages();
		map.put("#clockDrift", "false");

		// Stops at the first outage whose reason equals the hibernate reason; for example reasons
		// [other, hibernate, other] give "true" after two checks.
		for (Outage outage : outages) {
			if (outage.getReason().equals(Outage.Reason.HIBERNATE.getReason())) {
				map.put("#clockDrift", "true");
				break;
			}
		}

		return map;
	}

	@Override public String buildPlainEmail(List<DailyData> pointsForEmail) {
		return "Not yet implemented!";
	}

	// Returns null, which getEmail tolerates by skipping the graph copy.
	@Override public List<EmailAttachment> getGraphAttachments(List<DailyData> pointsForEmail) {
		return null;
	}

	// Must stay equal to the license_key service property declared on the class.
	@Override protected String getReportLicenseType() {
		return "std_only";
	}

	@Override protected ISignalConnectorFactory getGCSConnector() {
		return signalFactory;
	}

	@Override protected String getHelpID() {
		return "fr.reports.std";
	}

	// Each bind stores the new service; each unbind clears the field only when the departing
	// instance is the one held, so a replacement bound first is not wiped by the old one's unbind.
	protected void bindHelp(ILinkedHelpProvider help) {
		this.help = help;
	}

	protected void unbindHelp(ILinkedHelpProvider help) {
		if (this.help == help) {
			this.help = null;
		}
	}

	protected void bindDataStore(IDataStore dataStore) {
		this.dataStore = dataStore;
	}

	protected void unbindDataStore(IDataStore dataStore) {
		if (this.dataStore == dataStore) {
			this.dataStore = null;
		}
	}

	protected void bindReportLogger(IReportLogger reportLogger) {
		this.reportLogger = reportLogger;
	}

	protected void unbindReportLogger(IReportLogger reportLogger) {
		if (this.reportLogger == reportLogger) {
			this.reportLogger = null;
		}
	}

	protected void bindProvider(IHTMLProvider provider) {
		this.provider = provider;
	}

	protected void unbindProvider(IHTMLProvider provider) {
		if (this.provider == provider) {
			this.provider = null;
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

	protected void bindReportEMailSender(IReportEMailSender reportEMailSender) {
		this.reportEMailSender = reportEMailSender;
	}

	protected void unbindReportEMailSender(IReportEMailSender reportEMailSender) {
		if (this.reportEMailSender == reportEMailSender) {
			this.reportEMailSender = null;
		}
	}

	protected void bindConfiguration(IConfiguration configuration) {
		this.configuration = configuration;
	}

	protected void unbindConfiguration(IConfiguration configuration) {
		if (this.configuration == configuration) {
			this.configuration = null;
		}
	}

	protected void bindLicenseService(IODLicenseService licenseService) {
		this.licenseService = licenseService;
	}

	protected void unbindLicenseService(IODLicenseService licenseService) {
		if (this.licenseService == licenseService) {
			this.licenseService = null;
		}
	}

	protected void bindVersion(IVersion version) {
		this.version = version;
	}

	protected void unbindVersion(IVersion version) {
		if (this.version == version) {
			this.version = null;
		}
	}

	protected void bindTimeProvider(ITimeProvider timeProvider){
		this.timeProvider = timeProvider;
	}

	protected void unbindTimeProvider(ITimeProvider timeProvider){
		if(this.timeProvider == timeProvider){
			this.timeProvider = null;
		}
	}

	// Dynamic reference, so these can run while the report is active and concurrently with
	// getGCSConnector.
	protected void bindSignalFactory(ISignalConnectorFactory signalFactory) {
		this.signalFactory = signalFactory;
	}

	protected void unbindSignalFactory(ISignalConnectorFactory signalFactory) {
		if (this.signalFactory == signalFactory) {
			this.signalFactory = null;
		}
	}
}
