/*
 * Renders the request-metrics admin pages as HTML. It checks for at least Observer role, then
 * requires "metrics.active" to be true, and picks one of four views from the exact, case-sensitive
 * "mode" parameter. The count view prints server, memory, JDBC, crash-protection and return-code
 * totals. Unless ajax=true, it wraps them in a page whose script ticks a Flash graph and reloads
 * only the inner div on a timer. The longest, slow and longestjdbc views list requests held in
 * shared static collections, copying each under its lock before rendering. Longest and longestjdbc
 * also accept reset=true, which clears their list and then redirects by script; a null or unknown
 * mode writes nothing at all.
 */
package com.valbevan.fusionreactor.commands;

import com.valbevan.fusionreactor.config.ConfigurationDefaults;
import com.valbevan.fusionreactor.core.BoxedInt;
import com.valbevan.fusionreactor.core.FusionReactor;
import com.valbevan.fusionreactor.core.FusionRequest;
import com.valbevan.fusionreactor.core.JDBCMetricHolder;
import com.valbevan.fusionreactor.core.PageMetrics;
import com.valbevan.fusionreactor.core.QueryRequestCouple;
import com.valbevan.fusionreactor.core.security.InsufficientPrivilegeException;
import com.valbevan.fusionreactor.metrics.Metrics;
import com.valbevan.fusionreactor.plugin.security.Role;
import com.valbevan.fusionreactor.ui.Layout;
import com.valbevan.fusionreactor.ui.PageLayoutEngine;

import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

/**
 * Command with a single entry point that builds the whole response through write(), reading
 * request values from parameters and settings from configuration.
 */
public class FMetrics extends AbstractCommand
{

	/**
	 * objects[0] must be a Metrics instance; the other elements are not read.
	 */
	public void doCommand( Object[] objects ) throws InsufficientPrivilegeException
	{
		// The role check runs before any write, so a caller without Observer role gets the
		// exception and no partial page.
		assertRoleAtLeast( Role.Observer, "Request Metrics" );
		// The cast runs before the metrics.active test, so even the disabled page needs a Metrics
		// as the first element; an empty array or another type fails here.
		Metrics metrics = ( Metrics ) objects[0];

		String mode;
		String ajax;
		String link;
		
		// A missing setting counts as false and sends the caller to the disabled page at the end.
		if( configuration.getBooleanValue( "metrics.active", false ) )
		{
			mode = ( String )parameters.get("mode");
			ajax = ( String )parameters.get("ajax");

			// The four mode tests are exact string matches; "Count" or a null mode matches none of
			// them and the response stays empty.
			if( mode != null && mode.equals( "count" ) )
			{
				PageLayoutEngine layout = new PageLayoutEngine();

				// The browser's own reload asks for the same URL with ajax=true and gets back only
				// the table fragment below, which jQuery's load puts into metricsContentArea; any
				// other ajax value produces the full page.
				if( ajax == null || !ajax.equals( "true" ) )
				{
					layout.setHeaderText( "Metrics &nbsp;|&nbsp; System Metrics" );
					layout.setHomePageUrl(this, Layout.frLink("fmetrics", "?mode=count" ) );
					layout.setActiveContent();
					// The name given here must match the script function written below, and
					// setAutoRefresh asks for a 5000 ms period between refreshes.
					layout.showAjaxRefresh( parameters, "refreshMetricsContent" );
					layout.setAutoRefresh( 5000 );
	
					// refreshMetricsContent advances the graph and then reloads the fragment.
					// ajaxLoadFailed prepends the connect-error banner only on the first failure
					// after a success, so repeated failures add one banner, not one per tick. A
					// later successful load replaces the div's content, which removes the banner
					// and sets the flag again.
					write(layout.startLayout()+
						  //Get the graphing engine
						  "<script language='javascript'>"+
						  "var lastUpdateWasGood=true;"+
						  "function refreshMetricsContent()"+
						  "{"+
						  "getGraphSwf().doTick();"+
						  "$('#metricsContentArea').load('"+Layout.frLink( "fmetrics", "?mode=count&ajax=true" )+"',null,function (responseText, textStatus, XMLHttpRequest){ajaxLoadFailed(textStatus);});"+
						  "}\n"+
						  "function ajaxLoadFailed(textStatus)"+
						  "{"+
						  "if(textStatus=='success')"+
						  "{"+
						  "lastUpdateWasGood=true;"+
						  "}"+
						  "else"+
						  "{"+
						  "if(lastUpdateWasGood)"+
						  "{"+
						  "lastUpdateWasGood=false;"+
						  //Tell the user there is a problem
						  "$('#metricsContentArea').prepend( '<div class=\"connectError\">CONNECT ERROR: Could not contact server. The information you are looking at may be out of date.</div>' );"+
						  "}"+
						  "}"+
						  "}\n"+
						  "</script>");
	
					//APPLET
					write( "<table width='100%' cellspacing='0' cellpadding='2' border='0' class='tableContent'><tr><td colspan='2'>" );
					// The graph is given the base URL of the "fg" command through its flash
					// variables.
					String flashVars="baseUrl="+Layout.frLink("fg");
					write( Layout.flashApplet( "multiFlexiGraph", "multiFlexiGraph", "100%", "280", flashVars ) );
					// getGraphSwf looks the embedded graph up through document.all when the
					// browser name contains "Microsoft" and through document[name] otherwise;
					// refreshMetricsContent calls it on every tick.
					write(
							"<script language='javascript'>"+
							"function getGraphSwf(){if(navigator.appName.indexOf('Microsoft')!=-1){return document.all['multiFlexiGraph'];}else{return document['multiFlexiGraph'];}}\n"+
							"</script>"
						 );
					write( "</td></tr></table>" );
					// This div is opened only in full-page mode and is closed by the matching
					// block after the table, which tests the same ajax condition.
					write( "<div id='metricsContentArea'>" );
				}

				// The queued count shows the queue's size only while the queue is active and a
				// literal 0 otherwise. The average request time is rounded to the nearest whole
				// millisecond, e.g. 12.5 gives 13, and memory figures go through Layout.numberInK.
				write( "<table width='100%' cellspacing='0' cellpadding='2' border='0' class='tableContent'>"+
					   "<tr class='tableRow'><td>Server Started</td><td align='right'>" + metrics.getServerStartTimeString() + "</td></tr>"+
					   "<tr><td>Server Up-Time</td><td align='right'>" + metrics.getServerUptimeText() + "</td></tr>"+
					   "<tr class='tableRow'><td>Current Request Count</td><td align='right'>" + metrics.getCurrentRequestCount() + "</td></tr>"+
					   "<tr><td>Queued Request Count (Due to Crash Protection)</td><td align='right'>" + 
					   (FusionReactor.queueActive() ? "" + FusionReactor.cpq.size() : "0")+
					   "</td></tr>"+
					   "<tr class='tableRow'><td>Total Request Count</td><td align='right'>" + metrics.getTotalRequestCount() + "</td></tr>"+
					   "<tr><td>Average Request Time (ms)</td><td align='right'>" + Math.round(metrics.getAverageRequestTimeMillis()) + "</td></tr>"+
					   "<tr class='tableRow'><td>Used Memory (KB)</td><td align='right'>(" + metrics.getMemoryProbe().getUsedMemoryPercentageAsString() + ") " + Layout.numberInK( metrics.getMemoryProbe().getUsedMemory() ) + "</td></tr>" +
					   "<tr><td>Allocated Memory (KB)</td><td align='right'>" + Layout.numberInK( metrics.getMemoryProbe().getTotalMemory()) + "</td></tr>" +					   
					   "<tr class='tableRow'><td>Maximum memory (KB)</td><td align='right'>" + Layout.numberInK( metrics.getMemoryProbe().getMaxMemory()) + "</td></tr>" +
					   "<tr><td>Free memory (KB)</td><td align='right'>" + Layout.numberInK( metrics.getMemoryProbe().getTotalFree()) + "</td></tr>" +
					   "<tr class='tableRow'><td>Total JDBC Queries</td><td align='right'>" + FusionReactor.jdbcMetricAverages.getOverallQueryCount() + "</td></tr>"+
					   "<tr><td>Average JDBC Time (ms)</td><td align='right'>" + FusionReactor.jdbcMetricAverages.getOverallMeanJDBCTime() + "</td></tr>"+
					   "<tr class='tableHeader'><td colspan='2'>Recent<br></td></tr>");

				// Any count above zero switches the row to the warning style; zero keeps the plain
				// row style.
				int numberOfSlow = metrics.getRecentSlowPages();
				String slowClass = "tableRow";

				if( numberOfSlow > 0 )
				{
					slowClass = "warningTableRow";
				}

				// The back URL is URL-encoded so that its own "?mode=count" reaches the slow view
				// as one backUrl value, which that view hands to setBackUrl.
				link = Layout.frLink("fmetrics", "?mode=slow&backUrl=" )+URLEncoder.encode( Layout.frLink( "fmetrics", "?mode=count" ) );
				write( "<tr class='" + slowClass + "'><td class='metricsTableRow'><a href=\""+link+"\">Recent Slow Pages (within 60s)</a></td><td align='right'>" + numberOfSlow + "</td></tr>"+
					   "<tr class='metricsTableRow'><td>Recent Page Performance (within 60s) (ms)</td><td align='right'>" + Math.round(metrics.getRecentRequestMeanRuntimeMillis()) + "</td></tr>" );

				//Recent JDBC Statistics
				float averageJDBC = FusionReactor.jdbcMetricAverages.getMeanJDBCTime( 60 );

				// A negative mean for the last 60 seconds leaves the row out; otherwise it is
				// rounded, e.g. 7.4 shows as 7.
				if( averageJDBC >= 0 )
				{
					write( "<tr class='tableRow'><td>Recent JDBC Performance (within 60s) (ms)</td><td align='right'>" + Math.round(averageJDBC) + "</td></tr>");
				}

				// Each of the three crash-protection counters links to the fcrashstats command
				// with its own type value.
				write( "<tr class='tableHeader'><td>Crash Protection (Page Aborts)<br></td><td align='right'>Count</td></tr>"+
					   "<tr class='tableRow'><td nowrap class='metricsTableRow'><a href=\""+Layout.frLink("fcrashstats", "?type=quantity" )+"\">Request Quantity</a></td><td align='right'>" + metrics.getRequestQuantityCrashProtectionMetric().getFiringCount() + "</td></tr>" +
					   "<tr><td nowrap class='metricsTableRow'>" +
					   "<a href=\""+Layout.frLink("fcrashstats", "?type=timeout" )+"\">Runtime Timeout</a></td><td align='right'>" + metrics.getRuntimeTimeoutCrashProtectionMetric().getFiringCount() + "</td></tr>" +
					   "<tr class='tableRow'><td nowrap class='metricsTableRow'>" +
					   "<a href=\""+Layout.frLink("fcrashstats", "?type=memory" )+"\">Low Memory</a></td><td align='right'>" + metrics.getLowMemoryCrashProtectionMetric().getFiringCount() + "</td></tr>"
					 );

				Map resultCounts  = metrics.getResultCodeCounts();
				String niceString;
				int count;
				// Rows follow the key set's iteration order, and the header row is written only
				// when there is at least one code.
				Iterator i = resultCounts.keySet().iterator();
				int resultchecker;
				int rowcounter = 0;

				if( i.hasNext() )
				{
					write( "<tr class='tableHeader'><td nowrap>Return Code</td><td align='right'>Count</td></tr>" );
				}

				while( i.hasNext() )
				{
					// Keys must be Integer and values BoxedInt, or the casts here and below throw
					// ClassCastException.
					Integer result = ( Integer )i.next();
					resultchecker = result.intValue();
					niceString = "<a href=\""+Layout.frLink("fhistory", "?returnCode=" + resultchecker )+"\">";
					niceString += Layout.resultCodeToEnglish( resultchecker );
					niceString += "</a>";
					count = ( ( BoxedInt )resultCounts.get( result ) ).theInt;

					// rowcounter is post-incremented, so the first row (0) has no class, the
					// second (1) gets tableRow, and so on alternately.
					write(
							"<tr" + ( rowcounter++ % 2 == 1 ? " class='tableRow'" : "" ) + "><td nowrap class='metricsTableRow'>" +
							niceString +
							"</td><td align='right'>" +
							count +
							"</td></tr>"
						 );
				}

				// Closes the table opened for the summary rows; in ajax mode this is the end of
				// the fragment.
				write( "</table>" );

				// Same test as at the top of the count view, so the div and the layout are closed
				// only when they were opened.
				if( ajax == null || !ajax.equals( "true" ) )
				{
					write( "</div><br><div align='center' class='metricsPrompt'>" +
						   "Click on a return code or a crash protection method to see requests of that type from the current request history."+
						   "</div><br>" );

					write( layout.endLayout() );
				}
			}
			else if( mode != null && mode.equals( "longest" ) )
			{
				// Any case of "true" triggers the reset, e.g. "TRUE".
				String reset = ( String )parameters.get("reset");

				if( reset != null && reset.equalsIgnoreCase( "true" ) )
				{
					// The reset takes the same mutex the listing below takes, so a listing never
					// sees a half-rebuilt array. The size comes from configuration at reset time.
					synchronized( PageMetrics.highestPageCountsMutex )
					{
						int metricsQ = FusionReactor.configuration.getIntValue( "metrics.longest_queue_size", ConfigurationDefaults.Q_METRICS_QUEUESIZE );
						PageMetrics.reinitPageCounts(metricsQ);
					}

					// The redirect goes to mode=longest without reset, so reloading the resulting
					// page does not clear the list again.
					write(
						  "<script language='javascript'>"+
						  "document.location='"+Layout.frLink("fmetrics", "?mode=longest" )+"'"+
						  "</script>"
						 );
				}
				else
				{
					PageLayoutEngine layout = new PageLayoutEngine();
					layout.setHeaderText( "Metrics &nbsp;|&nbsp; Longest Requests" );
					layout.setHomePageUrl(this, Layout.frLink("fmetrics", "?mode=longest" ) );
					layout.showAjaxRefresh( parameters );
					layout.includeClipboardCopyFunction();

					// backUrl is passed to the layout exactly as received.
					if( parameters.containsKey( "backUrl" ) )
					{
						layout.setBackUrl( ( String )parameters.get( "backUrl" ) );
					}

					// resetLongest asks for confirmation and only then navigates to the reset=true
					// URL handled above.
					write(
						  layout.startLayout()+
						  "<script language='javascript'>"+

						  "function resetLongest()"+
						  "{"+
						  "var reply=confirm('Are you sure you want to clear the longest request list?');"+
						  "if(reply){"+
						  "document.location='"+Layout.frLink("fmetrics", "?mode=longest&reset=true" )+"';"+
						  "}"+
						  "}\n"+
						  Layout.requestTableJavascript(false, Layout.frLink("fmetrics", "?mode=longest" )) +
						  
						  "</script>"+
						  "<div align='right'><input type='button' value='Clear Longest Requests' onclick='javascript:resetLongest();'><br><br></div>"
						 );

					//Collect the longest requests, most recent slot first
					boolean somethingDisplayed = false;
					// Filled inside the lock and rendered after it is released, so the table is
					// built from a snapshot of the slots.
					ArrayList array = new ArrayList();

					synchronized( PageMetrics.highestPageCountsMutex )
					{
						FusionRequest fr;
						// Slots are read from metricsQ-1 down to 0, and null slots are skipped.
						// For example, with size 3 and slots [a, null, c], the list becomes [c,
						// a].
						int metricsQ = FusionReactor.configuration.getIntValue( "metrics.longest_queue_size", ConfigurationDefaults.Q_METRICS_QUEUESIZE );

						for( int i = metricsQ - 1; i >= 0; i-- )
						{
							fr = PageMetrics.highestPageCounts[i];

							if( fr != null )
							{
								somethingDisplayed = true;
								array.add( fr );
							}
						}
					}

					String orderUrl = Layout.frLink("fmetrics", "?mode=longest&field=" );
					// The table gets the array even when it is empty; the order and field
					// parameters choose the sort, and orderUrl is the base a field name is
					// appended to.
					Layout.htmlRequestTable( ( FusionRequest[] )array.toArray( new FusionRequest[0] ), ( String )parameters.get( "order" ), ( String )parameters.get( "field" ), orderUrl, configuration, this, false, true, getUser() );

					write( "<br>" );

					// Written after the table, and only when no slot held a request.
					if( !somethingDisplayed )
					{
						write( "There are no requests in the request history.<br>" );
					}

					//Check to see if there are any request restrictions currently in use
					int numberOfrestrictions = getConfiguration().getIntValue( "reactor.watchlist.count", 0 );

					// A watch-list count of 1 or more adds a note that some requests may not have
					// been recorded.
					if( numberOfrestrictions > 0 )
					{
						write( "<br>Note: Some requests may have been ignored. Go to the <a href='" + Layout.frHtml( "globalExceptions" ) + "'>Restrictions</a> page to change your settings." );
					}

					write( "<br>" + layout.endLayout() );
				}
			}
			else if( mode != null && mode.equals( "slow" ) )
			{
				PageLayoutEngine layout = new PageLayoutEngine();
				layout.setHeaderText( "Metrics &nbsp;|&nbsp; Slow Requests" );
				layout.setHomePageUrl(this, Layout.frLink("fmetrics", "?mode=slow" ) );
				layout.showAjaxRefresh( parameters );
				layout.includeClipboardCopyFunction();

				if( parameters.containsKey( "backUrl" ) )
				{
					layout.setBackUrl( ( String )parameters.get( "backUrl" ) );
				}

				//Clear the slow requests list if asked to
				if( parameters.containsKey( "clear" ) )
				{
					synchronized( FusionReactor.longRunningRequests )
					{
						FusionReactor.longRunningRequests.clear();
					}
				}

				write( layout.startLayout() );

				// The clear goes through a POST form whose submit button asks for confirmation
				// first.
				link = Layout.frLink("fmetrics", "?mode=slow&clear=y" );
				write( "<form method='post' action='" + link + "'>" );
				write( "<div align='right'><input type='submit' value='Clear Slow Requests' onclick='return confirm(\"Are you sure you want to clear the slow requests list?\");'><br><br></div>" );
				write( "</form>" );

				write( "<script language='javascript'>");
				write( Layout.requestTableJavascript( true, Layout.frLink("fmetrics", "?mode=slow" )) );
				write( "</script>" );
				write( "<table width='100%' cellspacing='0' cellpadding='2' border='0' class='tableContent'>" );

				// The setting is read in seconds and turned into milliseconds for the comparison
				// below, e.g. 8 gives 8000.
				long slowThreashold = configuration.getIntValue( "metrics.slow_threshold", ConfigurationDefaults.METRICS_SLOW_THRESHOLD ) * 1000;

				ArrayList array = new ArrayList();
				boolean somethingDisplayed = false;
				FusionRequest fr;

				Iterator FRIterator = FusionReactor.requestMap.values().iterator();

				// Collects requests in the request map whose execution time is at or above the
				// threshold; exactly equal counts as slow.
				synchronized( FusionReactor.requestMap )
				{
					while( FRIterator.hasNext() )
					{
						fr = ( FusionRequest )FRIterator.next();

						if( fr.getExecutionTimeAsLong() >= slowThreashold )
						{
							somethingDisplayed = true;
							array.add( fr );
						}
					}
				}

				String orderUrl = Layout.frLink("fmetrics", "?mode=slow&field=" );

				// The first table is written only when at least one tracked request reached the
				// threshold.
				if( somethingDisplayed )
				{
					Layout.htmlRequestTable( ( FusionRequest[] )array.toArray( new FusionRequest[0] ), ( String )parameters.get( "order" ), ( String )parameters.get( "field" ), orderUrl, configuration, this, true, false, getUser() );
				}

				// A fresh list holds the long-running requests; somethingDisplayed keeps any true
				// value from the first pass.
				array = new ArrayList();

				synchronized( FusionReactor.longRunningRequests )
				{
				    // The list is walked by index under its own lock, and null entries are
				    // skipped.
				    for( int i = 0; i < FusionReactor.longRunningRequests.size(); i++ )
					{
						fr = FusionReactor.longRunningRequests.get( i );

						if( fr != null)
						{
							somethingDisplayed = true;
							array.add( fr );
						}
					}
				}

				// The second table is always written, even when the list is empty.
				Layout.htmlRequestTable( ( FusionRequest[] )array.toArray( new FusionRequest[0] ), ( String )parameters.get( "order" ), ( String )parameters.get( "field" ), orderUrl, configuration, this, false, false, getUser() );
				write( "</table><br>" );

				// The message appears only when both passes found nothing.
				if( !somethingDisplayed )
				{
					write( "There are no slow requests currently running.<br>" );
				}

				//Check to see if there are any request restrictions currently in use
				int numberOfrestrictions = getConfiguration().getIntValue( "reactor.watchlist.count", 0 );

				if( numberOfrestrictions > 0 )
				{
					write( "<br>Note: Some requests may have been ignored. Go to the <a href='" + Layout.frHtml( "globalExceptions" ) + "'>Restrictions</a> page to change your settings." );
				}

				write( "<br>" + layout.endLayout() );
			}
			else if( mode != null && mode.equals( "longestjdbc" ) )
			{
				String reset = ( String )parameters.get("reset");

				if( reset != null && reset.equalsIgnoreCase( "true" ) )
				{
					// Clearing is delegated to PageMetrics, and then a script redirect drops
					// reset=true so a reload does not clear again.
					PageMetrics.jdbcClearSlowestRequestList();

					write(
						  "<script language='javascript'>"+
						  "document.location='"+Layout.frLink("fmetrics", "?mode=longestjdbc" )+"'"+
						  "</script>"
						 );
				}
				else
				{
					PageLayoutEngine layout = new PageLayoutEngine();
					layout.setHeaderText( "Metrics &nbsp;|&nbsp; Longest JDBC Requests" );
					layout.setHomePageUrl(this, Layout.frLink("fmetrics", "?mode=longestjdbc" ) );
					layout.showAjaxRefresh( parameters );

					if( parameters.containsKey("backUrl") )
					{
						layout.setBackUrl((String)parameters.get("backUrl"));
					}

					// clickDetails opens the request-detail command for an id, passing this page
					// as an escaped back URL. fold looks an element up through document.all, does
					// nothing when that lookup gives null, and otherwise toggles its display
					// between none and block. It also swaps the matching "-icon" image between the
					// preloaded folded and unfolded pictures.
					write(
						  layout.startLayout()+
						  "<script language='javascript'>"+
						  "function resetLongest()"+
						  "{"+
						  "var reply=confirm('Are you sure you want to clear the longest JDBC request list?');"+
						  "if(reply){"+
						  "document.location='"+Layout.frLink("fmetrics", "?mode=longestjdbc&reset=true" )+"';"+
						  "}"+
						  "}\n"+
						  "function clickDetails(id)"+
						  "{"+
						  "document.location='"+Layout.frLink("frequestdetail" )+"?id='+id+'&backUrl='+escape('"+Layout.frLink("fmetrics", "?mode=longestjdbc" )+"');"+
						  "}\n"+
						  "folded=new Image(15,11);"+
						  "folded.src='"+Layout.frServe( "folded.gif" )+"';"+
						  "unfolded=new Image(15,11);"+
						  "unfolded.src='"+Layout.frServe( "unfolded.gif" )+"';"+

						  "function fold(name)"+
						  "{"+
						  "if(eval('document.all.'+name)!=null)"+
						  "{"+
						  "var current=eval('document.all.'+name+'.style.display');"+
						  "if(current=='none')"+
						  "{"+
						  "eval('document.all.'+name+'.style.display=\"block\"');"+
						  "document.images[name+'-icon'].src = unfolded.src;"+
						  "}"+
						  "else"+
						  "{"+
						  "eval('document.all.'+name+'.style.display=\"none\"');"+
						  "document.images[name+'-icon'].src = folded.src;"+
						  "}"+
						  "}"+
						  "}"+
						  "</script>"+
						  "<div align='right'><input type='button' value='Clear Longest JDBC' onclick='javascript:resetLongest();'><br><br></div>"
						 );


					// An empty array skips the table and shows the "no JDBC requests" message
					// instead.
					QueryRequestCouple[] jdbcRequests = PageMetrics.jdbcGetSlowestRequestList();
					boolean somethingDisplayed = false;
					JDBCMetricHolder thisMetric;

					if( jdbcRequests.length > 0 )
					{
						write( "<table width='100%' cellspacing='1' cellpadding='3' border='0' class='jdbcTable'><tr><td class='dataTableHeader'>&nbsp;</td><td width='100%' class='dataTableHeader'>SQL" );

						write(
							   "</td><td class='dataTableHeader'>Data Source</td>" +
							   "<td class='dataTableHeader'>Start Time</td>" +
							   "<td class='dataTableHeader'>Total Time(ms)</td>" +
							   "<td class='dataTableHeader'>DB Time(ms)</td>" +
							   "<td class='dataTableHeader'>Row Count</td></tr>"
							 );

						String rowstyle = "";
						Date thisDate;
						// The time of day with milliseconds and the date are formatted separately
						// so the date can sit on its own line in smaller type.
						DateFormat flatFormatter = new SimpleDateFormat( "HH:mm:ss.S" );
						DateFormat dateFormatter = new SimpleDateFormat( "dd-MMM-yyyy" );
						String classString;
						long qTotal, qExe;
						Vector frames;

						for( int i = 0; i < jdbcRequests.length; i++ )
						{
							thisMetric = jdbcRequests[i].getJdbcMetric();
							thisDate = new Date( thisMetric.getStartTime() );

							classString = "";

							// Even rows (0, 2, ...) get the highlight class, so the first row is
							// highlighted.
							if( i % 2 == 0 )
							{
								classString = " class='dataTableHilight'";
							}

							// Reformattable statements show their printable form, and the rest
							// show the raw statement inside pre. In both, the text is HTML-escaped
							// before "[[" is removed and "]]" becomes a line break, so the
							// inserted br survives, e.g. "SELECT a]]FROM t" shows as "SELECT a"
							// then "FROM t".
							if( thisMetric.isOkToReformat() )
							{
								//Reformattable statement: show the printable form
								write(
									  "<tr><td nowrap valign='top' align='right'" + classString + ">" +
									  "<a href='javascript:clickDetails(\"" + jdbcRequests[i].getRequest().getRequestId() + "\")'><img src='" + Layout.frServe( "iconDetails.gif" ) + "' border='0' alt='Request Details' title='Request Details' width='17' height='17'></a>" +
									   "</td><td" + classString + ">" +
									   Layout.htmlEscape( thisMetric.getPrintableStatement() ).replaceAll( "\\[\\[", "" ).replaceAll( "\\]\\]", "<br>" )
									);
							}
							else
							{
								write(
									  "<tr><td nowrap valign='top' align='right'" + classString + ">" +
									  "<a href='javascript:clickDetails(\""+jdbcRequests[i].getRequest().getRequestId() + "\")'><img src='" + Layout.frServe( "iconDetails.gif" ) + "' border='0' alt='Request Details' title='Request Details' width='17' height='17'></a>" +
									  "</td><td" + classString + ">" +
									  "<pre>" + Layout.htmlEscape( thisMetric.getStatement() ).replaceAll( "\\[\\[", "" ).replaceAll( "\\]\\]", "<br>" ) + "</pre>"
									 );
							}

							//Display the stack frames if there are any
							frames = thisMetric.getStackFrames();

							// With no frames, no stack block is written. With several frames, only
							// the first shows and the rest sit in a hidden div named "statement"
							// plus row number, e.g. the third row (i=2) uses "statement3" and
							// "statement3-icon", the names fold() looks up.
							if( frames.size() > 0 )
							{
								if( frames.size() > 1 )
								{
									String foldName = "statement" + ( i + 1 );

									//Make the first line clickable to unfold
									write(
										  "<table width='100%' cellspacing='1' cellpadding='3' border='0'><tr><td valign='top' width='15'" + classString + ">" +
										  "<a href='javascript:fold(\"" + foldName + "\");'><img src='" + Layout.frServe( "folded.gif" ) + "' name='" + foldName + "-icon' width='15' height='20' alt='fold/unfold' title='fold/unfold' border='0'><br>" +
										  "</td><td" + classString + ">" +
										  "<span class='stackTrace'>" +
										  "<a href='javascript:fold(\"" + foldName + "\");'>" +
										  frames.elementAt( 0 ) +
										  "</a><br>" +
										  "<div id='" + foldName + "' style='display:none'><a href='javascript:fold(\"" + foldName + "\");'>"
										 );

									// Each frame after the first goes on its own line inside the
									// foldable div.
									for( int j = 1; j < frames.size(); j++ )
									{
										write( frames.elementAt( j ) + "<br>" );
									}

									write( "</a></div></span><span class='stackTraceUrl'>" + Layout.htmlEscape( jdbcRequests[i].getRequest().getUrlOrScriptName() ) );

									// The query string, escaped, is appended after a "?" only when
									// it is neither null nor empty.
									if( jdbcRequests[i].getRequest().getServletRequest().getQueryString() != null && !jdbcRequests[i].getRequest().getServletRequest().getQueryString().equals( "" ) )
									{
										write( "?" + Layout.htmlEscape( jdbcRequests[i].getRequest().getServletRequest().getQueryString() ) );
									}

									write( "<br></span></td></tr></table>" );
								}
								else
								{
									// A single frame needs no folding, so a transparent spacer
									// keeps it aligned with the foldable rows.
									write(
										  "<table width='100%' cellspacing='1' cellpadding='3' border='0'><tr><td valign='top' width='15'" + classString + ">" +
										  "<img src='" + Layout.frServe( "transparent.gif" ) + "' width='15' height='11' border='0'><br>" +
										  "</td><td" + classString + ">" +
										  "<span class='stackTrace'>" + frames.elementAt( 0 ) + "<br>" +
										  "<span class='stackTraceUrl'>" + Layout.htmlEscape( jdbcRequests[i].getRequest().getUrlOrScriptName() )
										 );

									if( jdbcRequests[i].getRequest().getServletRequest().getQueryString() != null && !jdbcRequests[i].getRequest().getServletRequest().getQueryString().equals( "" ) )
									{
										write( "?" + Layout.htmlEscape( jdbcRequests[i].getRequest().getServletRequest().getQueryString() ) );
									}

									write( "<br></span></span></td></tr></table>" );
								}
							}

							// A value of -1 or less is shown as "Incomplete" in the time columns
							// below.
							qTotal = thisMetric.getTotalResultSetElapsedTime();
							qExe = thisMetric.getExecutionElapsedTime();

							//Data Source alias
							write( "</td><td nowrap valign='top'" + classString + ">" );

							// A null or empty data source name leaves the cell blank.
							if( thisMetric.getName() != null && !thisMetric.getName().equals( "" ) )
							{
								write( thisMetric.getName() );
							}

							//Display start time, total time, DB time and row count
							write(
								   "</td><td nowrap valign='top'" + classString + ">" +
								   flatFormatter.format( thisDate ) + "<br><span class='requestDate'>" + dateFormatter.format( thisDate ) + "</span>" +
								   "</td>" +
								   "<td align='right' valign='top'" + classString + ">" +
								   ( qTotal > -1 ? String.valueOf( qTotal ) : "Incomplete" ) +
								   "</td>" +

								   "<td align='right' valign='top'" + classString + ">" +
								   ( qExe > -1 ? String.valueOf( qExe ) : "Incomplete" ) +
								   "</td>" +

								   "<td align='right' valign='top'" + classString + ">" +
								   thisMetric.getRowHighWatermark() +
								   "</td>" +

								   "</tr>"
								 );
						}

						// Closes the JDBC table opened before the row loop.
						write( "</table>" );
						write( "</div>" );
					}
					else
					{
						write( "There are no JDBC requests in the list.<br>" );
					}

					//Check to see if there are any request restrictions currently in use
					int numberOfrestrictions = getConfiguration().getIntValue( "reactor.watchlist.count", 0 );

					if( numberOfrestrictions > 0 )
					{
						write( "<br>Note: Some requests may have been ignored. Go to the <a href='" + Layout.frHtml( "globalExceptions" ) + "'>Restrictions</a> page to change your settings." );
					}

					write( "<br>" + layout.endLayout() );
				}
			}
		}
		else // metrics not enabled
		{
			// When metrics are inactive, every mode gets this same short page and no request or
			// metric data is read.
			PageLayoutEngine layout = new PageLayoutEngine();
			layout.setHeaderText( "Metrics" );
			write( layout.startLayout() + "Metrics are currently disabled." + "<br><br>" + layout.endLayout() );
		}
	}
}
