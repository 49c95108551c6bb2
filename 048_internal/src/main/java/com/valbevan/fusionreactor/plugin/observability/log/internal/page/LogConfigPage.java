/*
 * Serves a plugin settings page that edits the minimum log send level, which log groups are
 * shipped, the scrape glob patterns and the exclusion glob patterns, and saves them into the
 * injected config services. Each request runs doCommand, which builds all four form sections from
 * the current config. Depending on which request flag is present, it then appends a scrape-match
 * preview, an exclusion-match preview or the list of logs that would be shipped to the selected
 * tab. With the save flag, the form values are written to the config services and a success
 * response is returned instead of the page. The test and preview buttons resubmit the form with
 * their flag and a tab name, so typed but unsaved patterns drive the previews and are put back
 * into the fields.
 */
package com.valbevan.fusionreactor.plugin.observability.log.internal.page;

import com.valbevan.fusionreactor.capi.log.ILogLookupService;
import com.valbevan.fusionreactor.plugin.observability.log.internal.config.ILogConfig;
import com.valbevan.fusionreactor.plugin.observability.log.internal.exclusions.config.ILogExclusionConfig;
import com.valbevan.fusionreactor.plugin.observability.log.internal.scrape.ILogScraper;
import com.valbevan.fusionreactor.plugin.observability.log.internal.scrape.config.IScrapeConfig;
import com.valbevan.fusionreactor.plugin.observability.log.internal.shipper.ILogGroupConfig;
import com.valbevan.fusionreactor.plugin.template.builder.page.PageBuilder;
import com.valbevan.fusionreactor.plugin.template.builder.section.FormSectionBuilder;
import com.valbevan.fusionreactor.plugin.template.helper.Link;
import com.valbevan.fusionreactor.plugin.template.page.ResponsePage;
import com.valbevan.fusionreactor.plugin.template.sections.form.fields.ButtonField;
import com.valbevan.fusionreactor.plugin.template.sections.form.fields.TextField;
import com.valbevan.fusionreactor.plugin.ui.extendables.PageContributorImpl;
import com.valbevan.fusionreactor.server.discovery.api.IServerLookup;
import com.valbevan.fusionreactor.server.discovery.api.Server;
import com.valbevan.fusionreactor.toolkit.FileUtils;
import com.valbevan.fusionreactor.toolkit.OSUtils;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;

/**
 * This class helps us to set the log config. This basically sets up: 1. Log minimum level 2. Log scrapping path 3. Log
 * exclusion path
 * <p>
 * And tests/previews the selected scrapping/exclusion path
 *
 */
@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
public class LogConfigPage extends PageContributorImpl {

	/**
	 * Shared formatter that prints sizes with exactly two decimals, so 1.5 KB prints as 1.50 and 3
	 * KB as 3.00.
	 */
	private static final DecimalFormat DECIMAL_FORMAT = new DecimalFormat( "0.00" );

	/**
	 * Page identifier returned by getPageUrlId and given to Link.reactorCommand to build the save
	 * and test URLs that post back to this page.
	 */
	public static final String PAGE_URL = "observability_log_config";

	private static final String LINE_BREAK = "<br/>";
	/**
	 * Matches the last path segment with its leading slash or backslash: a separator, then one or
	 * more characters none of which is followed by another separator, anchored at the end. For
	 * /opt/fr/logs/run1 it matches /run1.
	 */
	private static final String LAST_FOLDER_REGEX = "[/\\\\](?:.(?![/\\\\]))+$";

	/**
	 * Closing tags paired with the literal <li> and <ul> openings written by the preview builders.
	 */
	private static final String CLOSE_HTML_LIST_ITEM = "</li>";
	private static final String CLOSE_HTML_UNORDERED_LIST = "</ul>";

	/**
	 * Each reference is mandatory and unary, so the component needs one bound instance of each
	 * service; the fields are volatile so a value set by a bind or unbind method is seen by the
	 * thread serving the page.
	 */
	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
	private volatile ILogConfig loggingConfig;

	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
	private volatile IScrapeConfig scrapeConfig;

	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
	private volatile ILogScraper scraper;

	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
	private volatile IServerLookup serverLookup;

	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
	private volatile ILogExclusionConfig exclusionConfig;

	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
	private volatile ILogLookupService logLookupService;

	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
	private volatile ILogGroupConfig logGroupConfig;

	@Override
	protected void doCommand() throws Exception {
		// One page with a single form; the selected values passed by the test buttons match the
		// header texts added by the build methods.
		PageBuilder pageBuilder = new PageBuilder( "", "Observability - Logs Config" );
		FormSectionBuilder formSectionBuilder = pageBuilder.addFormSection( "", "" );

		// The order of these calls fixes the order of the sections on the page.
		buildLogConfig( formSectionBuilder );
		buildLogShipperConfig( formSectionBuilder );
		buildScrapeConfig( formSectionBuilder );
		buildLogExclusionConfig( formSectionBuilder );

		// The test buttons add selected=<header> to their URL, so after a test the same section is
		// shown again; it is set before the previews so the ToSelectedTab calls below target that
		// section.
		if ( parameters.containsKey( "selected" ) )
			formSectionBuilder.setSelectedTab( retrieveFormValueForProperty( "selected" ) );

		// File system errors during a preview are caught and shown as an error alert in the
		// selected tab instead of failing the whole page; the exception text is escaped because it
		// may contain paths.
		if ( isScrapeTest() )
			try {
				scrapeTest( formSectionBuilder );
			}
			catch ( IOException e ) {
				formSectionBuilder.addDescriptionFieldToSelectedTab(
						"error testing scrape pattern - " + escapeHtml( e ), " alert alert-error center" );
			}

		// Same handling for the exclusion preview; only IOException is caught, other exceptions
		// leave doCommand.
		if ( isExcludingLogFilesTest() )
			try {
				logExclusionTest( formSectionBuilder );
			}
			catch ( IOException e ) {
				formSectionBuilder.addDescriptionFieldToSelectedTab(
						"Error testing exclusion logs file path pattern - " + escapeHtml( e ), " alert alert-error center" );
			}

		// Triggered by the Show Selected Shipping Logs button in the exclusion section.
		if ( isSelectedShippingLogs() ) {
			try {
				addSummaryForLogsToBeShipped( formSectionBuilder );
			}
			catch ( IOException e ) {
				formSectionBuilder.addDescriptionFieldToSelectedTab( "Error showing selected logs for shipping - " + escapeHtml( e ), " alert alert-error center" );
			}
		}

		// The submit button posts the form to this page with the save flag, which selects the save
		// branch below.
		formSectionBuilder.setSubmitButton( "Save Configuration", Link.reactorCommand( getPageUrlId(), "&save" ), FormSectionBuilder.Position.Bottom, "submitFormStatic" );

		// The page is still built when saving, but only the ResponsePage from save is returned and
		// the form JSON is dropped.
		if ( parameters.containsKey( "save" ) ) {
			setPageString( save().toJSONString() );
		}
		else {
			setPageString( pageBuilder.toJSONString() );
		}
	}

	/**
	 * Writes the level, scrape and exclusion values only when present in the request, so absent
	 * fields keep their stored values. The level goes through Integer.valueOf, so a non-numeric
	 * value throws NumberFormatException out of doCommand and the later settings are not written.
	 */
	private ResponsePage save() {
		if ( parameters.containsKey( "log.send.level" ) )
			loggingConfig.setMinimumLogSendLevel( Integer.valueOf( retrieveFormValueForProperty( "log.send.level" ) ) );
		if ( parameters.containsKey( "log.scrape.targets" ) )
			scrapeConfig.setTargets( retrieveFormValueForProperty( "log.scrape.targets" ) );
		if ( parameters.containsKey( "log.exclusion.targets" ) )
			exclusionConfig.setTargets( retrieveFormValueForProperty( "log.exclusion.targets" ) );

		// The four shipping flags are passed on whether or not their keys were submitted; their
		// values are the true or false strings of the boolean selectors.
		logGroupConfig.setCrashProtectionLogsShipping( retrieveFormValueForProperty( "log.shipping.crashprotection" ) );
		logGroupConfig.setTransactionLogsShipping( retrieveFormValueForProperty( "log.shipping.transaction" ) );
		logGroupConfig.setMetricLogsShipping( retrieveFormValueForProperty( "log.shipping.metric" ) );
		logGroupConfig.setSupportLogsShipping( retrieveFormValueForProperty( "log.shipping.support" ) );

		return ResponsePage.successResponse( "Plugin settings updated successfully" );
	}

	private void buildLogConfig( FormSectionBuilder formSectionBuilder ) {
		// Reading the volatile field once into a local means the null check and the later call use
		// the same instance even if unbind clears the field in between.
		ILogConfig loggingConfig = this.loggingConfig;
		if ( loggingConfig != null ) {
			// The stored level is an int; Level.parse accepts its decimal string and maps a known
			// value such as 800 to INFO. intValue then gives 800 again, and its string form
			// matches the option key so the drop-down shows the current level.
			Level selectedLogLevel = Level.parse( String.valueOf( loggingConfig.getMinimumLogSendLevel() ) );
			String loggingLevelInfo = "This setting controls the minimum log level for which logs are shipped." + LINE_BREAK
					+ "Logs at this level or more severe will be sent to Cloud.";

			// Make drop-down options
			Map<Integer, String> values = new HashMap<>();
			// Keys are the java.util.logging integer values, for example SEVERE 1000, WARNING 900,
			// OFF Integer.MAX_VALUE and ALL Integer.MIN_VALUE; labels are what the user sees.
			values.put( Level.OFF.intValue(), "OFF" );
			values.put( Level.SEVERE.intValue(), "SEVERE" );
			values.put( Level.WARNING.intValue(), "WARNING" );
			values.put( Level.INFO.intValue(), "INFO" );
			values.put( Level.CONFIG.intValue(), "CONFIG" );
			values.put( Level.FINE.intValue(), "FINE" );
			values.put( Level.FINER.intValue(), "FINER" );
			values.put( Level.FINEST.intValue(), "FINEST" );
			values.put( Level.ALL.intValue(), "ALL" );

			formSectionBuilder.addHeader( "Minimum Log Send Level" );
			formSectionBuilder.addDropDownSelector( "log.send.level", "Minimum Log Send level", loggingLevelInfo, values,
					String.valueOf( selectedLogLevel.intValue() ) );
		}
	}

	/**
	 * Builds one true/false toggle per log group. Every call passes false as the first argument of
	 * getConfigurationSetting, so each toggle shows the value held by logGroupConfig rather than
	 * any request value.
	 */
	private void buildLogShipperConfig( FormSectionBuilder formSectionBuilder ) {
		IScrapeConfig scrapeConfig = this.scrapeConfig;
		if ( scrapeConfig != null ) {
			String toggleTitle = "Enable/Disable";
			formSectionBuilder.addHeader( "Log Shipping" );

			boolean crashProtectionLogsShipping = Boolean.parseBoolean( getConfigurationSetting( false, "log.shipping.crashprotection", logGroupConfig.getCrashProtectionLogsShipping() ) );
			boolean transactionLogsShipping = Boolean.parseBoolean( getConfigurationSetting( false, "log.shipping.transaction", logGroupConfig.getTransactionLogsShipping() ) );
			boolean metricLogsShipping = Boolean.parseBoolean( getConfigurationSetting( false, "log.shipping.transaction", logGroupConfig.getMetricLogsShipping() ) );
			boolean supportLogsShipping = Boolean.parseBoolean( getConfigurationSetting( false, "log.shipping.transaction", logGroupConfig.getSupportLogsShipping() ) );

			// Each selector submits the string true or false under its key, which save later
			// passes straight to logGroupConfig.
			formSectionBuilder.addBooleanSelector( "log.shipping.crashprotection", "Crash Protection Group Logs", toggleTitle + " shipping of crash protection group logs", "true", "false", crashProtectionLogsShipping );
			formSectionBuilder.addBooleanSelector( "log.shipping.transaction", "Transaction Group Logs", toggleTitle + " shipping of transaction group logs", "true", "false", transactionLogsShipping );
			formSectionBuilder.addBooleanSelector( "log.shipping.metric", "Metric Group Logs", toggleTitle + " shipping of metric group logs", "true", "false", metricLogsShipping );
			formSectionBuilder.addBooleanSelector( "log.shipping.support", "Support Group Logs", toggleTitle + " shipping of support group logs", "true", "false", supportLogsShipping );
		}
	}

	private void buildScrapeConfig( FormSectionBuilder formSectionBuilder ) {
		IScrapeConfig scrapeConfig = this.scrapeConfig;
		if ( scrapeConfig != null ) {
			formSectionBuilder.addHeader( "Log Scraping" );

			String scrapePathInfo = "Note that FusionReactor will begin shipping the content of any log files matching this pattern as soon as"
					+ " the configuration is saved. This can lead to greater incurred costs and network usage." + LINE_BREAK
					+ "We strongly suggest testing your scrape pattern first using the button above." + LINE_BREAK + "Example pattern: /opt/tomcat/logs/*log"
					+ " (this will ship all files inside the /opt/tomcat/logs/directory that end in log)";

			// After a scrape test the field shows the pattern just submitted rather than the saved
			// one, so the user can edit and retest before saving; otherwise it shows
			// getConfigScrapePath.
			String formFieldValue = getConfigurationSetting( isScrapeTest(), "log.scrape.targets", scrapeConfig.getConfigScrapePath() );

			TextField textField = formSectionBuilder.addTextField( "log.scrape.targets", "Scrape path glob patterns (comma-separated)",
					"Comma-separated list of glob patterns to load logs from. White spaces are ignored", formFieldValue );
			ButtonField scrapeTestButton = formSectionBuilder.addButtonField( "scrape.test", "Test Scrape Pattern", "" );
			scrapeTestButton.setHideButtonLabel( true );
			// The button submits the whole form with scrapeTest and selected=Log Scraping, so
			// doCommand runs scrapeTest on the typed patterns and reopens this section.
			scrapeTestButton
					.setEventFunction( "submitFormStatic", new String[] { Link.reactorCommand( getPageUrlId(), "&scrapeTest&selected=" + "Log Scraping" ) } );

			// A non-null system property path disables both the field and the test button and
			// shows which path is in force.
			String overridingSystemPropertyPath = scrapeConfig.getSystemPropertyScrapePath();
			if ( overridingSystemPropertyPath != null ) {
				textField.setDisabled( true );
				scrapeTestButton.setDisabled( true );
				String scrapePathOverrideInfo = "The scrape path has been overridden via system property: " + overridingSystemPropertyPath;
				formSectionBuilder.addDescriptionField( scrapePathOverrideInfo, " alert alert-warn center" );
			}

			formSectionBuilder.addDescriptionField( scrapePathInfo, " alert alert-warn center" );

			// Adds a rotation hint only when the discovered server type is COLDFUSION.
			if ( Server.COLDFUSION.equals( serverLookup.getServer().getServer() ) ) {
				// Show warning for ColdFusion machines
				String coldFusionWarning = "On ColdFusion servers, log rotation can mean that log content is sent more than once." + LINE_BREAK
						+ "Example: If your logs are rotated using the format coldfusion-error.1.log, coldfusion-error.2.log"
						+ " etc. then you may want to use a pattern like" + LINE_BREAK + "/opt/coldfusion/cfusion/logs/*1.log so that you do not ship rotated log files.";

				formSectionBuilder.addDescriptionField( coldFusionWarning, " alert alert-warn center" );
			}

			if ( OSUtils.isWindows() ) {
				// Each \\\\ in this literal appears as \\ on the page, the escaped form the user
				// must type to match one backslash.
				String windowsWarning =
						"Note that paths with backslashes (Windows) will require escaping.(e.g. C:\\\\ matches C:\\ on the Windows platform)."
								+ LINE_BREAK
								+ "A full Windows example might be something like C:\\\\Program Files\\\\Apache Software Foundation\\\\Tomcat 8.0\\\\logs\\\\*log";
				formSectionBuilder.addDescriptionField( windowsWarning, " alert alert-warn center" );
			}
		}
	}

	/**
	 * @return true if the user has executed scrape test by clicking on the 'Test Scrape' button
	 */
	private boolean isScrapeTest() {
		return parameters.containsKey( "scrapeTest" );
	}

	/**
	 * True when the exclusion test button submitted the form; it also makes the exclusion field
	 * and getExcludedPaths use the submitted patterns.
	 */
	private boolean isExcludingLogFilesTest() {
		return parameters.containsKey( "excludingLogFilesTest" );
	}

	/**
	 * True when the Show Selected Shipping Logs button submitted the form.
	 */
	private boolean isSelectedShippingLogs() {
		return parameters.containsKey( "selectedShippingLogs" );
	}

	/**
	 * Lists the files the scraper matches for the submitted patterns, with each file's size less
	 * its stored offset and a total, and adds the list to the selected tab. The patterns come from
	 * the request, not from the saved config.
	 */
	private void scrapeTest( FormSectionBuilder formSectionBuilder ) throws IOException {
		String pageParameterValue = retrieveFormValueForProperty( "log.scrape.targets" );
		List<File> scrapePaths = scraper.queryScrapeFiles( pageParameterValue );
		StringBuilder description = new StringBuilder(
				String.format( "Pattern: %s" + LINE_BREAK + LINE_BREAK + "Matches:<ul>", escapeHtml( pageParameterValue ) ) );

		//Add "Matches:" clause to the string builder
		double total = 0;
		for ( File f : scrapePaths ) {
			// The stored offset for the path is subtracted from the length, and a positive offset
			// switches the label to remaining. A 4096-byte file with offset 1024 shows 3.00KB
			// remaining; with offset 0 it shows 4.00KB. Dividing by 1024.0 keeps the fraction.
			long offset = scrapeConfig.getOffset( f.getAbsolutePath() );
			String remaining = offset > 0 ? "KB remaining" : "KB";
			double size = ( f.length() - offset ) / 1024.0;
			description.append( LINE_BREAK ).append( "<li>" ).append( escapeHtml( f ) ).append( " (" ).append( DECIMAL_FORMAT.format( size ) ).append( remaining )
					.append( ")" ).append( CLOSE_HTML_LIST_ITEM );
			total += size;
		}

		description.append( CLOSE_HTML_UNORDERED_LIST );

		//Add "Total:" clause to string builder
		description.append( LINE_BREAK ).append( LINE_BREAK ).append( "Total:" ).append( " " ).append( DECIMAL_FORMAT.format( total ) ).append( "KB" );

		// The info alert goes into the tab chosen by the selected parameter.
		formSectionBuilder.addDescriptionFieldToSelectedTab( description.toString(), " alert alert-info left" );
	}

	/**
	 * <p> Show input/output text fields to test file paths. This user once configured can use this feature to preview
	 * paths. It helps them preview the files they may not want to ship. In addition, if the file path is invalid
	 * user can able to notify the same </p>
	 */
	private void buildLogExclusionConfig( FormSectionBuilder formSectionBuilder ) {
		ILogExclusionConfig exclusionConfig = this.exclusionConfig;
		// Create heading for log exclusion
		if ( exclusionConfig != null ) {

			formSectionBuilder.addHeader( "Log Exclusion" );

			String exclusionTestButtonId = "excluding.log.files.test";

			String logExclusionInfo = "Note that FR logs are placed in a folder that is unique at the time of starting FR and then it rotates"
					+ " every hour. For the logs to be excluded all the time the path can be specified using a wildcard, e.g. "
					+ logLookupService.getDefaultFrLogsFolder()
					.replaceAll( LAST_FOLDER_REGEX, File.separator + "*" ) + File.separator + "memory-*.log";

			// As with scraping, an exclusion test keeps the submitted patterns in the field;
			// otherwise the saved targets joined into one string are shown.
			String formFieldValue = getConfigurationSetting( isExcludingLogFilesTest(), "log.exclusion.targets", exclusionConfig.getJoinedTargets() );

			formSectionBuilder.addTextField( "log.exclusion.targets", "Excluded path glob patterns (comma-separated)",
					"Comma-separated list of glob patterns to excluded logs from. White spaces are ignored. To exclude ",
					formFieldValue );

			ButtonField logExclusionTestButton = formSectionBuilder.addButtonField( exclusionTestButtonId, "Test Excluding Log Files Pattern", "" );
			logExclusionTestButton.setHideButtonLabel( true );
			logExclusionTestButton.setEventFunction( "submitFormStatic",
					new String[] { Link.reactorCommand( getPageUrlId(), "&excludingLogFilesTest&selected=" + "Log Exclusion" ) } );

			// Both buttons resubmit the form with selected=Log Exclusion, so their output appears
			// in this section; they differ only in the flag that doCommand checks.
			ButtonField selectedLogsForShipping = formSectionBuilder.addButtonField( "selected.shipping.logs", "Show Selected Shipping Logs", "" );
			selectedLogsForShipping.setHideButtonLabel( true );
			selectedLogsForShipping.setEventFunction( "submitFormStatic",
					new String[] { Link.reactorCommand( getPageUrlId(), "&selectedShippingLogs&selected=" + "Log Exclusion" ) } );

			formSectionBuilder.addDescriptionField( logExclusionInfo, " alert alert-warn left" );
		}
	}

	private void logExclusionTest( FormSectionBuilder formSectionBuilder ) throws IOException {
		String targetPathsUserInput = retrieveFormValueForProperty( "log.exclusion.targets" );

		List<String> excludedPaths = FileUtils.pollFilePaths( targetPathsUserInput.split( "," ) );
		StringBuilder description = new StringBuilder(
				String.format( "Pattern: %s%s%sMatches: <ul>", escapeHtml( targetPathsUserInput ), LINE_BREAK, LINE_BREAK ) );

		// Add the matched file paths to the string builder
		for ( String filePath : excludedPaths ) { description.append( "<li>" ).append( LINE_BREAK ).append( escapeHtml( filePath ) ).append( CLOSE_HTML_LIST_ITEM ); }
		description.append( CLOSE_HTML_UNORDERED_LIST );

		formSectionBuilder.addDescriptionFieldToSelectedTab( description.toString(), " alert alert-info left" );
	}

	/**
	 * Provide a summary of what logs will be shipped to logging backend/service. Here We first get all the paths and
	 * scrape paths. Then, we try to exclude the same from the path. At the end, this method will present list of
	 * filepaths and filenames that will be shipped
	 */
	private void addSummaryForLogsToBeShipped( FormSectionBuilder formSectionBuilder ) throws IOException {
		// Builds the list shown by the Show Selected Shipping Logs button from the FR log files,
		// the scraper's current paths and the excluded matches.
		StringBuilder logsToBeShippedSummary = new StringBuilder( "Selected logs for shipping: <ul>" );
		ILogLookupService logLookupService = this.logLookupService;
		ILogScraper scraper = this.scraper;
		// Exclusions come from getExcludedPaths, which uses the saved exclusion targets unless
		// this request is also an exclusion test.
		List<String> logsSummary = summarizeShippingLogs( logLookupService.listFullFilepathNames(), scraper.getScrapedPaths(), getExcludedPaths() );

		for ( String log : logsSummary ) {
			// Each path is escaped because it comes from the file system and may hold HTML
			// characters.
			logsToBeShippedSummary.append( LINE_BREAK ).append( "<li>" ).append( escapeHtml( log ) ).append( CLOSE_HTML_LIST_ITEM );
		}
		logsToBeShippedSummary.append( CLOSE_HTML_UNORDERED_LIST );

		formSectionBuilder.addDescriptionFieldToSelectedTab( logsToBeShippedSummary.toString(), " alert alert-info left" );
	}

	/**
	 * Finds out the complete list of all the paths excluded by user. For each target exclusion path property we poll
	 * file paths that match the criteria. At the end, we return the filepaths and filenames of all the files matching
	 * the paths
	 *
	 * @return List of Strings of the excluded paths
	 * @throws IOException for IO exceptions
	 */
	private List<String> getExcludedPaths() throws IOException {
		// Starting with an empty list means a missing exclusion service or empty setting yields no
		// exclusions rather than null.
		List<String> excludedPaths = new ArrayList<>();
		ILogExclusionConfig exclusionConfig = this.exclusionConfig;

		if ( exclusionConfig != null ) {

			String configurationSetting = getConfigurationSetting( isExcludingLogFilesTest(), "log.exclusion.targets", exclusionConfig.getJoinedTargets() );

			// A null setting returns the empty list before split is reached.
			if ( configurationSetting == null ) return excludedPaths;

			String[] filePaths = configurationSetting.split( "," );
			excludedPaths = FileUtils.pollFilePaths( filePaths );
		}

		return excludedPaths;
	}

	/**
	 * Given whether or not we're running a test, resolve the base string
	 *
	 * @param isTest whether or not the test button was clicked
	 * @param targetsProperty the name of the property where user input is stored
	 * @param configData the existing config
	 * @return the user input if the test button was clicked otherwise configuration data
	 */
	private String getConfigurationSetting( boolean isTest, String targetsProperty, String configData ) {
		return isTest ? retrieveFormValueForProperty( targetsProperty ) : configData;
	}

	/**
	 * Summarize logs to be shipped from FR Logs and scrape Path. Now, if certain files have been excluded by user then
	 * we simply remove them from the same list
	 *
	 * @param frLogs List of files having path and file name under FR Log Folder
	 * @param scrapedLogs List of files scrapped by user in plugin scrap path
	 * @param excludedLogs List of excluded files
	 * @return List of summary of logs. This list will be used by serving them on front-end
	 */
	private List<String> summarizeShippingLogs( List<String> frLogs, List<String> scrapedLogs, List<String> excludedLogs ) {
		// Copies frLogs so the caller's list is not changed, then appends the scraped paths.
		// Entries must match as exact strings, and remove drops only the first equal entry: with
		// frLogs [a, b], scrapedLogs [b, c] and excludedLogs [b], the result is [a, b, c].
		List<String> shippingLogs = new ArrayList<>( frLogs );
		shippingLogs.addAll( scrapedLogs );
		for ( String excludedLog : excludedLogs ) {
			shippingLogs.remove( excludedLog );
		}
		return shippingLogs;
	}

	/**
	 * Raw request value used for both saving and previews; callers escape it before putting it
	 * into HTML.
	 */
	private String retrieveFormValueForProperty( String property ) {
		return parameters.get( property );
	}

	/**
	 * String.valueOf turns null into "null" and uses toString for Files and exceptions. Only the
	 * five HTML-significant characters are replaced, so "a<b" becomes "a&lt;b".
	 */
	private static String escapeHtml( Object value ) {
		String text = String.valueOf( value );
		// The initial capacity is the input length, the smallest the result can be.
		StringBuilder escaped = new StringBuilder( text.length() );
		for ( int i = 0; i < text.length(); i++ ) {
			char c = text.charAt( i );
			switch ( c ) {
				case '&': escaped.append( "&amp;" ); break;
				case '<': escaped.append( "&lt;" ); break;
				case '>': escaped.append( "&gt;" ); break;
				case '"': escaped.append( "&quot;" ); break;
				case '\'': escaped.append( "&#39;" ); break;
				default: escaped.append( c );
			}
		}
		return escaped.toString();
	}

	@Override
	protected String getPageUrlId() {
		return PAGE_URL;
	}

	/**
	 * Each bind replaces the held reference. The matching unbind clears it only when the instance
	 * being removed is the one still held, so a newer binding made first is kept.
	 */
	protected void bindLoggingConfig( ILogConfig loggingConfig ) {
		this.loggingConfig = loggingConfig;
	}

	/**
	 * Clearing the field makes the null checks in the build methods skip this section.
	 */
	protected void unbindLoggingConfig( ILogConfig config ) {
		if ( loggingConfig == config )
			loggingConfig = null;
	}

	protected void bindScrapeConfig( IScrapeConfig scrapeConfig ) {
		this.scrapeConfig = scrapeConfig;
	}

	protected void unbindScrapeConfig( IScrapeConfig config ) {
		if ( scrapeConfig == config )
			scrapeConfig = null;
	}

	protected void bindScraper( ILogScraper scraper ) {
		this.scraper = scraper;
	}

	protected void unbindScraper( ILogScraper scraper ) {
		if ( this.scraper == scraper )
			this.scraper = null;
	}

	protected void bindServerLookup( IServerLookup serverLookup ) {
		this.serverLookup = serverLookup;
	}

	protected void unbindServerLookup( IServerLookup lookup ) {
		if ( serverLookup == lookup )
			serverLookup = null;
	}

	protected void bindExclusionConfig( ILogExclusionConfig exclusionConfig ) {
		this.exclusionConfig = exclusionConfig;
	}

	protected void unbindExclusionConfig( ILogExclusionConfig config ) {
		if ( exclusionConfig == config )
			exclusionConfig = null;
	}

	protected void bindLogLookupService( ILogLookupService logLookupService ) {
		this.logLookupService = logLookupService;
	}

	protected void unbindLogLookupService( ILogLookupService service ) {
		if ( logLookupService == service ) logLookupService = null;
	}

	protected void bindLogGroupConfig( ILogGroupConfig logGroupConfig ) {
		this.logGroupConfig = logGroupConfig;
	}

	protected void unbindLogGroupConfig( ILogGroupConfig config ) {
		if ( logGroupConfig == config ) logGroupConfig = null;
	}
}
