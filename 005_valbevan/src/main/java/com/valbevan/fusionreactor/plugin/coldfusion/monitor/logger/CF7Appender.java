/*
 * Forwards log4j logging events to the FusionReactor log named by the helper's
 * COLDFUSION_LOG_FILENAME, but only while the plugin configuration switches ColdFusion log logging
 * on. Each event becomes one line of the form "category level message". The category and level are
 * turned into single tokens by toLogString. The filter, layout and error handler setters only
 * store values for their getters; doAppend never reads them.
 */
package com.valbevan.fusionreactor.plugin.coldfusion.monitor.logger;

import com.valbevan.fusionreactor.api.FRAPI;
import com.valbevan.fusionreactor.plugin.coldfusion.commons.ConfigurationManager;
import com.valbevan.fusionreactor.plugin.coldfusion.commons.FusionReactorColdFusionPluginHelper;

import org.apache.log4j.Appender;
import org.apache.log4j.Layout;
import org.apache.log4j.spi.ErrorHandler;
import org.apache.log4j.spi.Filter;
import org.apache.log4j.spi.LoggingEvent;

public class CF7Appender implements Appender, IAppender {
	
	private FusionReactorColdFusionPluginHelper helper = null;
	private Layout layout = null;
	private String name = "FusionReactor CF Log Appender";
	private ErrorHandler errorHandler = null;
	private Filter filter = null;
	
	CF7Appender( FusionReactorColdFusionPluginHelper helper )
	{
		this.helper = helper;
	}
	
	public void addFilter(Filter filter) {
		this.filter = filter;
	}

	public void clearFilters() {
		this.filter = null;
	}

	public void close() {
	}

	public void doAppend(LoggingEvent event) {
		
		try
		{
			// The value is read twice. A null value, or any text other than "true" in any letter
			// case, skips the event. A non-String value makes the cast throw, and the catch below
			// drops the event.
			if( helper.getPluginConfigurationValue( ConfigurationManager.KEY_COLDFUSION_LOGS_LOGGING ) != null &&
					( ( String )helper.getPluginConfigurationValue( ConfigurationManager.KEY_COLDFUSION_LOGS_LOGGING ) ).equalsIgnoreCase( "true" ) )
			{
				// For example, category "coldfusion.runtime", level INFO and message "started"
				// give "coldfusion.runtime INFO started". A category "my app" becomes "my+app".
				FRAPI.getInstance( ).log( FusionReactorColdFusionPluginHelper.COLDFUSION_LOG_FILENAME, 
						null,
						new StringBuffer( ).append( toLogString( event.categoryName ) ).append( " " ).append( toLogString( event.getLevel( ).toString( ) ) ).append( " " ).append( event.getRenderedMessage( ) ).toString( ) );
			}
		}
		catch( Exception ex )
		{
		}
	}

	public ErrorHandler getErrorHandler() {
		return errorHandler;
	}

	public Filter getFilter() {
		return filter;
	}

	public Layout getLayout() {
		return layout;
	}

	public String getName() {
		return name;
	}

	/**
	 * Returning false lets log4j attach this appender without a layout. Any layout that is set is
	 * kept but not used.
	 */
	public boolean requiresLayout() {
		return false;
	}

	/**
	 * @param errorHandler
	 */
	public void setErrorHandler(ErrorHandler errorHandler) {
		this.errorHandler = errorHandler;
	}

	/**
	 * @param layout
	 */
	public void setLayout(Layout layout) {
		this.layout = layout;
	}
	
	/**
	 * @param name
	 */
	public void setName(String name) {
		this.name = name;
	}
	
	/**
	 * Convert a value to a single log token: spaces become '+', null or empty becomes ""
	 * @param string
	 * @return
	 */
	private String toLogString(String string)
    {
        // Null or empty input yields two quote characters, so the category and level still fill
        // one space-separated field each.
        if ( (string != null) && (string.length() > 0) )
        {
           if (string.indexOf(" ") >= 0) 
              return string.replace(' ', '+'); 
           else return string;
        } else return "\"\"";
     }

}
