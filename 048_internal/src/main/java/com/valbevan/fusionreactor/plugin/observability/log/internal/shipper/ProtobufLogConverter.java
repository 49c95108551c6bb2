package com.valbevan.fusionreactor.plugin.observability.log.internal.shipper;

import com.google.protobuf.Timestamp;
import com.valbevan.fusionreactor.osgi.configuration.IConfiguration;
import com.valbevan.fusionreactor.plugin.observability.api.common.ObservabilityUtils;
import com.valbevan.fusionreactor.plugin.observability.log.internal.format.LogFmt;
import com.valbevan.fusionreactor.plugin.observability.api.log.FusionReactorLogEntry;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import logproto.Logproto;

import org.osgi.service.log.LogService;

/**
 * Converts {@link FusionReactorLogEntry} logs to {@link Logproto} proto buffers
 **/

public class ProtobufLogConverter {
	private final Map<String, String> customerLabels;
	private final IConfiguration configuration;
	private final String CLOUD_GROUP;

	/**
	 * Construct the converter
	 *
	 * @param configuration used to lookup config values such as hostname etc
	 * @param logService    used for logging messages
	 */
	public ProtobufLogConverter(IConfiguration configuration, LogService logService) {
		this.configuration = configuration;
		// Parsed once per converter from system properties, with at most 8 labels by default.
		customerLabels = ObservabilityUtils.parseCustomerLabels(
				System.getProperty( "fr.observability.log.labels", "" ),
				Integer.getInteger( "fr.observability.log.labels.maximum", 8 ),
				System.getProperty( "fr.observability.log.labels.separator.list", "," ),
				System.getProperty( "fr.observability.log.labels.separator.keyvalue", ":" ),
				ObservabilityUtils.ObservabilityType.LOG,
				logService );

		// Read once at construction. A later change to cloud.group is not seen by this converter.
		CLOUD_GROUP = configuration.getStringValueOrDefault( "cloud.group", null );
	}

	/**
	 * Convert the {@link FusionReactorLogEntry} into a protobuf object
	 *
	 * @param logEntry to convert
	 *
	 * @return the proto object or {@code null}
	 */
	Logproto.StreamAdapter convert(FusionReactorLogEntry logEntry) {
		// Entries lacking filename, hostname or name configuration produce no stream and are
		// skipped by the caller.
		String labels = getLabels( logEntry );
		if ( labels == null ) {
			return null;
		}

		Long entryTs = logEntry.getTimestamp();
		if ( null == entryTs ) {
			// A missing timestamp falls back to the conversion time.
			entryTs = System.currentTimeMillis();
		}
		LokiTime lokiTime = new LokiTime( entryTs, TimeUnit.MILLISECONDS );
		Timestamp timestamp = Timestamp.newBuilder()
				.setSeconds( lokiTime.getSeconds() )
				.setNanos( lokiTime.getNanos() )
				.build();

		String filename = logEntry.getFilename();
		String text = logEntry.getText();
		Level level = logEntry.getLevel();

		String logMessage;
		// Scraped lines are sent as they were read, without reformatting.
		if ( logEntry.isScraped() ) { // don't attempt to fmt scraped logs
			logMessage = logEntry.getText();
		} else {
			try { //allow formatter to fail
				// Any failure from the formatter, including errors, falls back to the raw text.
				logMessage = LogFmt.fmt( filename, text, level );
			} catch ( Throwable ignored ) {
				// if we cant format the log, use the raw text
				logMessage = logEntry.getText();
			}
		}

		//only the request log has the traceID inside of it, for the rest it should be appended
		if ( !"request".equals( filename ) ) {
			String traceID = logEntry.getTraceID();

			if ( traceID != null && !traceID.isEmpty() ) {
				logMessage += " traceID=" + traceID;
			}
		}

		Thread sourceThread = logEntry.getSourceThread();
		if ( sourceThread != null ) {
			logMessage += " threadID=" + sourceThread.getId();
		}

		Logproto.EntryAdapter entryAdapter = Logproto.EntryAdapter.newBuilder()
				.setTimestamp( timestamp )
				.setLine( logMessage )
				.build();

		return Logproto.StreamAdapter.newBuilder()
				.addEntries( entryAdapter )
				.setLabels( labels )
				.build();
	}

	/**
	 * Generate the string representation of the labels for the log
	 *
	 * @param entry the log
	 *
	 * @return the labels
	 */
	private String getLabels(FusionReactorLogEntry entry) {
		Map<String, String> labels = new HashMap<>();

		String filename = entry.getFilename();
		String instanceName = configuration.getStringValueOrDefault( "hostname", null );
		String job = configuration.getStringValueOrDefault( "name", null );

		// make sure we have the required labels otherwise dont send any logs
		if ( filename == null ) {
			return null;
		}
		if ( instanceName == null ) {
			return null;
		}
		if ( job == null ) {
			return null;
		}

		labels.put( "filename", filename );
		if ( entry.isScraped() ) {
			// Backslashes are doubled so that Windows paths remain valid inside the quoted label
			// value.
			labels.put( "filepath", entry.getFilepath().replace( "\\", "\\\\" ) ); // escape backslashes in the label value
		}
		labels.put( "instance", instanceName );
		labels.put( "job", job );

		String appName = entry.getApp();
		if ( appName != null ) {
			labels.put( "app_name", appName );
		}

		labels.put( "fr_datatype", entry.getFrDataType().name().toLowerCase() );

		if ( CLOUD_GROUP != null ) {
			labels.put( "group", CLOUD_GROUP );
		}

		if ( customerLabels != null ) {
			// Customer labels are added last, so they override built-in labels with the same key.
			labels.putAll( customerLabels );
		}

		StringBuilder labelBuilder = new StringBuilder();
		labelBuilder.append( "{" );
		// The HashMap gives no fixed label order. The output has the form {k="v",k2="v2"}. Values
		// are only escaped for the filepath backslashes.
		for ( Map.Entry<String, String> label : labels.entrySet() ) {
			// Any length past the opening brace means a pair has already been written, so a comma
			// separator is added.
			if ( labelBuilder.length() > 1 ) {
				labelBuilder.append( "," );
			}
			labelBuilder.append( label.getKey() ).append( "=" ).append( "\"" ).append( label.getValue() ).append( "\"" );
		}
		labelBuilder.append( "}" );
		return labelBuilder.toString();
	}

	/**
	 * Loki require the time to be split up like this lets us work it out
	 */
	private static class LokiTime {
		private final long source;
		private final TimeUnit sourceUnit;

		/**
		 * Time requires seconds and nanoseconds
		 *
		 * @param source the time to convert
		 * @param unit   the time unit to work with
		 */
		private LokiTime(long source, TimeUnit unit) {
			this.source = source;
			this.sourceUnit = unit;
		}

		/**
		 * Get the seconds as part of the time
		 *
		 * @return the seconds
		 */
		private long getSeconds() {
			return sourceUnit.toSeconds( source );
		}

		/**
		 * Get the nanoseconds as part of the time
		 *
		 * @return the nanoseconds
		 */
		private int getNanos() {
			long epochNanos = sourceUnit.toNanos( source );
			String epochNanosDigits = String.valueOf( epochNanos );
			// Keeps the digits after the first ten of the epoch nanosecond count. For example,
			// 1700000000123 ms becomes 1700000000123000000 ns, and the digits after the first ten
			// are 123000000, which is the sub-second part.
			return Integer.parseInt( epochNanosDigits.substring( 10 ) );
		}
	}
}
