/*
 * Helps publish series to CloudWatch by mapping series units to CloudWatch unit names,
 * substituting host and instance name placeholders into dimension strings, and formatting UTC date
 * and time stamps. Host and instance names come from the injected configuration. They are read
 * again on every macro replacement, so a name changed at runtime shows up in the next replacement.
 */
package com.valbevan.fusionreactor.plugin.cloudwatch.internal.utils;

import com.valbevan.apm.metro.api.Series;
import com.valbevan.fusionreactor.config.osgi.IConfiguration;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

public class CloudWatchUtilities
{
	private static final SimpleDateFormat dateFormatter = new SimpleDateFormat( "yyyyMMdd" );
	private static final SimpleDateFormat timeFormatter = new SimpleDateFormat( "yyyyMMdd'T'HHmmss'Z'" );

	private Map<String, String> metricUnitMap;
	private Map<String, String> placeholders;
	private IConfiguration reactorConfig;

	/**
	 * The braces are escaped because replaceMacros passes these values to String.replaceAll as
	 * regular expressions; the placeholder map uses the same escaped forms as its keys.
	 */
	private static final String PLACEHOLDER_INSTANCENAME = "\\{instancename\\}";
	private static final String PLACEHOLDER_HOSTNAME = "\\{hostname\\}";

	public CloudWatchUtilities( IConfiguration reactorConfig )
	{
		this.reactorConfig = reactorConfig;
		initialiseMetricUnitMap();
		initialiseMacros();
	}

	/**
	 * Metric unit mapping from series units to CloudWatch unit names.
	 */
	private void initialiseMetricUnitMap()
	{
		metricUnitMap = new HashMap<String, String>();

		metricUnitMap.put( "mb", "Megabytes" );
		metricUnitMap.put( "%", "Percent" );
		metricUnitMap.put( "requests/sec", "Count/Second" );
		metricUnitMap.put( "ms", "Milliseconds" );
	}

	/**
	 * Fill placeholder map for metric dimensions.
	 */
	private void initialiseMacros()
	{
		placeholders = new HashMap<String, String>();
		placeholders.put( PLACEHOLDER_INSTANCENAME, getInstanceName() );
		placeholders.put( PLACEHOLDER_HOSTNAME, getHostName() );
	}

	private String getMacro( String key )
	{
		// An unknown key yields an empty string rather than null.
		return placeholders.containsKey( key ) ? placeholders.get( key ) : "";
	}

	/**
	 * Update macro values, this allows use of macros that can change at runtime,
	 * e.g. instancename.
	 */
	private void updateMacros()
	{
		placeholders.put( PLACEHOLDER_INSTANCENAME, getInstanceName() );
		placeholders.put( PLACEHOLDER_HOSTNAME, getHostName() );
	}

	/**
	 * Replace macros in metric dimension.
	 */
	public String replaceMacros( String dimensions )
	{
		// Refreshing first means a change to the configured name appears in the next replacement
		// without rebuilding this object.
		updateMacros();

		// Find specific macros
		dimensions = dimensions.replaceAll( PLACEHOLDER_HOSTNAME, getMacro( PLACEHOLDER_HOSTNAME ) );
		// For example, "Host={hostname}" with hostname web01 becomes "Host=web01"; text without
		// placeholders comes back with the same content.
		dimensions = dimensions.replaceAll( PLACEHOLDER_INSTANCENAME, getMacro( PLACEHOLDER_INSTANCENAME ) );

		return dimensions;
	}

	/**
	 * Should validation be disabled.
	 * 
	 * @return disable validation
	 */
	public static boolean validationDisabled()
	{
		// Validation is disabled only when the property is set to something other than "true"
		// (ignoring case), such as "false"; an unset property leaves validation enabled.
		return System.getProperty( "fr.cloudwatch.dimension.validation" ) != null
				&& !Boolean.parseBoolean( System.getProperty( "fr.cloudwatch.dimension.validation" ) );
	}

	public String getHostName()
	{
		String hostname = reactorConfig.getStringValue( "email.hostname" );
		// The configured value wins; otherwise a local host lookup is tried, and if it throws, the
		// fallback label remains.
		if( hostname == null || hostname.isEmpty() )
		{
			hostname = "Unknown-hostname";
			try
			{
				hostname = InetAddress.getLocalHost().getHostName();
			}
			catch( UnknownHostException e )
			{
			}
		}

		return hostname;
	}

	public String getInstanceName()
	{
		// Only null falls back to the default label; an empty configured name is returned as
		// empty.
		return reactorConfig.getStringValue( "name" ) == null ? "Unknown-instance-name"
				: reactorConfig.getStringValue( "name" );
	}

	public String getUnitForSeries( Series<?> series )
	{
		String unit = "None";
		// The series unit is lower-cased before lookup, so "MB" maps to Megabytes; units not in
		// the map give "None".
		if( metricUnitMap.containsKey( series.getUnit().toLowerCase() ) )
		{
			unit = metricUnitMap.get( series.getUnit().toLowerCase() );
		}
		return unit;
	}

	/**
	 * SimpleDateFormat holds mutable state, so these shared instances are used only inside
	 * synchronized methods, and the time zone is forced to UTC on each call.
	 */
	public static synchronized String formatDateStamp( long millis )
	{
		dateFormatter.setTimeZone( TimeZone.getTimeZone( "UTC" ) );
		return dateFormatter.format( new Date( millis ) );
	}

	public static synchronized String formatTimeStamp( long millis )
	{
		timeFormatter.setTimeZone( TimeZone.getTimeZone( "UTC" ) );
		return timeFormatter.format( new Date( millis ) );
	}
}
