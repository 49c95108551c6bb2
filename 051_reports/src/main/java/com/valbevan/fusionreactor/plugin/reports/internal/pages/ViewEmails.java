/*
 * Serves the "emails" page, which browses stored report emails, re-renders them and re-sends them.
 * doCommand reads the request parameters and picks one of four paths: "send" mails a report,
 * "graph" streams one graph image, "src" returns the report's HTML for the embedded frame, and
 * anything else builds the page itself. The page is JSON holding a report-type selector, a date
 * selector, a recipients form and an iframe section, whose source URL calls back into the "src"
 * path. The "report" and "src" parameters are shared by loadPoints, getEmail, buildGraph and
 * sendEmail: "report" names the report in the tracker and "src" is a stored point id. The OSGi
 * services below are injected through the bind and unbind methods.
 */
package com.valbevan.fusionreactor.plugin.reports.internal.pages;

import com.valbevan.fusionreactor.capi.ux.toc.TOCElement;
import com.valbevan.fusionreactor.capi.ux.toc.TOCItem;
import com.valbevan.fusionreactor.config.osgi.IConfiguration;
import com.valbevan.fusionreactor.mailer.EmailAttachment;
import com.valbevan.fusionreactor.mailer.HTMLEMail;
import com.valbevan.fusionreactor.mailer.MailException;
import com.valbevan.fusionreactor.osgi.IHTMLProvider;
import com.valbevan.fusionreactor.osgi.fwh.common.IBundlePlatformTypes;
import com.valbevan.fusionreactor.plugin.api.IODLicenseService;
import com.valbevan.fusionreactor.plugin.caps.IUxTocContributor;
import com.valbevan.fusionreactor.plugin.reports.DailyData;
import com.valbevan.fusionreactor.plugin.reports.IDataStore;
import com.valbevan.fusionreactor.plugin.reports.IReport;
import com.valbevan.fusionreactor.plugin.reports.IReportConfiguration;
import com.valbevan.fusionreactor.plugin.reports.IReportEMailSender;
import com.valbevan.fusionreactor.plugin.reports.IReportLogger;
import com.valbevan.fusionreactor.plugin.reports.IReportTracker;
import com.valbevan.fusionreactor.plugin.reports.exceptions.DataNotFoundException;
import com.valbevan.fusionreactor.plugin.reports.internal.EmailResourceProvider;
import com.valbevan.fusionreactor.plugin.reports.internal.email.LoggingMailCallback;
import com.valbevan.fusionreactor.plugin.reports.internal.reports.AttachmentFlags;
import com.valbevan.fusionreactor.plugin.template.builder.page.PageBuilder;
import com.valbevan.fusionreactor.plugin.template.builder.section.CustomSectionBuilder;
import com.valbevan.fusionreactor.plugin.template.builder.section.FormSectionBuilder;
import com.valbevan.fusionreactor.plugin.template.helper.Formatter;
import com.valbevan.fusionreactor.plugin.template.helper.Link;
import com.valbevan.fusionreactor.plugin.template.page.ResponsePage;
import com.valbevan.fusionreactor.plugin.template.page.controls.ButtonControl;
import com.valbevan.fusionreactor.plugin.template.page.controls.IControl;
import com.valbevan.fusionreactor.plugin.template.sections.custom.CustomSection;
import com.valbevan.fusionreactor.plugin.template.sections.form.fields.SelectField;
import com.valbevan.fusionreactor.plugin.ui.extendables.PageContributorImpl;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;

/**
 * Activated immediately and ignores Configuration Admin; since every reference is mandatory unary,
 * SCR keeps the component inactive until all eight services are bound.
 */
@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
public class ViewEmails extends PageContributorImpl implements IUxTocContributor {

	/**
	 * Service fields set by the bind methods at the end of the class; each unbind clears its field
	 * only when the departing service is the one held.
	 */
	@Reference( cardinality = ReferenceCardinality.MANDATORY_UNARY ) private IODLicenseService odl;
	@Reference( cardinality = ReferenceCardinality.MANDATORY_UNARY ) private IDataStore dataStore;
	@Reference( cardinality = ReferenceCardinality.MANDATORY_UNARY ) private IReportTracker tracker;
	@Reference( cardinality = ReferenceCardinality.MANDATORY_UNARY ) private IReportConfiguration config;
	@Reference( cardinality = ReferenceCardinality.MANDATORY_UNARY ) private IReportEMailSender emailSender;
	@Reference( cardinality = ReferenceCardinality.MANDATORY_UNARY ) private IConfiguration reactorConf;
	@Reference( cardinality = ReferenceCardinality.MANDATORY_UNARY ) private IHTMLProvider ihtmlProvider;
	@Reference( cardinality = ReferenceCardinality.MANDATORY_UNARY ) private IReportLogger iReportLogger;

	@Override
	protected void doCommand() throws Exception {
		// Action parameters are tested in this order, so a request carrying both "send" and
		// "graph" sends mail; each action branch returns before any page building.
		if( parameters.containsKey( "send" ) ) {
			sendEmail();
			return;
		}
		else if( parameters.containsKey( "graph" ) ) {
			buildGraph();
			return;
		}
		else if( parameters.containsKey( "src" ) ) {
			// Sends raw HTML rather than page JSON, because this response fills the iframe built
			// further down.
			setPageString( getEmailForDisplay(), "text/html", "200 OK" );
			return;
		}

		PageBuilder builder = new PageBuilder( getPageUrlId(), "Email Reports" );

		// With no stored reports the page carries only this message, with no selectors or form.
		if( dataStore.size() == 0 ) {
			builder.addTextSection( "We currently do not have any sent reports to view.", " center" );
			setPageString( builder.toJSONString() );
			return;
		}
		builder.addTopControl( buildReportTypeSelector() );
		builder.addTopControl( buildReportSelector() );
		// A missing mail server only adds a warning with a link to the settings page; the form and
		// send button are still built.
		if( reactorConf.getStringValue( "crashprotection.email.server" ) == null ) {
			CustomSectionBuilder customSectionBuilder = builder
					.addTextSection( "Email settings are not correct, please correct the email settings " + Link.reactorCommandHref( "frSettings", "",
							"here" ), "" );
			customSectionBuilder.setShowHeader( false );

		}
		FormSectionBuilder form = builder.addFormSection( "_form", "" );
		// The recipients box is prefilled from the "recip" parameter if present, otherwise from
		// the configured "to" address.
		form.addTextField( "_recip", "Recipients", "",
				parameters.containsKey( "recip" ) ? String.valueOf( parameters.get( "recip" ) )
						: reactorConf.getStringValue( "crashprotection.email.address.to" ) );
		ButtonControl buttonControl = new ButtonControl( "_send", "Send", "" );
		buttonControl.setEventFunction( "sendMail", new String[]{ Link.reactorCommand( getPageUrlId() ) } );
		form.addBottomControl( buttonControl );
		CustomSection customSection = new CustomSection( "_cus_sec", "Email", "iframe" );
		customSection.addValue( "height", "1024px" );
		customSection.addValue( "width", "640px" );
		Set<String> dates = getReportDates().keySet();
		// Takes the first key in the HashMap's iteration order, which is not sorted by date, so
		// the default shown is not necessarily the newest report.
		String defaultDate = dates.toArray( new String[ dates.size() ] )[ 0 ];
		// Standard platforms default to the "daily" report; every other platform type defaults to
		// "slareport".
		String defaultReport = odl.getPlatformType() == IBundlePlatformTypes.EPlatformType.Standard ? "daily" : "slareport";
		// The date selector's values are point ids, so "date" is passed on as "src"; for example
		// report=daily and date=42 give a source ending "&report=daily&src=42", which the frame
		// then requests through the "src" branch.
		customSection.addValue( "source", "reactor.json" + Link.reactorCommand( getPageUrlId(),
				"&report=" + ( parameters.containsKey( "report" ) ? parameters.get( "report" ) : defaultReport ) + "&src=" + ( parameters
						.containsKey( "date" ) ? parameters.get( "date" ) : defaultDate ) ) );
		customSection.setShowHeader( false );
		builder.addSection( customSection );

		builder.addJsSource( buildBundleResourceLink( "/js/uifunc.js" ) );

		setPageString( builder.toJSONString() );
	}

	/**
	 * The report's graph images by content id (the id the email HTML refers to as "cid:..."); null
	 * when the report has no graphs.
	 */
	private static Map<String, byte[]> graphs( List<EmailAttachment> attachments ) {
		if( attachments == null ) {
			return null;
		}
		Map<String, byte[]> graphs = new HashMap<String, byte[]>();
		for( EmailAttachment attachment : attachments ) {
			// Keyed by content id; if two attachments share an id, the later one replaces the
			// earlier.
			graphs.put( attachment.getContentId(), attachment.getData() );
		}
		return graphs;
	}

	/**
	 * Rebuilds the report's data and every graph on each request, then returns only the one named
	 * by "graph" as a PNG.
	 */
	private void buildGraph() throws DataNotFoundException {
		List<DailyData> dailyDatas = loadPoints();
		IReport report = tracker.getReport( String.valueOf( parameters.get( "report" ) ) );
		Map<String, byte[]> graphs = graphs( report.getGraphAttachments( dailyDatas ) );
		Object graphId = parameters.get( "graph" );
		byte[] bytes = graphs.get( String.valueOf( graphId ) );
		setResponseContent( new ByteArrayInputStream( bytes ), "image/png", "200 OK" );
	}

	private void sendEmail() throws DataNotFoundException, MailException {
		// buildHTMLEmail fills these flags with the arrow icons it used, so it must run before the
		// resource map below is built from them.
		AttachmentFlags attachmentFlags = new AttachmentFlags();

		List<DailyData> dailyDatas = loadPoints();

		IReport report = tracker.getReport( String.valueOf( parameters.get( "report" ) ) );

		String htmlEmail = report.buildHTMLEmail( dailyDatas, attachmentFlags );
		String plainEmail = report.buildPlainEmail( dailyDatas );
		Map<String, byte[]> graphs = graphs( report.getGraphAttachments( dailyDatas ) );

		// Splits on either separator, so "a@x;b@y,c@z" gives three recipients; spaces are not
		// trimmed, and a missing parameter becomes the single string "null".
		String[] recipientsFor = String.valueOf( parameters.get( "recipients" ) ).split( ";|," );
		String fromAddress = reactorConf.getStringValue( "crashprotection.email.address.from" );
		String server = reactorConf.getStringValue( "crashprotection.email.server" );

		IHTMLProvider resourceProvider = new EmailResourceProvider();

		HashMap<String, String> resources = new HashMap<String, String>();
		// Only the arrow images that the HTML actually uses are attached.
		if( attachmentFlags.isUpUsed() ) {
			resources.put( "arrow-up", "img/arrow-up_24.png" );
		}
		if( attachmentFlags.isNeutralUsed() ) {
			resources.put( "arrow-neutral", "img/arrow-neutral_24.png" );
		}
		if( attachmentFlags.isDownUsed() ) {
			resources.put( "arrow-down", "img/arrow-down_24.png" );
		}

		HashMap<String, String> htmlResources = new HashMap<String, String>();
		htmlResources.put( "logo", "img/email/frlogo.png" );
		htmlResources.put( "help", "img/email/question-circle_ffffff_16.png" );

		// Attachments are keyed by content id: graphs first, then the logo and help icons, then
		// arrows; a later key identical to an earlier one overwrites it.
		Map<String, byte[]> attachments = new HashMap<String, byte[]>();
		if( graphs != null )
			attachments.putAll( graphs );

		try {
			attachments.putAll( HTMLEMail.getFileResources( getHtmlProvider(), htmlResources ) );
			attachments.putAll( HTMLEMail.getFileResources( resourceProvider, resources ) );

		} catch( IOException ioe ) {
			ioe.printStackTrace();
		}

		HTMLEMail mail = new HTMLEMail( buildSubject( dailyDatas, report.getDisplayName() ), Arrays.asList( recipientsFor ), fromAddress, server, plainEmail,
				htmlEmail, attachments, new LoggingMailCallback( iReportLogger, getPageUrlId() ) );

		// The callback logs against this page's id through the report logger.
		emailSender.sendEmail( mail );

		// Success is reported once sendEmail returns without throwing.
		setPageString( ResponsePage.successResponse( "Email sent" ).toJSONString() );
	}

	private IHTMLProvider getHtmlProvider() {
		return ihtmlProvider;
	}

	/**
	 * Sorts the caller's list in place and takes the last element, the greatest point by
	 * DailyData's natural order, despite the variable name; an empty list throws
	 * IndexOutOfBoundsException. The result reads "FusionReactor <display name>: <configured name>
	 * <formatted date>".
	 */
	protected String buildSubject( List<DailyData> pointsForEmail, String displayName ) {
		Collections.sort( pointsForEmail );
		DailyData firstPoint = pointsForEmail.get( pointsForEmail.size() - 1 );
		Date time = firstPoint.getDate().getTime();
		String dateStr = Formatter.getDateFormat().format( time );
		return "FusionReactor " + displayName + ": " + reactorConf.getStringValue( "name" ) + ' ' + dateStr;
	}

	/**
	 * Swaps each "cid:" reference, which only mail clients resolve, for a URL a browser can load:
	 * logo and help become relative paths, arrows become bundle resource links, and graphs become
	 * links to this page's "graph" branch with the same src and report.
	 */
	private String getEmailForDisplay() throws DataNotFoundException {
		Object src = parameters.get( "src" );
		String id = String.valueOf( src );
		String s = getEmail( loadPoints() );
		s = s.replace( "cid:logo", "img/email/frlogo.png" );
		s = s.replace( "cid:help", "img/email/question-circle_ffffff_16.png" );
		s = s.replace( "cid:arrow-down", buildBundleResourceLink( "/img/arrow-down_24.png" ) );
		s = s.replace( "cid:arrow-neutral", buildBundleResourceLink( "/img/arrow-neutral_24.png" ) );
		s = s.replace( "cid:arrow-up", buildBundleResourceLink( "/img/arrow-up_24.png" ) );
		String report = String.valueOf( parameters.get( "report" ) );
		// The two longer graph ids must be replaced before "cid:_metric_graph", which is their
		// prefix; in the other order "cid:_metric_graph_day_break" would become the plain graph
		// link followed by "_day_break".
		s = s.replace( "cid:_metric_graph_day_break",
				Link.reactorCommand( getPageUrlId(), "&graph=_metric_graph_day_break&src=" + id + "&report=" + report ) );
		s = s.replace( "cid:_metric_graph_response_code",
				Link.reactorCommand( getPageUrlId(), "&graph=_metric_graph_response_code&src=" + id + "&report=" + report ) );
		s = s.replace( "cid:_metric_graph",
				Link.reactorCommand( getPageUrlId(), "&graph=_metric_graph&src=" + id + "&report=" + report ) );
		return s;
	}

	private List<DailyData> loadPoints() throws DataNotFoundException {
		Object src = parameters.get( "src" );
		String id = String.valueOf( src );
		// "src" must parse as a long, otherwise Long.valueOf throws NumberFormatException before
		// the store is consulted.
		DailyData dailyData = dataStore.loadData( Long.valueOf( id ) );
		IReport report = tracker.getReport( String.valueOf( parameters.get( "report" ) ) );
		ArrayList<DailyData> dailyDatas = new ArrayList<DailyData>();
		// Reports of more than one point also load earlier points; for numberOfPoints 7 the window
		// runs from 7 days before the chosen point's date up to that date.
		if( report.numberOfPoints() != 1 ) {
			Calendar end = dailyData.getDate();
			Calendar start = (Calendar) end.clone();
			start.add( Calendar.DAY_OF_YEAR, -1 * report.numberOfPoints() );
			dailyDatas.addAll( dataStore.getPoints( report.numberOfPoints(), start, end ) );
		}
		// The chosen point is added last and the list then sorted, so callers get points in
		// natural order whatever the store returned.
		dailyDatas.add( dailyData );
		Collections.sort( dailyDatas );
		return dailyDatas;
	}

	private String getEmail( List<DailyData> points ) throws DataNotFoundException {
		IReport report = tracker.getReport( String.valueOf( parameters.get( "report" ) ) );
		// These flags are thrown away, since the displayed HTML loads the arrows by URL instead of
		// attaching them.
		return report.buildHTMLEmail( points, new AttachmentFlags() );
	}

	private IControl buildReportSelector() {
		SelectField date = new SelectField( "_date", "" );
		// Values map point id to formatted date, and the selected id becomes the "date" parameter
		// on change.
		date.setValues( getReportDates() );
		date.setSort( true );
		date.setEventFunction( "changeDate", new String[]{ Link.reactorCommand( getPageUrlId() ) } );
		if( parameters.containsKey( "date" ) ) {
			date.setValue( String.valueOf( parameters.get( "date" ) ) );
		}
		return date;
	}

	private Map<String, String> getReportDates() {
		HashMap<String, String> hashMap = new HashMap<String, String>();
		// Each entry maps a point's id to its formatted date, so two points on the same day show
		// identical labels under different keys.
		List<DailyData> points = dataStore.getPoints( -1 );
		for( DailyData point : points ) {
			hashMap.put( String.valueOf( point.getId() ), Formatter.getDateFormat().format( point.getDate().getTime() ) );
		}
		return hashMap;
	}

	private IControl buildReportTypeSelector() {
		SelectField report = new SelectField( "_report", "" );
		report.setValues( getReportTypes() );
		report.setSort( true );
		// Shares the "changeDate" event function with the date selector, so both controls reload
		// the page the same way.
		report.setEventFunction( "changeDate", new String[]{ Link.reactorCommand( getPageUrlId() ) } );
		if( parameters.containsKey( "report" ) ) {
			report.setValue( String.valueOf( parameters.get( "report" ) ) );
		}
		return report;
	}

	private Map<String, String> getReportTypes() {
		HashMap<String, String> hashMap = new HashMap<String, String>();
		Collection<IReport> reports = tracker.getReports();
		for( IReport report : reports ) {
			// A report is offered only if the license allows sending it and its configuration
			// marks it active.
			if( report.canSendWithThisLicense() ) {
				if( config.isActive( report.getId() ) ) {
					hashMap.put( report.getId(), report.getDisplayName() );
				}
			}
		}
		return hashMap;
	}

	@Override
	protected String getPageUrlId() {
		return "emails";
	}

	@Override
	public List<TOCElement> getTocContributions() {
		ArrayList<TOCElement> tocElements = new ArrayList<TOCElement>();

		// Places a "Reports" entry at ordinal 0 at the top of the Settings position, linking to
		// this page's id.
		TOCItem item = new TOCItem( "Reports", "reports", false, Link.reactorTocCommand( getPageUrlId(), "fusionreactor" ), false );
		item.setPositionOrdinal( 0 );
		item.setTop( true );
		item.setPositionName( "Settings" );

		tocElements.add( item );

		return tocElements;
	}

	/*************************IoC*****************************/

	protected void bindOdl( IODLicenseService odl ) {
		this.odl = odl;
	}

	protected void unbindOdl( IODLicenseService iodlLicenseService ) {
		// The identity check leaves the field alone if a replacement service was bound before the
		// old one is unbound.
		if( this.odl == iodlLicenseService ) {
			odl = null;
		}
	}

	protected void bindDataStore( IDataStore dataStore ) {
		this.dataStore = dataStore;
	}

	protected void unbindDataStore( IDataStore dataStore ) {
		if( this.dataStore == dataStore ) {
			this.dataStore = null;
		}
	}

	protected void bindTracker( IReportTracker tracker ) {
		this.tracker = tracker;
	}

	protected void unbindTracker( IReportTracker tracker ) {
		if( this.tracker == tracker ) {
			this.tracker = null;
		}
	}

	protected void bindConfig( IReportConfiguration config ) {
		this.config = config;
	}

	protected void unbindConfig( IReportConfiguration config ) {
		if( this.config == config ) {
			this.config = null;
		}
	}

	protected void bindEmailSender( IReportEMailSender emailSender ) {
		this.emailSender = emailSender;
	}

	protected void unbindEmailSender( IReportEMailSender emailSender ) {
		if( this.emailSender == emailSender ) {
			this.emailSender = null;
		}
	}

	protected void bindReactorConf( IConfiguration reactorConf ) {
		this.reactorConf = reactorConf;
	}

	protected void unbindReactorConf( IConfiguration reactorConf ) {
		if( this.reactorConf == reactorConf ) {
			this.reactorConf = null;
		}
	}

	protected void bindIhtmlProvider( IHTMLProvider ihtmlProvider ) {
		this.ihtmlProvider = ihtmlProvider;
	}

	protected void unbindIhtmlProvider( IHTMLProvider ihtmlProvider ) {
		if( this.ihtmlProvider == ihtmlProvider ) {
			this.ihtmlProvider = null;
		}
	}

	protected void bindIReportLogger( IReportLogger iReportLogger ) {
		this.iReportLogger = iReportLogger;
	}

	protected void unbindIReportLogger( IReportLogger iReportLogger ) {
		if( this.iReportLogger == iReportLogger ) {
			this.iReportLogger = null;
		}
	}
}
